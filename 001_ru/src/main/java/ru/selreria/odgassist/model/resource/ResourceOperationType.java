package ru.selreria.odgassist.model.resource;

/**
 * Kind of operation on a resource installation. The direction is the sign with which the
 * operation amount changes the current value of the installation: +1 adds, -1 takes away,
 * 0 leaves the quantity as it is.
 */
public enum ResourceOperationType {
    /**
     * Persisted by name, so renaming a constant breaks stored operations. Direction is always -1,
     * 0 or +1.
     */
    FILLING(1),
    GETTING(-1),
    SAMPLING(-1),
    APPROBATION(-1),
    UTILIZATION(-1),
    DOUBLE_CHECK(0),
    CHECK(0),
    MEASURING(0),
    CLEANING(0),
    CALIBRATION(0),
    MAINTENANCE(0),
    REPAIR(0),
    REPAIRED(0),
    VERIFICATION(0),
    BACK_TO_ACTIONING(0),
    SELECTIVE_CONTROL(0),
    OTHER(0);

    private final int direction;

    ResourceOperationType(int direction) {
        this.direction = direction;
    }

    public int getDirection() {
        return direction;
    }
}
