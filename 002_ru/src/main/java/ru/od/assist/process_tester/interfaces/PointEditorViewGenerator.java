/*
 * Provides Vaadin components for points: an editor for a Point whose result can be read back, and
 * a view for a DesktopSweepPointV2.
 */
package ru.od.assist.process_tester.interfaces;

import com.vaadin.ui.Component;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;

public interface PointEditorViewGenerator {

    ResultableComponent getEditorComponent(Point point);

    Component getViewComponent(DesktopSweepPointV2 point);

}
