package ru.selreria.odgassist.model;

/**
 * Сравнение результата параметра с выбранными вариантами в блоке решения.
 */
public enum DivisionLogicalType {
    /**
     * Saved by name in DivisionLogicalProperties, so renaming a constant breaks stored conditions;
     * adding or reordering constants does not.
     */
    EQUAL, NOT_EQUALS, CONTAINS_ONE, NOT_CONTAINS_ONE
}
