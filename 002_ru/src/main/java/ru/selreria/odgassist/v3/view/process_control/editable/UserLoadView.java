/*
 * Shows the open work of one field user in a grid and lets the viewing master user add tasks to
 * that user, remove tasks from that user or inspect them. setFieldUser fills the name and role
 * labels and calls setUserTasks. setUserTasks collects runnable division tasks from running
 * processes plus placeholder rows built from approved Capa records, and redrawOnTaskListList then
 * rebuilds the grid container from that list. MessageObtainer pushes task changes through change,
 * which appends to taskListList and raises the changed flag; a 10-second scheduled tick redraws
 * through UI.access only when the flag is set. setApplicationContext must be called before attach,
 * or listener registration, task delegation and the info views get no context.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.view.AuditTrailComponent;
import ru.selreria.odgassist.v3.view.process_control._UserLoadView;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Grid, labels and buttons such as taskList, addTask and tasksCount are inherited from
 * _UserLoadView; implementing TaskChangeListener lets MessageObtainer deliver task changes here.
 */
public class UserLoadView extends _UserLoadView implements TaskChangeListener {

    /**
     * User whose tasks are listed; setFieldUser must run before setUserTasks, change or the add
     * dialog, since they all dereference it.
     */
    private FieldUser fieldUser;
    private final ProcessManagementService processManagementService =
            DefaultService.getProcessManagementService();
    private Window window;
    /**
     * Master user of the current session, read in attach; the add dialog filters tasks by its
     * accessed user, and "remove myself" removes that accessed user.
     */
    private MasterUser masterUser;
    private ApplicationContext applicationContext;
    /**
     * Rows behind the grid; setUserTasks replaces the whole list, while change appends to it from
     * the notification path.
     */
    private List<DivisionTask> taskListList;
    private MessageObtainer messageObtainer;
    /**
     * Set by change and cleared by the tick with getAndSet, so any number of notifications between
     * two ticks cause a single redraw.
     */
    private final AtomicBoolean changed = new AtomicBoolean(false);
    private static final Logger logger = org.slf4j.LoggerFactory.getLogger(UserLoadView.class);
    private ScheduledExecutorService scheduledExecutorService;
    private ScheduledFuture<?> future;
    /**
     * Marker put on rows built from Capa records, so that remove skips them and the info window
     * shows a label instead of a task view.
     */
    private static final String capaPseudoname = "##CAPA_PSEUDO##";
    private CapaService capaService;
    private UserService userService;

    public UserLoadView() {
        // Created here for the first attach; attach makes a new one if an earlier detach shut this
        // one down.
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

        // Listeners are cast to Button.ClickListener & Serializable so the lambdas can be
        // serialized with the session's component tree.
        removeTask.addClickListener((Button.ClickListener & Serializable)clickEvent -> removeTaskClick());
        addTask.addClickListener((Button.ClickListener & Serializable)clickEvent -> clickOnAddTaskButton());
        infoButton.addClickListener((Button.ClickListener & Serializable) v -> clickOnInfoButton());

        taskList.setHeightMode(HeightMode.ROW);
        taskList.setHeightByRows(10);

        excelExport.setId("excelExport");
        excelExport.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Container.Indexed containerDataSource = taskList.getContainerDataSource();
            // An empty container only shows a notification and never opens the export window.
            if (containerDataSource.getItemIds().size() == 0) {
                Notification.show("Нет элементов для экспорта");
            } else {
                try {
                    // The export window is placed in the grid's parent, so the parent must be an
                    // AbstractOrderedLayout; a failed cast or a failed export is caught and
                    // reported only as an export-error notification.
                    AuditTrailComponent.generateConvertWindow(
                            containerDataSource, (AbstractOrderedLayout) taskList.getParent(),
                            DivisionTask.class);
                    Notification.show("Экспортировано успешно");
                } catch (Exception ex) {
                    Notification.show("Ошибка экспорта");
                }
            }
        });

        taskList.addStyleName("dead");
        // The generator ignores the row and returns "dead" for every row, matching the grid-level
        // style added above.
        taskList.setRowStyleGenerator(
                (Grid.RowStyleGenerator & Serializable) divisionTask -> "dead");
    }

    /**
     * Removes fieldUser from each selected real task and saves it, skips Capa placeholder rows,
     * then reloads the whole list whether or not anything was removed.
     */
    private void removeTaskClick() {
        Collection ta = taskList.getSelectedRows();
        Collection<DivisionTask> tasks = ta;
        if (tasks != null){
            tasks.forEach(task -> {
                // A null pseudoname and any pseudoname other than the Capa marker both count as a
                // real task and are processed the same way.
                if (task.getPseudoname() != null){
                    if (!task.getPseudoname().equals(capaPseudoname)){
                        DivisionTask tsk = processDiv(task);
                        DefaultService.getProcessManagementService().saveDivisionTask(tsk);
                    }
                }else {
                    DivisionTask tsk = processDiv(task);
                    DefaultService.getProcessManagementService().saveDivisionTask(tsk);
                }
            });
        } else {
            Notification.show("Выберите задачи для удаления");
        }
        setUserTasks();
    }

    private DivisionTask processDiv(DivisionTask tas){
        // Reloads the task by id, so the removal is applied to the stored task rather than to the
        // bean shown in the grid; the removal depends on FieldUser equality.
        DivisionTask task = DefaultService.getResultManagementService().findDivisionTaskById(tas.getId());
        task.getAccessedUsers().remove(fieldUser);
        return task;
    }

    @Override
    public void attach() {
        super.attach();
        masterUser = MainView.getMasterUser(getSession());
        if (applicationContext != null) {
            try {
                // Registration happens only when an application context was set; a failure is
                // logged and the view keeps working, just without live updates.
                messageObtainer = applicationContext.getBean(MessageObtainer.class);
                messageObtainer.addListener(this);
            } catch (Exception ex) {
                logger.error("messageObtainer init Exception");
            }
        }
        // The first tick comes 10 seconds after attach, and then every 10 seconds. The future is
        // cancelled and the executor shut down in detach, so a new executor is made on reattach.
        if (scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        future =
                scheduledExecutorService.scheduleAtFixedRate(
                        this::redrawGridOnTick, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Runs on the executor thread; a notification that arrives after getAndSet sets the flag again
     * and is drawn on the next tick. Example: three notifications within one 10-second window give
     * one redraw.
     */
    public void redrawGridOnTick() {
        if (changed.getAndSet(false)) {
            // UI.access holds the session lock while the grid is rebuilt, which a background
            // thread needs before it touches components.
            getUI().access(this::redrawOnTaskListList);
        }
    }

    @Override
    public void detach() {
        // Unregistering stops further change calls to a detached view; cancel(true) and
        // shutdownNow stop the ticks, and the next attach creates a new executor.
        super.detach();
        if (messageObtainer != null){
            messageObtainer.removeListener(this);
        }

        future.cancel(true);
        scheduledExecutorService.shutdownNow();
    }

    public void setFieldUser(FieldUser fieldUser) {

        this.fieldUser = fieldUser;

        userName.setValue(fieldUser.getName());

        MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(fieldUser);
        // Role label is the main role name followed by each sub-role name after a comma, e.g. role
        // "A" with sub-roles "B" and "C" gives "A,B,C"; without a master user or main role a fixed
        // "role not set" text is shown.
        if (masterUser != null && masterUser.getRole() != null) {
            String tempString = masterUser.getRole().getName();
            StringBuilder roleList = new StringBuilder(tempString);
            for (MasterUserRole masterUserRole : masterUser.getUserSubRolesList()) {
                roleList.append(",").append("" + masterUserRole.getName());
            }
            userRole.setValue(roleList.toString());
        } else {
            userRole.setValue("Роль не задана");
        }

        // Fills the grid first, because the division column only exists after redrawOnTaskListList
        // has set the container.
        setUserTasks();
        try {
            taskList.getColumns().toString();
            // Any failure while setting the column width is logged and the view stays usable.
            taskList.getColumn("division").setWidth(200);
        } catch (Exception ex) {
            logger.error("Exception during saving", ex);
        }
    }

    private void setUserTasks() {
        taskListList = new ArrayList<>();

        // Only instances in RUN state are kept, even though the service already returns open
        // instances.
        Set<ProcessInstance> userRelatedOpenInstances = processManagementService.getUserRelatedOpenInstances(this.fieldUser).stream().filter(instance -> instance.getState() == ProcessState.RUN).collect(Collectors.toSet());

        userRelatedOpenInstances.forEach((processInstance) -> {
            processInstance.getAssignedUsers().forEach(divisionTask -> {
                // A task is listed only when fieldUser has access, the task can be run, it is not
                // complete, and its division type is not MULTIPLE_TASK_VIEW.
                if (divisionTask.getAccessedUsers().contains(fieldUser) && divisionTask.getCanBeRun()&&!divisionTask.isComplete()&&divisionTask.getDivision().getDivisionType()!=DivisionType.MULTIPLE_TASK_VIEW){
                    taskListList.add(divisionTask);
                }
            });
        });
        // The Capa part has its own try block, so a failure there is logged, the list keeps only
        // division tasks, and the grid is still redrawn.
        try {
            capaService = DefaultService.getApplicationContext().getBean(CapaService.class);
            userService = DefaultService.getApplicationContext().getBean(UserService.class);
            MasterUser mm = DefaultService.getMasterUserManagementService().findByFieldUser(fieldUser);
            UserForDev deviationUser = userService.findByMasterUser(mm);
            // A Capa is kept only when it is changed or first-saved, is marked not in list,
            // belongs to a running process and is APPROVED.
            List<Capa> capas = capaService.findByResponsibleUserForDev(deviationUser)
                    .stream()
                    .filter(capa -> (capa.isChanged() || capa.isFirstSave()) && capa.isNotInList())
                    .filter(capa -> capa.getProcessInstance().getState() == ProcessState.RUN)
                    .filter(capa -> capa.getCapaState() == CapaState.APPROVED)
                    .collect(Collectors.toList());

            for (Capa capa : capas){
                // Each Capa becomes a transient DivisionTask with no id, a new Division named with
                // the "(Действие) " prefix, double check not obligatory, and the Capa marker as
                // pseudoname; it is never saved from this view.
                DivisionTask divisionTask = new DivisionTask();
                Division division = new Division();
                division.setName("(Действие) " + capa.getDescription());
                division.setDoubleCheckIsObligatory(false);
                divisionTask.setDivision(division);
                divisionTask.setProcess(capa.getProcessInstance());
                divisionTask.setDeadLine(capa.getDateOfEnding());
                divisionTask.setComplete(false);
                divisionTask.setPseudoname(capaPseudoname);
                taskListList.add(divisionTask);
            }
        }catch (Exception ex){
            logger.error("", ex);
        }

        redrawOnTaskListList();

    }

    private void redrawOnTaskListList() {
        // A new container is built on every redraw from the current list, so the grid always
        // reflects taskListList exactly.
        BeanItemContainer container = new BeanItemContainer<>(DivisionTask.class, taskListList);
        final String state = "state";
        // Property ids are copied first because properties are removed while looping, and the
        // container's own id collection would change under the loop.
        ArrayList<Object> copyOfPropertyIds = new ArrayList<>(container.getContainerPropertyIds());
        copyOfPropertyIds.forEach(property -> {
            switch (property.toString()){
                case "division":
                    break;
                case "process":
                    break;
                case "deadLine":
                    break;
                default:
                    // Every bean property except division, process and deadLine is dropped, so
                    // only those three plus the generated state column can be shown.
                    container.removeContainerProperty(property);
            }});
        GeneratedPropertyContainer generatedPropertyContainer =
                new GeneratedPropertyContainer(container);
        generatedPropertyContainer.addGeneratedProperty(
                state,
                new PropertyValueGenerator<String>() {
                    @Override
                    public String getValue(Item item, Object itemId, Object o1) {
                        // The string returned here will be the state of the bean
                        DivisionTask divisionTask = (DivisionTask) itemId;
                        // Status rule: without an obligatory double check a task is either done or
                        // waiting for execution; with it, a complete task is fully approved only
                        // once fully checked. Example: obligatory check, complete, not fully
                        // checked gives "awaiting approval".
                        if (!divisionTask.getDivision().getDoubleCheckIsObligatory())
                            if (divisionTask.isComplete()) return "Завершена";
                            else return "Ожидает исполнения";
                        else if (divisionTask.isFullyChecked() && divisionTask.isComplete())
                            return "Завершена и согласована";
                        else if (divisionTask.isComplete()) return "Ожидает согласования ";
                        else return "Ожидает исполнения";
                    }

                    @Override
                    public Class<String> getType() {
                        // Always the same type, "String"
                        return String.class;
                    }
                });

        taskList.setContainerDataSource(generatedPropertyContainer);

        taskList.setColumnOrder(new Object[] {state, "division", "process", "deadLine"});
        taskList.getColumn(state).setHeaderCaption("Статус");
        taskList.getColumn("division").setHeaderCaption("Задача");
        taskList.getColumn("process").setHeaderCaption("Процесс");
        taskList.getColumn("deadLine").setHeaderCaption("Крайний срок");

        // A second header row left by the previous GridFilter is removed, so filter rows do not
        // pile up on each redraw.
        boolean mainGridIsEmpty = taskList.getHeaderRowCount() > 1;

        if (mainGridIsEmpty) {
            taskList.removeHeaderRow(1);
        }
        // The filter works on the underlying bean container, and the generated state column gets
        // no filter field because it is not a bean property.
        GridFilter filter = new GridFilter(taskList, container);
        filter.addFilterToGridIgnoringColumns(state);

        try {
            // Action count relies on DivisionTask.toString containing the "(Действие)" prefix
            // given to Capa rows in setUserTasks. Example: 7 rows with 2 matches show 5 tasks and
            // 2 actions.
            long capaCount = taskListList.stream().filter(divisionTask -> divisionTask.toString().contains("(Действие)")).count();
            long tasksCount = Math.abs(taskListList.size() - capaCount);
            this.tasksCount.setValue(String.valueOf(tasksCount));
            actionsCount.setValue(String.valueOf(capaCount));
        }catch (Exception exception){
            String errorMessage = "Обратитесь к администратору системы.";
            this.tasksCount.setValue(errorMessage);
            actionsCount.setValue(errorMessage);
        }

    }

    /**
     * Opens a modal tree of running processes, each with those of its tasks that are unfinished
     * and that the current master user can access; the window is kept in a field so the accept
     * handler can close it.
     */
    private void clickOnAddTaskButton() {
        window = new Window("Добавление задач для пользователя");
        window.setWidth("80%");
        window.setHeight("80%");
        window.setModal(true);

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        window.setContent(content);
        content.setSizeFull();

        Button accept = new Button("Добавить");

        content.setSizeFull();

        Tree tree = new Tree();
        tree.setSizeUndefined();
        tree.setMultiSelect(true);

        Panel panel = new Panel(tree);

        CheckBox removeMySelf = new CheckBox("Удалить себя из выбранных элементов");

        tree.setSizeFull();
        panel.setSizeFull();
        content.addComponent(panel);
        content.addComponent(removeMySelf);
        content.addComponent(accept);
        content.setSpacing(true);
        content.setExpandRatio(panel, 1f);
        accept.setWidth("100%");
        // Date(0) to now covers every start date up to the moment the dialog opens.
        Set<ProcessInstance> accessibleProcessInstances = new HashSet(DefaultService.getProcessManagementService().getAllAccessibleProcessInstances(this.masterUser, new Date(0), new Date(), ProcessState.RUN));

        final Set<ProcessInstance> userRelatedOpenInstances = accessibleProcessInstances.stream().filter(instance -> instance.getState() == ProcessState.RUN).collect(Collectors.toSet());

        userRelatedOpenInstances.forEach(processInstance -> {
            tree.addItem(processInstance);
            processInstance.getAssignedUsers().forEach(divisionTask -> {
                boolean fullCheckedDouble =
                        divisionTask.getDivision().getDoubleCheckIsObligatory()
                                && divisionTask.isFullyChecked();
                boolean completeOrdinary =
                        !divisionTask.getDivision().getDoubleCheckIsObligatory()
                                && divisionTask.isComplete();
                // Unfinished means not fully checked when a double check is obligatory, otherwise
                // not complete; a task that passes is still skipped unless the master user's
                // accessed user can access it.
                if (!fullCheckedDouble && !completeOrdinary) {
                    if (!divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser()))
                        return;
                    tree.addItem(divisionTask);
                    // Tasks are leaves under their process, which clickOnAcceptButton relies on
                    // when a whole process is selected.
                    tree.setChildrenAllowed(divisionTask, false);
                    tree.setParent(divisionTask, processInstance);
                }
            });
        });

        accept.addClickListener(
                (Button.ClickListener & Serializable)
                        clickEvent -> clickOnAcceptButton(tree, removeMySelf.getValue()));

        getUI().addWindow(window);
    }

    private void clickOnInfoButton() {
        Collection<Object> elements = taskList.getSelectedRows();
        // An empty selection only shows a notification and opens no window.
        if (elements.isEmpty()) {
            Notification.show("Выберите элементы для вывода информации");
            return;
        }
        Window window = new Window("Задачи процесса");
        window.setWidth("50%");
        window.setHeight("50%");
        window.setModal(true);

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);

        window.setContent(verticalLayout);

        // Real tasks get a full DivisionTaskView; Capa placeholder rows only get a label, because
        // they have no stored task behind them.
        elements.forEach(element -> {
            DivisionTask task = (DivisionTask) element;
            if (task.getPseudoname() != null){
                if (!task.getPseudoname().equals(capaPseudoname)){
                    drawDivisionTaskInWindow(task, verticalLayout);
                }else{
                    drawDivisionFromCapaInWindow(task, verticalLayout);
                }
            }else{
                drawDivisionTaskInWindow(task, verticalLayout);
            }
        });
        getUI().addWindow(window);
    }

    private void drawDivisionFromCapaInWindow(DivisionTask divisionTask, VerticalLayout verticalLayout) {
       verticalLayout.addComponent(new Label("Для "+ divisionTask.getDivision() + " нет отображения"));
    }

    private void drawDivisionTaskInWindow(DivisionTask divisionTask, VerticalLayout verticalLayout) {
        DivisionTaskView c = new DivisionTaskView();
        c.setApplicationContext(applicationContext);
        c.setDivisionTask(divisionTask, divisionTask.getProcess());
        verticalLayout.addComponent(c);
    }

    private void clickOnAcceptButton(Tree c, Boolean removeMySelf) {
        // The tree is multi-select, so its value is a collection; a selected process applies to
        // each task shown under it in the tree, not to every task of that process.
        Collection<Object> selection = (Collection) c.getValue();
        selection.forEach(
                sel -> {
                    if (sel instanceof DivisionTask) {
                        processDivisionTask(removeMySelf, (DivisionTask) sel);
                    } else if (sel instanceof ProcessInstance) {
                        c.getChildren(sel).stream()
                                .filter(child -> child instanceof DivisionTask)
                                .map(child -> (DivisionTask) child)
                                .forEach(divisionTask -> processDivisionTask(removeMySelf, divisionTask));
                    }
                });

        // Reloads the list before closing so the grid shows the new assignments.
        setUserTasks();
        window.close();
    }

    private void processDivisionTask(Boolean removeMySelf, DivisionTask sel) {
        DivisionTask divisionTask = sel;
        // With the checkbox set, the master user's accessed user is removed from the task before
        // the field user is added and the task saved.
        if (removeMySelf) {
            divisionTask.getAccessedUsers().remove(masterUser.getAccessedUser());
        }
        addUserToDivisionTask(divisionTask);
        // Delegation through MessageObtainer happens only when an application context was set.
        if (applicationContext != null) {
            MessageObtainer messageObtainer = applicationContext.getBean(MessageObtainer.class);
            messageObtainer.delegateDivisionTask(divisionTask);
        }
    }

    private void addUserToProcessInstance(ProcessInstance sel) {
        // Reloads the process by id and adds fieldUser to each of its assigned tasks, saving each
        // one.
        DefaultService.getProcessManagementService()
                .getById(sel.getId())
                .getAssignedUsers()
                .forEach(
                        divisionTask -> {
                            addUserToDivisionTask(divisionTask);
                        });
    }

    private void addUserToDivisionTask(DivisionTask sel) {
        // Resetting complete and fullyChecked reopens the task, so it meets the not-complete
        // condition of setUserTasks for the added user.
        sel.setComplete(false);
        sel.setFullyChecked(false);
        sel.getAccessedUsers().add(fieldUser);
        DefaultService.getProcessManagementService().saveDivisionTask(sel);
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void change(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {
        try {
            if (masterUser != null && masterUser.getAccessedUser() != null)
                if ((";" + usersIdsDividedBySemicolon).contains(";" + fieldUser.getId() + ";")) {
                    logger.debug("Get change notification for user {} ", fieldUser);
                    // A task already in the list by equality, or one with a MULTIPLE_TASK_VIEW
                    // division, is not added; a new task is reloaded by id, and the redraw waits
                    // for the next tick.
                    if (!taskListList.contains(divisionTask) && divisionTask.getDivision().getDivisionType()!=DivisionType.MULTIPLE_TASK_VIEW) {
                        taskListList.add(
                                DefaultService.getProcessManagementService()
                                        .getDivisionTask(divisionTask.getId()));
                        changed.set(true);
                    }
                }
        } catch (Exception e) {
            // Any failure here, including change arriving before setFieldUser, is logged at debug
            // level only.
            logger.debug("Exception during message list update", e);
        }
    }

    @Override
    public void needSecondCheck(
            DivisionTask divisionTask, String usersIdsDividedBySemicolon) {}
}
