/*
 * Modes for opening the group-point pick-up tree: production cards or methodology.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

public enum GroupPointPickUpTreeOpenType {
    PRODUCTION_CARDS,
    METHODOLOGY

}
