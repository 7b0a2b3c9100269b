/*
 * Runs a daily check on a single-thread scheduler. Once additionalStart is called, each run first
 * checks the incomplete, runnable tasks of running processes and sends an overdue or near-deadline
 * notice. It then notifies about overdue CAPAs and about approved CAPAs of in-progress plans that
 * are within their notice window. Processes in the STOP state are excluded throughout. Each call
 * to additionalStart creates another scheduler with its own daily run.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.spring.annotation.SpringComponent;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;

/**
 * Сервис реализующий проверку задач по ходу жизненного цикла. Используется планировщик на базе {@link ScheduledExecutorService}
 */
@SpringComponent
public class CapaCheckRoutine {
    private final Logger logger = LoggerFactory.getLogger(CapaCheckRoutine.class);
    private final CapaService capaService;
    public CapaCheckRoutine(CapaService capaService) {
        this.capaService = capaService;
    }

    public void additionalStart(int startHour) {

        ZonedDateTime now = ZonedDateTime.now();
        // Example: at 14:30 with startHour 9, today's 09:00 has passed, so the next run is
        // tomorrow at 09:00 and the initial delay is 66600 seconds.
        ZonedDateTime nextRun = now.withHour(startHour).withMinute(0).withSecond(0);
        if (now.compareTo(nextRun) > 0)
            nextRun = nextRun.plusDays(1);

        Duration duration = Duration.between(now, nextRun);
        long initialDelay = duration.getSeconds();

        ScheduledExecutorService scheduler =
                Executors.newSingleThreadScheduledExecutor();

        // Repeats every 86400 seconds; catching every exception matters because an exception
        // escaping a fixed-rate task cancels all later runs.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                checkOverduedTasks();
                checkAllCapaAndNotifyOverdued();
            } catch (Exception exception) {
                logger.error("Error during scheduled check run", exception);
            }
        }, initialDelay,
                TimeUnit.DAYS.toSeconds(1),
                TimeUnit.SECONDS);
    }


    /**
     * Поиск и уведомление о просроченных задачах(по статусам)
     */
    private void checkOverduedTasks() {
        List<ProcessInstance> activeProcess = DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.RUN);

        for (ProcessInstance process : activeProcess) {
            for (DivisionTask ticket : process.getTasks()) {

                // Only tasks that can run and are not complete are checked.
                if (ticket.getCanBeRun() && !ticket.isComplete()) {
                    processDeadlines(ticket);
                }

            }
        }


    }

    /**
     * Обработка дедлайнов и рассылка соответствующих сообщений
     *
     * @param ticket Задача, рабочее обращение
     */
    private void processDeadlines(DivisionTask ticket) {
        ProcessInstance process = ticket.getProcess();
        if (process.getState() != ProcessState.STOP) {
            try {

                // An overdue task gets only the overdue notice; the near-deadline notice is sent
                // only when the deadline has not passed.
                if (ticket.getDeadLine() != null && ticket.getDeadLine().before(new Date())) {
                    try {

                        DefaultService.getNotificationService().taskOverdue(ticket);

                    } catch (Exception exception) {
                        logger.error("Null value exception during task overdue information " +
                                "for process business key {} and id {}", process.getBatchNumber(), process.getId(), exception);
                    }

                } else if (ticket.getNotificationTime() != null && ticket.getNotificationTime().before(new Date())) {
                    try {
                        DefaultService.getNotificationService().taskIsCloseToDeadline(ticket);

                    } catch (Exception exception) {
                        logger.error("Null value exception during task overdue information " +
                                "for process business key {} and id {}", process.getBatchNumber(), process.getId(), exception);
                    }

                }


            } catch (Exception exception) {
                logger.error("Error during notification process id {}", process.getId(), exception);
            }
        }
    }

    /**
     * Проверка на просроченные действие по Capa и рассылка сообщений
     */
    private void checkAllCapaAndNotifyOverdued() {
        Predicate<Capa> capaPredicate = capa -> capa.getProcessInstance().getState() != ProcessState.STOP;
        Predicate<Capa> notEmptyCapaProcess = capa -> capa.getProcessInstance() != null;
        // The null-process filter runs first, so capaPredicate never dereferences a missing
        // process instance.
        List<Capa> allActiveCapaWithOverdue = capaService.findAllActiveCapaWithOverdue().stream()
                .filter(notEmptyCapaProcess)
                .filter(capaPredicate)
                .collect(Collectors.toList());

        allActiveCapaWithOverdue.forEach(e -> DefaultService.getNotificationService().capaOverdue(e));

        //Проверка мероприятий за x сут до
        List<CapaPlan> capaPlanByCapaPlanState = capaService.findCapaPlanByCapaPlanState(CapaPlanState.IN_PROGRESS);

        for (CapaPlan plan : capaPlanByCapaPlanState) {
            List<Capa> collect = plan.getCapaElements()
                    .stream()
                    .filter(notEmptyCapaProcess)
                    .filter(capaPredicate)
                    .collect(Collectors.toList());
            for (Capa capa : collect) {
                // CAPAs already notified as overdue in this run are skipped, compared with equals.
                if (!allActiveCapaWithOverdue.contains(capa)) {
                    // Only approved CAPAs get the near-deadline notice.
                    if (capa.getCapaState() == CapaState.APPROVED) {
                        processCapaCloseToDeadline(capa);
                    }
                }
            }
        }
    }

    private void processCapaCloseToDeadline(Capa capa) {

        Short hours;
        if (capa.getNotifyBeforeHours() != null) {
            hours = capa.getNotifyBeforeHours();
        } else {
            hours = 0;
        }

        Short days;
        if (capa.getNotiryBeforeDays() != null) {
            days = capa.getNotiryBeforeDays();
        } else {
            days = 0;
        }

        int hoursCalculation;

        // With both values null or zero, the window defaults to 24 hours. Example: 2 days and 6
        // hours give 54 hours, so a CAPA ending at 10:00 on day X enters the window at 04:00 on
        // day X-2.
        if ((days == 0) && (hours == 0)) {
            hoursCalculation = 24;
        } else {
            hoursCalculation = (days * 24) + hours;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(capa.getDateOfEnding());
        calendar.add(Calendar.HOUR_OF_DAY, -hoursCalculation);

        // Fires on every daily run once the window has started, so the notice repeats each day.
        if (calendar.getTime().before(new Date())) {
            DefaultService.getNotificationService().capaIsCloseToDeadline(capa);

        }


    }
}
