/*
 * Builds a modal edit window for the installation selected in the board's installation grid. It
 * reloads the installation by id so the form starts from stored values. The fields are prefilled
 * with the amount (through DoubleConverter), the dates, the storage positions of the type's
 * division group plus the current one, and the hardware text values. Save parses and checks the
 * amount and installation date, passes everything to
 * ResourceInstallationEditor.changeResourceInstallation as the given master user, then closes the
 * window; cancel only closes it. invoke returns null with a warning when no installation row is
 * selected.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.DateField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Window that edits the installation selected on the resource board: current amount, installation and
 * next verification dates, storage position and the hardware it is read from. Gives null when nothing
 * is selected.
 */
class EditResourceInstallationWindowGenerator {

    /**
     * Its installation grid is read directly to find the selection.
     */
    private final MainResourceBoard mainResourceBoard;
    private final MasterUser masterUser;

    EditResourceInstallationWindowGenerator(MainResourceBoard mainResourceBoard, ApplicationContext applicationContext, MasterUser masterUser) {
        this.mainResourceBoard = mainResourceBoard;
        this.masterUser = masterUser;
    }

    public Window invoke() {
        Object selected = mainResourceBoard.resourceInstallationGrid.getSelectedRow();
        // The instanceof test also rejects null, which is the value when no row is selected.
        if (!(selected instanceof ResourceInstallation)) {
            Notification.show("Выберите приемку ресурса", Notification.Type.WARNING_MESSAGE);
            return null;
        }
        // Reloaded by id, so edits start from stored data rather than the grid's copy.
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService()
                .getResourceInstallation(((ResourceInstallation) selected).getId());

        // Units are appended to the caption when known; for example, dimensions "kg" add ", kg".
        TextField currentValue = new TextField("Текущее значение" + (resourceInstallation.getDimensions() == null ? "" : ", " + resourceInstallation.getDimensions()));
        // Plain notation without trailing zeros: 5.0 shows as "5". A null amount leaves the field
        // empty, and saving is refused until it is filled.
        currentValue.setValue(resourceInstallation.getCurrentValue() == null ? "" : new DoubleConverter()
                .convertToPresentation(resourceInstallation.getCurrentValue(), String.class, null));
        DateField installationDate = new DateField("Дата приемки", resourceInstallation.getInstallationDate());
        installationDate.setDateFormat(DefaultService.getDateFormat());
        DateField nextVerificationDate = new DateField("Дата следующей проверки", resourceInstallation.getLastQualificationDate());
        nextVerificationDate.setDateFormat(DefaultService.getDateFormat());
        ComboBox storagePosition = new ComboBox("Место хранения");
        // Offers the storage positions of the resource type's division group.
        storagePosition.setContainerDataSource(new BeanItemContainer<>(ResourceStoragePosition.class,
                DefaultService.getResourceManagementService().getResourceStoragePositions(resourceInstallation.getResourceType().getDivGroup())));
        // A current position outside that group is added so it can still be shown as selected. A
        // null position leaves the combo empty.
        if (resourceInstallation.getResourceStoragePosition() != null && !storagePosition.containsId(resourceInstallation.getResourceStoragePosition())) {
            storagePosition.addItem(resourceInstallation.getResourceStoragePosition());
        }
        storagePosition.setValue(resourceInstallation.getResourceStoragePosition());
        TextField hardwareAddress = new TextField("Адрес оборудования");
        hardwareAddress.setValue(resourceInstallation.getHardwareAddress() == null ? "" : resourceInstallation.getHardwareAddress());
        TextField hardwareConverterName = new TextField("Преобразователь оборудования");
        hardwareConverterName.setValue(resourceInstallation.getHardwareConverterName() == null ? "" : resourceInstallation.getHardwareConverterName());

        // Created before the listeners so both lambdas can close it.
        Window window = new Window("Редактирование: " + resourceInstallation.getResourceType());
        Button save = new Button("Сохранить");
        Button cancel = new Button("Отменить");
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Double value;
            try {
                // Same parsing as on acceptance: comma or dot, spaces dropped. Unparsable text
                // shows the incorrect-values message.
                value = new DoubleConverter().convertToModel(currentValue.getValue(), Double.class, null);
            } catch (Exception e) {
                MainResourceBoard.showIncorrectValuesMessage();
                return;
            }
            // Only amount and installation date are required here. The storage position, next
            // verification date and hardware fields may be empty.
            if (value == null || installationDate.getValue() == null) {
                MainResourceBoard.showOmmittingParametersMessage();
                return;
            }
            ResourceInstallationEditor editor = new ResourceInstallationEditor();
            editor.setMasterUser(masterUser);
            editor.changeResourceInstallation(resourceInstallation, value, hardwareAddress.getValue(),
                    hardwareConverterName.getValue(), installationDate.getValue(), nextVerificationDate.getValue(),
                    (ResourceStoragePosition) storagePosition.getValue());
            Notification.show("Сохранено");
            window.close();
        });
        cancel.addClickListener((Button.ClickListener & Serializable) clickEvent -> window.close());

        FormLayout form = new FormLayout(currentValue, installationDate, nextVerificationDate, storagePosition,
                hardwareAddress, hardwareConverterName, new HorizontalLayout(save, cancel));
        form.setMargin(true);
        window.setContent(form);
        window.setModal(true);
        window.center();
        window.setWidth("50%");
        return window;
    }
}
