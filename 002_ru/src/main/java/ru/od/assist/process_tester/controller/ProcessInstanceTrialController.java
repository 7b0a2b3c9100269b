/*
 * Drives one process instance through a test run by answering its runnable division tasks from a
 * fixed AnswerCombination. Each makeStep() reloads the instance. For every task that is not
 * complete and can be run, it writes answers for the points of that task's division, saves the
 * task and process, and marks the task complete. divisionCount persists between calls and counts
 * the tasks handled per division. That count picks which stored answer is used next, so repeated
 * visits to a division cycle through its answer values.
 */
package ru.od.assist.process_tester.controller;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.assist.process_tester.domain.AnswerCombination;
import ru.od.assist.process_tester.domain.AnswerElements;
import ru.od.assist.process_tester.interfaces.DatabaseExecutorInterfaceGetter;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;

public class ProcessInstanceTrialController {

    private static final Logger logger = LoggerFactory.getLogger(ProcessInstanceTrialController.class);
    private ProcessInstance processInstance;
    private final AnswerCombination answerCombination;
    private final ProcessManagementService processManagementService;
    private final DatabaseExecutorInterfaceGetter dataSourceExecutorInterfacegetter;

    public Map<Division, Integer> getDivisionCount() {
        return divisionCount;
    }

    /**
     * Maps each division to the number of its tasks processed so far; it is filled with zeros on
     * the first step and incremented after each task.
     */
    private Map<Division, Integer> divisionCount = new HashMap<>();


    public ProcessInstanceTrialController(ProcessInstance processInstance,
                                          AnswerCombination answerCombination,
                                          ProcessManagementService processManagementService,
                                          DatabaseExecutorInterfaceGetter dataSourceExecutorInterface) {
        this.processInstance = processInstance;
        this.processManagementService = processManagementService;
        this.answerCombination = answerCombination;
        this.dataSourceExecutorInterfacegetter = dataSourceExecutorInterface;
    }

    /**
     * Returns how many tasks were completed in this step, so zero means nothing was runnable. If
     * the instance has no tasks, the map stays empty and initialization simply repeats on the next
     * call.
     */
    public int makeStep() {
        logger.debug("Make step");
        if (divisionCount.isEmpty()) {
            logger.debug("Controller shoud be initialized for process id {}", processInstance.getId());
            initializeController();
            logger.debug("Initialization complete division task count {}", divisionCount.size());
        }
        // Reloaded by id so completion and run flags reflect the stored state rather than the copy
        // held since the last step.
        processInstance = processManagementService.getById(processInstance.getId());
        // AtomicInteger serves as a mutable counter that the lambda can update.
        AtomicInteger totalCompleteCount = new AtomicInteger(0);
        processInstance.getTasks().stream()
                .filter(divisionTask -> !divisionTask.isComplete() && divisionTask.getCanBeRun())
                .forEach(divisionTask -> {
                    logger.debug("Process division task id {} for process id {}", divisionTask.getId(), processInstance.getId());
                    processAccessedDivisionTask(divisionTask, totalCompleteCount);
                });

        return totalCompleteCount.get();
    }

    private void processAccessedDivisionTask(DivisionTask dt, AtomicInteger totalCompleteCount) {
        // The task is reloaded before use so its results and process are current.
        DivisionTask divisionTask = processManagementService.getDivisionTask(dt.getId());

        Division division = divisionTask.getDivision();
        // The division must have been present when the map was initialized; otherwise this is null
        // and unboxing it below throws NullPointerException.
        Integer entersCount = divisionCount.get(division);
        long id = divisionTask.getId();
        List<AnswerElements> answerElementsList = answerCombination.answerElements.stream()
                .filter(answerElements -> answerElements.point.getDivision().equals(division))
                .collect(Collectors.toList());
        answerElementsList.forEach(answerElements -> {

            logger.debug("Point id {} for division task id {}", answerElements.point.getId(), id);
            int totalAnswers = answerElements.values.size();
            DesktopSweepPointV2 currentResult = null;
            ProcessInstance process = divisionTask.getProcess();
            if (totalAnswers != 0) {
                // Cycles through the answer list by visit count, e.g. with 3 values and
                // entersCount 4 the offset is 1.
                int offset = entersCount % totalAnswers;
                logger.debug("Answer number {} for division task id {}", offset, id);
                DesktopSweepPointV2 resultToAnswer = answerElements.values.get(offset);
                List<DesktopSweepPointV2> taskResults = divisionTask.getTaskResults();

                // A new DesktopSweepPointV2 built from the answer is what gets saved; the answer's
                // selected parameters are then added to it explicitly.
                DesktopSweepPointV2 pointToPut = new DesktopSweepPointV2(resultToAnswer);
                resultToAnswer.getSelectedParameters().forEach(parameterStringParameters ->
                        pointToPut.getSelectedParameters().add(parameterStringParameters));
                // An existing result for the same parent point that has not been corrected is
                // overwritten instead of adding another one.
                currentResult = taskResults.stream()
                        .filter(desktopSweepPointV2 -> desktopSweepPointV2.getParentPoint().equals(resultToAnswer.getParentPoint()))
                        .filter(desktopSweepPointV2 -> !desktopSweepPointV2.getCorrected()).
                                findFirst().orElse(null);

                pointToPut.setFixDate(resultToAnswer.getFixDate());

                DataSourceExecutorInterface dataSourceExecutorInterface = dataSourceExecutorInterfacegetter.getInterface(divisionTask);

                if (currentResult == null) {
                    logger.debug("Add new result for division task id {}", id);
                    dataSourceExecutorInterface.save(pointToPut);
                    logger.debug("Save value with id {} for point with id {}", pointToPut.getId(), pointToPut.getParentPoint().getId());
                    // Membership checks keep the new result from being listed twice in the task or
                    // the process.
                    if (!taskResults.contains(pointToPut)) {
                        taskResults.add(pointToPut);
                    }
                    if (!process.getPoints().contains(pointToPut)) {
                        process.getPoints().add(pointToPut);
                    }

                } else {
                    logger.debug("Change result for division task id {}", id);


                    // edit is called before the fields change. The date value is kept when the
                    // answer has none, while the other fields are overwritten even with null.
                    dataSourceExecutorInterface.edit(currentResult, "", null);
                    currentResult.setFixDate(resultToAnswer.getFixDate());
                    Date dateValue = resultToAnswer.getDateValue();
                    if (dateValue != null) {
                        currentResult.setDateValue(dateValue);
                    }
                    currentResult.setDoubleValue(resultToAnswer.getDoubleValue());
                    currentResult.setSelectedFreeParameter(resultToAnswer.getSelectedFreeParameter());
                    // A new set, so the stored result does not share its parameter collection with
                    // the answer source.
                    currentResult.setSelectedParameters(new HashSet<>(resultToAnswer.getSelectedParameters()));
                    currentResult.setFlagValue(resultToAnswer.getFlagValue());
                    dataSourceExecutorInterface.save(currentResult);
                }
            } else {
                logger.debug("No answers for division task id {}", id);
            }
            // Task and process are saved after each answer element, not once per task.
            processManagementService.saveDivisionTask(divisionTask);
            processManagementService.update(process);
        });
        // Incremented even when no answer matched, so the next task of this division uses the next
        // offset.
        divisionCount.put(divisionTask.getDivision(), entersCount + 1);
        if (!answerElementsList.isEmpty())
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        // The task is marked complete whether or not any answer was written.
        divisionTask.setComplete(true);
        totalCompleteCount.addAndGet(1);
        logger.debug("set division task id {} to complete", id);
        processManagementService.saveDivisionTask(divisionTask);

    }

    private void initializeController() {
        processInstance.getTasks().forEach(divisionTask -> {
            divisionCount.put(divisionTask.getDivision(), 0);
        });
    }

    /**
     * Returns the instance as reloaded by the latest makeStep, or the constructor argument before
     * the first step.
     */
    public ProcessInstance getProcessInstance() {
        return processInstance;
    }
}
