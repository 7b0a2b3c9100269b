/*
 * Builds the Vaadin form for creating or viewing an inventory task, chosen by whether the task has
 * an id. For a new task the user picks a division group, which creates a storage position
 * selector; each change to its selection rebuilds the pending inventory elements from the
 * installations at the chosen positions. Confirming the start button saves those elements, fills
 * in creator, group, date, assigned employees and positions, saves the task, and then sends
 * notification, audit and message events before closing the window. An existing task instead shows
 * its saved elements once missing installations have been added.
 */
package ru.selreria.odgassist.v3.components.inventory.InventoryTask;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.inventory.InventoryElement.InventoryElementBrowse;
import ru.selreria.odgassist.v3.view.resource_view.GroupPicker;
import ru.selreria.odgassist.v3.view.resource_view.selectors.StoragePositionSelector;

public class InventoryTaskEdit extends VerticalLayout implements TaskChangeListener {
    /**
     * Only added for new tasks; its click opens a confirmation whose accept handler does all the
     * saving.
     */
    private  final Button startInventory = new Button("Начать инвентаризацию");
    private final MessageObtainer messageObtainer;
    private InventoryTask inventoryTask;
    private DivGroup divGroup;
    /**
     * Replaced on every group pick, so selections from a previous group are discarded.
     */
    private StoragePositionSelector positionSelector;
    private final VerticalLayout pointSelectorLayout = new VerticalLayout();
    private final VerticalLayout inventoryElementsVerticalLayout = new VerticalLayout();
    /**
     * Unsaved elements built from the currently selected positions; null until a selection is made
     * and reset to null whenever a new group is picked.
     */
    private List<InventoryElement> inventoryElementsForResourceInstallations;
    /**
     * Must be set through setWindow before the task is started, because the confirm handler closes
     * it.
     */
    private Window window;
    private InventoryElementBrowse inventoryElementBrowse;
    /**
     * Multi-select list of employees who will be given access to the task.
     */
    private final Grid limsEmployeesGrid = new Grid("Доступные пользователи");

    public InventoryTaskEdit(InventoryTask inventoryTask) {
        this.inventoryTask = inventoryTask;
        messageObtainer = DefaultService.getApplicationContext().getBean(MessageObtainer.class);
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    /**
     * Layout is built here rather than in the constructor, so it runs each time the component is
     * attached.
     */
    @Override
    public void attach() {
        super.attach();
        this.setSpacing(true);
        setMargin(true);

        limsEmployeesGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        final GroupPicker picker = new GroupPicker(DivGroupTagsEnum.LIMS_RESOURCE_GROUP);
        // Groups chosen from the grouped selector line go straight to pickUpGroup.
        picker.getGroupedPointSelectorLine().addGroupPickListener(this::pickUpGroup);
        for (final GroupPicker.ButtonWrapper button : picker.getButtonWrappers()) {
            button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                picker.setStyleForClickedButton(button);
                // The group is reloaded by id from the service, so the selector is built from
                // stored data rather than the button's copy.
                final DivGroup divGroup = DefaultService.getDivisionGroupManagementService()
                        .getDivGroupById(button.getDivGroup().getId());
                pickUpGroup(divGroup);
            });
        }

        if (inventoryTask.getId() == null) { // объект только начали создавать
            // Offers only employees with the LIMS_EMPLOYEE role who are not blocked.
            final List<MasterUser> masterUserByRoleType = DefaultService.getMasterUserManagementService()
                    .findMasterUserByRoleType(RoleType.LIMS_EMPLOYEE).stream().filter(masterUser -> !masterUser.isBlocked()).collect(Collectors.toList());
            limsEmployeesGrid.setContainerDataSource(new BeanItemContainer<>(MasterUser.class, masterUserByRoleType));
            limsEmployeesGrid.setWidth("100%");
            limsEmployeesGrid.setColumns("firstName", "secondName", "surname");
            limsEmployeesGrid.getColumn("firstName").setHeaderCaption("Имя");
            limsEmployeesGrid.getColumn("secondName").setHeaderCaption("Отчество");
            limsEmployeesGrid.getColumn("surname").setHeaderCaption("Фамилия");
            addComponents(picker, limsEmployeesGrid, pointSelectorLayout, inventoryElementsVerticalLayout, startInventory);
            pointSelectorLayout.setSpacing(true);
            setExpandRatio(startInventory, 1);
            startInventory.setWidth("100%");
        } else {
            addComponents(inventoryElementsVerticalLayout);
            setSizeFull();
            inventoryElementsVerticalLayout.setSizeFull();
            // With a saved task this takes the existing-task branch of fillElementsGrid.
            fillElementsGrid();
        }

        // для выполненной задачи отключаем кнопки операций над элементами
        if (inventoryTask.getComplete()) {
            inventoryElementBrowse.buttonsLayout.setEnabled(false);
            setReadOnly(false);
        }

        startInventory.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The cancel handler is empty, so declining leaves the form unchanged.
            ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены?", (Button.ClickListener & Serializable) confirm -> {
                // No employee selected means nothing is saved and the window stays open.
                if (limsEmployeesGrid.getSelectedRows().isEmpty()) {
                    Notification.show("На инвентаризацию не назначен пользователь");
                    return;
                }
                // If no elements were generated, for example when no position was selected,
                // confirming saves nothing and leaves the window open.
                if (inventoryElementsForResourceInstallations != null && !inventoryElementsForResourceInstallations.isEmpty()) {
                    // Each element is saved before it is attached to the task, and the task itself
                    // is saved afterwards.
                    for (InventoryElement inventoryElement : inventoryElementsForResourceInstallations) {
                        DefaultService.getInventoryService().save(inventoryElement);
                        inventoryTask.getInventoryElements().add(inventoryElement);
                    }
                    inventoryTask.setCreator(MainView.getMasterUser(getSession()));
                    inventoryTask.setDivGroup(divGroup);
                    inventoryTask.setCreationDate(new Date());
                    for (Object masterUser : limsEmployeesGrid.getSelectedRows()) {
                        inventoryTask.getAccessedUsers().add((MasterUser) masterUser);
                    }
                    final List<ResourceStoragePosition> storagePositions = new ArrayList<>();
                    // The selector exists here because elements can only be generated after a
                    // group pick has created it.
                    for (Object selectedRow : positionSelector.resourceStoragePositionGrid.getSelectedRows()) {
                        final ResourceStoragePosition selectedPosition = (ResourceStoragePosition) selectedRow;
                        storagePositions.add(selectedPosition);
                    }
                    inventoryTask.setResourceStoragePositions(storagePositions);
                    DefaultService.getInventoryService().save(inventoryTask);
                    // Notification, audit record and message channel all receive the task after it
                    // has been saved.
                    InventoryTaskBrowse.notifyAboutInventoryTask(false, inventoryTask);
                    InventoryTaskBrowse.createAuditTrail(inventoryTask, MainView.getMasterUser(getSession()), AuditTrailOperationType.CREATE, "Создана задача: " + inventoryTask);
                    messageObtainer.receiveNewInventoryTaskChannel(inventoryTask, new HashMap<>());
                    window.close();
                }
            }, (Button.ClickListener & Serializable) cancel -> {
            });
            getUI().addWindow(confirmWindow);
        });
    }

    /**
     * Resets everything that depends on the previous group, then installs a fresh multi-select
     * position selector whose every selection change calls fillElementsGrid.
     */
    public void pickUpGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
        pointSelectorLayout.removeAllComponents();
        inventoryElementsVerticalLayout.removeAllComponents();
        inventoryElementsForResourceInstallations = null;
        positionSelector = new StoragePositionSelector(divGroup);
        positionSelector.setMultiSelect();
        positionSelector.resourceStoragePositionGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
            fillElementsGrid();
        });
        positionSelector.setWidth("100%");
        pointSelectorLayout.addComponent(positionSelector);
    }

    /**
     * For a new task, collects installations from every selected position and turns them into
     * inventory elements. For example, two positions holding 3 and 2 installations give 5
     * installations passed to the service. An empty selection leaves the shown list and the
     * pending elements as they were.
     */
    private void fillElementsGrid() {
        if (inventoryTask.getId() == null) { // объект только начали создавать
            if (!positionSelector.resourceStoragePositionGrid.getSelectedRows().isEmpty()) {
                inventoryElementsVerticalLayout.removeAllComponents();
                final List<ResourceInstallation> installationsForSelectedPositions = new ArrayList<>();
                for (Object selectedRow : positionSelector.resourceStoragePositionGrid.getSelectedRows()) {
                    final ResourceStoragePosition selectedPosition = (ResourceStoragePosition) selectedRow;
                    // Installations are queried with a null removal date.
                    final List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService().getByResourceStoragePositionAndRemovalDate(selectedPosition, null);
                    installationsForSelectedPositions.addAll(resourceInstallations);
                }
                inventoryElementsForResourceInstallations = DefaultService.getInventoryService().createInventoryElementsForResourceInstallations(installationsForSelectedPositions);
                inventoryElementBrowse = new InventoryElementBrowse(inventoryElementsForResourceInstallations);
                inventoryElementsVerticalLayout.addComponent(inventoryElementBrowse);
            }
        } else { // открыли существующую
            // Missing installations are added to the task before the browser is built from it.
            DefaultService.getInventoryService().addMissingInstallations(inventoryTask);
            inventoryElementBrowse = new InventoryElementBrowse(inventoryTask);
            inventoryElementsVerticalLayout.addComponent(inventoryElementBrowse);
        }
    }

    /**
     * Adds nothing beyond the interface's default behaviour.
     */
    @Override
    public void change(InventoryTask inventoryTask) {
        TaskChangeListener.super.change(inventoryTask);
    }

    /**
     * Division task events are ignored by this editor.
     */
    @Override
    public void change(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {

    }

    /**
     * Second-check requests for division tasks are also ignored.
     */
    @Override
    public void needSecondCheck(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {

    }
}
