/*
 * Editor realization that hands its visual part to a PointResourceSamplingRepresentation, passing
 * itself so the representation can reach the editor. The point, result and representation from the
 * latest creation call are kept in fields. prexecute adds nothing, and save is not overridden, so
 * saving is left entirely to the inherited editor.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResourceSamplingRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class PointResourceSamplingEditor extends AbstractPointResultEditor {
    private Point point;
    private DesktopSweepPointV2 desktopSweepPointV2;
    private PointResourceSamplingRepresentation pointResourceSamplingRepresentation;

    public PointResourceSamplingEditor(Point point, DivisionTask divisionTask,
                                       DataSourceExecutorInterface dataSourceExecutor,
                                       LayoutOrientation layoutOrientation) {
        super(point, divisionTask, dataSourceExecutor, layoutOrientation);
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
        // Each call overwrites the stored point, result and representation with the newest ones.
        this.point = point;
        this.desktopSweepPointV2 = result;
        pointResourceSamplingRepresentation = new PointResourceSamplingRepresentation(this, point, result);
        return pointResourceSamplingRepresentation;
    }

    /**
     * Nothing needs preparing before execution for this point type.
     */
    @Override
    public void prexecute() {

    }
}
