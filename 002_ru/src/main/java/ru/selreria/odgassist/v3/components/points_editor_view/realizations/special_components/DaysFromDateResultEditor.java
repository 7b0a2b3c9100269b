/*
 * Edits a point result made of a start date and a number of days, and stores in result the
 * deadline reached by adding the days to that date, with the days kept as text in the free
 * parameter. The outer editor builds a DaysFromDateView when asked for the visual representation
 * and hands validity checks to it. The view fills its fields from result when it is built. On its
 * first attach it may default the date from a resource installation, registers listeners that
 * rewrite result on each field change, and seeds a new result with the defaulted deadline.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components;

import com.vaadin.data.Property;
import com.vaadin.data.validator.NullValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.EmptyDateValidator;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.AbstractPointResultEditor;

/**
 * Позволяет создавать результат для точки, в которой нужно задать дату,
 * от которой считать дни срока
 * Результат содержит поля:
 * // dateValue - дата, несёт информацию о дате срока
 * // selectedFreeParameter - дни
 */
public class DaysFromDateResultEditor extends AbstractPointResultEditor {
    private static final Logger logger = LoggerFactory.getLogger(DaysFromDateResultEditor.class);
    /**
     * Set only by createPointValueVisualRepresentation and null until then.
     */
    private DaysFromDateView components;

    public DaysFromDateResultEditor(Point selectPoint, DivisionTask sourceDivisionTask, DataSourceExecutorInterface executor) {
        super(selectPoint, sourceDivisionTask, executor, LayoutOrientation.HORIZONTAL);
    }

    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
        components = new DaysFromDateView(point, result);
        return components;
    }

    @Override
    public boolean isValid() {
        if (components != null) {
            return components.isValid();
        } else {
            // With no view built yet there are no fields to check, so the editor reports valid.
            return true;
        }
    }

    /**
     * Shows the days field and the start date field in one row. The fields show the start date,
     * while result holds the deadline.
     */
    private class DaysFromDateView extends VerticalLayout implements PointValueVisualRepresentation {
        private final Point point;
        private DesktopSweepPointV2 result;
        private TextField days;
        private DateField dateField;
        /**
         * Vaadin can call attach again after a detach, so this flag keeps the listeners and
         * defaults from being added twice.
         */
        private boolean init = false;

        private final HorizontalLayout rootLayout = new HorizontalLayout();

        private DaysFromDateView(Point point, DesktopSweepPointV2 result) {
            days = new TextField("Количество дней");// имя поля
            dateField = new DateField("Дата");
            this.point = point;
            this.result = result;
            dateField.setDateFormat(DefaultService.getDateFormat());
            dateField.addValidator(new NullValidator("Укажите дату", false));
            dateField.addValidator(new EmptyDateValidator(dateField));
            // Optional points leave both fields unrequired, but the validators still apply to any
            // value entered.
            if (!point.getOptionalToFill()) {
                dateField.setRequired(true);
                days.setRequired(true);
            }
            // The fields are filled before any listener is registered, so these first values do
            // not rewrite result.
            setUpValue();
            rootLayout.addComponent(days);
            rootLayout.addComponent(dateField);
            rootLayout.setWidth("100%");
            rootLayout.setSpacing(true);

            days.setWidth("100%");
            dateField.setWidth("100%");
            // Only digits pass, so signs, spaces and fractions are rejected. The length validator
            // with false also rejects null.
            days.addValidator(new RegexpValidator("^\\d+$", "Только целые числа"));
            days.addValidator(new StringLengthValidator("Укажите значение", 1, 10000000, false));
            addComponent(rootLayout);
        }

        @Override
        public void attach() {
            super.attach();
            setSpacing(true);
            if (init) {
                return;
            }
            init = true;
            ProcessInstance pi = result.getProcess();
            String tags = result.getParentPoint().getTags();
            // The installation lookup runs only when the parent point's tags mention
            // lastQualificationDate.
            if (tags != null && !tags.isEmpty() && tags.contains("lastQualificationDate")) {
                ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().findByChildProcessInstance(pi);
                // When an installation is found, earlier dates cannot be picked, and a result
                // without a date starts from the installation date. No listener exists yet, so
                // this does not touch result.
                if (resourceInstallation != null) {
                    dateField.setRangeStart(resourceInstallation.getInstallationDate());
                    if (result.getDateValue() == null) {
                            dateField.setValue(resourceInstallation.getInstallationDate());
                    }
                }
            }
            dateField.setId("dateField1");
            days.setId("days");


            // Recomputes the deadline in result when the start date changes.
            dateField.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                updateResult();
            });

            // The new date is written only into result. dateField keeps the start date, so each
            // change of days counts from it. Example: 10.01 plus 5 gives 15.01, then entering 3
            // gives 13.01.
            days.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                try {
                    // An invalid field makes validationEvent throw, which lands in the catch below
                    // and leaves result unchanged.
                    validationEvent();
                    String days_ = valueChangeEvent.getProperty().getValue().toString();
                    Date date = dateField.getValue();
                    if (days_ != null && !days_.isEmpty() && date != null) {
                        // A digit string too large for an int passes the validators but makes
                        // parseInt throw, and the catch logs it.
                        Date newDate = calculateDate(Integer.parseInt(days_), date);
                        result.setDateValue(newDate);
                        result.setSelectedFreeParameter(days_);
                        valueChanged(result);
                    }
                } catch (Exception e) {
                    logger.error("Ошибка при изменении значения даты ",e);
                }
            });

            // A defaulted date is not yet in result, so it is written there once. This is no user
            // change, so the editor is not marked unsaved and a common save does not store it.
            String defaultDays = days.getValue();
            Date defaultDate = dateField.getValue();
            // Allowing at most nine digits keeps parseInt within int range, since 2147483647 has
            // ten. Any other days value leaves the new result without a date.
            if (result.getId() == 0 && result.getDateValue() == null && defaultDate != null
                    && defaultDays != null && defaultDays.matches("\\d{1,9}")) {
                result.setDateValue(calculateDate(Integer.parseInt(defaultDays), defaultDate));
                result.setSelectedFreeParameter(defaultDays);
            }
        }

        /**
         * Writes the deadline computed from the current fields into result.
         */
        private void updateResult() {
            try {
                validationEvent();
                // Days are read from the field, not from an event, because this runs from the date
                // listener. Empty days or a missing date leave result as it is.
                String days_ = days.getValue();
                Date date = dateField.getValue();
                if (days_ != null && !days_.isEmpty() && date != null) {
                    result.setDateValue(calculateDate(Integer.parseInt(days_), date));
                    result.setSelectedFreeParameter(days_);
                    valueChanged(result);
                }
            } catch (Exception e) {
                logger.error("Ошибка при изменении значения даты ",e);
            }
        }

        /**
         * The stored date is the deadline, so the start date is that date minus the days.
         */
        private Date startDate(Date deadline, String daysValue) {
            try {
                // Example: deadline 15.01 with days 5 gives start 10.01. Null or non-numeric days
                // throw NumberFormatException, and the deadline itself is then shown as the start
                // date.
                return calculateDate(-Integer.parseInt(daysValue), deadline);
            } catch (NumberFormatException e) {
                return deadline;
            }
        }

        private Date calculateDate(Integer days, Date fromDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(fromDate);
            // Calendar carries over month and year ends, so 30.01 plus 5 is 04.02, and a negative
            // count moves back. The time of day is kept.
            calendar.add(Calendar.DATE, days);
            return calendar.getTime();
        }

        /**
         * Собирает поля с ошибками, показывает их и прерывает обработку исключением
         */
        private void validationEvent() {
            List<Component> errorInComponent = new ArrayList<>();
            if (!days.isValid()) {
                errorInComponent.add(days);
            }
            if (!dateField.isValid()) {
                errorInComponent.add(dateField);
            }
            if (!errorInComponent.isEmpty()) {
                ErrorUtils errorUtils = new ErrorUtils();
                errorUtils.showComponentsError(errorInComponent);
                // Both listeners catch this unchecked exception, so it stops the write to result
                // once the errors are shown.
                throw new RuntimeException();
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


        /**
         * Установка значений в объект result - значения полей
         */
        @Override
        public void setResult(DesktopSweepPointV2 result) {
            this.result = result;
            setUpValue();
            // A result with a non-zero id counts as saved and is shown disabled. Once the view is
            // attached, the listeners react to the field changes made by setUpValue and recompute
            // result from them.
            if (this.result.getId() != 0) {
                this.setEnabled(false);
            }
        }

        /**
         * Установка значений в поля
         */
        private void setUpValue() {
            if (result.getDateValue() != null) {
                // The stored date is the deadline, so the start date is recovered by subtracting
                // the days.
                dateField.setValue(startDate(result.getDateValue(), result.getSelectedFreeParameter()));
            } else {
                dateField.setValue(new Date());
            }
            if (result.getSelectedFreeParameter() != null && !result.getSelectedFreeParameter().isEmpty()) {
                days.setValue(result.getSelectedFreeParameter());
            } else {
                // Missing days default to 0, and the start date then equals the stored deadline.
                days.setValue("0");
            }
        }


        public boolean isValid() {
            // Runs every validator, the required checks included, but unlike validationEvent it
            // shows no errors and throws nothing.
            return dateField.isValid() && days.isValid();
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // The child fields are switched explicitly, so disabling the view also disables its
            // inputs.
            dateField.setEnabled(enabled);
            days.setEnabled(enabled);
        }
    }

    @Override
    public void prexecute() {

    }
}
