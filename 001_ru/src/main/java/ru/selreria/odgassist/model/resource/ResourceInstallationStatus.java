package ru.selreria.odgassist.model.resource;

/**
 * State of a resource installation as computed by {@link ResourceInstallation#getStatus(java.util.Date)}.
 */
public enum ResourceInstallationStatus {
    /**
     * Each constant is one possible outcome of getStatus; none is a default.
     */
    VALID, EMPTY, DISABLED, REMOVED, TIME_EXPIRED, CALIBRATION_EXPIRED
}
