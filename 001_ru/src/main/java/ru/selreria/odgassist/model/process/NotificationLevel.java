package ru.selreria.odgassist.model.process;

/**
 * Уровень уведомлений шаблона процесса.
 */
public enum NotificationLevel {
    /**
     * Declaration order fixes ordinal() and compareTo, giving NONE < NORMAL < HIGH.
     */
    NONE,
    NORMAL,
    HIGH
}
