/*
 * Closes CAPA tasks whose actions are all finished. It checks every process in the RUN state, and
 * within each process every division task. A task qualifies when it belongs to a CAPA division, is
 * runnable and not yet complete, and every CAPA record linked to it is finished. A qualifying task
 * is fetched again by id through the service, completed and then saved. Each task is checked
 * inside its own try block, so an error on one task is logged and the scan moves on to the next.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import ru.od.deviation_control.services.repositories.CapaRepository;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Closes the open CAPA tasks of running processes once every CAPA action of the task is done
 * (completed, closed or cancelled). Run periodically by the application.
 */
@Component
public class CapaFinishController {
    private static final Logger logger = LoggerFactory.getLogger(CapaFinishController.class);

    private final ProcessManagementService processManagementService;
    private final CapaRepository capaRepository;

    public CapaFinishController(ProcessManagementService processManagementService, CapaRepository capaRepository) {
        this.processManagementService = processManagementService;
        this.capaRepository = capaRepository;
    }

    public void checkRoutine() {
        List<ProcessInstance> runningProcesses = processManagementService.findProcessInstanceByState(ProcessState.RUN);
        for (ProcessInstance processInstance : runningProcesses) {
            // Iterates over a copy of the task list, so the loop is not disturbed if the process's
            // collection changes while a task is completed.
            for (DivisionTask divisionTask : new ArrayList<>(processInstance.getTasks())) {
                try {
                    if (isOpenCapaTask(divisionTask) && allActionsDone(divisionTask)) {
                        // Completion is done on the instance returned by the service, not on the
                        // one from the process list. It is followed by an explicit save, and the
                        // second argument is passed as null.
                        DivisionTask task = processManagementService.getDivisionTask(divisionTask.getId());
                        processManagementService.completeDivisionTaskWithOutPersist(task, null);
                        processManagementService.saveDivisionTask(task);
                        logger.info("CAPA task {} of process {} closed: all actions are done", task.getId(), processInstance.getId());
                    }
                } catch (Exception ex) {
                    // The task id and stack trace are logged, and the loop continues with the next
                    // task.
                    logger.error("Error while checking CAPA task {}", divisionTask.getId(), ex);
                }
            }
        }
    }

    /**
     * The conditions run left to right, so a task with no division stops at the null check before
     * its type is read.
     */
    private boolean isOpenCapaTask(DivisionTask divisionTask) {
        return divisionTask.getDivision() != null
                && divisionTask.getDivision().getDivisionType() == DivisionType.CAPA
                && divisionTask.getCanBeRun()
                && !divisionTask.isComplete();
    }

    /**
     * An empty action list gives false on purpose: allMatch on an empty stream would return true
     * and close a CAPA task that has no actions at all.
     */
    private boolean allActionsDone(DivisionTask divisionTask) {
        List<Capa> actions = capaRepository.findByParentDivisionTask(divisionTask);
        if (actions.isEmpty()) {
            return false;
        }
        return actions.stream().allMatch(this::isDone);
    }

    /**
     * A record counts as finished if it is complete, or closed, or its state is final. A null
     * state counts as not final.
     */
    private boolean isDone(Capa capa) {
        return capa.isComplete() || capa.isClosed() || (capa.getCapaState() != null && capa.getCapaState().isFinal());
    }
}
