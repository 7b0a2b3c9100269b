/*
 * Declares a component that shows a point together with its result, which can be read and
 * replaced.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.ui.Component;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;

public interface PointValueVisualRepresentation extends Component {
    public Point getPoint();
    public DesktopSweepPointV2 getResult();

    public void setResult(DesktopSweepPointV2 result);
}
