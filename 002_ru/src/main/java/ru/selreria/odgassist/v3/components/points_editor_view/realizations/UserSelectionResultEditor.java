/*
 * Edits a point whose value is a user assignment by embedding a DivisionTaskView in
 * assignment-only mode. The view loads a placeholder task for the point's result from the process
 * management service. isTransient reads the view's transientValue, and save calls its externalSave
 * before the base save. prexecute does nothing, so nothing is pre-calculated for these points.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;

public class UserSelectionResultEditor extends AbstractPointResultEditor {

    /**
     * Set in createPointValueVisualRepresentation; isTransient and save dereference it, so they
     * depend on that call having run.
     */
    private UserSelectionView components;

    public UserSelectionResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface datasource) {
        super(point, divisionTask, datasource, LayoutOrientation.VERTICAL);
    }

    @Override
    public boolean isTransient() {
        return components.isTransient();
    }

    @Override
    public void save() {
        // The view stores its assignment before the base save persists the point result.
        components.externalSave();
        super.save();
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        components = new UserSelectionView(point, desktopSweepPointV2);
        return components;
    }

    class UserSelectionView extends DivisionTaskView implements PointValueVisualRepresentation {

        private final Point point;
        private DesktopSweepPointV2 desktopSweepPointV2;

        public UserSelectionView(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
            // These flags are set before setValue, so they are in place when setDivisionTask runs.
            setSelectNoOneFlag(true);
            setOnlySlaves(false);
            this.point = point;
            this.desktopSweepPointV2 = desktopSweepPointV2;
            setAssignmentOnlyMode(true);
            setValue(desktopSweepPointV2);
            divisionTaskName.setValue(point.getName());
        }


        public void setValue(DesktopSweepPointV2 desktopSweepPointV2) {
            // Resolves the placeholder task that holds the point's users for this result and the
            // outer editor's task, then reloads the view with it. The completion checkbox is
            // hidden.
            DivisionTask divisionTask = DefaultService.getProcessManagementService().getPlaceHolderForPointUsers(desktopSweepPointV2, UserSelectionResultEditor.this.divisionTask);
            setDivisionTask(divisionTask, null);
            divisionTaskName.setValue(point.getName());
            completeCheckBox.setVisible(false);
        }

        public void save() {
            externalSave();
        }
        public boolean isTransient() {
            return transientValue;
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult() {
            return desktopSweepPointV2;
        }

        @Override
        public void setResult(DesktopSweepPointV2 desktopSweepPointV2) {
            this.desktopSweepPointV2 = desktopSweepPointV2;
            setValue(desktopSweepPointV2);
        }
    }

    @Override
    public void prexecute() {

    }
}
