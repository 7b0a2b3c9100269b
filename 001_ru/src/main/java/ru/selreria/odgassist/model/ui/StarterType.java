/*
 * Lists the eight action kinds a starter entry can take. ProcessStarterSettings stores the chosen
 * kind by its name.
 */
package ru.selreria.odgassist.model.ui;

/**
 * Действие стартового пункта меню (ProcessStarterSettings).
 */
public enum StarterType {
    PROCESS_STARTER,
    SHARED_LINK,
    CAPA_STARTER,
    RISK_STARTER,
    CORRECTION_STARTER,
    PDF_GENERATION,
    EDIT_PROCESS_PLAN,
    VIEW_PROCESS_PLAN
}
