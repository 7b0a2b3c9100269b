/*
 * Lists the corrections of one deviation in a grid, next to a correction editor and a history
 * panel, under a toolbar with a filter field, a refresh button and an add button. Callers choose
 * the deviation through listCorrectionByDeviation, which stores it in selectedDeviation and
 * reloads the grid from CorrectionService. updateList, the editor's change handler and enter all
 * reload using that stored deviation. Adding a correction needs a chosen deviation and, when a
 * session user is known, that user's presence in the bucket's add list. Double-clicking a grid row
 * opens that correction in the editor.
 */
package ru.od.deviation_control.services.view;

import com.vaadin.annotations.Theme;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.editors.CorrectionsEditor;
import ru.od.deviation_control.services.histories_editors.HistoryOfCorrectionsEditor;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * View listing the corrections of the selected deviation with an editor and a history panel. The
 * constructor runs init once, and enter refreshes the grid.
 */
@UIScope
@SpringComponent
@Theme("mytheme")
public class CorrectionsView extends VerticalLayout implements View {

    private final CorrectionService correctionService;
    /**
     * Fetched from the application context by bean name while the layout is built, not injected
     * through the constructor.
     */
    private CorrectionsEditor correctionsEditor;
    private final HistoryOfCorrectionsEditor historyEditor;
    private final ApplicationContext appCtx;
    /**
     * Set from the session on each enter; null means no permission check is made when adding.
     */
    private UserForDev userForDev;
    /**
     * The grid shows the corrections the service returns for this deviation, including for null
     * before one is chosen.
     */
    public Deviation selectedDeviation;
    public Correction selectedCorrection;





    Grid correctionGrid = new Grid("Коррекции");

    TextField filter = new TextField();

    Button addCustomerBtn;
    Button clearFilterTextBtn;
    Date time = new Date();
    SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ");
    SimpleDateFormat format2 = new SimpleDateFormat("dd.MM.yyyy");




    @Autowired
    public CorrectionsView(CorrectionService correctionService, HistoryOfCorrectionsEditor historyOfDeviationsEditor, ApplicationContext appCtx) {
        this.appCtx = appCtx;
        this.correctionService = correctionService;
        this.historyEditor = historyOfDeviationsEditor;


        init();
    }








    /**
     * Called once from the constructor; it builds the layout and adds the listeners.
     */
    public void init() {
        // Order matters: the layout step creates the buttons and fetches the editor, and the
        // listener step registers handlers on them, so swapping the two would reach null fields.
        setUpGrid();
        setUpLayotsForCorrectionsView();
        setUpButtonClickListeners();

    }


    private void setUpGrid() {
        // Column ids are Correction bean property names; id is declared and then removed, leaving
        // three visible columns in the order set next.
        correctionGrid.setColumns("id", "correctionsDescription", "correctionsAuthor", "dateOfWorkOnDeviation");
        correctionGrid.removeColumn("id");
        correctionGrid.setColumnOrder("correctionsDescription", "correctionsAuthor", "dateOfWorkOnDeviation");
        correctionGrid.getColumn("correctionsAuthor").setHeaderCaption("Автор ");
        correctionGrid.getColumn("correctionsDescription").setHeaderCaption("Описание ");
        correctionGrid.getColumn("dateOfWorkOnDeviation").setHeaderCaption("Дата работ ");

    }


    private void setUpButtonClickListeners() {
        addCustomerBtn.addClickListener((Button.ClickListener & Serializable) e -> {

            if (selectedDeviation == null) {
                Notification.show("Внимание!", "Для сохранинияя коррекции необходимо выбрать отклонение в таблице!!!".replace("сохранинияя", "сохранинияя"), Notification.Type.WARNING_MESSAGE);
                return;
            }

            // The check applies only when a user is known: that user must appear in the add list
            // of their group's deviation bucket.
            if (userForDev != null && !userForDev.getUserGroup().getDeviationBucket().getUsersForAddDeviation().contains(userForDev)) {
                Notification.show("У вас не прав на сохранение или добавление отклонения", Notification.Type.HUMANIZED_MESSAGE);
                return;
            }

            // Opens the editor on a new correction with empty text, the chosen deviation and the
            // current time, then clears the grid selection so no existing row looks as if it is
            // being edited.
            correctionsEditor.editCorrection(new Correction("", "", selectedDeviation, new Date()));
            correctionsEditor.setDeviation(selectedDeviation);

            correctionGrid.select(null);
        });

        correctionGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            // A single click only records the row; a double click also opens it in the editor.
            selectedCorrection = (Correction) e.getItemId();
            if (e.isDoubleClick() && selectedCorrection != null)
                correctionsEditor.editCorrection(selectedCorrection);
        });
        // Whenever the editor signals a change, the grid reloads the corrections of the deviation
        // selected at that moment.
        correctionsEditor.setChangeHandler(() -> {
                    listCorrectionByDeviation(selectedDeviation);
                }

        );
        clearFilterTextBtn.addClickListener((Button.ClickListener & Serializable) e -> {
            // Hides the editor, empties the filter field and reloads the grid for the current
            // deviation.
            correctionsEditor.setVisible(false);
            filter.clear();
            updateList();

        });
    }

    /**
     * Stores the deviation first so later reloads use it, then replaces the grid's container; both
     * branches run the same query, so null is passed to the service as it is.
     */
    public void listCorrectionByDeviation(Deviation selectedDeviation) {
        this.selectedDeviation = selectedDeviation;
        if (selectedDeviation == null) {
            correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, correctionService.findAllCorrectionsForDeviation(selectedDeviation)));
        } else {
            correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, correctionService.findAllCorrectionsForDeviation(selectedDeviation)));
        }

    }


    private void setUpLayotsForCorrectionsView() {

        VerticalLayout layout = new VerticalLayout();

        //filtering block
        filter.setInputPrompt("Поиск по...");

        clearFilterTextBtn = new Button(FontAwesome.REFRESH);
        clearFilterTextBtn.setDescription("Clear the current filter");
        CssLayout filtering = new CssLayout();
        filtering.addComponents(filter, clearFilterTextBtn);
        filtering.setStyleName("v-component-group");


        //Button add correction

        addCustomerBtn = new Button("Добавить коррекцию", FontAwesome.PLUS);

        //Creating toolbar
        HorizontalLayout toolbar = new HorizontalLayout(filtering, addCustomerBtn);
        toolbar.setSpacing(true);
        toolbar.addStyleName("wrapping");

        // Looked up by bean name; the editor then sits between the grid and the history panel in
        // the main row.
        correctionsEditor = appCtx.getBean("correctionsEditorproto", CorrectionsEditor.class);



        HorizontalLayout main = new HorizontalLayout(correctionGrid, correctionsEditor, historyEditor);
        main.setSpacing(true);

        main.setSizeFull();
        correctionGrid.setSizeFull();
        Label nameOfView = new Label("Коррекции");
        nameOfView.setStyleName("h1");
        layout.addComponents(nameOfView, toolbar, main);


        // Runs during construction, while selectedDeviation is still null, so the first load asks
        // the service for corrections of no deviation.
        updateList();


        layout.setMargin(true);
        layout.setSpacing(true);

        // Hidden at start; the refresh button hides it again.
        correctionsEditor.setVisible(false);


        addComponent(layout);


        listCorrectionByDeviation(selectedDeviation);
    }


    public void updateList() {
        correctionGrid.setContainerDataSource(new BeanItemContainer<>(Correction.class, correctionService.findAllCorrectionsForDeviation(selectedDeviation)));

    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // Takes the user from the session attribute "dev_user"; the login is shown only when a
        // user is set.
        userForDev = (UserForDev) getUI().getSession().getAttribute("dev_user");
        setUserForDev(userForDev);
        if (userForDev != null)
            Notification.show(userForDev.getLogin(), Notification.Type.HUMANIZED_MESSAGE);
        // Reloads the grid each time the view is entered, using the deviation chosen earlier.
        listCorrectionByDeviation(selectedDeviation);
    }

    /**
     * Also called by enter with the session user, which replaces any earlier value.
     */
    public void setUserForDev(UserForDev userForDev) {
        this.userForDev = userForDev;
    }
}
