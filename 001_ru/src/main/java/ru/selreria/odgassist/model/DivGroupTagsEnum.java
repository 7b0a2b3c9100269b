package ru.selreria.odgassist.model;

/**
 * Теги группы; в поле tags группы хранится имя константы.
 */
public enum DivGroupTagsEnum {
    /**
     * Renaming a constant breaks groups whose tags still hold the old name.
     */
    LIMS_RESOURCE_GROUP, EDUCATION
}
