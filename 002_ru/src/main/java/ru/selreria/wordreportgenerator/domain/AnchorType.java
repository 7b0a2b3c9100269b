package ru.selreria.wordreportgenerator.domain;

/**
 * What an anchor puts into a report: the value of its point in the process, when that value was
 * fixed, who fixed it, or data of the process itself.
 */
public enum AnchorType {
    /**
     * Stored by name, so renaming a constant orphans saved anchors.
     */
    POINT_VALUE, FIX_DATE, MAKER, BATCH_NUMBER, PROCESS_START_DATE
}
