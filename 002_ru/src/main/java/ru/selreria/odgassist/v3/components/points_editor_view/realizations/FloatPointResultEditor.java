/*
 * Edits a numeric point value in a text field and fills it from three sources: manual typing, a
 * Groovy formula, or a single reading from data-collection hardware. The inner FloatResult view
 * owns the field. Its change listener normalises the text, stores it in the shared
 * DesktopSweepPointV2 result, classifies it against warning and action levels and notifies the
 * editor through valueChanged. execute and prexecute run the formula, and obtainDataFromHardware
 * picks an installation and reads from it. Both paths end in updateTextFieldExternal and, for a
 * transient editor, save. createPointValueVisualRepresentation must run before them, since it sets
 * the point and the view they use.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Page;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.algorithm.GroovyFormulaExecutor;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.GoodViewTextField;

public class FloatPointResultEditor extends AbstractPointResultEditor
{

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FloatPointResultEditor.class);

    /**
     * The view built by createPointValueVisualRepresentation; it is null until then, and every
     * calculation or hardware path writes through it.
     */
    private FloatResult floatResult;

    private Point point;
    /**
     * Mirror of the view's current result, updated at the end of each FloatResult.setResult call.
     */
    private DesktopSweepPointV2 result;

    public FloatPointResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSourceExecutorInterface, FillingViewForList fillingViewForList)
    {
        // Orientation is fixed to horizontal for this editor; the filling view is kept in the
        // superclass field fillingView.
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL);
        fillingView = fillingViewForList;
    }


    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2)
    {
        this.point = point;
        floatResult = new FloatResult(this,point,desktopSweepPointV2);
        return floatResult;
    }

    @Override
    public void execute()
    {
        // Try the calculation up to three times before reporting a failure
        boolean complete = false;
        int roundToFinish = 3;
        while ((!complete) && (roundToFinish > 0))
        {
            try
            {
                calculate();
                complete = true;
            } catch (Exception ex)
            {
                logger.error("Calculation exception", ex);
                // Only failures decrement the counter, so a success on the second try stops the
                // loop with roundToFinish at 2 and no notification.
                roundToFinish--;
            }
        }
        // Reached only after three failed attempts; each failure has also been logged with its
        // exception.
        if (roundToFinish == 0)
        {
            String caption = "Невозможно выполнить расчет для параметра " + point.getName();
            Notification notification = new Notification(caption, Notification.Type.ERROR_MESSAGE);
            notification.setDelayMsec(2000);
            notification.show(Page.getCurrent());
        }
    }

    @Override
    public void prexecute()
    {
        // Runs one calculation inside the UI access lock; unlike execute there is no retry, and
        // any exception is dropped without a message.
        getUI().access(() ->{
            try {
                calculate();
            } catch (Exception ex)
            {
            }
        });
    }

    private void calculate()
    {
        // The formula is evaluated against the point's division, the task's process and the task
        // itself; the point is also handed to the executor through setPointResultGoing before
        // calculate runs.
        GroovyFormulaExecutor groovyFormulaExecutor = new GroovyFormulaExecutor(
                point.getGroovyFormula(), point.getDivision(),  getDivisionTask().getProcess(),  getDivisionTask());
        groovyFormulaExecutor.setPointResultGoing(point);
        Double value = groovyFormulaExecutor.calculate();
        // Formats and shows the result, writes it into the shared result and notifies the editor;
        // a transient editor then saves at once.
        floatResult.updateTextFieldExternal(value);
        if (this.isTransient())
            save();
    }

    @Override
    public void obtainDataFromHardware()
    {
        // Copied into a new list, then narrowed to installations that have a resource installation
        // with a hardware converter name, the ones that can deliver data.
        List<DivisionResourceInstallations> installations = new ArrayList<>( DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(
                getDivisionTask().getProcess(),getDivisionTask().getDivision() ) );
        installations = installations.stream().filter( installat-> installat.getResourceInstallation() != null).filter( installat-> installat.getResourceInstallation().getHardwareConverterName() != null ).collect(Collectors.toList());
        if (installations.isEmpty())
        {
            Notification.show("Невозможно выполнить", "У вас отсутствуют установки ресурсов с настройками сбора данных. Это может происходить по двум причинам: 1. Вы не выбрали нужное оборудование в ресурсах. Исправьте это нажатием кнопки 'Ресурсы' и последующим выбором нужного оборудования2. Оборудование не подключено к компьютерной сети или не настроено,  с этим вы вряд ли сможете что-нибудь сделать, обратитесь к администратору системы или в службу метрологии, для продолжения нажмите клавишу 'ESC' на клавиатуре",Notification.Type.ERROR_MESSAGE);
        }
        // A disabled field blocks hardware reading, for example a formula field or a view locked
        // because its result has a non-zero id.
        if (!floatResult.textField.isEnabled())
        {
            Notification.show("Элемент заблокирован для сбора данных, нажмите элемент меню 'Изменить'");
            return;
        }
        // With exactly one usable installation the reading starts right away; otherwise the user
        // picks one in a modal grid.
        if (installations.size() == 1)
        {
            processWeightObtaining(installations.get(0));
        } else
        {
            Grid content = new Grid();
            Window window = new Window("Выбор оборудования для передачи данных",content);
            content.setSizeFull();
            content.setColumns("resourceInstallation");
            content.setHeaderVisible(false);
            content.setContainerDataSource(new HibernateBeanItemContainer<>(DivisionResourceInstallations.class,installations));
            // The grid's item ids are the DivisionResourceInstallations objects given to the
            // container, so the clicked id is cast back and read after the window closes.
            content.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)itemClickEvent -> {
                window.close();
                processWeightObtaining((DivisionResourceInstallations)itemClickEvent.getItemId());
            });
            getUI().addWindow(window);
            window.setModal(true);
        }
    }

    private void processWeightObtaining(DivisionResourceInstallations divisionResourceInstallations)
    {
        // Asks the hardware service for one reading as text; null means the transfer failed, and
        // the user is told that manual entry is possible.
        String singleResult = DefaultService.getHardwareManagementService().getSingleResult(divisionResourceInstallations.getResourceInstallation());
        if (singleResult == null)
        {
            Notification.show("При передаче данных произошли ошибки - возможен ручной ввод");
        } else
        {
            try
            {
                // A reading such as "12.5" is parsed, formatted to the point's precision and
                // stored; unparsable text is logged and gets the same message as a failed
                // transfer.
                floatResult.updateTextFieldExternal(Double.parseDouble(singleResult));
                if (this.isTransient())
                    save();
            } catch (Exception ex)
            {
                logger.error("Unabled to convert hardware value",ex);
                Notification.show("При передаче данных произошли ошибки - возможен ручной ввод");
            }
        }
    }

    /**
     * Visual part of the editor: a horizontal layout holding one text field, the result object it
     * edits, and alarm colouring applied to the layout.
     */
    private class FloatResult extends HorizontalLayout implements PointValueVisualRepresentation
    {

        private final Point point;
        private final GoodViewTextField textField;
        private final AbstractPointResultEditor abstractPointResultEditor;
        /**
         * Set on the first attach so that the change listener is registered once, even if the view
         * is attached again.
         */
        boolean init = false;
        private DesktopSweepPointV2 result;

        /**
         * Last successfully parsed value, used to restore the field when the typed text cannot be
         * parsed.
         */
        private float prevValue = 0;
        boolean firstClick = true;
        /**
         * True when the point has a non-blank Groovy formula; such a field is disabled, captioned
         * with "{formula}" and kept disabled by setEnabled.
         */
        private final boolean hasFormula;


        private FloatResult(AbstractPointResultEditor abstractPointResultEditor,Point point, DesktopSweepPointV2 result)
        {
            this.abstractPointResultEditor = abstractPointResultEditor;
            this.point = point;
            this.result = result;
            String name = point.getName();
            textField = new GoodViewTextField(name);
            // The pattern requires exactly getPrecision() digits at the end, after an optional
            // sign, digits and one dot or comma; with precision 2, "12.34" and "12,34" pass and
            // "1.5" fails.
            textField.addValidator(new RegexpValidator("^[-+]?[0-9]*[.,]?[0-9]{"+point.getPrecision()+"}$", String.format("Должно быть числом c точностью %d знаков",point.getPrecision())));
            hasFormula = point.getGroovyFormula() != null && !point.getGroovyFormula().trim().isEmpty();
            // Formula fields are never required, since the user cannot type in them.
            if ((!point.getOptionalToFill()) && (!hasFormula))
                textField.setRequired(true);
            if (hasFormula) {
                name = name+"{formula}";
                textField.setCaption(name);
                textField.setEnabled(false);
            }
            textField.setId("point_float_text_id");
        }

        @Override
        public void attach() {
            super.attach();
            addComponent(textField);
            // Redisplays the current result on every attach; on the first attach this runs before
            // the listener exists, so it does not notify the editor.
            setResult(result);
            if (init) return;;
            init = true;
            textField.addValueChangeListener( (Property.ValueChangeListener & Serializable)valueChangeEvent -> {
                String value = (String) valueChangeEvent.getProperty().getValue();
                // A comma is accepted as the decimal separator and a trailing dot is completed, so
                // "3," becomes "3.0" before parsing.
                value = value.replace(",", ".");
                if (value.endsWith(".")) {
                    value += "0";
                };
                // Clearing the field stores a null value, drops the colouring and fault type for
                // alarm points, and still notifies the editor.
                if (value.trim().isEmpty())
                {
                    result.setDoubleValue(null);
                    if (point.isAlarm())
                    {
                        removeStyleName("backColorYellow");
                        removeStyleName("backColorRed");
                        result.setFaultType(null);
                    }
                    abstractPointResultEditor.valueChanged(result);
                    return;
                }
                try
                {
                    Double val = Double.parseDouble(value);
                    prevValue = val.floatValue();
                    result.setDoubleValue(val);
                    if (point.isAlarm())
                    {
                        double loWarningLevel = point.getLoWarningLevel();
                        double loActionLevel = point.getLoActionLevel();
                        double hiWarningLevel = point.getHiWarningLevel();
                        double hiActionLevel = point.getHiActionLevel();
                        // Ranges from the filling view, when present, replace all four of the
                        // point's levels.
                        FillingViewForList.Ranges ranges = FloatPointResultEditor.this.getRanges();
                        if (ranges != null)
                        {
                            loActionLevel = ranges.getLo();
                            loWarningLevel = ranges.getLoWarn();
                            hiWarningLevel = ranges.getHiWarn();
                            hiActionLevel = ranges.getHi();
                        }
                        // Levels are inclusive and are checked from inner to outer; with action
                        // 0..100 and warning 10..90, 50 is NORMAL, 95 is WARNING in yellow and 105
                        // is ALARM in red.
                        if (between(val.doubleValue(),loWarningLevel,hiWarningLevel))
                        {
                            removeStyleName("backColorYellow");
                            removeStyleName("backColorRed");
                            result.setFaultType(FaultTypeEnum.NORMAL);
                        } else if (between(val.doubleValue(),loActionLevel,hiActionLevel))
                        {
                            addStyleName("backColorYellow");
                            setStyleName("backColorYellow");
                            result.setFaultType(FaultTypeEnum.WARNING);
                        } else
                        {
                            addStyleName("backColorRed");
                            setStyleName("backColorRed");
                            result.setFaultType(FaultTypeEnum.ALARM);
                        }
                    }
                    abstractPointResultEditor.valueChanged(result);
                } catch (Exception e)
                {
                    // Unparsable text such as "abc" is replaced by the last good value, e.g.
                    // "12.0" when prevValue holds 12.
                    if ( (!value.endsWith("."))
                            &&(!value.endsWith(",")) )
                    {
                        textField.setValue(prevValue+"");
                    }
                }
            });
            textField.setWidth("100%");
        }

        /**
         * Inclusive range test; the parameter names are reused for both the warning check and the
         * action check.
         */
        private boolean between(double prevValue, double loWarningLevel, double hiWarningLevel) {
            return prevValue >= loWarningLevel && prevValue <= hiWarningLevel;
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
            result = desktopSweepPointV2;
            Double doubleValue = desktopSweepPointV2.getDoubleValue();
            // Three cases: a stored result value is formatted and classified; otherwise a non-zero
            // default stored on the point is copied in and reported; otherwise the field is
            // emptied.
            if (doubleValue != null )
            {
                NumberFormat numberFormat = generateNumberFormatter();
                textField.setValue(numberFormat.format(doubleValue));
                if (point.isAlarm())
                {
                    // As in the change listener, ranges from the filling view, when present,
                    // replace the point's own levels for this check.
                    FillingViewForList.Ranges ranges = FloatPointResultEditor.this.getRanges();
                    if (between(doubleValue.doubleValue(),ranges != null ? ranges.getLoWarn() : point.getLoWarningLevel(),ranges != null ? ranges.getHiWarn() : point.getHiWarningLevel()))
                    {
                        removeStyleName("backColorYellow");
                        removeStyleName("backColorRed");
                        result.setFaultType(FaultTypeEnum.NORMAL);
                    } else if (between(doubleValue.doubleValue(),ranges != null ? ranges.getLo() : point.getLoActionLevel(),ranges != null ? ranges.getHi() : point.getHiActionLevel()))
                    {
                        addStyleName("backColorYellow");
                        setStyleName("backColorYellow");
                        result.setFaultType(FaultTypeEnum.WARNING);
                    } else
                    {
                        addStyleName("backColorRed");
                        setStyleName("backColorRed");
                        result.setFaultType(FaultTypeEnum.ALARM);
                    } 
                }
            } else if ((point.getStoredDouble() != null) && (point.getStoredDouble() != 0.0))
            {
                textField.setValue(generateNumberFormatter().format(point.getStoredDouble()));
                desktopSweepPointV2.setDoubleValue(point.getStoredDouble());
                FloatPointResultEditor.this.valueChanged(desktopSweepPointV2);
            } else
            {
                // When the listener is registered, passing through "0.0" and then "" leaves the
                // result with a null value and cleared alarm styles.
                textField.setValue("0.0");
                textField.setValue("");
                
            }
            // A result with a non-zero id is shown locked; the view must be enabled again before
            // hardware reading works.
            if (result.getId() != 0) setEnabled(false);
            FloatPointResultEditor.this.result = desktopSweepPointV2;
        }

        /**
         * Builds a DecimalFormat pattern from the point's precision: 3 gives "#0.000", so 2.5
         * shows as "2.500", while 0 gives "#0" with no decimal point.
         */
        private NumberFormat generateNumberFormatter() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("#0");
            if (point.getPrecision() > 0)
                stringBuilder.append(".");
            for (int i = 0; i<point.getPrecision(); i++)
                stringBuilder.append("0");
            NumberFormat numberFormat = new DecimalFormat(stringBuilder.toString());
            return numberFormat;
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            // Formula fields keep the disabled state set in the constructor, whatever the layout's
            // state.
            if (!hasFormula){
                textField.setEnabled(enabled);
            }
        }

        /**
         * Entry point for values computed or read outside the field; formatted display, stored
         * result and editor notification all happen here, and once attached the field's own
         * listener also sees the new text.
         */
        public void updateTextFieldExternal(Double name) {
            textField.setValue(generateNumberFormatter().format(name));
            result.setDoubleValue(name);
            FloatPointResultEditor.this.valueChanged(result);
        }
    }

}
