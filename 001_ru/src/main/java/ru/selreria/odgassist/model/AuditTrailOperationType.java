package ru.selreria.odgassist.model;

/**
 * Вид операции, записанной в журнал аудита.
 */
public enum AuditTrailOperationType {
    /**
     * Stored by name, so renaming a constant breaks existing audit rows.
     */
    CREATE, EDIT, DELETE, RESOURCE_REINSTALLATION, MENU_CLICK, CREDENTIALS_CHANGE
}
