/*
 * Two HTTP GET endpoints push running processes forward by marking division tasks complete when
 * they are runnable, unfinished and declined. The first reloads one process once per second until
 * the task of a chosen division becomes runnable. While it runs, that process is registered as
 * ignored with the default notification service, and a finally block unregisters it. The second
 * gives every process in state RUN a background job on the injected executor, which runs 100
 * rounds four seconds apart. Both endpoints reload the process from the repository each round, so
 * they see changes made elsewhere.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.camunda_implementation.DefaultNotificationService;
import ru.selreria.odgassist.service.camunda_implementation.NotificationService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository;

@RestController
public class RunToPointRestServlet {

    private final ProcessInstanceRepository processInstanceRepository;

    private final DivisionTaskRepository divisionTaskRepository;

    private final ProcessTemplateRepository processTemplateRepository;

    private final ApplicationContext applicationContext;

    private final TaskExecutor taskExecutor;

    private Logger logger = LoggerFactory.getLogger(RunToPointRestServlet.class);


    /**
     * The qualifier selects the bean named taskScheduler as the executor, so rerun jobs run on
     * that pool and not on the request thread.
     */
    public RunToPointRestServlet(ProcessInstanceRepository processInstanceRepository, DivisionTaskRepository divisionTaskRepository, ProcessTemplateRepository processTemplateRepository, ApplicationContext applicationContext, @Qualifier("taskScheduler") TaskExecutor taskExecutor) {
        this.processInstanceRepository = processInstanceRepository;
        this.divisionTaskRepository = divisionTaskRepository;
        this.processTemplateRepository = processTemplateRepository;
        this.applicationContext = applicationContext;
        this.taskExecutor = taskExecutor;
    }

    @RequestMapping(value = "run_process_to_division", method = RequestMethod.GET)
    public void run(  @RequestParam(value = "processInstanceId", defaultValue = "") String processInstanceIdStr, @RequestParam(value = "targetDivisionId", defaultValue = "") String targetDivisionIdStr) throws InterruptedException {
        // Both parameters default to an empty string, so a missing parameter makes parseLong throw
        // NumberFormatException before any lookup.
        Long processInstanceId = Long.parseLong(processInstanceIdStr);
        Long targetDivisionId = Long.parseLong(targetDivisionIdStr);
        ProcessInstance processInstance = processInstanceRepository.findOne(processInstanceId);
        Set<DivisionTask> tasks = processInstance.getTasks();
        // Picks the task whose division id matches; if the process has no such task, get() throws
        // NoSuchElementException and the request fails before the ignore registration.
        DivisionTask task = tasks.stream().filter(divisionTask -> divisionTask.getDivision().getId().equals(targetDivisionId)).findFirst().get();
        int counter = 0;

        try {
            // Registration happens only when the service is a DefaultNotificationService; other
            // implementations still send notifications for this process.
            NotificationService notificationService = DefaultService.getNotificationService();
            if (notificationService instanceof DefaultNotificationService) {
                ((DefaultNotificationService) notificationService).addProcessToIgnore(processInstance);
            }


            // The loop is capped at 600 rounds of one second each, so the request blocks for about
            // ten minutes at most and then returns even if the target never becomes runnable.
            while (!task.getCanBeRun() && counter < 600) {
                List<DivisionTask> taskForComplete = tasks.stream().filter(divisionTask -> !divisionTask.isComplete() && divisionTask.getCanBeRun()).collect(Collectors.toList());
                logger.debug("tasks id {} for complete {} ", processInstanceId, taskForComplete.size());

                for (DivisionTask divisionTask : taskForComplete) {
                    // Only declined tasks are closed; runnable tasks that were not declined stay
                    // open and the loop waits for them to be finished elsewhere.
                    if (divisionTask.getId() != targetDivisionId && divisionTask.getBeenDeclined()) {
                        // The close time read before setComplete is written back afterwards, so
                        // the saved task keeps its earlier close time whatever setComplete does to
                        // it.
                        Date completeDate = divisionTask.getCloseTime();
                        divisionTask.setComplete(true);
                        divisionTask.setCloseTime(completeDate);
                        divisionTaskRepository.save(divisionTask);
                    }
                }

                Thread.sleep(1000);
                counter++;
                // Tasks are reloaded instead of reusing the earlier set, so the loop condition
                // sees the saved changes and any new runnable state.
                tasks = processInstanceRepository.findOne(processInstanceId).getTasks();
                task = tasks.stream().filter(divisionTask -> divisionTask.getDivision().getId().equals(targetDivisionId)).findFirst().get();
            }
            logger.debug("finished for id {} ", processInstanceId);
        } finally {
            // Unregistering in finally means the process stops being ignored even when parsing the
            // loop's data or sleeping throws.
            NotificationService notificationService = DefaultService.getNotificationService();
            if (notificationService instanceof DefaultNotificationService) {
                ((DefaultNotificationService) notificationService).removeProcessFromIgnore(processInstance);
            }
        }
    }

    @RequestMapping(value = "run_process_template", method = RequestMethod.GET)
    public void rerun() throws InterruptedException {

        // Each process in state RUN gets its own job, so jobs for different processes can run at
        // the same time, up to the executor's capacity.
        processInstanceRepository.findByState(ProcessState.RUN).forEach(
                processInstance ->
                {
                    taskExecutor.execute(() -> {
                        logger.debug("PROcESS INSTANCE {} ", processInstance.getId());

                        processInstance.getTasks();
                        // A job performs 100 rounds of four seconds, about 400 seconds per
                        // process, with no early exit when nothing is left to complete.
                        for (int i = 0; i < 100; i++) {
                            System.out.println("Round number  " + i);
                            // The repository is fetched from the application context inside the
                            // job and the process is reloaded by id each round, so each round sees
                            // the current task state.
                            List<DivisionTask> taskForComplete = applicationContext.getBean(ProcessInstanceRepository.class).findOne(processInstance.getId()).getTasks().stream().filter(divisionTask -> !divisionTask.isComplete() && divisionTask.getCanBeRun() && divisionTask.getBeenDeclined()).collect(Collectors.toList());
                            logger.debug("tasks id {} for complete {} ", processInstance.getId(), taskForComplete.size());

                            for (DivisionTask divisionTask : taskForComplete) {
                                if (divisionTask.getBeenDeclined()) {
                                    divisionTask.setComplete(true);
                                    applicationContext.getBean(DivisionTaskRepository.class).save(divisionTask);
                                }
                            }

                            try {
                                if (taskForComplete.isEmpty()) {
                                    Thread.sleep(4000);
                                } else {
                                    Thread.sleep(4000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        logger.debug("finished for id {} ", processInstance.getId());
                    });

                }
        );
    }

    /**
     * Returns true when every runnable, incomplete task of the process is in the given list;
     * removeAll matches by equals. With an empty list the result is true only if the process has
     * no such task.
     */
    private boolean onlyFinishTasksAreActive(List<DivisionTask> tasksToFinish, long id) {
        List<DivisionTask> stillActiveAndNotComplete = processInstanceRepository.findOne(id).getTasks().stream().filter(divisionTask -> !divisionTask.isComplete() && divisionTask.getCanBeRun()).collect(Collectors.toList());
        stillActiveAndNotComplete.removeAll(tasksToFinish);
        return stillActiveAndNotComplete.isEmpty();
    }
}
