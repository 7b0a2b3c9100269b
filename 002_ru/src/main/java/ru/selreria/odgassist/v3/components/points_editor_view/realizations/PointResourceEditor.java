/*
 * Editor realization that delegates its visual part to a PointResourceRepresentation. It keeps
 * that representation, along with the point and result, when the inherited code asks for it.
 * Saving first makes the representation update the value, then reports the stored result through
 * valueChanged, and only then runs the inherited save.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResourceRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class PointResourceEditor extends AbstractPointResultEditor {
    private final Logger logger = LoggerFactory.getLogger(PointResourceEditor.class);
    private Point point;
    private DesktopSweepPointV2 desktopSweepPointV2;
    /**
     * Null until createPointValueVisualRepresentation runs, and save depends on it having been
     * set.
     */
    private PointResourceRepresentation pointResourceRepresentation;

    public PointResourceEditor(Point point, DivisionTask divisionTask,
                               DataSourceExecutorInterface dataSourceExecutor,
                               LayoutOrientation layoutOrientation) {
        super(point, divisionTask, dataSourceExecutor, layoutOrientation);
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
        // Each call replaces the stored point, result and representation, so save works on the
        // most recent ones.
        this.point = point;
        this.desktopSweepPointV2 = result;
        pointResourceRepresentation = new PointResourceRepresentation(this, point, result);
        return pointResourceRepresentation;
    }

    @Override
    public void prexecute() {

    }

    @Override
    public void save() {
        pointResourceRepresentation.updateValue();
        valueChanged(desktopSweepPointV2);
        super.save();
    }
}
