/*
 * Enum of mixture kinds, holding the single constant RAW_MATERIAL.
 */
package ru.selreria.odgassist.model;

public enum MixtureType {
    RAW_MATERIAL
}
