/*
 * Persists one configurable e-mail notification addressed to a master user role: its texts, its
 * schedule fields and whether it is running. Plain getters and setters expose every field, and
 * equality rests on the generated id once one exists. A new instance starts with the DEFAULT type
 * and the STOPPED status, with hour, minute and days at zero.
 */
package ru.selreria.odgassist.model.notification;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.master_user.MasterUserRole;

/**
 * A scheduled e-mail notification to the users of a role.
 */
@Entity
public class CustomNotification implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String description;

    @ManyToOne
    private MasterUserRole role;

    /**
     * Stored by enum constant name, so renaming a constant leaves rows holding the old name
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private CustomNotificationType notificationType = CustomNotificationType.DEFAULT;

    /**
     * New notifications start STOPPED, and the status is stored by constant name, like the type
     * above.
     */
    @Enumerated(EnumType.STRING)
    private CustomNotificationStatus status = CustomNotificationStatus.STOPPED;

    /**
     * Hour and minute are plain ints that this class accepts without a range check, so keeping
     * them to 0-23 and 0-59 is left to callers.
     */
    private int notificationHour;

    private int notificationMinute;

    private String subject;

    /**
     * Mapped to a text column, so the message body is not bound by the default string column
     * length.
     */
    @Column(columnDefinition = "text")
    private String messageText;

    private int days;

    private String cronExpression;

    public CustomNotification() {
    }

    @Override
    public String toString() {
        // A null name prints as an empty string, so displays show a blank entry rather than the
        // word null.
        return name == null ? "" : name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public MasterUserRole getRole() {
        return role;
    }

    public void setRole(MasterUserRole role) {
        this.role = role;
    }

    public CustomNotificationType getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(CustomNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public CustomNotificationStatus getStatus() {
        return status;
    }

    public void setStatus(CustomNotificationStatus status) {
        this.status = status;
    }

    public int getNotificationHour() {
        return notificationHour;
    }

    public void setNotificationHour(int notificationHour) {
        this.notificationHour = notificationHour;
    }

    public int getNotificationMinute() {
        return notificationMinute;
    }

    public void setNotificationMinute(int notificationMinute) {
        this.notificationMinute = notificationMinute;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses of CustomNotification; an instance whose id is still
        // null equals only itself, through the identity check above.
        if (!(o instanceof CustomNotification) || id == null) {
            return false;
        }
        return id.equals(((CustomNotification) o).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals: unsaved objects hash by identity and saved ones by id. The value changes
        // when the id is assigned, so add an instance to hash-based collections only after it is
        // saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
