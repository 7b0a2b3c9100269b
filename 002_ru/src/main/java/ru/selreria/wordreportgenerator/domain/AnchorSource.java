/*
 * Where an anchor takes its value from; only the process value is defined.
 */
package ru.selreria.wordreportgenerator.domain;

public enum AnchorSource {
    PROCESS_VALUE
}
