/*
 * Shows inventory elements in a Vaadin grid and opens per-element editors from it. The grid works
 * in one of two modes: a fixed list, or a task that is reloaded from the inventory service each
 * time the grid is rebuilt. attach builds the grid and wires up a barcode field, the edit button,
 * row selection and, for privileged users, a bulk-approve button. showEditorWindow decides from
 * the resource's supertype and operations whether an editor may open, then shows an equipment or
 * generic editor in a modal window. Closing that window recalculates and saves task progress,
 * clears the shared selectedInventoryElement and calls prepareGrid again.
 */
package ru.selreria.odgassist.v3.components.inventory.InventoryElement;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.resource_view.DoubleConverter;

/**
 * The constructor used sets the mode: inventoryTask stays null in list mode, and every
 * task-specific branch below checks for that null.
 */
public class InventoryElementBrowse extends BaseBrowse implements BaseBrowseInterface {
    /**
     * In task mode this is the task's list as it was at construction; prepareGrid shows a freshly
     * reloaded list instead, so this field is displayed only in list mode.
     */
    private final List<InventoryElement> inventoryElements;
    /**
     * Last row the user clicked; null until the first click, and reset to null whenever an editor
     * window closes.
     */
    private InventoryElement selectedInventoryElement;
    /**
     * Null in list mode; when set, it enables the barcode lookup, the per-redraw reload and the
     * progress recalculation after edits.
     */
    private InventoryTask inventoryTask;

    public InventoryElementBrowse(InventoryTask inventoryTask) {
        this.inventoryTask = inventoryTask;
        inventoryElements = inventoryTask.getInventoryElements();
    }

    /**
     * List mode: attach hides the whole buttons layout, so neither barcode lookup nor bulk
     * approval is available.
     */
    public InventoryElementBrowse(List<InventoryElement> inventoryElements) {
        this.inventoryElements = inventoryElements;
    }

    /**
     * Runs from attach, after bulk approval and after each editor closes, so it rebuilds the grid
     * many times; in task mode each run can also save elements.
     */
    @Override
    public void prepareGrid() {

        setGridId("inventoryElementsGrid");
        // Keys are InventoryElement property ids or generated column ids; values are the column
        // captions.
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("resourceInstallation", "Установка ресурса");
        columnAndTranslation.put("checkDate", "Дата проверки");
        columnAndTranslation.put("oldValue", "Старое значение");
        columnAndTranslation.put("currentValue", "Новое значение");
        columnAndTranslation.put("utilization", "Утилизация");
        columnAndTranslation.put("checked", "Проверил");
        columnAndTranslation.put("dimensions", "Единицы измерения");
        columnAndTranslation.put("installationInProgress", "Процесс приемки запущен");
        columnAndTranslation.put("serialNumber", "Серийный номер");
        columnAndTranslation.put("actualityDate", "Годен до");
        columnAndTranslation.put("approvedBy",  "Утвердил");

        // The grid's item id is the InventoryElement itself, so each generator casts itemId and
        // derives its value from the element's ResourceInstallation.
        Map<Object, PropertyValueGenerator<?>> generatedProperties = new HashMap<>();

        generatedProperties.put("dimensions", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                InventoryElement inventoryElement = (InventoryElement) itemId;
                final ResourceInstallation resourceInstallation = inventoryElement.getResourceInstallation();
                // A missing installation or missing dimensions both show the same fallback text.
                if (resourceInstallation != null && resourceInstallation.getDimensions() != null) {
                    return resourceInstallation.getDimensions();
                } else {
                    return "нет";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        generatedProperties.put("installationInProgress", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                InventoryElement inventoryElement = (InventoryElement) itemId;
                final ResourceInstallation resourceInstallation = inventoryElement.getResourceInstallation();
                // The value is the inverse of canCreateOperation: if an operation can be created,
                // no acceptance is in progress and the cell shows "Нет"; if not, it shows "Да". An
                // element with no installation shows "Нет".
                if (resourceInstallation != null) {
                   if( DefaultService.getResourceManagementService().canCreateOperation(resourceInstallation)){
                       return "Нет";
                   } else {
                       return "Да";
                   }

                } else {
                    return "Нет";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        generatedProperties.put("serialNumber", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                InventoryElement inventoryElement = (InventoryElement) itemId;
                final ResourceInstallation resourceInstallation = inventoryElement.getResourceInstallation();
                String serialNumber = resourceInstallation.getSerialNumber();
                // A null serial number and an empty string are both shown with the same
                // placeholder.
                if (serialNumber != null && !serialNumber.isEmpty()) {
                    return serialNumber;
                } else {
                    return "Не указан";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        generatedProperties.put("actualityDate", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                InventoryElement inventoryElement = (InventoryElement) itemId;
                final ResourceInstallation resourceInstallation = inventoryElement.getResourceInstallation();
                Date actualityDate = resourceInstallation.getActualityDate();
                if (actualityDate != null) {
                    // The date is formatted with the shared date-time format from DefaultService;
                    // a null date gets a placeholder.
                    String actualityDateString = DefaultService.getDateTimeFormatClass().format(actualityDate);
                    return actualityDateString;
                } else {
                    return "Не указана";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        // List mode shows the list exactly as it was passed in, without reloading or saving
        // anything.
        if(inventoryTask==null) {
            setUpGridWithGeneratedProperties(InventoryElement.class, inventoryElements, columnAndTranslation,
                    generatedProperties);
        }
        else {

            // Reloading by id means the grid shows what the service has stored, including edits
            // made through the editor windows, and not the task object held by this view.
            final InventoryTask reloadedTask=DefaultService.getInventoryService().findInventoryTaskById(inventoryTask.getId());
            final List<InventoryElement> reloadedTaskInventoryElements = reloadedTask.getInventoryElements();
            // unchecked elements take over the installation's current value as their old value
            for (InventoryElement inventoryElement : reloadedTaskInventoryElements) {
                // A null checked value marks an element that has not been checked yet. Such
                // elements keep oldValue in step with the installation; checked elements keep the
                // value recorded when they were checked.
                if(inventoryElement.getChecked()==null) {
                Double currentValue=inventoryElement.getResourceInstallation().getCurrentValue();

                // Saving only on change avoids a write per row on each redraw. The installation's
                // current value may be null.
                if(!Objects.equals(currentValue, inventoryElement.getOldValue())){
                    inventoryElement.setOldValue(currentValue);
                    DefaultService.getInventoryService().save(inventoryElement);
                }}
            }

            setUpGridWithGeneratedProperties(InventoryElement.class, reloadedTaskInventoryElements, columnAndTranslation,
                    generatedProperties);

        }

        // Converters can only be set after setUpGridWithGeneratedProperties, because the columns
        // exist only from that point.
        grid.getColumn("oldValue").setConverter(new DoubleConverter());
        grid.getColumn("currentValue").setConverter(new DoubleConverter());

        // The order names all eleven captioned columns, so a new column must be added both to the
        // translation map and here.
        setColumnOrder("resourceInstallation", "serialNumber", "actualityDate", "checkDate", "oldValue", "currentValue", "dimensions", "utilization", "checked", "approvedBy", "installationInProgress");

    }

    @Override
    public void attach() {
        super.attach();
        MasterUser masterUser = MainView.getMasterUser(getSession());
        // Bulk approval is offered to absolute super users and to users holding the
        // INVENTORY_ADMINISTRATOR role; the flag is computed once per attach.
        boolean masterUserIsLimsOrSuperUser = masterUser.getAbsoluteSuperUser() || DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.INVENTORY_ADMINISTRATOR);
        prepareGrid();
        setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        this.setMargin(false);
        this.setSizeFull();

        // The inherited edit button is relabelled to open the selected element's editor, and
        // adding is hidden because elements come from the task.
        editButton.setCaption("Открыть задачу");
        addButton.setVisible(false);
        TextField barCodeField= new TextField();
        barCodeField.setInputPrompt("Штрих-код");
        barCodeField.setWidth("100%");
       // The barcode field is only placed when the task already has an id; in list mode the whole
       // buttons layout, including the later approve button, is hidden.
       if(inventoryTask!=null) {
           if (inventoryTask.getId() != null) {
               buttonsLayout.addComponentAsFirst(barCodeField);
           }
       }
       else { buttonsLayout.setVisible(false);}

        // The lookup runs only for non-empty input while no grid row is selected. The text is
        // converted to a ResourceInstallation, and the first element of the held task with an
        // equal installation opens in the editor; an unknown code or an installation outside the
        // task shows a notification.
        barCodeField.addValueChangeListener((Serializable & Property.ValueChangeListener)valueChangeEvent -> {
            String value=(String) valueChangeEvent.getProperty().getValue();
            if(!value.equals("")&& grid.getSelectedRow()==null){
                ResourceInstallation resourceInstallation=ResourceInstallation.convertFromString(value);
                if(resourceInstallation!=null){
                    if(inventoryTask!=null){
                // The search uses the task object held by this view, not the reloaded one; only
                // the installation matters here, so the snapshot is enough.
                List<InventoryElement> inventoryElements=inventoryTask.getInventoryElements().stream()
                        .filter(
                        invE->invE.getResourceInstallation().equals(resourceInstallation)
                ).collect(Collectors.toList());
                if(!inventoryElements.isEmpty()) {
                    InventoryElement inventoryElement=inventoryElements.get(0);
                    if(inventoryElement!=null) {
                        showEditorWindow(inventoryElement);
                    }
                }
                else showNoResourceInstallationMessage();}
                }
                else showNoResourceInstallationMessage();
            }
            // Clearing the field fires this listener again with an empty value, which the first
            // check skips, so the field is ready for the next scan.
            barCodeField.setValue("");
        });


        // The edit button depends on a row having been clicked first; otherwise it only shows a
        // notification.
        setUpEditButtonListener((Serializable & Button.ClickListener)clickEvent -> {
            if (selectedInventoryElement != null) {
                showEditorWindow(selectedInventoryElement);
            } else
                Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
        });

        // Selection is tracked through item clicks rather than the grid's selection model, and
        // editor close resets it to null.
        setUpGridSelectionListener((Serializable & ItemClickEvent.ItemClickListener) itemClickEvent ->
                selectedInventoryElement = (InventoryElement) itemClickEvent.getItemId());

        // The button reloads the task so approval works on stored values, then rebuilds the grid
        // so the new approvals appear.
        if (masterUserIsLimsOrSuperUser)
            buttonsLayout.addComponent(new Button("Утвердить все", (Serializable & Button.ClickListener) clickEvent -> {
                final InventoryTask reloaded = DefaultService.getInventoryService().findInventoryTaskById(inventoryTask.getId());
                List<InventoryElement> reloadedInventoryElements=reloaded.getInventoryElements();
                confirmAllInventoryElements(reloadedInventoryElements);
                prepareGrid();
            }));
    }

    private void showNoResourceInstallationMessage() {
        Notification.show("В текущей инвентаризации нет такой установки ресурса, проверьте штрих-код");
    }

    /**
     * Enabled equipment and all non-equipment use canCreateOperation. Disabled equipment first
     * looks for CALIBRATION, REPAIR, VERIFICATION or OTHER operations; if any exist, the editor
     * opens regardless and receives the latest of them. If none exist, canCreateOperation decides.
     */
    @Override
    public void showEditorWindow(Object obj) {
        InventoryElement inventoryElement = (InventoryElement) obj;
        final ResourceInstallation resourceInstallation = inventoryElement.getResourceInstallation();
        final ResourceType resourceType = resourceInstallation.getResourceType();
        final ResourceSupertype resourceSupertype = resourceType.getResourceSupertype();
        ResourceOperation resourceOperation=null;
        Boolean openEditor=false;
        if(resourceSupertype==ResourceSupertype.EQUIPMENT) {
            Boolean installationEnabled = resourceInstallation.getEnabled();
            if (installationEnabled){
                openEditor=DefaultService.getResourceManagementService().canCreateOperation(resourceInstallation);}
            else {

                // Only disabled equipment reaches this branch, which lets an editor open even
                // while operations cannot be created, as long as one of the listed operation types
                // exists.
                List<ResourceOperation> resourceOperations = DefaultService.getResourceManagementService().getResourceOperations(resourceInstallation);
                EnumSet<ResourceOperationType> calibration = EnumSet.of(ResourceOperationType.CALIBRATION, ResourceOperationType.REPAIR,
                        ResourceOperationType.VERIFICATION, ResourceOperationType.OTHER);
                final List<ResourceOperation> operations = resourceOperations.stream().filter(operation -> calibration.contains(operation.getResourceOperationType()))
                        .collect(Collectors.toList());

                    if(operations.isEmpty()) {openEditor=DefaultService.getResourceManagementService().canCreateOperation(resourceInstallation);}
                    else {
                      // The list is non-empty here, so get() has a value. Example: two operations
                      // dated in March and June give the June one.
                      resourceOperation=  operations.stream().max(Comparator.comparing(ResourceOperation::getOperationDate)).get();
System.out.println(resourceOperation);
                        openEditor=true;
                    }
            }
        }
        else {
            openEditor=DefaultService.getResourceManagementService().canCreateOperation(resourceInstallation);
        }
        // When openEditor is false, the notification below reports that acceptance is in progress
        // and no operation can be created.
        if (openEditor) {
            Window window = new Window("Редактор");
            window.setModal(true);
            window.center();
            Long id = inventoryElement.getId();
            // The editor gets a copy reloaded by id, so it starts from stored values rather than
            // the grid's row object.
            InventoryElement reload = DefaultService.getInventoryService().findInventoryElementById(id);
            Panel contentPanel = new Panel();
            // Equipment uses InventoryEquipment with the chosen operation, which is null unless
            // the disabled-equipment branch found one; all other supertypes use
            // InventoryElementEdit.
            if(resourceSupertype== ResourceSupertype.EQUIPMENT){
                InventoryEquipment inventoryEquipment=new InventoryEquipment(reload, inventoryTask);
                inventoryEquipment.setWindow(window);
                inventoryEquipment.setResourceOperation(resourceOperation);
                contentPanel.setContent(inventoryEquipment);
                contentPanel.setHeight("100%");
                window.setWidth("40%");
                window.setHeight(450, Sizeable.Unit.PIXELS);

            }
            else {
                      InventoryElementEdit inventoryElementEdit=new InventoryElementEdit(reload, inventoryTask);
                    inventoryElementEdit.setWindow(window);
                      contentPanel.setSizeFull();
                contentPanel.setContent(inventoryElementEdit);
                    window.setResizable(false);
                window.setWidth("30%");
                window.setHeight(300, Sizeable.Unit.PIXELS);}


            window.setContent(contentPanel);
            getUI();
            UI.getCurrent().addWindow(window);
            // This listener runs on every close, whether or not anything was saved: it updates
            // task progress, clears the selection and redraws the grid.
            window.addCloseListener((Serializable & Window.CloseListener) closeEvent -> {
                if (inventoryTask != null) {
                    DefaultService.getInventoryService().recalculateCompleteProgress(inventoryTask);
                    DefaultService.getInventoryService().save(inventoryTask);
                }
                selectedInventoryElement=null;
                prepareGrid();
            });
        }
        else {
            Notification.show("Идет процесс приемки, невозможно создать операцию.");
        }

    }

    /**
     * For each element not yet approved, this computes a match flag and passes it, with the
     * element's utilization and the current user, to InventoryElementEdit.processInventoryElement.
     * Elements rejected by that call or throwing during it are collected and shown together at the
     * end.
     */
    private void confirmAllInventoryElements(final List<InventoryElement> inventoryElements) {
        Boolean problemsInInventoryElements = inventoryElements.stream()
                .anyMatch(
                        inventoryElement1 -> inventoryElement1.getCurrentValue() == null
                ) ||
                inventoryElements.stream()
                        .anyMatch(
                                inventoryElement1 -> inventoryElement1.getApprovedBy() == null
                        );
        List<InventoryElement> notAcceptedElements = new ArrayList<>();
        for (InventoryElement inventoryElement : inventoryElements) {
            try {
                if(inventoryElement.getApprovedBy()==null){
                    // The task is reloaded once per unapproved element, so each
                    // processInventoryElement call sees the task as stored after the previous
                    // element.
                    final InventoryTask inventoryTaskById = DefaultService.getInventoryService().findInventoryTaskById(inventoryTask.getId());
                    boolean match = false;
                    String currentValue = "";

                // Equipment counts as matching once it has any match value, and its currentValue
                // string stays empty. Other resources match when old and current values are equal.
                // Example: 4.0 and 4.0 give match true and "4.0".
                if (inventoryElement.getResourceInstallation().getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                    match = inventoryElement.getMatch() != null;
                } else {
                    // A null old or current value throws here, and the catch below records the
                    // element as not accepted.
                    match = inventoryElement.getOldValue().equals(inventoryElement.getCurrentValue());
                        currentValue = inventoryElement.getCurrentValue().toString();
                }
                    Boolean aBoolean = InventoryElementEdit.processInventoryElement(inventoryElement, inventoryTaskById, inventoryElement.getUtilization(), match, currentValue, MainView.getMasterUser(getSession()));
                    if (!aBoolean) {
                    notAcceptedElements.add(inventoryElement);
                }

            }} catch (Exception e) {
                e.printStackTrace();
                notAcceptedElements.add(inventoryElement);
            }
            // Progress is recalculated and saved after every element, approved or not, so a
            // failure part-way through still leaves saved progress.
            DefaultService.getInventoryService().recalculateCompleteProgress(inventoryTask);
            DefaultService.getInventoryService().save(inventoryTask);
        }
        // An empty problem list means every element was processed, and the notification says the
        // task can be closed.
        if (notAcceptedElements.isEmpty()) {
            Notification.show("Все элементы обработаны, задачу инвентаризации можно закрыть");
        } else {
            Window window = new Window("Проблемы");
            // The problem elements are joined with <br> and shown in an HTML label, so each
            // element's toString text appears on its own line.
            String collect = notAcceptedElements.stream().map(InventoryElement::toString).collect(Collectors.joining("<br>"));
            Label messageLabel = new Label("", ContentMode.HTML);
            messageLabel.setValue(collect);
            window.setModal(true);
            window.center();
            window.setContent(messageLabel);
            getUI().addWindow(window);
        }
    }

}
