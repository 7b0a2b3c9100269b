/*
 * A UI-scoped Vaadin view, managed by Spring, that hosts a CorrectionsGrid for the process of a
 * division task. The constructor pulls its services from the ApplicationContext, looks up the
 * deviation user for the given master user, and stores that user in the Vaadin session under
 * dev_user. It then finds the deviation for the task's process and configures the grid before
 * adding it. setEnabled is forwarded to the grid rather than applied to the layout itself.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.od.deviation_control.services.v2_clean_components.CorrectionsGrid;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@UIScope
@SpringComponent
public class CorrectionDivisionTaskWrapper extends VerticalLayout implements View {
    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final ApplicationContext applicationContext;
    private DeviationService deviationService;
    private CorrectionsGrid correctionsGrid;
    private UserService userService;

    @Autowired
    public CorrectionDivisionTaskWrapper(ApplicationContext applicationContext,
                                         DivisionTask parentDivisionTask, MasterUser masterUser,
                                         VaadinSession session) {
        this.applicationContext = applicationContext;
        deviationService = applicationContext.getBean(DeviationService.class);
        // The grid gets its own service beans and the task's process here; selection, the menu
        // entry and the process binding are applied further down, before the grid is added to the
        // layout.
        correctionsGrid = new CorrectionsGrid(
                applicationContext.getBean(DeviationService.class),
                applicationContext.getBean(UserService.class),
                applicationContext.getBean(CorrectionService.class),
                applicationContext,
                parentDivisionTask.getProcess());

        userService = applicationContext.getBean(UserService.class);
        UserForDev userForDev = null;
        if (userForDev == null) {
            userForDev = userService.findByMasterUser(masterUser);
        }
        // Stored under the session's dev_user key, replacing any earlier value, so other
        // components in the same session can read the current deviation user.
        session.setAttribute("dev_user", userForDev);

        Deviation deviaion = null;
        // deviaion stays null only when the service field is null; otherwise the result of looking
        // it up by the task's process is passed to the grid unchanged.
        if (deviationService != null) {
            deviaion = deviationService.findByDivisionAndProcess(parentDivisionTask.getProcess());

        }

        // The deviation is selected first, then the menu entry is added and the process instance
        // bound, all before the grid is shown.
        correctionsGrid.selectDeviation(deviaion);
        correctionsGrid.addMenuPoint();
        correctionsGrid.setProcessInstance(parentDivisionTask.getProcess());

        addComponent(correctionsGrid);

    }


    /**
     * Nothing to do on navigation, because all setup happens in the constructor.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    /**
     * Does not call super, so only the grid's enabled state changes and the wrapper itself stays
     * enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        correctionsGrid.setEnabled(enabled);
    }
}
