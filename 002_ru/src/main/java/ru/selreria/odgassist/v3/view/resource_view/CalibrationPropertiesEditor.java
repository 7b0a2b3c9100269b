/*
 * Edits one calibration-settings record of a resource type and saves it through the resource
 * management service. The panel stays disabled until edit supplies a record: new records with no
 * id stay editable, while stored ones are reloaded and shown read-only. The chosen calibration
 * type decides which period fields are visible. Save copies every field into the record, stores it
 * and asks the owning list view to redraw, so setGridElement must be called before the first save.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.resource.CalibrationType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.service.DefaultService;

public class CalibrationPropertiesEditor extends Panel {
    private VerticalLayout verticalLayout = new VerticalLayout();
    private CalibrationPropertiesListView gridElement;
    /**
     * Record being edited; it is null until edit is called, and the save handler writes straight
     * into it.
     */
    private ResourceTypeCalibrationSettings resourceTypeCalibrationSettings;
    private TextField name = new TextField("Имя калибровки");
    private TextArea calibrationDescription = new TextArea("Описание");
    private ComboBox calibrationType = new ComboBox("Тип калибровки");
    private CheckBox active = new CheckBox("Активен");
    private CheckBox createReinstallation = new CheckBox("Вызывает переустановку");
    private TextField calibrationPeriodInDays = new TextField("Период между калибровками в днях");
    private TextField calibrationPeriodInHours = new TextField("Период между калибровками в часах");
    private TextField calibrationPeriodInOperations = new TextField("Период между калибровками в операциях");

    private final Button save;

    public CalibrationPropertiesEditor() {
        // Disabled until edit provides a record, so the form cannot be used before one is set.
        setEnabled(false);
        setContent(verticalLayout);
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        name.setMaxLength(200);
        calibrationDescription.setMaxLength(1950);
        // The enum constants themselves are the combo items, so getValue returns a CalibrationType
        // that the casts below can rely on.
        calibrationType.addItems(CalibrationType.values());
        calibrationType.setTextInputAllowed(false);
        // These validators only mark the field; the save handler checks for integers again by
        // parsing.
        calibrationPeriodInDays.addValidator(new RegexpValidator("^\\d+$", "Число должно быть целым"));
        calibrationPeriodInHours.addValidator(new RegexpValidator("^\\d+$", "Число должно быть целым"));
        calibrationPeriodInOperations.addValidator(new RegexpValidator("^\\d+$", "Число должно быть целым"));
        save = new Button("Сохранить");
        verticalLayout.addComponents(calibrationType
                , name
                , calibrationDescription
                , calibrationPeriodInDays
                , calibrationPeriodInHours
                , calibrationPeriodInOperations
                , createReinstallation
                , active
                , save);

        // All three period fields are parsed before any setter runs, even hidden ones. A
        // non-integer in any of them leaves the record untouched and shows a notification: with
        // days "30", hours "0" and operations "abc", parsing fails on operations and nothing is
        // copied or saved.
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                int days = Integer.parseInt(calibrationPeriodInDays.getValue());
                int hours = Integer.parseInt(calibrationPeriodInHours.getValue());
                int operations = Integer.parseInt(calibrationPeriodInOperations.getValue());
                resourceTypeCalibrationSettings.setCalibrationPeriodInOperations(operations);
                resourceTypeCalibrationSettings.setCalibrationPeriodInHours(hours);
                // Days is widened to long for this setter, while hours and operations are passed
                // as int.
                resourceTypeCalibrationSettings.setCalibrationPeriodInDays((long) days);
                resourceTypeCalibrationSettings.setCalibrationType((CalibrationType) calibrationType.getValue());
                resourceTypeCalibrationSettings.setCalibrationDescription(calibrationDescription.getValue());
                resourceTypeCalibrationSettings.setStartReinstallation(createReinstallation.getValue());
                resourceTypeCalibrationSettings.setName(name.getValue());
                resourceTypeCalibrationSettings.setActive(active.getValue());
                resourceTypeCalibrationSettings.setStartReinstallation(createReinstallation.getValue());
            } catch (NumberFormatException e) {
                Notification.show("Данные о периоде должны быть целым числом. C\u043eхранение невозможно");
                return;
            }
            // Reached only after every field was copied; the list view then reloads from the
            // service, so the new or changed row appears in its grid.
            DefaultService.getResourceManagementService().save(resourceTypeCalibrationSettings);
            gridElement.drawGrid();
        });
        // Only the period fields relevant to the selected calibration type are shown
        calibrationType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            calibrationPeriodInDays.setVisible(false);
            calibrationPeriodInHours.setVisible(false);
            calibrationPeriodInOperations.setVisible(false);
            CalibrationType calibrationType = (CalibrationType) valueChangeEvent.getProperty().getValue();
            // An empty selection shows no period field; types other than PERIOD and COUNT show no
            // period field either.
            if (calibrationType == null) {
                return;
            }
            switch (calibrationType) {
                case PERIOD:
                    calibrationPeriodInDays.setVisible(true);
                    calibrationPeriodInHours.setVisible(true);
                    break;
                case COUNT:
                    calibrationPeriodInOperations.setVisible(true);
                    break;
            }
        });
        // Set after the listener is registered so the listener runs once: BEFORE_USE is neither
        // PERIOD nor COUNT, so all three period fields start hidden.
        calibrationType.setValue(CalibrationType.BEFORE_USE);
    }

    /**
     * Loads a record into the form; the list view calls this for a clicked row or for a fresh
     * record.
     */
    public void edit(ResourceTypeCalibrationSettings itemId) {
        setEnabled(true);
        resourceTypeCalibrationSettings = itemId;
        // Already saved settings are reloaded and shown read-only
        if (resourceTypeCalibrationSettings.getId() != null) {
            resourceTypeCalibrationSettings = DefaultService.getResourceManagementService().findResourceTypeCalibrationSettingsById(resourceTypeCalibrationSettings.getId());
            setEnabled(false);
        }
        // The type is set first, so its listener fixes field visibility before the other values
        // are filled in.
        calibrationType.setValue(resourceTypeCalibrationSettings.getCalibrationType());
        calibrationDescription.setValue(resourceTypeCalibrationSettings.getCalibrationDescription());
        name.setValue(resourceTypeCalibrationSettings.getName());
        active.setValue(resourceTypeCalibrationSettings.getActive());
        createReinstallation.setValue(resourceTypeCalibrationSettings.getStartReinstallation());
        // Numbers are shown as text through String.valueOf, so a stored 30 appears as "30" and
        // parses back unchanged on save.
        calibrationPeriodInDays.setValue(String.valueOf(resourceTypeCalibrationSettings.getCalibrationPeriodInDays()));
        calibrationPeriodInHours.setValue(String.valueOf(resourceTypeCalibrationSettings.getCalibrationPeriodInHours()));
        calibrationPeriodInOperations.setValue(String.valueOf(resourceTypeCalibrationSettings.getCalibrationPeriodInOperations()));
    }

    /**
     * Gives the editor the list view to redraw after each save; the list view passes itself here
     * in its constructor.
     */
    public void setGridElement(CalibrationPropertiesListView gridElement) {
        this.gridElement = gridElement;
    }
}
