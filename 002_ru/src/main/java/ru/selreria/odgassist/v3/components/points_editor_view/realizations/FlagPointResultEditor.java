/*
 * Edits a point whose value is a boolean flag, shown as one check box captioned with the point
 * name, plus an asterisk when filling is required. The editor creates a
 * CheckBoxVisualRepresentation, which builds the check box on first attach. Each change is written
 * into the result's flag value and reported through the editor's valueChanged. For alarm points,
 * the fault type and a red background follow whether the box matches the point's alarm flag state.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;

import java.io.Serializable;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

public class FlagPointResultEditor extends AbstractPointResultEditor {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FlagPointResultEditor.class);
    
    public FlagPointResultEditor(Point point,
                                 DivisionTask divisionTask,
                                 DataSourceExecutorInterface dataSourceExecutorInterface) {
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL);
    }

    /**
     * Создание визуального представления
     */
    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        return new CheckBoxVisualRepresentation(this, point, desktopSweepPointV2);
    }

    @Override
    public void prexecute() {

    }

    private class CheckBoxVisualRepresentation extends HorizontalLayout implements PointValueVisualRepresentation{

        private final AbstractPointResultEditor abstractPointResultEditor;
        private final Point point;
        private final CheckBox checkBox;
        private DesktopSweepPointV2 result;

        private CheckBoxVisualRepresentation(AbstractPointResultEditor abstractPointResultEditor,
                                             Point point,
                                             DesktopSweepPointV2 desktopSweepPointV2){
            this.abstractPointResultEditor = abstractPointResultEditor;
            this.point = point;
            this.result = desktopSweepPointV2;
            String name = point.getName();
            if (!point.getOptionalToFill()){
                name = name + "*";
            }
            checkBox = new CheckBox(name);
        }

        /**
         * Guards attach so that re-attaching the component does not add the check box or its
         * listener a second time.
         */
        private boolean init = false;

        @Override
        public void attach() {
            super.attach();
            if (init){
                return;
            }
            init = true;
            checkBox.setWidth("100%");
            addComponent(checkBox);
            // Sets the starting value before the listener is added, so loading the stored flag
            // does not call valueChanged.
            checkBox.setValue(result.getFlagValue());
            checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                result.setFlagValue(checkBox.getValue());
                abstractPointResultEditor.valueChanged(result);
                if (point.isAlarm()){
                    // Example: with an alarm flag state of true, clearing the box gives false,
                    // which differs. The layout turns red and the fault type becomes ALARM, and
                    // checking the box again restores NORMAL.
                    if (point.isAlarmFlagState() == checkBox.getValue().booleanValue()){
                        removeStyleName("backColorRed");
                        result.setFaultType(FaultTypeEnum.NORMAL);
                    } else {
                        addStyleName("backColorRed");
                        setStyleName("backColorRed");
                        result.setFaultType(FaultTypeEnum.ALARM);
                    }
                }
            });
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Disables the check box as well as the surrounding layout.
            super.setEnabled(enabled);
            checkBox.setEnabled(enabled);
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        @Override
        public void setResult(DesktopSweepPointV2 desktopSweepPointV2) {
            this.result = desktopSweepPointV2;
            Boolean flagValue = result.getFlagValue();
            // A null flag is shown unchecked. Once attach has added the listener, a changed value
            // here fires it just as a user change would.
            checkBox.setValue(flagValue != null ? flagValue.booleanValue() : false);
            // A result with a non-zero id disables the view, so its check box cannot be changed.
            if (result.getId() != 0l){
                this.setEnabled(false);
            }
        }
    }
}
