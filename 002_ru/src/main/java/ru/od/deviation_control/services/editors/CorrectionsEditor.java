/*
 * A Vaadin form for one Correction: a description, a work date, a due date and a responsible user,
 * each bound to the bean by editCorrection. Save copies the chosen user and the session user's
 * name onto the bean, stores it through CorrectionService, links it to the deviation given by
 * setDeviation, then hides the form and closes the window given by setWindow. Close clears the
 * window, deviation and correction, so each new edit needs those setters called again. The
 * view-only flag from setViewOnlyMode stays on, because nothing in this class resets it.
 */
package ru.od.deviation_control.services.editors;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.ShortcutAction;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PopupDateField;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

import ru.od.deviation_control.services.histories_editors.HistoryOfCorrectionsEditor;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.TotalDeviationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.od.deviation_control.services.v2_clean_components.CorrectionsGrid;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
@UIScope
public class CorrectionsEditor extends VerticalLayout implements View {

    private final CorrectionService repository;
    private final HistoryOfCorrectionsEditor historyOfDeviationsEditor;
    private final TotalDeviationService totalDeviationRepository;
    private final DeviationService deviationService;
    private final UserService userService;
    private final CorrectionsGrid correctionsGrid;

    private final ComboBox responsibleUserForDev;
    private final Button save, cancel, delete;
    private final CssLayout actions;
    private final Button closeBtn;
    private final TextField correctionsDescription;
    private final PopupDateField dateOfWorkOnDeviation;
    private final PopupDateField dueDate;

    private Correction correction;
    private Window window;
    private Deviation deviation;
    private boolean viewModeOn = false;

    @Autowired
    public CorrectionsEditor(CorrectionService repository,
                             HistoryOfCorrectionsEditor historyOfDeviationsEditor,
                             TotalDeviationService totalDeviationRepository,
                             DeviationService deviationService,
                             UserService userService,
                             CorrectionsGrid correctionsGrid) {
        this.deviationService = deviationService;
        this.totalDeviationRepository = totalDeviationRepository;
        this.repository = repository;
        this.historyOfDeviationsEditor = historyOfDeviationsEditor;
        this.userService = userService;
        this.correctionsGrid = correctionsGrid;
        save = new Button("Coxpанить");
        cancel = new Button("Отмена");
        delete = new Button("Удалить", FontAwesome.TRASH_O);
        closeBtn = new Button("Закрыть");
        actions = new CssLayout(save, closeBtn);
        correctionsDescription = new TextField("Описание");
        correctionsDescription.setMaxLength(250);
        correctionsDescription.addValidator(new StringLengthValidator("Длинна должна быть меньше 250 символов", 0, 249, true));
        dateOfWorkOnDeviation = new PopupDateField("Дата работ");
        dueDate = new PopupDateField("Срок выполнения");
        responsibleUserForDev = new ComboBox("Ответственный пользователь");

        correctionsDescription.setRequired(true);
        responsibleUserForDev.setRequired(true);
        responsibleUserForDev.setInputPrompt("Выберите ответственного");
        responsibleUserForDev.setImmediate(true);
        responsibleUserForDev.setTextInputAllowed(false);
        // The user list is loaded once, when the editor is built, so users added later do not
        // appear in this instance.
        responsibleUserForDev.setContainerDataSource(new BeanItemContainer<UserForDev>(UserForDev.class, userService.findAll()));
        addComponents(correctionsDescription, dateOfWorkOnDeviation, responsibleUserForDev, dueDate, actions);
        actions.setStyleName("v-component-group");
        save.setStyleName("primary");
        save.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        setDateFieldParameters(dateOfWorkOnDeviation);
        setDateFieldParameters(dueDate);
        // Configure and style components
        forEach(component -> component.setWidth("100%"));
        setSpacing(true);
        setMargin(true);
        setUpButtonSettings();
    }

    private void setDateFieldParameters(PopupDateField dateField) {
        dateField.setDateFormat(" dd/MM/yyyy  HH:mm  ");
        dateField.setResolution(Resolution.MINUTE);
        // Only this second setResolution call stays in effect, so the field resolves to seconds
        // while the format shows hours and minutes.
        dateField.setResolution(Resolution.SECOND);
        dateField.setRequired(true);
        dateField.setLocale(new Locale("ru", "RU"));
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public interface ChangeHandler {

        void onChange();
    }

    /**
     * Each call adds another listener beside the save listener from setUpButtonSettings, and it is
     * not gated by that listener's checks. The handler therefore also runs when a save stops on an
     * empty or overlong description.
     */
    public void setChangeHandler(ChangeHandler h) {
        // ChangeHandler is notified when save is clicked
        save.addClickListener((Button.ClickListener & Serializable) (e -> h.onChange()));
    }

    String usersName;
    byte[] serilized;
    Date time;
    Button closeWindowBtn = new Button("Закрыть");

    /**
     * For a persisted correction, the one returned by updateCorrection is the one edited; a new
     * one is used as given. Because binding is unbuffered, field edits write straight into that
     * bean.
     */
    public final void editCorrection(Correction c) {
        // This unlocks fields that an earlier view-mode call left read-only. It runs before
        // binding so the values can be set.
        forEach(ca -> ca.setReadOnly(false));
        final boolean persisted = c.getId() != null;
        closeWindowBtn.setVisible(false);
        actions.setVisible(true);
        if (persisted)
            correction = repository.updateCorrection(c);
        else
            correction = c;
        if (correction.getCorrectionsDescription() == null) {
            correction.setCorrectionsDescription("");
        }
        // Each qualifying call adds another history button to actions, and no button is removed in
        // this class.
        if (correction.isProceeded() & !viewModeOn) {
            final Button showCorrectionEditorButton = new Button("История корректции");
            actions.addComponent(showCorrectionEditorButton);
            showCorrectionEditorButton.addClickListener((Button.ClickListener & Serializable) e -> {
                showHistory();
            });

        }
        // Member fields are matched to bean properties by name, for example correctionsDescription
        // to the correctionsDescription property.
        BeanFieldGroup.bindFieldsUnbuffered(correction, this);
        setVisible(true);
        save.focus();
        correctionsDescription.selectAll();
        // Locking happens after binding so the values are still filled in. Save is also disabled,
        // since its listener would still work on read-only fields.
        if (viewModeOn) {
            forEach(ca -> ca.setReadOnly(true));
            save.setEnabled(false);
        }
    }

    /**
     * The injected grid is reused for every history window, so it is reset to the current
     * correction each time.
     */
    private void showHistory() {
        Window corr = new Window("Корректции");
        correctionsGrid.setViewMode(correction);
        corr.setWidth(80f, Sizeable.Unit.PERCENTAGE);
        corr.setHeight(80f, Sizeable.Unit.PERCENTAGE);
        corr.setContent(correctionsGrid);
        corr.center();
        UI.getCurrent().addWindow(corr);
    }

    public void setDeviation(Deviation deviation) {
        this.deviation = deviation;
    }

    /**
     * This is called once, from the constructor. The actions group stays hidden until
     * editCorrection shows it.
     */
    void setUpButtonSettings() {
        save.addClickListener((Button.ClickListener & Serializable) e -> {
            // A value of 250 or more characters stops the save without a message. The field can
            // still hold exactly 250 characters, so a 250-character description ends here.
            if (correctionsDescription.getValue().length() >= 250) {
                return;
            }

            if (correctionsDescription.isEmpty()) {
                Notification.show("Введите описание", Notification.Type.HUMANIZED_MESSAGE);
                return;
            }
            try {
                // If the session has no "dev_user", the author step throws before addCorrection.
                // The exception is caught below, so nothing is stored and the window stays open.
                UserForDev userForDev = (UserForDev) (getUI().getSession().getAttribute("dev_user"));
                // The same chosen user is set as both the correction user and the responsible
                // user.
                correction.setCorrectionUserForDev((UserForDev) responsibleUserForDev.getValue());
                correction.setResponsibleUserForDev((UserForDev) responsibleUserForDev.getValue());
                correction.setCorrectionsAuthor(userForDev.getFullName());
                correction.setDateOfWorkOnDeviation(dateOfWorkOnDeviation.getValue());
                repository.addCorrection(correction);
                // Linking happens only when setDeviation supplied a deviation; after Close has run
                // it is null.
                if (deviation != null) {
                    deviationService.getCorrectionInList(deviation, correction);
                }
                setVisible(false);
                window.close();
            } catch (Exception e1) {
                e1.getStackTrace();
            }
        });
        delete.addClickListener((Button.ClickListener & Serializable) e -> {
            // A correction without an id has never been stored, so there is nothing to delete.
            if (correction.getId() == null) {
                return;
            }
            // The correction is taken out of its deviation's list and the deviation is stored
            // before the correction itself is removed.
            correction.getDeviation().getCorrectionList().remove(correction);
            deviationService.addDeviation(correction.getDeviation());
            repository.removeCorrection(correction, null);
            setVisible(false);
            if (window != null) {
                window.close();
            }
        });
        // This rebinds the same bean. Unbuffered edits to a new correction remain, while a
        // persisted one is replaced by what updateCorrection returns.
        cancel.addClickListener((Button.ClickListener & Serializable) e -> editCorrection(correction));
        closeBtn.addClickListener((Button.ClickListener & Serializable) e -> {
            if (window != null) {
                window.close();
            } else {
                setVisible(false);
            }
            // Resetting these means the next save needs setWindow again before it can close a
            // window.
            window = null;
            deviation = null;
            correction = null;
        });
        actions.setVisible(false);
        closeWindowBtn.setVisible(false);
    }

    /**
     * Returns true when the user is not in the bucket's list of users allowed to add deviations,
     * and shows a notice in that case; false means the user is allowed.
     */
    private boolean checkUser(UserForDev userForDev) {
        if (!userForDev.getUserGroup().getDeviationBucket().getUsersForAddDeviation().contains(userForDev)) {
            Notification.show("У вас не прав на сохранение или добавление отклонения", Notification.Type.HUMANIZED_MESSAGE);
            return true;
        }
        return false;
    }

    public void setViewOnlyMode() {
        viewModeOn = true;
    }

    /**
     * Navigating here does nothing; editing starts only through editCorrection.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }
}
