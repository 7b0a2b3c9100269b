package ru.selreria.odgassist.model;

import java.util.Calendar;

/**
 * Период, по истечении которого счётчик последовательности начинается заново.
 */
public enum SequenceCounterReset {
    /**
     * NEVER uses -1 to mean no calendar field, so it never expires.
     */
    NEVER(-1), DAY(Calendar.DAY_OF_YEAR), MONTH(Calendar.MONTH), YEAR(Calendar.YEAR);

    private final int calendarField;

    SequenceCounterReset(int calendarField) {
        this.calendarField = calendarField;
    }

    /**
     * True when now lies in a later day, month or year than the last reset.
     */
    public boolean isExpired(Calendar lastReset, Calendar now) {
        if (calendarField < 0) {
            return false;
        }
        // The year is compared first, so month 3 of one year against month 3 of the next still
        // counts as expired for MONTH, and likewise for DAY.
        if (now.get(Calendar.YEAR) != lastReset.get(Calendar.YEAR)) {
            return true;
        }
        // YEAR is fully decided by the check above.
        return calendarField != Calendar.YEAR && now.get(calendarField) != lastReset.get(calendarField);
    }
}
