/*
 * Periodically finds multi-block division tasks and marks each one complete once every runnable
 * task of the divisions it covers is complete. start schedules processDivisionTask on a background
 * thread. For each candidate, getDivisionTasksInMultiBlock collects member tasks from the same
 * process, isAllTasksInMultiBlockComplete checks them, and completeMultiBlockTask saves the flag.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.spring.annotation.SpringComponent;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

@SpringComponent
public class MultiInstanceResetter {

    private final DivisionType[] types = {DivisionType.MULTIPLE_TASK_VIEW, DivisionType.REGISTER_VIEW};
    /**
     * Tasks whose division has one of these types are never counted as members of a multi-block,
     * so their state has no effect on completing it.
     */
    private final Set<DivisionType> ignoredTypes = Arrays.stream(types).collect(Collectors.toSet());

    public void start() {
        // Each call creates its own single-thread executor, so calling start twice runs the check
        // on two independent schedules.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
        // The first run comes five minutes after start, then one every fifteen minutes; the catch
        // keeps a failed run from throwing out of the task, which would cancel all later runs.
        service.scheduleAtFixedRate(() -> {
            try {
                processDivisionTask();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 5, 15, TimeUnit.MINUTES);
    }

    public void processDivisionTask() {
       List<DivisionTask> multiBlockTasks =  DefaultService.getProcessManagementService().findForMultipleResetter();
       for (DivisionTask multiBlockTask : multiBlockTasks){
            Set<DivisionTask> divisionTasksInMultiBlock = getDivisionTasksInMultiBlock(multiBlockTask);
            if (isAllTasksInMultiBlockComplete(divisionTasksInMultiBlock))
                completeMultiBlockTask(multiBlockTask);
        }
    }

    private boolean isAllTasksInMultiBlockComplete(Set<DivisionTask> divisionTasksInMultiBlock) {
        // Tasks whose getCanBeRun is false are skipped; if none remain, allMatch on the empty
        // stream returns true and the multi-block is completed.
        return divisionTasksInMultiBlock.stream().filter(DivisionTask::getCanBeRun).
                allMatch(DivisionTask::isComplete);
    }

    private void completeMultiBlockTask(DivisionTask multiBlockTask) {
            multiBlockTask.setComplete(true);
        DefaultService.getResultManagementService().save(multiBlockTask);
    }

    @NotNull
    private Set<DivisionTask> getDivisionTasksInMultiBlock(DivisionTask task) {
        Set<DivisionTask> divisionTasksInMultiBlock = new HashSet<>();
        // получим множество подразделений, участвующих в рассматриваемом мульти-подразделении
        Set<Division> inboundDivisions = task.getDivision().getDivisionUserAssignments().stream().map(DivisionUserAssignment::getAssignmentDivision).collect(Collectors.toSet());
        // получим все таски, имеющие подразделение в вышеобозначенном множестве
        Set<DivisionTask> tasks = task.getProcess().getTasks();
        // Only tasks of the multi-block's own process are searched; a task counts when its
        // division is one of the assignment divisions collected above.
        Set<DivisionTask> tasksInMultiblock = tasks.stream().filter(a -> inboundDivisions.contains(a.getDivision())).collect(Collectors.toSet());
        // отфильтруем найденное, выкинем из него таски игнорируемых типов и сохраним в сет тасков мульти-блока
        for (DivisionTask divisionTask : tasksInMultiblock) {
            boolean notInIgnoredTypes = !ignoredTypes.contains(divisionTask.getDivision().getDivisionType());
            if (notInIgnoredTypes)
                divisionTasksInMultiBlock.add(divisionTask);
        }
        return divisionTasksInMultiBlock;
    }
}
