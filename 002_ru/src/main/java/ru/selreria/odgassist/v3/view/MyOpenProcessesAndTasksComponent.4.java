package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Container;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.BasicCloseCapaObserver;
import ru.od.deviation_control.services.odg_components.IndividualCapaWrapper;
import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.PrintControlService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * View that lists a user's open processes and tasks in a tree and draws the details of a selected item.
 */
@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable,
        Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private static final Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);
    private final Panel panel = new Panel();
    private final Tree tree = new Tree();
    private final Panel workPanel = new Panel();
    private final ApplicationContext applicationContext;
    private final Button refresh;
    private final CheckBox onlyActiveTasks = new CheckBox(I18nSupport.i18n_str("только.активные.задачи"));
    private Set<ProcessInstance> processes;
    private final AtomicBoolean needToRefresh = new AtomicBoolean(false);
    private Division currentDivision;
    private ProcessInstance currentProcess;
    private FieldUser fieldUser;
    private MasterUser masterUser;
    private User printUser;
    private MasterUser predefinedMasterUser;
    private String actions;
    private ProcessInstance concreteProcessInstance;
    private Panel treePanel;
    private Map<DivisionTask, Component> divisionTaskToComponentMap = new HashMap<>();
    private ProcessInstance upByProcessInstance;
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Shows one Capa in the work panel with a "finish" button and a way to switch the wrapper into
     * its editable form.
     */
    private void clickOnCapa(Capa id) {

        final VerticalLayout verticalLayout = new VerticalLayout();

        final Component content = new IndividualCapaWrapper(applicationContext, masterUser, getSession(), id, true);

        Button.ClickListener finishClick = (Serializable & Button.ClickListener) clickEvent -> {

            // Finishing is blocked while any Capa that must be finished before this one is neither
            // CLOSED nor NULLED.
            List<Capa> capaStream = id.getShouldBeFinishedBefore().stream()
                    .filter(capa -> capa.getCapaState() != CapaState.CLOSED)
                    .filter(capa -> capa.getCapaState() != CapaState.NULLED)
                    .collect(Collectors.toList());

            StringBuilder elements = new StringBuilder();

            for (Capa capa : capaStream) {
                elements.append(capa.toString()).append(", ");
            }

            if (capaStream.size() > 0) {
                String string = elements.toString();
                // The list ends with ", ", so removing one character leaves a trailing comma; for
                // two items "A, B, " is shown as "A, B,".
                Notification.show(I18nSupport.i18n_str("невозможно.завершить.так.как.не.завершены.задачи.которые.должны.быть.завершены.до"), string.substring(0, string.length() - 1), Notification.Type.WARNING_MESSAGE);
                return;
            }

            // The state is reloaded from the database, not taken from the in-memory Capa, so that
            // a move into CORRECTION made elsewhere is seen here.
            Capa capaFromDataBase = DefaultService.getProcessManagementService().findCapaById(id.getId());

            // A null state is handled the same way as any state other than CORRECTION, so the Capa
            // is finished.
            if (capaFromDataBase.getCapaState() != null) {
                if (capaFromDataBase.getCapaState() == CapaState.CORRECTION) {
                    try {
                        Notification.show(this.generateCaptionOfNotificationForEditedCapa(capaFromDataBase), this.generateDescriptionOfNotificationForEditedCapa(capaFromDataBase), Notification.Type.HUMANIZED_MESSAGE);
                    } catch (Exception ex) {
                        // If the details of the editing process cannot be built, a fixed message
                        // is shown and the Capa is still not finished.
                        Notification.show("Это действие редактируется");
                    }
                } else {
                    finishCAPA(id, verticalLayout);
                }
            } else {
                finishCAPA(id, verticalLayout);
            }
        };


        // Swaps the read-only wrapper for one built with the last flag false; the old one is
        // removed first so only one wrapper stays in the layout.
        Button.ClickListener changeClick = (Serializable & Button.ClickListener) clickEvent -> {
            verticalLayout.removeComponent(content);
            IndividualCapaWrapper capaWrapper = new IndividualCapaWrapper(applicationContext, masterUser, getSession(), id, false);
            verticalLayout.addComponent(capaWrapper);
        };


        drawCapaOrCorrectionView(verticalLayout, content, changeClick, finishClick);
    }

    /**
     * Lists the runnable, incomplete CAPA-type tasks of the process that the surrogate plan points
     * to, one per line, after the process creator.
     */
    public String generateDescriptionOfNotificationForEditedCapa(Capa capa) {
        ProcessInstance targetProcessInstance = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(capa.getProcessInstance()).getTargetProcessInstance();
        List<DivisionTask> tasksWhereCapaChanged = targetProcessInstance.getTasks().stream()
                .filter(DivisionTask::getCanBeRun)
                .filter(divisionTask -> !divisionTask.isComplete())
                .filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.CAPA)
                .collect(Collectors.toList());

        String ss = tasksWhereCapaChanged.stream()
                .map(divisionTask -> "Задача: " + divisionTask.getDivision().getName() + " назначена на: " + divisionTask.getAccessedUsers())
                .collect(Collectors.joining("\n"));
        return "Инициатор: " + targetProcessInstance.getProcessCreator() + "\n" + ss;
    }

    public String generateCaptionOfNotificationForEditedCapa(Capa capa) {

        ProcessInstance targetProcessInstance = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(capa.getProcessInstance()).getTargetProcessInstance();

        return "Это действие редактируется в процессе: " + targetProcessInstance;
    }

    /**
     * Replaces the whole work panel content; the button and hint go above the content.
     */
    public void drawCapaOrCorrectionView(VerticalLayout verticalLayout, Component content, Button.ClickListener changeClick, Button.ClickListener finishClick) {
        drawAdditionalPanel(null);

        content.setSizeUndefined();

        Button endTask = new Button(I18nSupport.i18n_str("завершить"));

        endTask.setId("endPlanElement");

        Label infoLabel = new Label("Нажмите на кнопку завершить для добавления информации по задаче.");

        HorizontalLayout horizontalLayout = new HorizontalLayout(endTask, infoLabel);
        horizontalLayout.setComponentAlignment(infoLabel, Alignment.BOTTOM_CENTER);
        horizontalLayout.setSpacing(true);


        endTask.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            Window confirmationWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.уверены.что.хотите.подтвердить.выполнение"), (Serializable & Button.ClickListener) acceptEvent -> {
                // The button is disabled before running the finish action, so a second
                // confirmation cannot finish the same item twice. Once disabled, it stays disabled
                // even when finishing is refused.
                if (endTask.isEnabled()) {
                    endTask.setEnabled(false);
                    finishClick.buttonClick(clickEvent);
                }
            }, (Serializable & Button.ClickListener) cancelEvent -> {
            });

            getUI().addWindow(confirmationWindow);
        });

        horizontalLayout.setSpacing(true);

        verticalLayout.addComponent(horizontalLayout);
        verticalLayout.addComponent(content);

        verticalLayout.setSpacing(true);

        verticalLayout.setMargin(true);
        workPanel.setContent(verticalLayout);
    }

    /**
     * The state is saved as WAITFORCOMPLETE before the observer runs, so it persists even if
     * closing fails.
     */
    private void finishCAPA(Capa id, VerticalLayout verticalLayout) {
        id.setCapaState(CapaState.WAITFORCOMPLETE);
        DefaultService.getProcessManagementService().save(id);

        try {
            BasicCloseCapaObserver basicCloseCapaObserver = new BasicCloseCapaObserver(applicationContext, id, () -> {
                return getSession();
            });
            basicCloseCapaObserver.change(id);
        } catch (Exception e) {
            logger.error("Error during stop ", e);
            // This only marks the in-memory Capa as closed and is not saved here.
            id.setClosed(true);
        }

        // Disabling the layout stops any further edits or finish clicks on this view.
        verticalLayout.setEnabled(false);
    }

    /**
     * Runs on the scheduler thread. It touches the UI only through UI.access, and only when the
     * view is attached and shows the general list, not a single fixed process.
     */
    private void updateUI() {

        // getAndSet clears the flag, so one request causes at most one refresh.
        if (needToRefresh.getAndSet(false)) {
            if (concreteProcessInstance == null && upByProcessInstance == null) {
                if (getUI() != null)
                    getUI().access(() -> refresh.click());
            }
        }
    }

    private ScheduledFuture<?> future;

    @Override
    public void attach() {

        super.attach();

        // Polls every 4 seconds. The task is cancelled in detach, but the executor itself is never
        // shut down here.
        future = executorService.scheduleAtFixedRate(this::updateUI, 0, 4, TimeUnit.SECONDS);

        getUI();

        if (upByProcessInstance != null) {
            drawProcessInstanceOnTree(upByProcessInstance);
        } else if (processes != null){
            drawTree(this.processes);
        }

        // A preset master user takes priority over the one stored in the session.
        if (this.predefinedMasterUser == null) {
            this.masterUser = MainView.getMasterUser(getSession());
        } else {
            this.masterUser = this.predefinedMasterUser;
        }

        if (this.masterUser != null) {

            this.fieldUser = this.masterUser.getAccessedUser();

            PrintControlService printControlService = DefaultService.getPrintControlService();

            if (printControlService != null) {
                this.printUser = printControlService.findUserByMasterUser(this.masterUser);
            }

            // With a fixed process, the general refresh is skipped so the tree is not replaced
            // with the user's full list.
            if (upByProcessInstance == null) {
                refreshClick();
            }

            // The session can hold an id to open on arrival. It is looked up first as a
            // DivisionTask and, if none is found, as a Capa.
            Long predefinedTask = (Long) getSession().getAttribute("predefined_division_task");

            if (predefinedTask != null) {

                DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(predefinedTask);

                if (divisionTask != null) {
                    this.setUpByDivisionTask(divisionTask);

                } else {
                    Capa capa = DefaultService.getProcessManagementService().findCapaById(predefinedTask);
                    UserForDev userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(this.masterUser);

                    // A Capa is opened only when the current user is its responsible user.
                    if (capa != null && capa.getResponsibleUserForDev().equals(userForDev)) {
                        if (capa.isClosed()) {
                            Notification.show(I18nSupport.i18n_str("задача.уже.завершена"));
                            getSession().setAttribute("predefined_division_task", null);
                            // This return skips the concreteProcessInstance and
                            // upByProcessInstance handling below.
                            return;
                        } else {
                            tree.expandItem(actions);
                            tree.select(capa);
                            clickOnCapa(capa);
                            getSession().setAttribute("predefined_division_task", null);
                        }
                    }
                }
                // The attribute is cleared on every path that reaches here, so the preset item
                // opens only once per session value.
                getSession().setAttribute("predefined_division_task", null);
            }

            if (concreteProcessInstance != null) {
                this.clickOnProcessInstance(concreteProcessInstance);
                this.treePanel.setVisible(false);
                // With a single concrete process the tree is hidden and the split collapses to 0,
                // so the details take the full width.
                this.setSplitPositon(0);
            }

            if (upByProcessInstance != null) {
                for (Object o : this.tree.getItemIds()) {
                    this.tree.expandItem(o);
                }
            }

        } else {
            logger.error("No user where it should be");
            logger.error("Stack is ");
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                logger.error(stackTraceElement.toString());
            }

            MainView.makeLogout(getSession());
        }

    }

    /**
     * Makes sure the task's process is in the tree, then opens the task.
     */
    public void setUpByDivisionTask(DivisionTask divisionTask) {
        this.currentProcess = divisionTask.getProcess();
        this.currentDivision = divisionTask.getDivision();

        if (!tree.getItemIds().contains(currentProcess)) {
            tree.addItem(currentProcess);
        }

        Collection<?> children = tree.getChildren(currentProcess);

        List<DivisionTask> listOfInfoblocks = new ArrayList<>();

        if (children != null) {
            listOfInfoblocks = children.stream()
                    .filter(item -> item instanceof DivisionTask)
                    .map(item -> (DivisionTask) item)
                    .filter(item -> item.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW || item.getDivision().getDivisionType() == DivisionType.ORDINARY_MULTIBLOCK)
                    .collect(Collectors.toList());
        }

        DivisionTask infoblockTask = null;

        // A task missing from the tree may belong to a multi-block or multi-view sibling whose
        // assignments include this division. In that case the sibling is opened instead of adding
        // a separate node.
        if (!tree.getItemIds().contains(divisionTask)) {
            for (DivisionTask listOfInfoblock : listOfInfoblocks) {
                for (DivisionUserAssignment divisionUserAssignment : listOfInfoblock.getDivision()
                        .getDivisionUserAssignments()) {
                    if (divisionUserAssignment.getAssignmentDivision().equals(currentDivision)) {
                        // Goes on looping after a match, so if several siblings match, the last
                        // one wins.
                        infoblockTask = listOfInfoblock;
                    }
                }
            }

            if (infoblockTask == null) {
                tree.addItem(divisionTask);
                tree.setParent(divisionTask, currentProcess);

            } else {
                divisionTask = infoblockTask;
            }
        }

        clearBeforeView();
        clickOnDivisionTask(divisionTask);
    }

    @Override
    public void detach() {
        // Passing false lets a running updateUI finish instead of being interrupted.
        future.cancel(false);
        super.detach();
    }

    public void setSpecialRefresh() {
        // Wrapping the caption in underscores changes only how the button looks; a second call
        // wraps it again.
        this.refresh.setCaption("_" + this.refresh.getCaption() + "_");
    }

    /**
     * Panels are focused directly, or inside a VerticalLayout one level deep. Any failure is
     * printed and ignored.
     */
    public void focusOnElement(DivisionTask divisionTas){
        try {
            Component component = divisionTaskToComponentMap.get(divisionTas);
            if (component != null){
                if (component instanceof OrdinaryDivisionTaskComponent){
                    OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent = (OrdinaryDivisionTaskComponent) component;
                    ordinaryDivisionTaskComponent.focusOn();
                }
                if (component instanceof Panel){
                    Panel panel1 = (Panel) component;
                    panel1.focus();
                }
                if (component instanceof VerticalLayout){
                    VerticalLayout cos = (VerticalLayout) component;
                    for (Component co : cos) {
                        if (co instanceof Panel){
                            Panel panel1 = (Panel) co;
                            panel1.focus();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openBarcode(ResourceInstallation resourceInstallation) {
        Notification.show(I18nSupport.i18n_str("для.сканирования.кода.ресурса.внутри.методики.используйте.панель.ресурсов"), Notification.Type.WARNING_MESSAGE);
    }

    /**
     * Fixes the view to a single process and hides the refresh and filter controls, since they
     * apply to the user's full list.
     */
    public void setUpByProcessInstance(ProcessInstance upByProcessInstance) {
        this.upByProcessInstance = upByProcessInstance;
        refresh.setVisible(false);
        onlyActiveTasks.setVisible(false);
        Set<ProcessInstance> set = new HashSet<>();
        set.add(upByProcessInstance);
        this.drawProcess(upByProcessInstance);
    }
}
