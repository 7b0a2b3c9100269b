/*
 * Edits the free-text or colour value of one point and keeps the bound DesktopSweepPointV2 result
 * in step with what the user sees. createPointValueVisualRepresentation builds the inner
 * TextLinePointEditor. That editor holds a text area and a colour picker and attaches one of them
 * on first attach. Each edit is copied into the result's selected free parameter and reported
 * through valueChanged. Formula and sequence points are read-only: execute and prexecute run
 * calculateResult, which evaluates the Groovy formula or reads a sequence counter, writes the
 * value through updateTextFieldExternal, and saves when the record is still transient.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.server.Page;
import com.vaadin.shared.ui.colorpicker.Color;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.components.colorpicker.ColorChangeListener;

import java.io.Serializable;
import java.util.Date;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.SequenceCounterReset;
import ru.selreria.odgassist.model.algorithm.GroovyFormulaExecutor;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.GoodViewColorPicker;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.GoodViewTextArea;

public class TextLinePointResultEditor extends AbstractPointResultEditor  {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(TextLinePointResultEditor.class);

    /**
     * Null until createPointValueVisualRepresentation runs; save, isValid and calculateResult
     * dereference it, so they depend on that call having happened.
     */
    private TextLinePointEditor textLinePointEditor;
    private DesktopSweepPointV2 desktopSweepPointV2;
    private Point point;

    public TextLinePointResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSourceExecutorInterface, FillingViewForList fillingViewForList) {
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL);
        // fillingView is assigned only after the super constructor returns, so it is still unset
        // during anything the base constructor does.
        this.fillingView = fillingViewForList;
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        // Kept on the outer object because calculateResult, execute and isValid read point and
        // result here rather than through the inner editor.
        this.point = point;
        this.desktopSweepPointV2 = desktopSweepPointV2;
        textLinePointEditor = new TextLinePointEditor(point, this.desktopSweepPointV2, this);
        return textLinePointEditor;
    }

    @Override
    public void save() {
        // The field text is copied into the result before valueChanged and the base save, so the
        // persisted result carries the latest text; only TEXT points are copied here.
        textLinePointEditor.updateValue();
        valueChanged(desktopSweepPointV2);
        super.save();
    }

    /**
     * Non-static inner class, so it can reassign the outer desktopSweepPointV2 and pass
     * TextLinePointResultEditor.this as the owner.
     */
    private class TextLinePointEditor extends HorizontalLayout implements PointValueVisualRepresentation {
        private final Point point;
        private DesktopSweepPointV2 result;
        private final AbstractPointResultEditor abstractPointResultEditor;
        private final GoodViewTextArea textField;
        private final GoodViewColorPicker colorPicker;
        private boolean hasFormula;

        private TextLinePointEditor(Point point, DesktopSweepPointV2 result, AbstractPointResultEditor abstractPointResultEditor) {
            this.point = point;
            this.abstractPointResultEditor = abstractPointResultEditor;
            this.result = result;
            String name = point.getName();
            // hasFormula is true for a non-empty Groovy formula and for every SEQUENCE_GENERATED
            // point; both get their value from calculateResult rather than from typing.
            hasFormula = point.getGroovyFormula() != null && !point.getGroovyFormula().isEmpty();
            if (point.getPointType() == PointType.SEQUENCE_GENERATED) {
                hasFormula = true;
            }
            textField = new GoodViewTextArea(name);
            textField.setId("point_text_id_field" + point.getId());
            textField.setResponsive(true);
            // Only mandatory, user-entered fields are required; computed fields can be empty until
            // calculated.
            if (!point.getOptionalToFill() && !hasFormula) {
                textField.setRequired(true);
            }
            if (hasFormula) {
                // The suffix is added before the colour picker is created, so both captions carry
                // it; for COLOR points attach later replaces the picker caption with the plain
                // name.
                name += "{formula}";
                textField.setEnabled(false);
            }
            textField.setCaption(name);
            // Accepts 0 to 5000 characters, and the final true lets null pass; 5000 matches the
            // truncation in updateValue and the warning in the change listener.
            textField.addValidator(new StringLengthValidator("Длина поля ограничена 5000 символами", 0, 5000, true));
            textField.setImmediate(true);
            colorPicker = new GoodViewColorPicker(name);
            textField.setWidth("100%");
            String validatorRegExp = point.getValidatorRegExp();
            if (validatorRegExp != null) {
                textField.addValidator(new RegexpValidator(validatorRegExp, "Некорректный ввод"));
            }
        }
        /**
         * Cuts values over 5000 characters to their first 5000, e.g. 5003 becomes 5000, and writes
         * the cut text back to the field. It then stores the value on the result, rebinds the
         * outer result and notifies the owner.
         */
        private void updateValue(DesktopSweepPointV2 result, AbstractPointResultEditor abstractPointResultEditor, String value) {
            if (value != null && value.length() > 5000) {
                value = value.substring(0, 5000);
                textField.setValue(value);
            }
            result.setSelectedFreeParameter(value);
            desktopSweepPointV2 = result;
            abstractPointResultEditor.valueChanged(result);
        }

        /**
         * For non-TEXT points the value has already reached the result through the change
         * listeners.
         */
        public void updateValue() {
            if (point.getPointType().equals(PointType.TEXT)) {
                updateValue(result, TextLinePointResultEditor.this, textField.getValue());
            }
        }
       /**
        * Guards attach so components and listeners are added only on the first attach; without it
        * each re-attach would add another component and duplicate listeners.
        */
       boolean init = false;
        @Override
        public void attach() {
            super.attach();
            if (init) {
                return;
            } else if (point.getTags() != null && !point.getTags().isEmpty() && point.getTags().contains("currentValue")) {
                // Points tagged currentValue accept numbers such as 12, 12.75 or 0.5; a leading
                // zero must be followed by a fractional part.
                textField.addValidator(new RegexpValidator("^([0]([.]\\d+)|[1-9]\\d*)([.]\\d+)?$", "Проверьте введенное значение, возможно пропущен разделитель."));
            }
            // Only one widget is shown, but the text area still carries the value for COLOR
            // points, since the picker writes into it.
            if (point.getPointType() == PointType.COLOR) {
                colorPicker.setCaption(point.getName());
                colorPicker.setWidth("100%");
                addComponent(colorPicker);
            } else {
                addComponent(textField);
            }
            init = true;
            if (textField != null) {
                // On a change, whitespace is stripped for currentValue points, and setValue fires
                // this listener again with the cleaned text. The area grows to 5 rows above 50
                // characters. Over 5000 characters a warning stays until dismissed, and
                // updateValue truncates and stores the value.
                textField.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                    String value = (String) valueChangeEvent.getProperty().getValue();
                    Boolean currentValue = DefaultService.getPointManagementService().pointTagsNotEmptyAndContains(point, "currentValue");
                    if (currentValue && value != null) {
                        value = value.replaceAll("\\s+","").trim();
                        textField.setValue(value);
                    }
                    if (value != null && value.length() > 50) {
                        textField.setRows(5);
                    } else {
                        textField.setRows(1);
                    }
                    if (value != null && value.length() > 5000) {
                        Notification notification = new Notification("Максимальная длина поля 5000 символов, значение будет обрезано", Notification.Type.HUMANIZED_MESSAGE);
                        notification.setDelayMsec(-1);
                        notification.setHtmlContentAllowed(true);
                        notification.show(Page.getCurrent());
                    }
                    updateValue(result, abstractPointResultEditor, value);

                });
            }
            if (colorPicker != null) {
                // The picker's RGB int is written as a decimal string into the text area, which
                // stores it on the result through the text listener before this notifies the owner
                // again.
                colorPicker.addColorChangeListener((ColorChangeListener & Serializable) colorChangeEvent -> {
                    if (textField != null) {
                        textField.setValue("" + colorPicker.getColor().getRGB());
                    }
                    abstractPointResultEditor.valueChanged(result);
                });
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            if (!hasFormula) {
                colorPicker.setEnabled(enabled);
                textField.setEnabled(enabled);
            } else {
                colorPicker.setEnabled(false);
                textField.setEnabled(false);
            }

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
            // The stored value goes back into the field, using 5 rows above 50 characters. A
            // numeric value also restores the picker colour, while a non-numeric one leaves it as
            // is. A result whose id is not 0 locks the editor.
            result = desktopSweepPointV2;
            String selectedFreeParameter = result.getSelectedFreeParameter();
            if (selectedFreeParameter != null && selectedFreeParameter.length() > 50) {
                textField.setRows(5);
            } else {
                textField.setRows(1);
            }
            textField.setValue(selectedFreeParameter);
            if (colorPicker != null) {
                if (selectedFreeParameter != null && !selectedFreeParameter.isEmpty()) {
                    try {
                        int rgb = Integer.parseInt(selectedFreeParameter);
                        colorPicker.setColor(new Color(rgb));
                    } catch (NumberFormatException nfe) {
                        // not a numeric colour value, picker keeps its colour
                    }
                }
            }
            if (result.getId() != 0L) {
                setEnabled(false);
            }
        }

        /**
         * Used by calculateResult to push a computed value. setValue also fires the text listener,
         * and the explicit store and notify below follow it.
         */
        public void updateTextFieldExternal(String value) {
            textField.setValue(value);
            if (colorPicker != null) {
                if (value != null && !value.isEmpty()) {
                    try {
                        int rgb = Integer.parseInt(value);
                        colorPicker.setColor(new Color(rgb));
                    } catch (NumberFormatException nfe) {
                        // not a numeric colour value, picker keeps its colour
                    }
                }
            }
            result.setSelectedFreeParameter(value);
            abstractPointResultEditor.valueChanged(result);
        }

        /**
         * Optional points count as valid even when a validator would reject the text.
         */
        public boolean isValid() {
            if (!point.getOptionalToFill()) {
                return textField.isValid();
            }
            return true;
        }
    }

    @Override
    public void execute() {
        // Up to 3 attempts: each exception is logged and uses one round. After the third failure
        // an error notification shows for 2000 ms and the loop ends.
        boolean complete = false;
        int roundToFinish = 3;
        while (!complete && roundToFinish > 0) {
            try {
                calculateResult();
                complete = true;
            } catch (Exception e) {
                logger.error("Calculation exception", e);
                roundToFinish--;
            }
            if (roundToFinish == 0) {
                String format = "Невозможно выполнить расчет для параметра " + point.getName();
                Notification notification = new Notification(format, Notification.Type.ERROR_MESSAGE);
                notification.setDelayMsec(2000);
                notification.show(Page.getCurrent());
            }
        }

    }
    @Override
    public boolean isValid() {
        if (!point.getOptionalToFill()) {
            return textLinePointEditor.isValid();
        }
        return true;
    }

    @Override
    public void prexecute() {
        // Runs inside UI.access so component changes happen under the session lock. Sequence
        // points are skipped, so their counter is read and saved only through execute. Failures
        // here are ignored.
        getUI().access(() -> {
            try {
                if (point.getPointType() != PointType.SEQUENCE_GENERATED) {
                    calculateResult();
                }
            } catch (Exception e) {
                // pre-calculation failures are ignored
            }
        });
    }

    private void calculateResult() {
            String value;
            boolean alreadyContainValue = true;
            if (point.getPointType() == PointType.SEQUENCE_GENERATED) {
                // A missing counter is created with count 0, yearly reset and today's reset date,
                // then saved against the point.
                SequenceCounter sequenceCounter = DefaultService.getPointManagementService().findSequenceCounter(point);
                if (sequenceCounter == null) {
                    sequenceCounter = new SequenceCounter();
                    sequenceCounter.setLastResetDate(new Date());
                    sequenceCounter.setCounter(0L);
                    sequenceCounter.setSequenceCounterReset(SequenceCounterReset.YEAR);
                    DefaultService.getPointManagementService().save(sequenceCounter, point);
                }
                String freeParameter = getValue().getSelectedFreeParameter();
                // An existing free parameter is kept, and alreadyContainValue is cleared so the
                // field is not rewritten. Otherwise the counter's current count becomes the value
                // and the counter is saved.
                if (freeParameter != null && !freeParameter.isEmpty()) {
                    desktopSweepPointV2.setSelectedFreeParameter(freeParameter);
                    value = freeParameter;
                    alreadyContainValue = false;
                } else {
                    value = "" + sequenceCounter.getCount();
                    DefaultService.getPointManagementService().save(sequenceCounter);
                }

            } else {
                // Every non-sequence point is evaluated as a Groovy formula against the point's
                // division, the task's process and the task itself.
                GroovyFormulaExecutor groovyFormulaExecutor = new GroovyFormulaExecutor(point.getGroovyFormula(), point.getDivision(), getDivisionTask().getProcess(), getDivisionTask());
                groovyFormulaExecutor.setPointResultGoing(point);
                value = groovyFormulaExecutor.calculateString();
            }
            // A newly produced value is pushed to the field and the result, and the result is
            // saved at once only while it is still transient.
            if (alreadyContainValue) {
                textLinePointEditor.updateTextFieldExternal(value);
                if (isTransient()) {
                    this.save();
                }
            }



    }
}
