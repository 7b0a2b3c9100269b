package ru.selreria.odgassist.v3.view;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.vaadin.data.Container;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Tree;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.vaadin.teemu.VaadinIcons;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.utils.ProcessInstanceDefaultTaskSetter;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

import static ru.od.I18nSupport.i18n_str;

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {
    private static final Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);
    private final Tree tree = new Tree();
    private final ApplicationContext applicationContext;
    private final HorizontalSplitPanel horizontalSplitPanel;
    private final CheckBox onlyActiveTasks = new CheckBox(i18n_str("только.активные.задачи"));
    private Set<ProcessInstance> processes;
    private FieldUser fieldUser;
    private MasterUser masterUser;
    private final String correctionsLabel = i18n_str("коррекции");
    private String actions;

    /**
     * Tree item that groups the approved capas of one process instance. Equality and hash follow
     * the wrapped instance, so re-adding the same instance reuses the node.
     */
    private static class ActionsWrapper {
        private ProcessInstance processInstance;

        public ActionsWrapper(ProcessInstance processInstance) {
            this.processInstance = processInstance;
        }

        public ProcessInstance getProcessInstance() {
            return processInstance;
        }

        @Override
        public String toString() {
            return "Действия по: " +
                    processInstance;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActionsWrapper wrapper = (ActionsWrapper) o;
            return Objects.equals(processInstance, wrapper.processInstance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processInstance);
        }
    }

    private void drawTree(Set<ProcessInstance> processes) {
        CapaService capaService = applicationContext.getBean(CapaService.class);
        UserService userService = applicationContext.getBean(UserService.class);
        UserForDev deviationUser = userService.findByMasterUser(masterUser);
        {
            //actions on Capa
            List<Capa> capas = capaService.findByResponsibleUserForDev(deviationUser).stream().filter(s -> s.isChanged() || s.isFirstSave())
                    .filter(s -> s.isNotInList())
                    .filter(capa -> capa.getCapaState() == CapaState.APPROVED).collect(Collectors.toList());
            // The "Действия" root is created only when at least one qualifying capa exists.
            actions = "Действия";
            if(!capas.isEmpty()) {
                tree.addItem(actions);
                tree.setItemIcon(actions, VaadinIcons.TASKS);

                capas.stream().filter(capa -> capa.getProcessInstance() != null).map(Capa::getProcessInstance)
                        .filter(a -> a.getState()==ProcessState.RUN)
                        .sorted((a, b) -> (int) (a.getId() - b.getId())).forEach(
                        processInstance -> {
                            // Template nodes are keyed by the template text plus "*". Several
                            // instances of one template therefore share a single node, because
                            // adding an existing item id adds nothing new.
                            String processTemplateItem = processInstance.getTemplate() + "*";
                            tree.addItem(processTemplateItem);
                            tree.setParent(processTemplateItem, actions);
                            // ActionsWrapper equality rests only on the process instance. So there
                            // is one action node per instance, and it is distinct from the
                            // instance's own tree item.
                            ActionsWrapper wrapper = new ActionsWrapper(processInstance);
                            tree.addItem(wrapper);
                            tree.setParent(wrapper, processTemplateItem);
                            // Each capa goes under the wrapper of its own process instance. Capas
                            // with no instance, or whose instance is not RUN, never reach the
                            // tree.
                            capas.forEach(capa -> {
                                if (processInstance.equals(capa.getProcessInstance())) {
                                    tree.addItem(capa);
                                    tree.setParent(capa, wrapper);
                                    tree.setChildrenAllowed(capa, false);
                                }
                            });
                        });
            }
        }
        {
            //add inventory tasks
            List<InventoryTask> inventoryTasks = DefaultService.getInventoryService().findByAccessedUsersAndComplete(masterUser, false);
            String inventoryTreeElement = "Инвентаризация";
            if(!inventoryTasks.isEmpty()) {
                tree.addItem(inventoryTreeElement);
                inventoryTasks.stream().forEach(inventoryTask -> {
                    tree.addItem(inventoryTask);
                    tree.setParent(inventoryTask, inventoryTreeElement);
                    tree.setChildrenAllowed(inventoryTask, false);
                });
            }
        }
        {
            //add corrections
            CorrectionService correctionService = applicationContext.getBean(CorrectionService.class);
            List<Correction> corrections = correctionService.findByResponsibleUser(deviationUser);
            // The corrections root is added whenever the user has any correction, even if all of
            // them are complete. In that case it stays empty.
            if(!corrections.isEmpty()) {
                tree.addItem(correctionsLabel);
            }
            corrections.forEach(correction -> {
                // Completed corrections are skipped; only open ones become leaves.
                if(!correction.isComplete()) {
                    tree.addItem(correction);
                    tree.setChildrenAllowed(correction, false);
                    tree.setParent(correction, correctionsLabel);
                }

            });
        }
        // Processes are drawn last, after the action, inventory and correction roots.
        drawProcesses(processes);
    }

    private void drawProcess(ProcessInstance processInstance) {
        tree.addItem(processInstance);
        // The checkbox value is read once, so one redraw uses a single consistent filter.
        Boolean onlyActiveTasksValue = (Boolean) onlyActiveTasks.getValue();
        //get users query:
        FieldUser user;
        if (masterUser != null)
            user = masterUser.getAccessedUser();
        else
            user = fieldUser;
        List<DivisionTask> userOpenedDivisionTasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(user);
        // Keeps only the user's open tasks that belong to this one process.
        List<DivisionTask> tasks = userOpenedDivisionTasks.stream().filter(a -> a.getProcess().getId() == processInstance.getId()).collect(Collectors.toList());
        processTasks(tasks);
        removeDivisonTasksFromTree(tasks);
        Set<ProcessInstance> set = new HashSet<>();
        set.add(processInstance);
        showActiveTasksOnly(set, onlyActiveTasksValue, tasks);
    }

    private void drawProcesses(Set<ProcessInstance> processes) {
        // Newest start date first. A null start date in any instance makes the sort throw.
        List<ProcessInstance> sortedInstanceList = processes.stream().sorted((a, b) -> b.getStartDate().compareTo(a.getStartDate())).collect(Collectors.toList());
        tree.addItems(sortedInstanceList);

        Boolean onlyActiveTasksValue = (Boolean) onlyActiveTasks.getValue();
        // Unless the box is ticked, every process gets an archive child, so closed processes still
        // have something to expand.
        if(!onlyActiveTasksValue) {
            //show all also closed processes
            List<ArchiveDivisionTaskWrapper> wrapperList = processes.stream().map(ArchiveDivisionTaskWrapper::new).collect(Collectors.toList());
            wrapperList.forEach(wr->{//add all related tasks
                tree.addItem(wr);
                tree.setParent(wr, wr.getProcessInstance());
            });
        }
        FieldUser user;
        if (masterUser != null)
            user = masterUser.getAccessedUser();
        else
            user = fieldUser;
        // The open tasks are fetched for the user once and shared by every process in the set.
        List<DivisionTask> tasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(user);
        // Tasks must be added before being parented and pruned, since parenting an absent item has
        // no effect.
        processTasks(tasks);
        removeDivisonTasksFromTree(tasks);
        showActiveTasksOnly(processes, onlyActiveTasksValue, tasks);
    }

    /**
     * When only active tasks are shown, removes every given process that has none of the user's
     * open tasks, together with its direct children. The children are copied first because
     * removing items changes the child collection.
     */
    private void showActiveTasksOnly(Set<ProcessInstance> processes, Boolean onlyActiveTasksValue, List<DivisionTask> tasks) {
        if (onlyActiveTasksValue) {
            //just clean processes without tasks:
            Set<ProcessInstance> activeTasks = tasks.stream().map(DivisionTask::getProcess)
                    .collect(Collectors.toSet());
            ArrayList<ProcessInstance> processesToClean = new ArrayList<ProcessInstance>(processes);
            processesToClean.removeAll(activeTasks);
            for (ProcessInstance processInstance : processesToClean) {
                Collection<?> children = tree.getChildren(processInstance);
                if (children != null)
                    for (Object o : new ArrayList<>(children))
                        tree.removeItem(o);
                tree.removeItem(processInstance);
            }
        }
    }

    /**
     * Container tasks (MULTIPLE_TASK_VIEW or ORDINARY_MULTIBLOCK) are grouped by process. Any
     * other task of the same process is removed when a container's division lists that task's
     * division among its assignments, so a task shown inside a multiblock is not shown twice.
     */
    private void removeDivisonTasksFromTree(List<DivisionTask> tasks) {
        Multimap<ProcessInstance, DivisionTask> containerMultiMap = HashMultimap.create();
        Set<DivisionTask> elementsMultiMap = new HashSet<>(tasks.size());
        tasks.forEach(task -> {
            DivisionType divisionType = task.getDivision().getDivisionType();
            if (divisionType == DivisionType.MULTIPLE_TASK_VIEW || divisionType == DivisionType.ORDINARY_MULTIBLOCK)
                containerMultiMap.put(task.getProcess(), task);
            else
                elementsMultiMap.add(task);
            tree.setParent(task, task.getProcess());
            tree.setChildrenAllowed(task, false);
            // This check reruns after every task, so the pairs are complete once the last task has
            // been handled.
            for (DivisionTask divisionTask : elementsMultiMap) {
                for (DivisionTask containerTask : containerMultiMap.get(divisionTask.getProcess())) {
                    if (containerTask.getDivision().getDivisionUserAssignments().stream().anyMatch(a -> a.getAssignmentDivision().equals(divisionTask.getDivision()))) {
                        tree.removeItem(divisionTask);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Adds the tasks to the tree. A MULTIPLE_TASK_VIEW task appears only if the current user may
     * access it and one of its inner tasks is incomplete, runnable and accessible to the same
     * user. Requires masterUser to be set.
     */
    private void processTasks(List<DivisionTask> tasks) {
        for (DivisionTask divisionTask : tasks) {
            if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW) {
                if (divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                    Set<Division> inboundDivisions = divisionTask.getDivision().getDivisionUserAssignments().stream()
                            .map(DivisionUserAssignment::getAssignmentDivision).collect(Collectors.toSet());
                    Set<DivisionTask> divisionTaskSet = divisionTask.getProcess().getTasks();
                    Set<DivisionTask> tasksInMultiblock = divisionTaskSet.stream().filter(a -> inboundDivisions.contains(a.getDivision())).collect(Collectors.toSet());
                    boolean multiBlockHasNotCopleteTaskAssignedForCurrentUser = tasksInMultiblock.stream().filter(divisionTask1 -> !divisionTask1.isComplete())
                            .filter(DivisionTask::getCanBeRun)
                            .filter(divisionTask1 -> divisionTask1.getAccessedUsers().contains(masterUser.getAccessedUser())).count() != 0L;
                    if (multiBlockHasNotCopleteTaskAssignedForCurrentUser)
                        tree.addItem(divisionTask);
                }
            } else
                tree.addItem(divisionTask);
        }
    }

    /**
     * Same rule as in processTasks, but for the given user. It returns false when that user cannot
     * access the multiblock task itself.
     */
    public Boolean haveOwnActiveTasksInMultiBlock(DivisionTask multiBlockDivisionTask, MasterUser masterUser) {
        if (multiBlockDivisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
            Set<Division> inboundDivisions = multiBlockDivisionTask.getDivision().getDivisionUserAssignments().stream()
                    .map(DivisionUserAssignment::getAssignmentDivision).collect(Collectors.toSet());
            Set<DivisionTask> divisionTaskSet = multiBlockDivisionTask.getProcess().getTasks();
            Set<DivisionTask> tasksInMultiblock = divisionTaskSet.stream().filter(a -> inboundDivisions.contains(a.getDivision())).collect(Collectors.toSet());
            boolean multiBlockHasActiveTaskAssignedForCurrentUser = tasksInMultiblock.stream().filter(divisionTask1 -> !divisionTask1.isComplete())
                    .filter(DivisionTask::getCanBeRun)
                    .filter(divisionTask1 -> divisionTask1.getAccessedUsers().contains(masterUser.getAccessedUser())).count() != 0L;
            return multiBlockHasActiveTaskAssignedForCurrentUser;
        }
        return false;
    }

    private void drawProcessInstanceOnTree(ProcessInstance processInstance, Set<DivisionTask> tasks) {
        logger.debug("Look at process e" + processInstance.toString());
        tree.addItem(processInstance);
        // Processes planned for the future are added as bare nodes, without tasks.
        if (processInstance.getPrefferableStartTime().after(new Date())) return;
        List<DivisionTask> filteredTasks = new ArrayList<>();
        filteredTasks = getFilteredTasks(tasks);
    }

    private void drawProcessInstanceOnTree(ProcessInstance processInstance) {
        drawProcessInstanceOnTree(processInstance, processInstance.getTasks());
    }

    private void processFileteredTasks(ProcessInstance processInstance, List<Division> multiblockedDivisions, List<DivisionTask> filteredTasks) {
        filteredTasks.forEach(divisionTask -> {
            drawDivisionTaskOnTree(processInstance, multiblockedDivisions, divisionTask);
        });
    }

    private List<DivisionTask> getFilteredTasks(Set<DivisionTask> tasks) {
        // Only runnable tasks that are not decision blocks are kept. They are ordered by
        // completeness first, then by division name.
        return tasks.stream().filter(divisionTask -> divisionTask.getCanBeRun()).filter(divisionTask -> divisionTask.getDivision().getDivisionType() != DivisionType.DECISION_BLOCK).sorted((a, b) -> {
            int r = compareByCompleteness(a, b);
            if (r != 0) {
                return r;
            }
            return a.getDivision().getName().compareTo(b.getDivision().getName());
        }).collect(Collectors.toList());
    }

    /**
     * A multiblock task accessible to fieldUser is dropped when none of its inner tasks is
     * incomplete and runnable. After that, processes left without children are dropped.
     */
    private void processOnlyActiveProperty(Set<DivisionTask> tasks) {
        if (onlyActiveTasks.getValue()) {
            for (DivisionTask task : tasks) {
                if (task.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW && task.getAccessedUsers().contains(fieldUser)) {
                    Set<Division> tasksInMultiBlock = new HashSet<>();
                    task.getDivision().getDivisionUserAssignments().stream()
                            .map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision())
                            .forEach(division -> tasksInMultiBlock.add(division));
                    boolean need = tasks.stream().filter(a -> tasksInMultiBlock.contains(a.getDivision())).filter(a -> !a.isComplete())
                            .anyMatch(a -> a.getCanBeRun());
                    if (!need)
                        tree.removeItem(task);
                }
            }
        }
        if (onlyActiveTasks.getValue()) {
            // The item ids are copied because items are removed while iterating.
            new ArrayList<>(tree.getItemIds()).stream().filter(a -> a instanceof ProcessInstance).map(a -> (ProcessInstance) a)
                    .forEach(proc -> {
                        Collection<?> children = tree.getChildren(proc);
                        if (children == null || children.isEmpty()) {
                            tree.removeItem(proc);
                        }
                    });
        }
    }

    /**
     * Collects the inner divisions of every runnable multiblock task the user can access.
     * drawDivisionTaskOnTree then skips tasks of those divisions.
     */
    private void processMultiblockedDivisions(Set<DivisionTask> tasks, List<Division> multiblockedDivisions) {
        tasks.stream().filter(divisionTask -> divisionTask.getCanBeRun())
                .filter(task -> task.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW || task.getDivision().getDivisionType() == DivisionType.ORDINARY_MULTIBLOCK)
                .filter(task -> task.getAccessedUsers().contains(masterUser.getAccessedUser()))
                .map(divisionTask -> divisionTask.getDivision().getDivisionUserAssignments())
                .forEach(divisionUserAssignments -> divisionUserAssignments.stream()
                        .map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision())
                        .forEach(division -> multiblockedDivisions.add(division)));
    }

    private void drawDivisionTaskOnTree(ProcessInstance processInstance, List<Division> multiblockedDivisions, DivisionTask divisionTask) {
        // The checks run in order: inside a multiblock, planned for the future, not runnable,
        // completed MULTIPLE_TASK_VIEW. Any one of them hides the task.
        if (multiblockedDivisions.contains(divisionTask.getDivision()))
            return;
        if (divisionTask.getPlanningStartDate().after(new Date()))
            return;
        if (!divisionTask.getCanBeRun())
            return;
        if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW && divisionTask.isComplete())
            return;
        // With only active tasks shown, the user's completed tasks are hidden. A multiblock of
        // theirs is hidden when every inner task present in the process is complete.
        if (divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser()) && onlyActiveTasks.getValue() == true) {
            if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW) {
                try {
                    boolean hasNotFinishedTasks = divisionTask.getDivision().getDivisionUserAssignments().stream()
                            .map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision())
                            .map(division -> processInstance.getTasks().stream()
                                    .filter(streamDivision -> streamDivision.getDivision().equals(division)).findFirst().orElse(null)).filter(n -> n != null)
                            .anyMatch(n -> !n.isComplete());
                    if (!hasNotFinishedTasks)
                        return;
                } catch (Exception e) {
                    logger.error("Filtering exception", e);
                }
            }
            if (divisionTask.isComplete())
                return;
        }
        tree.addItem(divisionTask);
        tree.setParent(divisionTask, processInstance);
        tree.setChildrenAllowed(divisionTask, false);
    }

    private void removeNotMineTasks(Set<DivisionTask> tasks) {
        for (DivisionTask task : tasks) {
            task.getDivision().getDivisionType();
            if (!task.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                tree.removeItem(task);
            }
            if (!task.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                tree.removeItem(task);
            }
        }
    }

    /**
     * Gives -1 when only a counts as completed and 1 when only b does, so completed tasks sort
     * before the others. Equal completeness gives 0.
     */
    private int compareByCompleteness(DivisionTask a, DivisionTask b) {
        return -(taskIsCompleted(a) ? 1 : 0) + (taskIsCompleted(b) ? 1 : 0);
    }

    /**
     * Works only when a process instance is selected; otherwise the user is asked to pick one.
     */
    private void setDefaultForProcess() {
        Object value = tree.getValue();
        if (value instanceof ProcessInstance) {
            try {
                ProcessInstance processInstance = (ProcessInstance) value;

                ProcessInstanceDefaultTaskSetter processInstanceDefaultTaskSetter = new ProcessInstanceDefaultTaskSetter(processInstance,
                        DefaultService.getFieldUserManagementService().getControllableUsers(MainView.getMasterUser(getSession())));
                processInstanceDefaultTaskSetter.process();
                Notification.show(i18n_str("успешно.установлено"));
            } catch (Throwable throwable) {
                Notification.show(i18n_str("ошибка.невозможно.установить"));
                throw throwable;
            }
        } else {
            Notification.show(i18n_str("выберите.процесс"));
        }

    }

    public void setSplitPositon(float positon) {
        horizontalSplitPanel.setSplitPosition(positon);
    }
}
