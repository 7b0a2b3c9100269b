/*
 * Wraps a CapaGrid for one division task and sets it up from the task's process, its division and
 * the linked deviation. It also coordinates per-user editing locks through
 * SessionBlockingSIngleton. On attach, an enabled wrapper whose originally clicked task is not
 * complete tries to take the lock in ANY_ASSIGNER mode. A lock already held by the same user with
 * a known component opens a confirm window, and a lock held by the same user with no component is
 * released and taken again. A lock held by another user switches the wrapper to view-only through
 * block. On detach, an enabled wrapper releases the lock unless block has run.
 * setOriginallyClickedDivisionTask must be called before attach.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.event.MouseEvents;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.repositories.CapaListToProcessInstanceAssignmentRepository;
import ru.od.deviation_control.services.services_Interface.DeviationService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.od.deviation_control.services.v2_clean_components.CapaGrid;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionFinishMode;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.SessionBlockingSIngleton;
import ru.optimaldrive.odg.deviation.domain.CapaListToProcessInstanceAssignment;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@UIScope
@SpringComponent
public class CapaDivisionTaskWrapper extends VerticalLayout implements View {

    public final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final ApplicationContext applicationContext;
    private CapaGrid capaGrid;
    private DeviationService deviationService;
    private UserService userService;
    /**
     * The grid receives this list object, so setActivatedByDivisions called later replaces only
     * this field, not the list the grid holds.
     */
    private List<Division> activatedByDivisions = new ArrayList<>();

    private final CapaListToProcessInstanceAssignmentRepository capaListToProcessInstanceAssignmentRepository;
    private DivisionTask originallyClicked;
    private MasterUser masterUser;
    private Component disablingLayout;
    /**
     * Set by block; it makes releaseBlock skip the release of a lock that another holder owns.
     */
    private boolean blockedByExternalUsage;
    /**
     * Own flag rather than the component's state: the setEnabled override does not call super, and
     * it toggles the grid's view-only mode instead.
     */
    private boolean enabled = true;

    @Autowired
    public CapaDivisionTaskWrapper(ApplicationContext applicationContext, DivisionTask parentDivisionTask, MasterUser masterUser, VaadinSession session, CloseCapaObserver closeCapaObserver,
                                   CapaListToProcessInstanceAssignmentRepository capaListToProcessInstanceAssignmentRepository){

        this.applicationContext = applicationContext;
        capaGrid = applicationContext.getBean(CapaGrid.class);
        capaGrid.setProcessInstance(parentDivisionTask.getProcess());
        // A template name whose lower-case form contains "изменен" (for example "Изменение ...")
        // switches the grid to change mode.
        if(parentDivisionTask.getProcess().getTemplate().getName().toLowerCase().contains("изменен")){
            capaGrid.setParametersForChangeMode();
        }
        userService = applicationContext.getBean(UserService.class);
        this.capaListToProcessInstanceAssignmentRepository = capaListToProcessInstanceAssignmentRepository;
        UserForDev userForDev = null;

        // userForDev is always null at this check, so the user is always looked up from the
        // masterUser argument.
        if(userForDev==null){
            userForDev = userService.findByMasterUser(masterUser);
        }
        // Without a current UI or session this throws; the error is only logged and construction
        // continues.
        try {
            UI.getCurrent().getSession().setAttribute("dev_user", userForDev);
        }catch (Exception exception){
            logger.error("Элемент План действий, запуск из левого меню нет сессии",exception);
        }

        Deviation deviation;
        // deviationService is not set anywhere in this class, so this lookup only runs if the
        // field gets a value.
        if(deviationService!=null){
            deviation = deviationService.findByDivisionAndProcess(parentDivisionTask.getProcess());
        }else{
            deviation = null;
        }

        CapaListToProcessInstanceAssignment dev;
        if(capaListToProcessInstanceAssignmentRepository!=null){
            dev = capaListToProcessInstanceAssignmentRepository.findByProcessInstance(parentDivisionTask.getProcess()).stream().findFirst().orElse(null);
        }else{
            dev = null;
        }

        // A deviation recorded in the assignment repository takes priority over the service
        // lookup.
        if(dev!=null){
            deviation = dev.getDeviation();
        }

        capaGrid.setDivision(parentDivisionTask.getDivision());
        capaGrid.selectDeviation(deviation);
        capaGrid.setDivisionTask(parentDivisionTask);
        capaGrid.addMenuPoint();
        capaGrid.setMasterUser(masterUser);
        capaGrid.setCloseCapaObserver(closeCapaObserver);
        addComponent(capaGrid);
        capaGrid.setActivatedByDivisions(activatedByDivisions);
        if(parentDivisionTask!=null){
            setId(getElementId(parentDivisionTask));
        }
    }

    @NotNull
    public static String getElementId(DivisionTask parentDivisionTask) {
        // A task with id 15 gives "capa_division_task_wrapper_15".
        return "capa_division_task_wrapper_"+ parentDivisionTask.getId();
    }

    public List<Division> getActivatedByDivisions() {
        return activatedByDivisions;
    }

    public void setActivatedByDivisions(List<Division> activatedByDivisions) {
        this.activatedByDivisions = activatedByDivisions;
    }

    public CapaGrid getCapaGrid() {
        return capaGrid;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on an actual change; enabled false puts the grid into view-only mode and true
        // takes it out.
        if(this.enabled!=enabled){
            capaGrid.setViewOnlyMode(!enabled);
            this.enabled = enabled;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    public void setOriginallyClickedDivisionTask(DivisionTask divisionTask) {
        originallyClicked = divisionTask;
    }

    @Override
    public void attach() {
        super.attach();
        // The lock is taken and released under the user read from the session at attach time, not
        // the constructor's masterUser.
        masterUser = GroupedPointPickUpTree.getMasterUser(this.getSession());
        // A disabled wrapper holds no lock of its own, so attaching it neither takes nor releases.
        // This needs originallyClicked to be set before attach.
        if(!this.isEnabled()){
            logger.debug("Disabled component, lock is left as is for {} ",originallyClicked);
        } else if(!originallyClicked.isComplete()){
            final DivisionTask divisionTask = this.originallyClicked;
            attachBlockingRoutine(divisionTask);
        }
    }

    /**
     * Takes the lock only in ANY_ASSIGNER mode, registering this wrapper as its holder; other
     * finish modes need no lock.
     */
    public void attachBlockingRoutine(DivisionTask divisionTask) {
        try{
            if(divisionTask.getDivision().getDivisionFinishMode() == DivisionFinishMode.ANY_ASSIGNER){
                logger.debug("Any assigner mode");
                logger.debug("Trying to take state for division {} and master user {} ",divisionTask,masterUser);
                SessionBlockingSIngleton.getInstance().takeDivisionTask(divisionTask,masterUser, CapaDivisionTaskWrapper.this);
                logger.debug("Succesfully take state for division {} and master user {} ",divisionTask,masterUser);
            } else {
                logger.debug("All assigner mode block is not necessary");
            }
        }catch (SessionBlockingSIngleton.AlreadyTakenException e){
            logger.debug("Already taken",e);
            final MasterUser takenBy = e.getTakenBy();
            final Component takedList = e.getComponent();
            // Same user, with a known holding component: the first listener disables that other
            // component, while the second listener and any click on the window block this wrapper
            // instead.
            if(takenBy.equals(masterUser) && takedList!=null){
                logger.debug("User {} has opened component in another window",masterUser);
                ConfirmWindow confirmWindow = new ConfirmWindow("Данный элемент уже был открыт вами в другом окне или вкладке, если вы хотите продолжить редактировать ее здесь, то нажмите да, в противном случае элемент будет открыт в режиме просмотра",
                        (Button.ClickListener & Serializable) d-> removeAccess(takedList)
                        , (Button.ClickListener & Serializable) d-> block(takenBy));
                confirmWindow.addClickListener((MouseEvents.ClickListener & Serializable) clickEvent -> block(takenBy));
                getUI().addWindow(confirmWindow);
                confirmWindow.setModal(true);
            }else if(takedList == null && takenBy.equals(masterUser)){
                SessionBlockingSIngleton.getInstance().releaseDivisionTask(divisionTask,masterUser);
                try{
                    SessionBlockingSIngleton.getInstance().takeDivisionTask(divisionTask,masterUser, CapaDivisionTaskWrapper.this);
                }catch (SessionBlockingSIngleton.AlreadyTakenException er){
                    logger.error("Error during retake",er);
                }
            }else{
                // Held by another user, so this wrapper turns read-only.
                block(takenBy);
            }
        }
    }

    @Override
    public void detach() {
        super.detach();
        // Disabled wrappers, including ones turned off by block, never release, because they did
        // not take the lock.
        if(enabled){
            releaseBlock();
        }
    }

    private void releaseBlock() {
        final DivisionTask divisionTask = this.originallyClicked;
        if(!blockedByExternalUsage){
            if(divisionTask.getDivision().getDivisionFinishMode() == DivisionFinishMode.ANY_ASSIGNER){
                logger.debug("release block for component {} ",divisionTask);
                SessionBlockingSIngleton.getInstance().releaseDivisionTask(divisionTask,masterUser);
                blockedByExternalUsage = false;
            } else {
                logger.debug("All assigner mode block is not necessary");
            }
        }else{
            logger.debug("do not release block for component {} ",divisionTask);
        }
    }

    private void removeAccess(Component takedList) {
        takedList.setEnabled(false);
    }

    /**
     * Shows who holds the task, switches the grid to view-only, disables the optional outer
     * layout, and marks the lock as held by someone else.
     */
    private void block(MasterUser takenBy) {
        addComponentAsFirst(new Label("Данный элемент выполняется "+takenBy.toString()));
        setEnabled(false);
        if(disablingLayout!=null){
            disablingLayout.setEnabled(false);
        }
        blockedByExternalUsage = true;
    }

    public void setDisablingLayout(Component component) {
        this.disablingLayout = component;
    }
}
