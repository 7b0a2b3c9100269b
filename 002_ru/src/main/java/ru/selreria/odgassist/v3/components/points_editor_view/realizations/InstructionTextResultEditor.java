/*
 * Shows a read-only instruction text for a point in place of an editable value. The text is loaded
 * from the path stored in the point. The editor creates an inner view that reads the text once at
 * construction and hands its result to the editor immediately. Validation always passes and
 * enabling is ignored, so the instruction neither blocks nor changes with the rest of the form.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class InstructionTextResultEditor extends AbstractPointResultEditor
{
    private static final Logger logger = LoggerFactory.getLogger(InstructionTextResultEditor.class);

    public InstructionTextResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSourceExecutorInterface, LayoutOrientation layoutOrientation)
    {
        // The layoutOrientation argument is ignored; this editor is always horizontal.
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL );
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2)
    {
        return new InstructionTextResultView(point, desktopSweepPointV2);
    }

    @Override
    public void prexecute()
    {

    }

    /**
     * Always valid, so an instruction never holds up validation.
     */
    @Override
    public boolean isValid()
    {
        return true;
    }


    /**
     * Left empty, so enabling or disabling the editor does not affect the instruction view.
     */
    @Override
    public void setEnabled(boolean enabled)
    {

    }

    private class InstructionTextResultView extends VerticalLayout implements PointValueVisualRepresentation
    {

        private final Point point;
        private DesktopSweepPointV2 result;
        private final TextArea textArea = new TextArea("Инструкция");

        private InstructionTextResultView(Point point, DesktopSweepPointV2 desktopSweepPointV2)
        {
            this.point = point;
            this.result = desktopSweepPointV2;
            // The text is read from the point's spreadsheet path; any read error shows "no text"
            // instead of failing construction.
            StringHelper helperReader = new StringHelper(point.getSpreadSheetPath(), 128);
            String value = "";
            try
            {
                value = helperReader.readText();
            } catch (Exception ex)
            {
                value = "no text";
            }
            textArea.setCaption(point.getName());
            textArea.setValue(value);
            textArea.setReadOnly(true);
            textArea.setWidth("100%");
            addComponent(textArea);
            // Reports the unchanged result to the enclosing editor as soon as the view is built,
            // so the editor receives it without any user input.
            valueChanged(result);
        }


        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult()
        {
            return result;
        }

        @Override
        public void setResult(DesktopSweepPointV2 desktopSweepPointV2)
        {
            // Only replaces the stored result; the text shown does not depend on it.
            result = desktopSweepPointV2;
        }
    }



}
