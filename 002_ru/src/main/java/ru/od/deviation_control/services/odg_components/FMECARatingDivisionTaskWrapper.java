/*
 * A UI-scoped Vaadin view that embeds the FMECARatingView bean for a division task. The
 * constructor stores the deviation user for the master user in the session under dev_user, hands
 * the task to the view, and then calls addMenuPoint, which builds the view's layout the first time
 * it runs. setEnabled maps to the view's view-only mode.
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

import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@UIScope
@SpringComponent
public class FMECARatingDivisionTaskWrapper extends VerticalLayout implements View {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    private final ApplicationContext applicationContext;
    private FMECARatingView fmecaRatingView;

    private UserService userService;

    @Autowired
    public FMECARatingDivisionTaskWrapper(ApplicationContext applicationContext,
                                         DivisionTask parentDivisionTask, MasterUser masterUser,
                                         VaadinSession session) {
        this.applicationContext = applicationContext;

        fmecaRatingView = applicationContext.getBean(FMECARatingView.class);

        userService = applicationContext.getBean(UserService.class);
        UserForDev userForDev = userService.findByMasterUser(masterUser);
        // Stored under the session's dev_user key, replacing any earlier value there.
        session.setAttribute("dev_user", userForDev);


        // Must come before addMenuPoint: its first call runs init, which fills the grid from the
        // risk analysis that setDivisionTask finds or creates.
        fmecaRatingView.setDivisionTask(parentDivisionTask);
        fmecaRatingView.addMenuPoint();

        addComponent(fmecaRatingView);

    }


    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    /**
     * Does not call super. Disabling switches the inner view to view-only, which disables its menu
     * bar, while the wrapper itself stays enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        fmecaRatingView.setViewOnlyMode(!enabled);
    }
}
