package ru.optimaldrive.odg.deviation.domain;

/**
 * Category of a CAPA action, offered in the action form when the process template enables it.
 */
public enum ActionPriority {
    /**
     * Stored by name (EnumType.STRING in Capa), so renaming a constant leaves existing rows
     * unreadable.
     */
    HIGH,
    MEDIUM,
    LOW
}
