package ru.selreria.odgassist.model;

/**
 * Что учитывается при проверке годности ресурса.
 */
public enum ValidityCheckType {
    /**
     * CONSIDER_NOTHING skips the check; CONSIDER_SHELF_LIFE_ONLY looks only at shelf life.
     */
    CONSIDER_NOTHING, CONSIDER_SHELF_LIFE_ONLY
}
