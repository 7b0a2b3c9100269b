/*
 * Builds an editing form for one inventory element of an inventory task and applies the count
 * entered for it. On attach it fills read-only fields from the element and its resource
 * installation, links the match and disposal checkboxes to the new-count field, and shows the save
 * or the confirm button depending on the current user's roles. Saving records the count and stores
 * the current user as the checker; confirming is allowed only after that, stamps the approval,
 * writes an audit record and, when the count differs, a resource operation. The window given
 * through setWindow is closed after a successful step.
 */
package ru.selreria.odgassist.v3.components.inventory.InventoryElement;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;

public class InventoryElementEdit extends VerticalLayout {

    /**
     * Shared by the listeners, save and confirmChanges; its checked user decides which of the two
     * actions is currently allowed.
     */
    private InventoryElement inventoryElement;
    private final TextField oldValue = new TextField("Текущее количество");
    private final TextField currentValue = new TextField("Новое количество");
    private final TextField dimensionsTextField = new TextField("Единицы измерения");
    private final Button acceptChangesButton = new Button("Подтвердить");
    private final Button saveChangesButton = new Button("Сохранить");
    private final CheckBox utilization = new CheckBox("Утилизация");
    private final CheckBox matchCheckBox = new CheckBox("Соответствует");
    /**
     * May stay null when the form is not shown in a window; every close is guarded by a null
     * check.
     */
    private Window window;
    private InventoryTask inventoryTask;

    /**
     * Only stores the element and task; the form is built in attach, once the component has a
     * session and UI to read the user from.
     */
    public InventoryElementEdit(InventoryElement inventoryElement, InventoryTask inventoryTask) {
        this.inventoryElement = inventoryElement;
        this.inventoryTask = inventoryTask;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    @Override
    public void attach() {
        super.attach();

        this.setSpacing(true);

        HorizontalLayout valuesHorizontalLayout = new HorizontalLayout(oldValue, currentValue, dimensionsTextField);
        valuesHorizontalLayout.setSpacing(true);
        valuesHorizontalLayout.setWidth("100%");

        oldValue.setWidth("100%");
        // Requires a non-null old value, since toString is called on it directly.
        oldValue.setValue(inventoryElement.getOldValue().toString());
        oldValue.setReadOnly(true);

        if (inventoryElement.getCurrentValue() != null) {
            currentValue.setValue(inventoryElement.getCurrentValue().toString());
        }

        currentValue.setWidth("100%");
        // Accepts digits with an optional dot and up to four decimals: "12.5" and "12." pass,
        // while "12,5", "-1" and "1.23456" fail.
        currentValue.addValidator(new RegexpValidator("^\\d+(?:\\.\\d{0,4})?$", "Формат должен быть числом и максимум 4 знака после запятой"));

        if(inventoryElement.getUtilization()!=null){
            utilization.setValue(inventoryElement.getUtilization());
        }

        // A null dimension shows a placeholder word instead of an empty field.
        dimensionsTextField.setValue(inventoryElement.getResourceInstallation().getDimensions()!=null?inventoryElement.getResourceInstallation().getDimensions():"нет");
        dimensionsTextField.setReadOnly(true);

        TextField resourceInstallationSerialNumberTextField = new TextField("Серийный номер");
        ResourceInstallation resourceInstallation = inventoryElement.getResourceInstallation();
        String serialNumber = resourceInstallation.getSerialNumber();
        // Both a null and an empty serial number fall back to the placeholder text.
        String serialNumberValue = serialNumber != null && !serialNumber.isEmpty() ? serialNumber : "Не указан";
        resourceInstallationSerialNumberTextField.setValue(serialNumberValue);
        resourceInstallationSerialNumberTextField.setReadOnly(true);

        addComponents(resourceInstallationSerialNumberTextField, valuesHorizontalLayout, utilization, matchCheckBox, acceptChangesButton, saveChangesButton);
        // Runs after addComponents so that every child, including the buttons and checkboxes,
        // stretches to full width.
        for (int i = 0; i < getComponentCount(); i++) {
            getComponent(i).setWidth("100%");
        }

        // Ticking match puts the old value back in the count field, disables it and clears and
        // disables disposal; unticking re-enables both but still resets the count to the old
        // value.
        matchCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            boolean value = !(boolean) valueChangeEvent.getProperty().getValue();
            currentValue.setValue(inventoryElement.getOldValue().toString());
            currentValue.setEnabled(value);
            utilization.setValue(false);
            utilization.setEnabled(value);
        });

        // Ticking disposal resets the count to the old value and locks the field, so a disposal
        // always carries the previous count unless match is toggled afterwards.
        utilization.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            boolean value = !(boolean) valueChangeEvent.getProperty().getValue();
            currentValue.setValue(inventoryElement.getOldValue().toString());
            currentValue.setEnabled(value);
        });

        acceptChangesButton.setId("acceptButton");
        acceptChangesButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // A non-null checked user means save has already run, so confirmation is the second
            // step of a two-step flow.
            if (inventoryElement.getChecked() != null) {//элемент уже обработан
                if (currentValue.isValid()) {
                    // The cancel handler is empty, so declining adds no action of its own.
                    ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены?", (Button.ClickListener & Serializable) confirm -> confirmChanges(window), (Button.ClickListener & Serializable) cancel -> {
                    });
                    getUI().addWindow(confirmWindow);
                } else {
                    ErrorUtils errorUtils = new ErrorUtils();
                    errorUtils.showComponentsError(Collections.singletonList(currentValue));
                }
            } else {
                Notification.show("Элемент еще не обработан");
            }
        });

        saveChangesButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Saving is allowed only once; after the element has a checked user, the notification
            // shows who checked it.
            if (inventoryElement.getChecked() == null){
                ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены?", (Button.ClickListener & Serializable) confirm -> save(window), (Button.ClickListener & Serializable) cancel -> {
                });
                getUI().addWindow(confirmWindow);
            } else {
                String format = String.format("Уже проверено %s. Уже невозможно внести изменения.", inventoryElement.getChecked());
                Notification.show(format);
            }
        });

        MasterUser currentUser = MainView.getMasterUser(getSession());
        // Administrators are either absolute super users or holders of the inventory administrator
        // role.
        boolean userIsLimsAdministratorOrSuperUser = currentUser.getAbsoluteSuperUser() ||
                DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(currentUser, RoleType.INVENTORY_ADMINISTRATOR);

        // Employees must both be listed among the task's accessed users and hold the employee
        // role.
        boolean userAssignedToTaskAndHaveLismEmployeeRole = inventoryTask.getAccessedUsers().contains(currentUser) &&
                DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(currentUser, RoleType.LIMS_EMPLOYEE);

        // Administrators and super users see only the confirm button. Assigned employees see only
        // save. Any other user sees neither button.
        if (userIsLimsAdministratorOrSuperUser) {
            acceptChangesButton.setVisible(true);
            saveChangesButton.setVisible(false);
        } else {
            if (userAssignedToTaskAndHaveLismEmployeeRole) {
                acceptChangesButton.setVisible(false);
                saveChangesButton.setVisible(true);
            } else {
                acceptChangesButton.setVisible(false);
                saveChangesButton.setVisible(false);
            }
        }
    }

    private void confirmChanges(Window window) {
        // Passes the raw checkbox and field values of the moment; the window closes only when the
        // processing returns true.
        Boolean aBoolean = processInventoryElement(inventoryElement, inventoryTask, utilization.getValue(), matchCheckBox.getValue(),
                currentValue.getValue(),
                MainView.getMasterUser(getSession()));
        if (window != null && aBoolean) {
            window.close();
        } else {
            Notification.show("Проверьте введенные данные");
        }
    }

    private void save(Window window) {
        inventoryElement.setUtilization(utilization.getValue());
        // The match listener disables disposal whenever match is ticked, so this branch is taken
        // for a ticked match and copies the old value as the count.
        if (matchCheckBox.getValue() && !utilization.isEnabled()) {
            inventoryElement.setChecked(MainView.getMasterUser(getSession()));
            inventoryElement.setCurrentValue(inventoryElement.getOldValue());
            DefaultService.getInventoryService().save(inventoryElement);
            if (window != null)
                window.close();
        } else {
            // In this branch the field holds the old value put there by the disposal listener;
            // Double.valueOf throws NumberFormatException on text it cannot parse.
            if (utilization.getValue()) {

                inventoryElement.setCurrentValue(Double.valueOf(currentValue.getValue()));
                inventoryElement.setChecked(MainView.getMasterUser(getSession()));
                DefaultService.getInventoryService().save(inventoryElement);
                if (window != null)
                    window.close();
            } else if (currentValue.isValid()) {
                // An empty but valid field does nothing: no save, no message, and the window stays
                // open.
                if (!currentValue.isEmpty()) {
                    // Spaces are stripped before parsing.
                    Double doubleValue = Double.valueOf(currentValue.getValue().replace(" ", ""));
                    // The installation is fetched anew so the comparison uses its stored value; if
                    // the entered count equals it, for example 5.0 and 5.0, the old value is kept.
                    ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(inventoryElement.getResourceInstallation().getId());
                    if (doubleValue.equals(resourceInstallation.getCurrentValue())) {
                        inventoryElement.setCurrentValue(inventoryElement.getOldValue());
                    } else {
                        inventoryElement.setCurrentValue(doubleValue);
                    }

                    inventoryElement.setChecked(MainView.getMasterUser(getSession()));

                    DefaultService.getInventoryService().save(inventoryElement);
                    if (window != null)
                        window.close();
                }
            } else {
                // Reached when the field fails the number pattern above.
                Notification.show("Поле должно быть заполнено и только цифрами");
            }
        }
    }

    /**
     * Static so it can run without this form; it stamps date, approver and disposal flag, then
     * takes one of three branches and returns false only when the mismatch branch throws.
     */
    public static Boolean processInventoryElement(InventoryElement inventoryElement, InventoryTask inventoryTask, Boolean utilization,
                                                  Boolean match, String currentValue, MasterUser masterUser) {

        inventoryElement.setCheckDate(new Date());
        inventoryElement.setApprovedBy(masterUser);
        inventoryElement.setUtilization(utilization);
        Boolean operationSuccess;

        // Match without disposal keeps the old value as the count and only saves the element.
        if (match && !utilization) {// оперативно верное состояние

            inventoryElement.setCurrentValue(inventoryElement.getOldValue());
            DefaultService.getInventoryService().save(inventoryElement);

            String operation = "Обработка элемента инвентаризации:" + inventoryTask + " элемент (соответствует):" + inventoryElement;
            createAuditTrail(inventoryElement, masterUser, AuditTrailOperationType.EDIT, operation);
            operationSuccess = true;

        } else if (utilization) {//утилизация

            // Disposal hands the element to the inventory service's dispose call instead of a
            // plain save.
            inventoryElement.setCurrentValue(Double.valueOf(currentValue));
            DefaultService.getInventoryService().disposeInventoryElement(inventoryElement, masterUser);

            String operation = "Обработка элемента инвентаризации:" + inventoryTask + " элемент (утилизация):" + inventoryElement;
            createAuditTrail(inventoryElement, masterUser, AuditTrailOperationType.EDIT, operation);
            operationSuccess = true;

        } else { // Не соответствует оперативному состоянию
            try {
                // Everything here is inside the try, so any failure in lookup, parsing or saving
                // turns into a false result instead of an exception.
                ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(inventoryElement.getResourceInstallation().getId());
                Double doubleValue = Double.valueOf(currentValue);
                // Double.equals compares exact values and gives false for a null installation
                // value, which leads to the else branch.
                if (doubleValue.equals(resourceInstallation.getCurrentValue())) {
                    inventoryElement.setCurrentValue(inventoryElement.getOldValue());
                    DefaultService.getInventoryService().save(inventoryElement);
                } else {

                    inventoryElement.setCurrentValue(doubleValue);

                    // The installation is saved and the element stored before the operation is
                    // built from the installation's own value.
                    DefaultService.getResourceManagementService().save(resourceInstallation);

                    DefaultService.getInventoryService().save(inventoryElement);
                    // The operation amount is computed from the fetched installation value, not
                    // from the element's old value.
                    createResourceOperation(inventoryElement, inventoryTask, masterUser, doubleValue, resourceInstallation);
                }

                String operation = "Обработка элемента инвентаризации:" + inventoryTask + " элемент :" + inventoryElement;
                createAuditTrail(inventoryElement, masterUser, AuditTrailOperationType.EDIT, operation);
                operationSuccess = true;

            } catch (Exception exception) {
                // Audit and operation records created before the failure are not undone here.
                operationSuccess = false;
            }
        }
        return operationSuccess;
    }

    private static void createResourceOperation(InventoryElement inventoryElement, InventoryTask inventoryTask,
                                                MasterUser masterUser, Double currentValue, ResourceInstallation resourceInstallation) {
        // amount is always non-negative; the direction is carried by the type instead. With an
        // installation value of 10 and new 7, amount is 3 and the type is GETTING. With 7 and new
        // 10, amount is 3 and the type is FILLING.
        double installationValue = resourceInstallation.getCurrentValue();
        double amount = Math.abs(installationValue - currentValue);
        ResourceOperation resourceOperation = new ResourceOperation();
        resourceOperation.setResourceInstallation(resourceInstallation);
        resourceOperation.setOperationDate(new Date());
        resourceOperation.setFieldUser(masterUser.getAccessedUser());
        resourceOperation.setAmount(amount);
        // The description takes its time from the task's creation date, not the moment of
        // processing.
        String description = inventoryTask.toString() + " элемент выполнен пользователем "
                + masterUser + " в " + DefaultService.getDateTimeFormatClass().format(inventoryTask.getCreationDate());
        // When the installation value equals current, no type is set. The caller only creates an
        // operation when they differ.
        if (installationValue > currentValue) {
            resourceOperation.setResourceOperationType(ResourceOperationType.GETTING);
        } else if (installationValue < currentValue) {
            resourceOperation.setResourceOperationType(ResourceOperationType.FILLING);
        }
        resourceOperation.setDescription(description);

        // The operation is saved first and then linked to the installation.
        DefaultService.getResourceManagementService().save(resourceOperation);
        DefaultService.getResourceManagementService().addResourceOperation(resourceInstallation, resourceOperation);
    }

    /*
        Метод записи действия в журнал аудита
     */
    public static void createAuditTrail(InventoryElement inventoryElement, MasterUser masterUser,
                                        AuditTrailOperationType operationType, String operation) {

        // Records only the operation type, the user's text form and the operation string; the
        // element itself is not read here.
        AuditTrail auditTrail = new AuditTrail();

        auditTrail.setOperationType(operationType);
        auditTrail.setMasterUser(masterUser.toString());
        auditTrail.setOperation(operation);

        DefaultService.getAuditTrailService().save(auditTrail);
    }
}
