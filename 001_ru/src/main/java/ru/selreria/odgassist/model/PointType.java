/*
 * Lists the value types a point can take and groups them with five predicates: FLAG, FLOAT and
 * IMAGE each stand alone, while the list and date predicates each cover three constants. Types
 * that no predicate matches are handled by switches in callers such as GroovyFormulaExecutor.
 */
package ru.selreria.odgassist.model;

/**
 * Тип параметра: определяет редактор результата и то, как результат хранится и показывается.
 */
public enum PointType {
    FLAG,
    FLOAT,
    TEXT,
    MULTIPLE_SELECTION,
    SINGLE_SELECTION,
    SEQUENCE_GENERATED,
    DATE,
    DATE_ONLY,
    TIME_ONLY,
    DAYS_FROM_CURRENT_DATE,
    IMAGE,
    FILE,
    RTF_TEXT,
    MIXTURE_SELECTION,
    MIXTURE_FOR_SPECIFICATION_SELECTION,
    AGREEMENT,
    SPREAD_SHEET,
    TABLE,
    RESOURCE,
    RESOURCE_SAMPLING,
    INSTRUCTION_TEXT,
    USER_SELECTION,
    NOTES,
    DELIMITER,
    OFFICE_365_INTEGRATION,
    COLOR;

    public boolean isFlag() {
        return this == FLAG;
    }

    public boolean isFloatValue() {
        return this == FLOAT;
    }

    /**
     * Value chosen from the point's list of options.
     */
    public boolean isTextList() {
        return this == SINGLE_SELECTION || this == MULTIPLE_SELECTION || this == AGREEMENT;
    }

    public boolean isDateValue() {
        // DAYS_FROM_CURRENT_DATE is left out; GroovyFormulaExecutor reads it as a number, as it
        // does FLOAT.
        return this == DATE || this == DATE_ONLY || this == TIME_ONLY;
    }

    public boolean isImageValue() {
        return this == IMAGE;
    }
}
