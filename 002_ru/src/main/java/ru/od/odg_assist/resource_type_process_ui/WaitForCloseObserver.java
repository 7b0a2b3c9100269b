/*
 * Callback that a selector invokes to close its hosting selection window.
 */
package ru.od.odg_assist.resource_type_process_ui;

public interface WaitForCloseObserver {
    void closeSelectionWindow();
}
