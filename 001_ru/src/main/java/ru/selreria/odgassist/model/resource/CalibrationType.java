/*
 * Enumerates three calibration kinds: PERIOD, COUNT and BEFORE_USE.
 */
package ru.selreria.odgassist.model.resource;

public enum CalibrationType {
    PERIOD, COUNT, BEFORE_USE
}
