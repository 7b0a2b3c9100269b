/*
 * Provides a date and time input for one point. The outer editor hands the superclass a
 * DateEditorView and reports that view's validity. The view builds its field from the point's
 * settings in the constructor. It adds the value-change listener only on its first attach, writing
 * each picked date into the shared result before calling valueChanged. For alarm points, the view
 * adds a warning label and a red style whenever the current time falls outside a window around the
 * stored date.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components.GoodViewDateField;

public class DatePointResultEditor extends AbstractPointResultEditor {

  private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
  private final static Logger logger = LoggerFactory.getLogger(DatePointResultEditor.class);
  private DateEditorView components;

  public DatePointResultEditor(Point point, DivisionTask owner, DataSourceExecutorInterface dsr) {
    super(point, owner, dsr, LayoutOrientation.HORIZONTAL);
  }

  @Override
  protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 result) {
    // The view is kept so isValid can delegate to it; the field stays null until the superclass
    // asks for a representation.
    components = new DateEditorView(point, result);
    return components;
  }

  @Override
  public void prexecute() {

  }

  @Override
  public boolean isValid() {
    // Before the view exists there is nothing to check, so the editor counts as valid.
    if (components != null) {
      return components.isValid();
    } else {
      return true;
    }
  }

  private class DateEditorView extends VerticalLayout implements PointValueVisualRepresentation {

    private final Point point;
    private final GoodViewDateField dateField;
    private boolean init = false;
    private DesktopSweepPointV2 result;
    private final Label invalidDateValue = new Label(I18nSupport.i18n_str("значение.даты.вне.границ"));
    private final HorizontalLayout rootLayout = new HorizontalLayout();

    private DateEditorView(Point point, DesktopSweepPointV2 result) {
      this.point = point;
      this.result = result;
      dateField = new GoodViewDateField(point.getName());
      dateField.setId("odg_input_date_field_" + "object");
      dateField.setDateFormat(DefaultService.getDateTimeFormat());

      if (!point.getOptionalToFill()) {
        dateField.setRequired(true);
      }
      // Loads the stored date from the result into the field; a null date leaves the field empty.
      setUpValue();
      //TODO * Сделать разные валидаторы, с шаблонами и проверкой
      String validatorRegExp = point.getValidatorRegExp();
      // A non-empty validator pattern is applied as the display format, replacing the default
      // date-time format set above.
      if (validatorRegExp != null && !validatorRegExp.isEmpty()) {
        dateField.setDateFormat(validatorRegExp);
      }

      // DATE_ONLY gives day precision, TIME_ONLY and DATE give minute precision, and any other
      // type keeps the field's default resolution.
      if (point.getPointType() == PointType.DATE_ONLY) {
        dateField.setResolution(Resolution.DAY);
      } else if (point.getPointType() == PointType.TIME_ONLY || point.getPointType() == PointType.DATE) {
        dateField.setResolution(Resolution.MINUTE);
      }
      rootLayout.addComponent(dateField);
      rootLayout.setWidth("100%");

      dateField.setWidth("100%");
      addComponent(rootLayout);
    }

    @Override
    public void attach() {
      super.attach();

      // Attach can run more than once, and the flag stops the range and listener from being added
      // again, which would call valueChanged twice for one edit.
      if (init) {
        return;
      }
      init = true;

      //установка на ресурсе
      ProcessInstance processInstance = result.getProcess();
      String tags = result.getParentPoint().getTags();
      // Only points tagged actualityDate limit the earliest selectable date to the installation
      // date found for the result's process; if the lookup fails, the error is logged and the
      // field stays unbounded.
      if (tags != null && !tags.isEmpty() && tags.contains("actualityDate")) {
        try {
          ResourceInstallation resourceDisassembly =
              DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
          dateField.setRangeStart(resourceDisassembly.getInstallationDate());
        } catch (Exception e) {
          logger.error("", e);
        }
      }
      // The intersection cast makes the lambda serializable together with the component that holds
      // it.
      dateField.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
        try {
          result.setDateValue((Date) valueChangeEvent.getProperty().getValue());
          valueChanged(result);
          updateStyleOfDateField();
        } catch (Exception exception) {
          logger.error("Ошибка при изменении значения даты ", exception);
        }
      });
      updateStyleOfDateField();
    }

    private void setUpValue() {
      if (result.getDateValue() != null) {
        dateField.setValue(result.getDateValue());
      }
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      dateField.setEnabled(enabled);
    }

    @Override
    public Point getPoint() {
      return point;
    }

    @Override
    public DesktopSweepPointV2 getResult() {
      return this.result;
    }

    @Override
    public void setResult(DesktopSweepPointV2 point) {
      this.result = point;
      setUpValue();
      // A non-zero id marks a result that is already stored, so the field is locked against
      // further edits.
      if (this.result.getId() != 0) {
        setEnabled(false);
      }
      updateStyleOfDateField();
    }

    public boolean isValid() {
      return dateField.isValid();
    }

    private void updateStyleOfDateField() {
      try {
        // Worked example: a date of June 10 with a low value of 3 and a high value of 2 counts as
        // normal only while now is after June 7 and before June 12, at the same time of day.
        // Outside that window the label goes to the top and the red style is set. A null date or
        // warning value throws, and the error is only logged.
        if (result.getParentPoint().isAlarm()) {
          Date now = new Date();
          Calendar lowDateBorder = Calendar.getInstance();
          lowDateBorder.setTime(result.getDateValue());
          lowDateBorder.add(Calendar.DAY_OF_MONTH,
              -result.getParentPoint().getLowDateWarningValue().intValue());

          Calendar highDateBorder = Calendar.getInstance();
          highDateBorder.setTime(result.getDateValue());
          highDateBorder.add(Calendar.DAY_OF_MONTH, result.getParentPoint().getHighDateWarningValue());
          if (now.after(lowDateBorder.getTime()) && now.before(highDateBorder.getTime())) {
            removeComponent(invalidDateValue);
            removeStyleName("backColorRed");
          } else {
            addComponent(invalidDateValue, 0);
            setStyleName("backColorRed");
          }
        }
      } catch (Exception ex) {
        logger.error("Ошибка обработки границ даты у параметра типа дата. id DesktopSweepPointV2 = " + result.getId(), ex);
      }
    }

  }
}
