/*
 * A small UI-scoped Spring form with a reason field and a save button; it starts hidden. On click
 * or Enter, save writes the entered reason and the stored user name into the held history record.
 * It then passes the record to the history service and hides the form again. The click handler
 * reads historyOfDeviations and usersName, so both must be assigned before save is used.
 */
package ru.od.deviation_control.services.histories_editors;

import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.services_Interface.HistoryOfDeviationsService;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.HistoryOfDeviations;

/**
 * UIScope gives each Vaadin UI its own instance, so the fields hold the state of a single browser
 * UI.
 */
@SpringComponent
@UIScope
public class HistoryOfCorrectionsEditor extends VerticalLayout {
    private Deviation deviation;
    private HistoryOfDeviations historyOfDeviations;
    private final HistoryOfDeviationsService repository;

    String usersName;

    public Deviation selectedDeviation;


    Button save = new Button("Сохр.", FontAwesome.SAVE);

    CssLayout actions = new CssLayout(save);

    TextField whyChanged = new TextField("Причина?");

    VerticalLayout mainLayout;


    @Autowired
    public HistoryOfCorrectionsEditor(HistoryOfDeviationsService repository) {
        this.repository = repository;

        addComponents(whyChanged, actions);
        setSpacing(true);

        actions.setStyleName("v-component-group");
        save.setStyleName("primary");
        // Enter fires the save click while focus is inside the window.
        save.setClickShortcut(ShortcutAction.KeyCode.ENTER);


        // The intersection cast makes the lambda Serializable, so the listener survives session
        // serialization.
        save.addClickListener((Button.ClickListener & Serializable) e -> {
            historyOfDeviations.setWhyChanched(whyChanged.getValue());
            historyOfDeviations.setWhoChange(usersName);
            repository.addHistoryOfDeviations(historyOfDeviations);
            setVisible(false);
        });


        // Hidden until something shows it; save hides it again.
        setVisible(false);
    }


}
