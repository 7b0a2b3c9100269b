package ru.selreria.odgassist.v3.view.enums;

/**
 * View режима обработки регламента
 */
@Deprecated
public enum ProcessViewEnum {
    /**
     * назначение исполнителей по задачам
     */
    USER_ASSIGN,
    /**
     * обработка задач
     */
    USER_PROCESSES
}
