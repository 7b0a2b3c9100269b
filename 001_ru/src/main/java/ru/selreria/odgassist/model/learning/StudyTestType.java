/*
 * Two test modes that a programme version stores by constant name.
 */
package ru.selreria.odgassist.model.learning;

public enum StudyTestType {
    HAND, AUTOMATE
}
