/*
 * Storage kinds for ResourceType, saved by constant name, so keep names stable.
 */
package ru.selreria.odgassist.model.resource;

public enum ResourceStorageType {
    ORDINARY, FRIDGE, FREEZER, SAFE
}
