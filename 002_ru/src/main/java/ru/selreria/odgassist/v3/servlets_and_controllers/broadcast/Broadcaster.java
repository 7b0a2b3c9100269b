/*
 * Keeps a static set of listeners and one background thread. Each broadcast call queues one task
 * per listener, so deliveries run one after another in the order they were queued, and the caller
 * never waits for them. The two overloads differ only in the message type they pass: a plain
 * string or a notification type.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.broadcast;

import com.vaadin.ui.Notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a message to every registered listener, each of which pushes it to the open UIs. Delivery runs
 * on a separate thread so that the caller does not wait for the sessions.
 */
public class Broadcaster {
    private static final Logger logger = LoggerFactory.getLogger(Broadcaster.class);

    /**
     * A single thread runs the queued deliveries one at a time, in the order they were submitted.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private static final List<BroadcastListener> listeners = new CopyOnWriteArrayList<>();

    public interface BroadcastListener {
        void receiveBroadcast(String header, String message, String type);

        void receiveBroadcast(String header, String message, Notification.Type notificationType) throws InterruptedException, ExecutionException;
    }

    private Broadcaster() {
    }

    /**
     * The lock makes the contains check and the add one step, so the same listener is added only
     * once even when register is called concurrently. The copy-on-write list lets broadcast
     * iterate without taking the lock.
     */
    public static synchronized void register(BroadcastListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void broadcast(String header, String message, String type) {
        for (BroadcastListener listener : listeners) {
            executorService.execute(() -> listener.receiveBroadcast(header, message, type));
        }
    }

    /**
     * This overload's listener method declares checked exceptions, so each task handles them
     * itself. An interrupt restores the thread's interrupt flag, and an ExecutionException is
     * logged.
     */
    public static void broadcast(String header, String message, Notification.Type notificationType) {
        for (BroadcastListener listener : listeners) {
            executorService.execute(() -> {
                try {
                    listener.receiveBroadcast(header, message, notificationType);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    logger.error("Broadcast delivery failed", e);
                }
            });
        }
    }
}
