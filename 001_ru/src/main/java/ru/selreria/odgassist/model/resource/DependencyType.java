/*
 * Enumerates three dependency kinds: RESOURCE, TASK_MAKE and TASK_CHECK.
 */
package ru.selreria.odgassist.model.resource;

public enum DependencyType {
    RESOURCE, TASK_MAKE, TASK_CHECK
}
