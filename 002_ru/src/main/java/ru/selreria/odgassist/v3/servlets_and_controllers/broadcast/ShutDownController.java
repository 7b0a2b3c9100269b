/*
 * Shows one notification in every open Vaadin UI. A sender method registers the single instance
 * with Broadcaster and broadcasts. Each receiveBroadcast callback then walks the static session
 * list kept by VaadinSessionListener and shows a Notification in every UI while holding that
 * session's and that UI's lock. The string-typed path sends only when the request password equals
 * the configured one. The Notification.Type path has no password check, and its notification stays
 * until dismissed.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.broadcast;

import com.vaadin.ui.Notification;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.v3.session_utils.VaadinSessionListener;

public class ShutDownController implements Broadcaster.BroadcastListener {

    private static final Logger logger = LoggerFactory.getLogger(ShutDownController.class);

    private ShutDownController() {
    }

    /**
     * Created eagerly when the class loads, so getInstance returns the same object without
     * locking.
     */
    private static volatile ShutDownController soleInstance = new ShutDownController();

    public static ShutDownController getInstance() {
        return soleInstance;
    }

    public void sentNotificationForAllUsers(String header, String message, String type, String actualPass, String expectedPass) {
        // equals is called on the configured password, so a null configured value throws
        // NullPointerException, while a null request password simply fails the match and is
        // logged.
        if (expectedPass.equals(actualPass)) {
            Broadcaster.register(this);
            Broadcaster.broadcast(header, message, type);
        } else {
            logger.error("Кто-то попытался без пароля отправить сообщение");
        }

    }

    public void sentNotificationForAllUsers(String header, String message, Notification.Type type) {
        Broadcaster.register(this);
        Broadcaster.broadcast(header, message, type);
    }



    @Override
    public void receiveBroadcast(String header, String message, String type) {
        VaadinSessionListener.VaadinSessionInitListener.vaadinSessionList.forEach(s -> {
            // Session access and UI access run the code under the session lock and the UI lock,
            // which is required because the broadcast arrives outside that UI's own request
            // thread.
            s.access(() -> {
                s.getUIs().forEach(ui -> {
                    ui.getUI().access(() -> {
                        Notification n = new Notification(header, message, getType(type));
                        n.show(ui.getUI().getPage());
                    });
                });
            });
        });
    }

    @Override
    public void receiveBroadcast(String header, String message, Notification.Type notificationType) throws ExecutionException, InterruptedException {
        VaadinSessionListener.VaadinSessionInitListener.vaadinSessionList.forEach(s -> {
            s.access(() -> {
                s.getUIs().forEach(ui -> {
                    ui.getUI().access(() -> {
                        Notification n = new Notification(header, message, notificationType);
                        // A delay of -1 keeps the notification on screen until the user clicks it.
                        n.setDelayMsec(-1);
                        n.show(ui.getUI().getPage());
                    });
                });
            });
        });
    }


    /**
     * The match is exact and case-sensitive: "warning" and "error" map to their types, and
     * anything else, including the empty default, gives TRAY_NOTIFICATION; a null type throws
     * NullPointerException.
     */
    private Notification.Type getType(String type) {
        if (type.equals("warning")) {
            return Notification.Type.WARNING_MESSAGE;
        }
        if (type.equals("error")) {
            return Notification.Type.ERROR_MESSAGE;
        }
        return Notification.Type.TRAY_NOTIFICATION;
    }
}
