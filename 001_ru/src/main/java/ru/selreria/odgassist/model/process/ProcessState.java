package ru.selreria.odgassist.model.process;

/**
 * Состояние экземпляра процесса.
 */
public enum ProcessState {
    NOT_STARTED,
    RUN,
    PAUSE,
    STOP
}
