package ru.selreria.test_annotations;

/**
 * Kind of a user requirement: what part of the system it is checked on.
 */
public enum UrsType {
    /**
     * User interface; LOGIC is processing, DATA is stored data.
     */
    UI,
    LOGIC,
    DATA
}
