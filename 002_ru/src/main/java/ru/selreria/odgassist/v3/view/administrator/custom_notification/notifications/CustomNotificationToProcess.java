/*
 * Contract shared by the notification kinds: process acts on a notification and createFile builds
 * a report file; some implementations leave either one empty.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications;

import java.io.File;
import java.io.IOException;

import ru.selreria.odgassist.model.notification.CustomNotification;

public interface CustomNotificationToProcess {
    public void process(CustomNotification customNotification);

    public File createFile() throws IOException;
}
