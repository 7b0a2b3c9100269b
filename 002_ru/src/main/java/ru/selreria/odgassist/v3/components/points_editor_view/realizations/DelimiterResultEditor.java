/*
 * Displays a point's name as an h4-styled label with no input. The representation carries no
 * value: getResult returns null, setResult ignores its argument, and prexecute does nothing. The
 * layout orientation is passed straight to the superclass.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class DelimiterResultEditor extends AbstractPointResultEditor {


  public DelimiterResultEditor(Point point,
                               DivisionTask owner,
                               DataSourceExecutorInterface dsr,
                               LayoutOrientation layoutOrientation) {
    super(point, owner, dsr,layoutOrientation);
  }

  @Override
  protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
    // The result is ignored because the representation holds only the point.
    return new LabelVisualRepresentation(point);
  }

  @Override
  public void prexecute() {

  }

  private class LabelVisualRepresentation extends HorizontalLayout implements PointValueVisualRepresentation {
    private final Point point;

    private LabelVisualRepresentation(Point point) {
      this.point = point;
      Label pointLabel = new Label(point.getName());
      pointLabel.setStyleName("h4");
      addComponent(pointLabel);
    }

    @Override
    public Point getPoint() {
      return point;
    }

    @Override
    public DesktopSweepPointV2 getResult() {
      // The label has no value to report, so callers get null rather than a result object.
      return null;
    }

    @Override
    public void setResult(DesktopSweepPointV2 point) {
    }
  }
}
