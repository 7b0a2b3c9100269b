package ru.selreria.odgassist.model.process;

/**
 * Приоритет экземпляра процесса; больший priority сортируется выше.
 */
public enum ProcessPriority {
    MEDIUM(1),
    HIGH(2),
    /**
     * Sort by the priority number, higher first, so EXTRA ranks above HIGH and MEDIUM.
     */
    EXTRA(3);

    private final int priority;

    ProcessPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
