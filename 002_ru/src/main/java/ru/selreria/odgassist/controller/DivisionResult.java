package ru.selreria.odgassist.controller;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.specifications.ReferenceValue;

/**
 * The result of checking one block of a process against a specification: per parameter, whether its
 * value meets the specification.
 */
public class DivisionResult {

    /**
     * Parameters keep the order in which they were added.
     */
    private final Map<Point, PointResult> perPointResult = new LinkedHashMap<>();

    public Map<Point, PointResult> getPerPointResult() {
        return perPointResult;
    }

    public boolean getAccepted() {
        // allMatch is true for an empty map, so a block with no checked parameters counts as
        // accepted.
        return perPointResult.values().stream().allMatch(PointResult::getAccepted);
    }

    /**
     * One parameter's value checked against its reference value.
     */
    public static class PointResult {

        private final ReferenceValue referenceValue;
        private final DesktopSweepPointV2 value;
        private final boolean accepted;

        public PointResult(ReferenceValue referenceValue, DesktopSweepPointV2 value, boolean accepted) {
            this.referenceValue = referenceValue;
            this.value = value;
            this.accepted = accepted;
        }

        public ReferenceValue getReferenceValue() {
            return referenceValue;
        }

        public DesktopSweepPointV2 getValue() {
            return value;
        }

        public boolean getAccepted() {
            return accepted;
        }
    }
}
