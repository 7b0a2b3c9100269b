package ru.optimaldrive.odg.deviation.domain;

import java.util.Collection;

/**
 * State of a CAPA plan, derived from the states of its actions.
 */
public enum CapaPlanState {
    PREPARING,
    IN_PROGRESS,
    END;

    /**
     * A plan without actions, or with an action not yet approved (no state, OPEN or CORRECTION), is
     * being prepared; a plan whose actions are all closed or cancelled has ended; otherwise it is in
     * progress.
     */
    public static CapaPlanState of(Collection<Capa> actions) {
        if (actions == null || actions.isEmpty()) {
            return PREPARING;
        }
        boolean allFinal = true;
        for (Capa action : actions) {
            CapaState state = action.getCapaState();
            // One unapproved action keeps the whole plan in PREPARING, whatever the others are.
            if (state == null || state == CapaState.OPEN || state == CapaState.CORRECTION) {
                return PREPARING;
            }
            if (!state.isFinal()) {
                allFinal = false;
            }
        }
        // E.g. CLOSED and NULLED give END; CLOSED and APPROVED give IN_PROGRESS.
        return allFinal ? END : IN_PROGRESS;
    }
}
