/*
 * Builds a modal form that registers a new installation of one resource type. invoke runs
 * prepareSources, which sets up choices and defaults, and then preparePanel. On click, save checks
 * the amount, acceptance date and storage position. It then creates the installation through
 * ResourceInstallationEditor as the session's master user, passes the result to the observers,
 * disables the button and closes the window. The name and manufacturer combos offer the values
 * already used for the type and accept new typed text.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;

/**
 * Form for the acceptance of a new lot (installation) of a resource type: name, manufacturer, serial
 * number, dates, amount, storage position and notes. The stored installation is passed to the
 * observers.
 */
public class AddResourceInstallationWindowGenerator {

    private final ResourceType resourceType;
    /**
     * Used directly as the storage combo's data source, so items added through the combo go into
     * this container.
     */
    private final BeanItemContainer<?> storagePositions;
    private final ResourceStoragePosition presetStoragePosition;
    private final FieldUser fieldUser;
    private final VaadinSession session;
    /**
     * Each observer gets update(null, installation) after a successful save, in the order added.
     */
    private final List<Observer> observers = new ArrayList<>();

    private final ComboBox nameOfResource = new ComboBox("Наименование");
    private final ComboBox developer = new ComboBox("Производитель");
    private final TextField serialNumber = new TextField("Серия / номер");
    private final DateField installationDate = new DateField("Дата приемки");
    private final DateField actualityDate = new DateField("Годен до");
    private final DateField qualificationDate = new DateField("Дата следующей проверки");
    private final TextField currentValue = new TextField("Количество");
    private final TextField dimensions = new TextField("Единицы измерения");
    private final ComboBox storagePosition = new ComboBox("Место хранения");
    private final TextArea notes = new TextArea("Примечание");
    private final Button saveButton = new Button("Принять");
    /**
     * Set only by invoke. When just preparePanel is used, save has no window to close.
     */
    private Window window;

    public AddResourceInstallationWindowGenerator(ResourceType resourceType, BeanItemContainer<?> storagePositions,
                                                  ResourceStoragePosition presetStoragePosition, FieldUser fieldUser,
                                                  VaadinSession session) {
        this.resourceType = resourceType;
        this.storagePositions = storagePositions;
        this.presetStoragePosition = presetStoragePosition;
        this.fieldUser = fieldUser;
        this.session = session;
    }

    public void addObserver(Observer observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    /**
     * Fills the choices of the form: names and manufacturers already used for the type, storage positions.
     */
    public void prepareSources() {
        // Typed text that matches no item is added as an item and selected, so free text becomes
        // the value.
        nameOfResource.setNewItemsAllowed(true);
        nameOfResource.setNewItemHandler(newItemCaption -> {
            nameOfResource.addItem(newItemCaption);
            nameOfResource.setValue(newItemCaption);
        });
        developer.setNewItemsAllowed(true);
        developer.setNewItemHandler(newItemCaption -> {
            developer.addItem(newItemCaption);
            developer.setValue(newItemCaption);
        });
        // Cleared first so that calling prepareSources again does not duplicate the choices.
        nameOfResource.removeAllItems();
        developer.removeAllItems();
        nameOfResource.addItems(DefaultService.getResourceManagementService().getUniqueResourceNames(resourceType));
        developer.addItems(DefaultService.getResourceManagementService().getUniqueResourceManufacturers(resourceType));
        storagePosition.setContainerDataSource(storagePositions);
        if (presetStoragePosition != null) {
            // A combo value must be one of its items, so a preset missing from the container is
            // added before it is selected.
            if (!storagePosition.containsId(presetStoragePosition)) {
                storagePosition.addItem(presetStoragePosition);
            }
            storagePosition.setValue(presetStoragePosition);
        }
        // The acceptance date defaults to now; the other dates start empty.
        installationDate.setValue(new Date());
        installationDate.setDateFormat(DefaultService.getDateFormat());
        actualityDate.setDateFormat(DefaultService.getDateFormat());
        qualificationDate.setDateFormat(DefaultService.getDateFormat());
        // Units are prefilled from the type and can be changed by the user.
        dimensions.setValue(resourceType.getDimensions() == null ? "" : resourceType.getDimensions());
    }

    public Component preparePanel() {
        nameOfResource.setWidth("100%");
        developer.setWidth("100%");
        serialNumber.setWidth("100%");
        storagePosition.setWidth("100%");
        notes.setWidth("100%");
        // Each call adds one more click listener, so calling preparePanel twice on one generator
        // would save twice per click.
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> save());
        FormLayout form = new FormLayout(nameOfResource, developer, serialNumber, installationDate, actualityDate,
                qualificationDate, new HorizontalLayout(currentValue, dimensions), storagePosition, notes, saveButton);
        form.setMargin(true);
        Panel panel = new Panel("Приемка: " + resourceType, form);
        panel.setWidth("100%");
        return panel;
    }

    /**
     * The acceptance window, or null (with a message) when no resource type is given.
     */
    public Window invoke() {
        // Checked before prepareSources, which dereferences the type.
        if (resourceType == null) {
            Notification.show("Выберите тип ресурса", Notification.Type.WARNING_MESSAGE);
            return null;
        }
        prepareSources();
        window = new Window("Приемка ресурса", preparePanel());
        window.setModal(true);
        window.center();
        window.setWidth("60%");
        return window;
    }

    private void save() {
        Double amount;
        try {
            // The converter accepts a comma or a dot and drops spaces, so "1 234,5" gives 1234.5.
            // Other text throws and shows the incorrect-values message.
            amount = new DoubleConverter().convertToModel(currentValue.getValue(), Double.class, null);
        } catch (Exception e) {
            MainResourceBoard.showIncorrectValuesMessage();
            return;
        }
        // An empty amount converts to null. Amount, acceptance date and storage position are
        // required; the other fields may be empty.
        if (amount == null || installationDate.getValue() == null || storagePosition.getValue() == null) {
            MainResourceBoard.showOmmittingParametersMessage();
            return;
        }
        ResourceInstallationEditor editor = new ResourceInstallationEditor();
        editor.setMasterUser(MainView.getMasterUser(session));
        // Empty combos are passed as empty strings. The lists, zero floats and nulls are fixed
        // values for parameters this form does not collect.
        ResourceInstallation installation = editor.addResourceInstallation(
                installationDate.getValue(),
                dimensions.getValue(),
                amount,
                developer.getValue() == null ? "" : developer.getValue().toString(),
                nameOfResource.getValue() == null ? "" : nameOfResource.getValue().toString(),
                serialNumber.getValue(),
                actualityDate.getValue(),
                notes.getValue(),
                resourceType,
                (ResourceStoragePosition) storagePosition.getValue(),
                fieldUser,
                new ArrayList<>(),
                new ArrayList<>(),
                0f,
                0f,
                null,
                null,
                qualificationDate.getValue(),
                null);
        observers.forEach(observer -> observer.update(null, installation));
        Notification.show("Ресурс принят: " + installation);
        // Disabled so a further click cannot store a second installation, even if the window stays
        // open.
        saveButton.setEnabled(false);
        if (window != null) {
            window.close();
        }
    }
}
