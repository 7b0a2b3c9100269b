/*
 * Shows one CAPA, picked by the numeric id in the navigation parameter, to the user responsible
 * for it, with buttons to finish it or switch to an edit form. enter loads the CAPA and the
 * current user's UserForDev. It sends the user to the main view if the CAPA is closed or belongs
 * to someone else. The single verticalLayout is shared by enter and both click listeners. A finish
 * click is refused while any prerequisite CAPA is neither CLOSED nor NULLED; otherwise finishCAPA
 * marks, saves and reports the CAPA and then locks the layout.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.BasicCloseCapaObserver;
import ru.od.deviation_control.services.odg_components.IndividualCapaWrapper;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
@UIScope
@SpringView(name = CapaExternalView.NAME)
public class CapaExternalView extends Panel implements View {

    public static final String NAME = "capa_external_view";
    private final Logger logger = LoggerFactory.getLogger(ExternalProcessView.class);
    private final ApplicationContext applicationContext;
    /**
     * Holds every component of the view; it is cleared on each enter and disabled once the CAPA is
     * finished.
     */
    private final VerticalLayout verticalLayout;

    @Autowired
    public CapaExternalView(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        verticalLayout = new VerticalLayout();
        verticalLayout.setSizeFull();
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        setContent(verticalLayout);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
        String secretNumber = viewChangeEvent.getParameters();
        MasterUser masterUser = MainView.getMasterUser(getSession());
        setSizeFull();
        // The view is UI-scoped: what an earlier link showed goes before this link's CAPA is shown.
        verticalLayout.removeAllComponents();
        // finishCAPA disables the layout, so a later entry must enable it again or the new CAPA's
        // buttons would stay dead.
        verticalLayout.setEnabled(true);
        logger.debug("secret number is {} ", secretNumber);
        // A missing or empty parameter leaves the view blank.
        if (secretNumber != null && !secretNumber.isEmpty()) {
            logger.debug("Has secret number {}", secretNumber);

            try {
                // A non-numeric parameter throws NumberFormatException, which the catch below
                // logs, leaving the view empty.
                Long capaId = Long.parseLong(secretNumber);
                Capa capa = DefaultService.getProcessManagementService().findCapaById(capaId);
                UserForDev userForDev = DefaultService.getMasterUserManagementService()
                        .findUserForDevByMasterUser(masterUser);
                // With no responsible user, equals is called on null and the NullPointerException
                // also ends in the catch below.
                if (capa.isClosed() || !capa.getResponsibleUserForDev().equals(userForDev)) {
                    //дальнейшей работы нет. переводим на главную страницу
                    getSession().setAttribute("predefined_division_task", null);
                    getUI().getNavigator().navigateTo("");
                    return;
                }
                // The first wrapper is built with true; the change button swaps it for one built
                // with false.
                Component content = new IndividualCapaWrapper(applicationContext, masterUser,
                        getSession(), capa, true);
                verticalLayout.addComponent(content);
                // The intersection cast makes the lambda Serializable, so it can be stored with
                // the session.
                Button.ClickListener finishClick = (Button.ClickListener & Serializable) clickEvent -> {
                    List<Capa> capaStream = capa.getShouldBeFinishedBefore().stream()
                            .filter(capa1 -> capa1.getCapaState() != CapaState.CLOSED)
                            .filter(capa1 -> capa1.getCapaState() != CapaState.NULLED)
                            .collect(Collectors.toList());
                    StringBuilder elements = new StringBuilder();
                    for (Capa capa1 : capaStream) {
                        elements.append(capa1.toString()).append(", ");
                    }
                    // The builder leaves a trailing ", ", which is cut off: for two open CAPAs A
                    // and B, "A, B, " becomes "A, B".
                    if (capaStream.size() > 0) {
                        String string = elements.toString();
                        Notification.show(
                                I18nSupport.i18n_str("невозможно.завершить.так.как.не.завершены.задачи.которые.должны.быть.завершены.до"),
                                string.substring(0, string.length() - 2),
                                Notification.Type.WARNING_MESSAGE);
                        return;
                    }
                    finishCAPA(capa, verticalLayout);
                };
                Button.ClickListener changeClick = (Button.ClickListener & Serializable) clickEvent -> {
                    verticalLayout.removeComponent(content);
                    IndividualCapaWrapper editableWrapper = new IndividualCapaWrapper(applicationContext, masterUser,
                            getSession(), capa, false);
                    verticalLayout.addComponent(editableWrapper);
                };
                // addComponentAsFirst puts the button row above the CAPA wrapper added earlier.
                verticalLayout.addComponentAsFirst(new HorizontalLayout(new Button(I18nSupport.i18n_str("завершить"), finishClick),
                        new Button(I18nSupport.i18n_str("изменить"), changeClick)));
                logger.debug("Set session to task  id  {} ", capaId);
            } catch (Exception ex) {
                logger.error("Exception during check", ex);
            }
        }
    }

    private void finishCAPA(Capa capa, VerticalLayout verticalLayout) {
        // The new state is saved before the observer runs, so it stays stored even if the observer
        // fails.
        capa.setCapaState(CapaState.WAITFORCOMPLETE);
        DefaultService.getProcessManagementService().save(capa);
        try {
            // The session is passed as a supplier, so the observer reads it only when it needs it.
            BasicCloseCapaObserver basicCloseCapaObserver = new BasicCloseCapaObserver(applicationContext, capa, () -> getSession());
            basicCloseCapaObserver.change(capa);
        } catch (Exception ex) {
            logger.error("Error during stop ", ex);
            // This is set only on the in-memory object after the save above.
            capa.setClosed(true);
        }
        // Disabling the whole layout also disables the finish button, so the same CAPA can't be
        // finished twice from this view.
        verticalLayout.setEnabled(false);
    }
}
