package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import ru.selreria.odgassist.model.Point;

/**
 * Called by the selector line on every point pick, whatever kind the line selects.
 */
public interface PointPickEventListener {
    /**
     * Receives the point the user picked.
     */
    void pointPick(Point point);
}
