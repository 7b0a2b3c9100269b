/*
 * Kinds of tracking event, stored by name in TraceInformation.traceDirection.
 */
package ru.selreria.odgassist.model.trace;

public enum TraceDirection {
    IN, OUT, CHECK
}
