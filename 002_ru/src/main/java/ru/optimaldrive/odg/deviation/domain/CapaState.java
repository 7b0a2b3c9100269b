package ru.optimaldrive.odg.deviation.domain;

/**
 * Life cycle of a CAPA action.
 */
public enum CapaState {
    OPEN,
    CORRECTION,
    APPROVED,
    WAITFORCOMPLETE,
    CLOSED,
    NULLED,
    REQUEST_NULL;

    /**
     * True for the states in which the action is finished: closed or cancelled.
     */
    public boolean isFinal() {
        // REQUEST_NULL is not final; the action counts as open until NULLED.
        return this == CLOSED || this == NULLED;
    }
}
