/*
 * Pairs a Vaadin component with the DesktopSweepPointV2 it yields through getResult.
 */
package ru.od.assist.process_tester.interfaces;

import com.vaadin.ui.Component;

import ru.selreria.odgassist.model.DesktopSweepPointV2;

public interface ResultableComponent {

    DesktopSweepPointV2 getResult();

    Component getComponent();

}
