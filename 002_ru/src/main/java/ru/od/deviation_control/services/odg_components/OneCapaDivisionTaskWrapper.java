/*
 * Shows a given Capa in a CapaReportForm inside a Vaadin vertical layout that also serves as a
 * navigator View. The constructor looks up the current user and stores it in the session as
 * "dev_user". It then gets the form from the application context, loads the Capa, adds the form,
 * and passes the form the activatedByDivisions list.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.forms.CapaReportForm;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
@UIScope
public class OneCapaDivisionTaskWrapper extends VerticalLayout implements View {
    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final ApplicationContext applicationContext;
    private CapaReportForm capaReportForm;
    private UserService userService;
    /**
     * Starts empty. The constructor passes this list object to the form, and a later
     * setActivatedByDivisions only replaces the field without handing the new list to the form.
     */
    private List<Division> activatedByDivisions = new ArrayList<>();

    @Autowired
    public OneCapaDivisionTaskWrapper(ApplicationContext applicationContext
            , DivisionTask parentDivisionTask, MasterUser masterUser, VaadinSession vaadinSession
            , CloseCapaObserver capaObserver, Capa capa) {
        this.applicationContext = applicationContext;
        userService = applicationContext.getBean(UserService.class);

        UserForDev devUser = null;
        if (devUser == null) {
            devUser = userService.findByMasterUser(masterUser);
        }
        vaadinSession.setAttribute("dev_user", devUser);
        // The form is fetched after the session attribute is set.
        capaReportForm = applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        capaReportForm.editCapa(capa);
        addComponent(capaReportForm);
        // At this point the list is still the empty one created with the field.
        capaReportForm.setActivatedByDivisions(activatedByDivisions);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    public List<Division> getActivatedByDivisions() {
        return activatedByDivisions;
    }

    public void setActivatedByDivisions(List<Division> activatedByDivisions) {
        this.activatedByDivisions = activatedByDivisions;
    }
}
