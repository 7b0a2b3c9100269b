/*
 * Whether a custom notification is scheduled to run or stopped.
 */
package ru.selreria.odgassist.model.notification;

public enum CustomNotificationStatus {
    SCHEDULED, STOPPED
}
