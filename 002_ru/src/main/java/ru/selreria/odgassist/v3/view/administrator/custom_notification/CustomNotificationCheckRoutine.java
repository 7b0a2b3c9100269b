/*
 * Polls the stored custom notifications once a minute and keeps one scheduled task per
 * notification whose status is SCHEDULED. A notification is timed by its cron expression when one
 * is set and otherwise fires daily at its stored hour and minute. Each pass cancels and forgets
 * STOPPED notifications, and the map of running tasks is what stops a notification from being
 * scheduled twice. Each firing hands the notification to a new CustomNotificationController.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification;

import com.vaadin.spring.annotation.SpringComponent;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.model.notification.CustomNotificationStatus;
import ru.selreria.odgassist.service.DefaultService;

@SpringComponent
public class CustomNotificationCheckRoutine {

    private final Logger logger = LoggerFactory.getLogger(CustomNotificationCheckRoutine.class);

    /**
     * Maps each notification to its running task; lookups rely on CustomNotification's equals and
     * hashCode, because every pass loads fresh instances from the service.
     */
    private final HashMap<CustomNotification, ScheduledFuture<?>> scheduled = new HashMap<>();

    public void start() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        // Runs at once and then every minute on one thread; the catch matters because an exception
        // escaping a fixed-rate task would suppress all later runs.
        executorService.scheduleAtFixedRate(() -> {
            try {
                runCustomNotifications();
            } catch (Exception e) {
                logger.error("Ошибка при проверке уведомлений", e);
            }
        }, 0, 1, TimeUnit.MINUTES);
    }

    public ScheduledFuture<?> start(int hour, int minute, Runnable runnable) {
        ZonedDateTime now = ZonedDateTime.now();
        // For example, at 14:30 with hour 9 and minute 0 the target is 09:00 today, which has
        // passed, so it moves to 09:00 tomorrow and the delay is 18.5 hours, 66600 seconds.
        ZonedDateTime nextRun = now.withHour(hour).withMinute(minute).withSecond(0);
        if (now.compareTo(nextRun) > 0) {
            nextRun = nextRun.plusDays(1);
        }

        Duration duration = Duration.between(now, nextRun);
        long initDelay = duration.getSeconds();

        // Each call makes its own single-thread executor, so every daily notification gets a
        // thread of its own.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // A fixed rate of 86 400 seconds ignores DST changes, so on those days the run shifts by
        // an hour. An exception is logged, so it does not cancel the later runs.
        return scheduler.scheduleAtFixedRate(() -> {
            try {
                runnable.run();
            } catch (Exception e) {
                logger.error("Ошибка при отправке уведомления", e);
            }
        }, initDelay, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }

    private void runCustomNotifications() {
        List<CustomNotification> notificationsToStart =
                DefaultService.getCustomNotificationService().getAllCustomNotifications();

        logger.info("Всего настроенных уведомлений: " + notificationsToStart.size());
        logger.info("Из них запланировано к исполнению: " + scheduled.size());

        for (CustomNotification customNotification : notificationsToStart) {
            // Stopped notifications are cancelled on every pass, even when none was scheduled, so
            // one is logged each minute while it stays stopped.
            if (customNotification.getStatus() == CustomNotificationStatus.STOPPED) {
                stopAndRemoveNotification(customNotification);
                continue;
            }

            // Only SCHEDULED notifications not already in the map are scheduled; other statuses
            // are passed over.
            if (customNotification.getStatus() == CustomNotificationStatus.SCHEDULED && !scheduled.containsKey(customNotification)) {
                int notificationHour;
                int notificationMinute;

                ScheduledFuture<?> scheduledFuture;
                // An empty value and the literal text "null" both count as no cron expression.
                if (customNotification.getCronExpression() != null && !customNotification.getCronExpression().isEmpty()
                        && !customNotification.getCronExpression().equals("null")) {
                    try {
                        scheduledFuture = startByCronExpression(customNotification.getCronExpression(), () -> processNotification(customNotification));
                    } catch (IllegalArgumentException e) {
                        logger.error("Неверное cron-выражение для " + customNotification, e);
                        // A rejected cron expression is left out of the map, so it is tried and
                        // logged again on the next pass.
                        continue;
                    }
                } else {
                    notificationHour = customNotification.getNotificationHour();
                    notificationMinute = customNotification.getNotificationMinute();
                    // Without a cron expression the notification falls back to a daily run at its
                    // hour and minute.
                    scheduledFuture = start(notificationHour, notificationMinute, () -> processNotification(customNotification));
                }

                // Spring's schedule returns null when the trigger has no next run time, so the
                // null is logged and nothing is stored.
                if (scheduledFuture != null) {
                    scheduled.put(customNotification, scheduledFuture);
                } else {
                    logger.error("Для " + customNotification + " не назначено задание - scheduledFuture null");
                }

            }
        }
    }

    void processNotification(CustomNotification customNotification) {
        // A fresh controller is built for every firing, built with false where the test-run button
        // passes true.
        CustomNotificationController controller = new CustomNotificationController(false);
        controller.createNotification(customNotification);

        logger.debug("send message by " + customNotification);
    }


    private ScheduledFuture<?> startByCronExpression(String cronExpression, Runnable r) {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // The scheduler must be initialized before schedule is called; each cron notification gets
        // its own scheduler.
        scheduler.initialize();

        return scheduler.schedule(r, new CronTrigger(cronExpression));
    }

    private void stopAndRemoveNotification(CustomNotification customNotification) {
        ScheduledFuture<?> scheduledFuture = scheduled.get(customNotification);
        // cancel(false) lets a run already in progress finish and only stops later ones.
        if (scheduledFuture != null)
            scheduledFuture.cancel(false);

        scheduled.remove(customNotification);

        logger.info("Остановлено оповещение:" + customNotification);
    }

}
