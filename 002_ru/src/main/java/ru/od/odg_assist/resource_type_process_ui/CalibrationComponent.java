/*
 * A Vaadin panel for recording one calibration check on a resource installation. It shows the
 * check name, a read-only instruction, a note field and a confirm button. Clicking confirm first
 * runs a resource reinstallation if the check's settings ask for one; that needs the interface
 * passed to setReinstallationInterface beforehand. It then saves a CHECK operation and adds it to
 * the calibration's operation list. After that it saves the calibration and disables the button.
 */
package ru.od.odg_assist.resource_type_process_ui;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.CalibrationInformation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

public class CalibrationComponent extends Panel {

    private final Label nameLabel;

    /**
     * Supplies the check settings (name, description, reinstallation flag) and the installation,
     * and owns the operation list that confirming appends to.
     */
    private final CalibrationInformation calibrationInfo;

    private final VerticalLayout verticalLayout;

    private final Button confirmCalibration;

    private final TextArea description;

    /**
     * May stay null; it is only read when the settings request reinstallation, and then confirming
     * is refused.
     */
    private ResourceReinstallationInterface reinstallationInterface;

    /**
     * @param calibrationInformation calibrationInfo that connected with current installation
     *                               The minimum informational object that will be entered. Contains the installation
     *                               name, description and instruction on whether to reinstall the resource.
     */
    public CalibrationComponent(CalibrationInformation calibrationInformation) {

        calibrationInfo = calibrationInformation;

        nameLabel = new Label(calibrationInfo.getResourceTypeCalibrationSettings().getName());

        verticalLayout = new VerticalLayout(new Component[]{nameLabel});

        setContent(verticalLayout);

        String calibrationDescription = calibrationInfo.getResourceTypeCalibrationSettings().getCalibrationDescription();
        TextArea instruction = new TextArea("Описание проверки");
        instruction.setValue(calibrationDescription);
        verticalLayout.addComponent(instruction);

        // The instruction is display-only; only the note field below feeds the saved operation.
        instruction.setReadOnly(true);

        description = new TextArea("Примечание");
        // Caps the note, which becomes the operation description, at 600 characters.
        description.setMaxLength(600);
        verticalLayout.addComponent(description);

        confirmCalibration = new Button("Подтвердить выполнение проверки");

        verticalLayout.addComponent(confirmCalibration);

        // The cast to an intersection with Serializable makes the lambda listener serializable
        // along with the session's UI state.
        confirmCalibration.addClickListener((Button.ClickListener & Serializable) click -> {
            confirmCalibration();
        });
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
    }


    private void confirmCalibration() {
        // When reinstallation is required, both failure paths below return before anything is
        // saved. The button stays enabled, so the user can try again.
        if (calibrationInfo.getResourceTypeCalibrationSettings().getStartReinstallation()) {
            if (reinstallationInterface == null) {
                Notification.show("Для данной проверки необходима переустановка ресурса. " +
                                "Но система не настроена для этого",
                        Notification.Type.ERROR_MESSAGE);
                return;
            }

            // A false result from the reinstallation means no operation is recorded.
            boolean result = reinstallationInterface.reinstallResource(calibrationInfo.getResourceInstallation());
            if (!result) {
                Notification.show("Для данной проверки необходима переустановка ресурса. " +
                                "Но возникла ошибка при ее выполнении, возможно ресурс еще не настроен",
                        Notification.Type.ERROR_MESSAGE);
                return;
            }

        }

        ResourceOperation resourceOperation = new ResourceOperation();
        resourceOperation.setDescription(description.getValue());
        resourceOperation.setResourceInstallation(calibrationInfo.getResourceInstallation());
        resourceOperation.setResourceOperationType(ResourceOperationType.CHECK);

        // The field user comes from the session's master user. If there is no master user, the
        // operation is saved with a null field user.
        MasterUser accessedUser = GroupedPointPickUpTree.getMasterUser(getSession());
        FieldUser fieldUser = accessedUser == null ? null : accessedUser.getAccessedUser();
        resourceOperation.setFieldUser(fieldUser);

        // The operation is saved on its own first, then added to the calibration's list, and the
        // calibration is saved afterwards.
        DefaultService.getResourceManagementService().save(resourceOperation);

        calibrationInfo.getCalibrationOperation().add(resourceOperation);
        DefaultService.getResourceManagementService().save(calibrationInfo);

        Notification.show("Успешно добавлена информация по проверке");
        // Disabling the button stops the same check from being recorded twice from this panel.
        confirmCalibration.setEnabled(false);
    }

    /**
     * Must be set before confirming any check whose settings request reinstallation.
     */
    public void setReinstallationInterface(ResourceReinstallationInterface reinstallationInterface) {
        this.reinstallationInterface = reinstallationInterface;
    }
}
