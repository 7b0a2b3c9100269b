/*
 * Shows one Capa in a CapaReportForm inside a Vaadin vertical layout, which also serves as a
 * navigator View. Each constructor first settles which Capa to show: one found through a
 * process-instance assignment, the selected Capa of a surrogate plan adapter, or one passed in
 * directly. createViewWithCapa then gets the form from the application context and stores the
 * current user in the session as "dev_user". It switches the form to view-only mode when asked,
 * loads the Capa, and turns on reason fields for matching process templates. showView repeats
 * these steps after clearing the layout, so it can replace the form already on screen.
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

import ru.od.deviation_control.services.forms.CapaReportForm;
import ru.od.deviation_control.services.repositories.IndiCapaToProcessInstanceAssignmentRepository;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.IndiCapaToProcessInstanceAssignment;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@SpringComponent
@UIScope
public class IndividualCapaWrapper extends VerticalLayout implements View {

    public final Logger logger = LoggerFactory.getLogger(getClass());
    private final ApplicationContext applicationContext;
    /**
     * Set only by the two constructors that take a viewOnlyWithClose argument; the others leave it
     * false.
     */
    private boolean viewOnlyWithClose;
    private DeviationService deviationService;
    private UserService userService;

    private CapaReportForm capaReportForm;
    private final IndiCapaToProcessInstanceAssignmentRepository indiCapaToProcessInstanceAssignmentRepository;
    /**
     * Assigned only by the two constructors that take viewOnlyWithClose, so getCapa returns null
     * for objects built any other way.
     */
    private Capa capa;

    /**
     * Spring supplies these arguments. The constructor starts from a new Capa tied to the
     * deviation of the task's process. If an assignment exists for that process, its Capa replaces
     * the new one, and the form opens in editable mode.
     */
    @Autowired
    public IndividualCapaWrapper(ApplicationContext applicationContext
            , DivisionTask parentDivisionTask, MasterUser masterUser, VaadinSession vaadinSession
            , CloseCapaObserver capaObserver
            , IndiCapaToProcessInstanceAssignmentRepository indiCapaToProcessInstanceAssignmentRepository) {
        this.applicationContext = applicationContext;
        this.indiCapaToProcessInstanceAssignmentRepository = indiCapaToProcessInstanceAssignmentRepository;
        deviationService = applicationContext.getBean(DeviationService.class);
        Deviation deviaion = deviationService.findByDivisionAndProcess(parentDivisionTask.getProcess());
        Capa capa = new Capa();
        capa.setDeviation(deviaion);
        // Takes the first assignment in the order the repository returns them; further assignments
        // for the same process are ignored.
        IndiCapaToProcessInstanceAssignment value = indiCapaToProcessInstanceAssignmentRepository.findByProcessInstance(parentDivisionTask.getProcess()).stream().findFirst().orElse(null);
        if (value != null) {
            capa = value.getIndiCapa();
        }
        createViewWithCapa(applicationContext, masterUser, vaadinSession, capaObserver, indiCapaToProcessInstanceAssignmentRepository, capa, false);

    }

    /**
     * Shows the Capa selected in the first surrogate adapter that targets the task's process,
     * always in view-only mode. When no adapter is found, no form is added and the layout stays
     * empty.
     */
    public IndividualCapaWrapper(ApplicationContext applicationContext
            , MasterUser masterUser, VaadinSession vaadinSession
            , DivisionTask divisionTask) {
        SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapterRepository = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class);
        SurrogateCapaPlanAdapter surrogate = surrogateCapaPlanAdapterRepository.findByTargetProcessInstance(divisionTask.getProcess()).stream().findFirst().orElse(null);
        indiCapaToProcessInstanceAssignmentRepository = applicationContext.getBean(IndiCapaToProcessInstanceAssignmentRepository.class);
        this.applicationContext = applicationContext;
        if (surrogate != null) {
            createViewWithCapa(applicationContext, masterUser, vaadinSession, null, indiCapaToProcessInstanceAssignmentRepository , surrogate.getSelectedCapa() , true);

        }

    }

    /**
     * Shows the given Capa in editable mode with no assignment repository.
     */
    public IndividualCapaWrapper(ApplicationContext applicationContext
            , MasterUser masterUser, VaadinSession vaadinSession, Capa capa) {
        this.applicationContext = applicationContext;
        indiCapaToProcessInstanceAssignmentRepository = null;
        createViewWithCapa(applicationContext,masterUser,vaadinSession,null, indiCapaToProcessInstanceAssignmentRepository, capa, false);
    }


    /**
     * Only records the Capa and mode and builds no form, so nothing is displayed until showView is
     * called.
     */
    public IndividualCapaWrapper(ApplicationContext applicationContext
            , MasterUser masterUser, VaadinSession vaadinSession, Capa capa,boolean viewOnlyWithClose,boolean lock) {
        this.applicationContext = applicationContext;
        indiCapaToProcessInstanceAssignmentRepository = null;
        this.capa=capa;
        this.viewOnlyWithClose=viewOnlyWithClose;


    }


    /**
     * Same as the previous constructor, but it also builds the form at once, using the given mode.
     */
    public IndividualCapaWrapper(ApplicationContext applicationContext
            , MasterUser masterUser, VaadinSession vaadinSession, Capa capa,boolean viewOnlyWithClose) {
        this.applicationContext = applicationContext;
        indiCapaToProcessInstanceAssignmentRepository = null;
        this.capa=capa;
        this.viewOnlyWithClose=viewOnlyWithClose;
        createViewWithCapa(applicationContext,masterUser,vaadinSession,null, indiCapaToProcessInstanceAssignmentRepository, capa, this.viewOnlyWithClose);

    }

    /**
     * Clears the layout first, so repeated calls swap the form instead of stacking forms. The new
     * form is kept in a local variable, so the capaReportForm field still refers to any form built
     * earlier. The mode comes from the argument, not from the field.
     */
    public void showView(MasterUser masterUser, VaadinSession vaadinSession,boolean viewOnlyWithClose, Capa capa) {
        removeAllComponents();
        CapaReportForm capaReportForm = applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        userService = applicationContext.getBean(UserService.class);
        UserForDev devUser = null;
        if (devUser == null) {
            devUser = userService.findByMasterUser(masterUser);
        }
        // Overwrites any earlier "dev_user" attribute in the shared session with the user found
        // for masterUser.
        vaadinSession.setAttribute("dev_user", devUser);
        // The mode is applied before editCapa loads the Capa.
        if (viewOnlyWithClose) {
            capaReportForm.setViewOnlyMode();
        }

        capaReportForm.editCapa(capa);
        // Any exception while reading the process template, for example a missing template or
        // name, is logged and the form is still added.
        try {
            // change-process templates also show the reason fields
            if (capa.getProcessInstance() != null) {
                // Lower-casing makes the substring match ignore case in the template name.
                if (capa.getProcessInstance().getTemplate().getName().toLowerCase().contains("изменен")) {
                    capaReportForm.enableReasonsFields();
                }
            }
        } catch (Exception e) {
            logger.error("Error during change mode setup {} ",e);
        }


        addComponent(capaReportForm);
    }

    /**
     * Performs the same steps as showView, but does not clear the layout and stores the form in
     * the capaReportForm field.
     */
    private void createViewWithCapa(ApplicationContext applicationContext
            , MasterUser masterUser, VaadinSession vaadinSession
            , CloseCapaObserver closeCapaObserver
            , IndiCapaToProcessInstanceAssignmentRepository indiCapaToProcessInstanceAssignmentRepository
            , Capa capa
            , boolean viewOnlyWithClose) {
        capaReportForm = applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        userService = applicationContext.getBean(UserService.class);
        UserForDev devUser = null;
        if (devUser == null) {
            devUser = userService.findByMasterUser(masterUser);
        }
        vaadinSession.setAttribute("dev_user", devUser);
        if (viewOnlyWithClose) {
            capaReportForm.setViewOnlyMode();
        }


        capaReportForm.editCapa(capa);
        try {
            // change-process templates also show the reason fields
            if (capa.getProcessInstance() != null) {
                if (capa.getProcessInstance().getTemplate().getName().toLowerCase().contains("изменен")) {
                    capaReportForm.enableReasonsFields();
                }
            }
        } catch (Exception e) {
            logger.error("Error during change mode setup {} ",e);
        }

        addComponent(capaReportForm);
    }

    /**
     * Navigation does nothing here; all content is built in the constructors or in showView.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    public Capa getCapa() {
        return capa;
    }

    @Override
    public void attach() {
        super.attach();
    }
}
