/*
 * Callback contract with one no-argument method, invoked to signal a change.
 */
package ru.od.deviation_control.services.for_tab_view;

public interface ChangeHandler {
    void onChange();
}
