/*
 * Builds a modal Vaadin window that edits an existing ResourceType and writes the changes back.
 * invoke() creates the form fields and fills them from resourceType. It shows some fields only for
 * certain supertypes and wires a save button that passes every field value to
 * ResourceTypeEditor.editResourceType and then stores an AuditTrail record. After saving, and
 * whenever the window closes, the board's resource type grid is rebuilt. Components live in
 * instance fields so that pickProcessTemplate and the listeners share them. setMasterUser must be
 * called before the user saves.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.ValidityCheckType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceStorageType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

/**
 * Holds one edited resource type and its board; most fields are created inside invoke() and read
 * later by listeners.
 */
class ChangeResourceTypeWindowGenerator {
    private static final Logger logger = LoggerFactory.getLogger(ChangeResourceTypeWindowGenerator.class);
    /**
     * The entity being edited: it fills the form, and it is the object passed to the editor and to
     * the audit record.
     */
    private final ResourceType resourceType;
    /**
     * Board whose resourceTypeGrid is rebuilt after a save or on close.
     */
    private final MainResourceBoard resourceBoard;
    /**
     * Last point picked in the add-parameter window; it persists between clicks until another pick
     * replaces it.
     */
    private Point point;
    private Label validTimeLabel;
    private TextField shelfLiveDays;
    private TextField shelfLiveHours;
    /**
     * Selects the acceptance process template; whether that template has a resource selection
     * block decides if specifiedBlock is shown.
     */
    private final GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine("Процесс приемки:", GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
    private final GroupedPointSelectorLine homeGroup = new GroupedPointSelectorLine("Группа", GroupedPointSelectorLine.SelectorType.DIV_GROUP);
    private ComboBox resourceStorageType;
    private ComboBox resourceStatus;
    private ComboBox validityTypeComboBox;
    private TextArea receipt;
    private Label prepareTimeLabel;
    private TextField prepareDays;
    private TextField prepareHours;
    /**
     * Division selector that is visible only while the chosen template has a
     * RESOURCE_SELECTION_BLOCK division.
     */
    private GroupedPointSelectorLine specifiedBlock;
    private VerticalLayout layoutForResourceType;
    /**
     * The save handler calls toString() on this, so it has to be set before the save button is
     * clicked.
     */
    private MasterUser masterUser;
    private ComboBox storageConditions;
    private ComboBox resourceSuperType = new ComboBox("Надтип ресурса");


    public ChangeResourceTypeWindowGenerator(MainResourceBoard resourceBoard, ResourceType resourceType) {
        this.resourceType = resourceType;
        this.resourceBoard = resourceBoard;
    }

    /**
     * Returns the window without adding it to any UI, so the caller has to show it.
     */
    public Window invoke() {
        final Window changeResourceTypeWindow = new Window("Редактирование типа ресурса");
        changeResourceTypeWindow.setModal(true);

        specifiedBlock = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIVISION);
        specifiedBlock.setVisible(false);

        this.validTimeLabel = new Label("Срок годности");

        this.shelfLiveDays = new TextField("Дни");
        // Shelf life is stored in milliseconds; whole days are taken by integer division, e.g.
        // 129600000 ms (36 h) gives 1.
        this.shelfLiveDays.setValue(String.valueOf(resourceType.getShelfLife() / 1000 / 60 / 60 / 24));
        this.shelfLiveHours = new TextField("Часы");
        // The remainder after whole days, in hours, with minutes truncated: 129600000 % 86400000 =
        // 43200000, divided by 3600000 gives 12.
        long hoursValidLong = (resourceType.getShelfLife() % (1000 * 60 * 60 * 24)) / 60 / 60 / 1000;
        this.shelfLiveHours.setValue(String.valueOf(hoursValidLong));

        this.prepareTimeLabel = new Label("Время приготовления");

        this.prepareDays = new TextField("Дни");
        // Preparation time is split the same way, into whole days here and leftover hours below.
        this.prepareDays.setValue(String.valueOf(resourceType.getPreparationTime() / 1000 / 60 / 60 / 24));
        this.prepareHours = new TextField("Часы");
        long hoursPrepareLong = (resourceType.getPreparationTime() % (1000 * 60 * 60 * 24)) / 60 / 60 / 1000;
        this.prepareHours.setValue(String.valueOf(hoursPrepareLong));

        resourceStorageType = new ComboBox("Тип хранения ресурса");
        resourceStorageType.addItems(ResourceStorageType.values());
        resourceStorageType.setSizeFull();
        // Hidden, but its value is still set from the entity and sent to the editor on save.
        resourceStorageType.setVisible(false);

        storageConditions = new ComboBox("Условия хранения");
        storageConditions.addItems(DefaultService.getResourceManagementService().findAllStorageConditions());
        // Null selection is disallowed, so once the stored condition is set the user can change it
        // but not clear it.
        storageConditions.setNullSelectionAllowed(false);

        resourceStatus = new ComboBox("Статус ресурса");
        resourceStatus.setId("resourceStatus");
        resourceStatus.setImmediate(true);
        resourceStatus.setRequired(true);
        // The cast makes the enum array the varargs item list rather than a single item.
        resourceStatus.addItems((Object[]) ResourceTypeStatus.values());
        resourceStatus.setNullSelectionAllowed(false);

        receipt = new TextArea("Способ приготовления/запуска");

        validityTypeComboBox = new ComboBox("Тип учета", Arrays.asList(ValidityCheckType.values()));
        validityTypeComboBox.select(resourceType.getValidityCheckType());
        validityTypeComboBox.setNullSelectionAllowed(false);

        resourceSuperType.setNullSelectionAllowed(false);
        resourceSuperType.addItems(ResourceSupertype.values());
        resourceSuperType.setValue(resourceType.getResourceSupertype());
        // ANY is removed after the value is set, so it cannot be picked as a new supertype.
        resourceSuperType.removeItem(ResourceSupertype.ANY);

        HorizontalLayout shelfLifeLayout = new HorizontalLayout(shelfLiveDays, shelfLiveHours);
        HorizontalLayout preparationLayout = new HorizontalLayout(prepareDays, prepareHours);
        // The order here matters: the inserts at indexes 4 to 7 below land between
        // preparationLayout and resourceStorageType.
        VerticalLayout verticaLayout = new VerticalLayout(validTimeLabel, shelfLifeLayout, prepareTimeLabel,
                preparationLayout, resourceStorageType, storageConditions, resourceStatus, validityTypeComboBox,
                receipt, specifiedBlock);

        TextField irreducibleBalance = new TextField("Не снижаемый остаток");
        irreducibleBalance.setVisible(false);
        irreducibleBalance.setId("irreducibleBalance");
        // The pattern accepts an optional sign, digits and an optional point, and also matches an
        // empty string, which save turns into 0. A lone "." also passes here but fails
        // Double.parseDouble on save.
        irreducibleBalance.addValidator(new RegexpValidator("[-+]?[0-9]*\\.?[0-9]*", I18nSupport.i18n_str("mustbefloatwithpoint")));

        TextField dimensions = new TextField("Единицы измерения");
        dimensions.setVisible(false);
        dimensions.setId("dimensions");
        // Collapses whitespace runs to one space and trims, e.g. "  kg   per l " becomes "kg per
        // l".
        dimensions.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Object o = valueChangeEvent.getProperty().getValue();
            if (o != null) {
                String s = o.toString();
                dimensions.setValue(s.replaceAll("\\s+", " ").trim());
            }
        });

        final TextField casNumber = new TextField("СAS №");
        // Allows 0 to 254 characters, with null allowed (last argument true).
        casNumber.addValidator(new StringLengthValidator("Длинна строки должна быть меньше 255 символов", 0, 254, true));
        casNumber.setVisible(false);
        casNumber.setValue(resourceType.getCasNumber());
        casNumber.setId("casNumber");

        final ComboBox purity = new ComboBox("Степень чистоты");
        purity.setNullSelectionAllowed(false);
        purity.setId("purity");
        purity.setSizeFull();
        purity.setVisible(false);
        // The list is filled before the stored purity is set, as a combo box takes only a value it lists.
        purity.removeAllItems();
        purity.addItems(DefaultService.getResourceManagementService().getAllPurity());
        purity.setValue(resourceType.getPurity());

        // Balance and dimensions are filled and shown only for prepared or raw material. For other
        // supertypes they stay hidden and empty, so save sends balance 0 and an empty dimension.
        if ((resourceType.getResourceSupertype() == ResourceSupertype.PREPARED_MATERIAL) || (resourceType.getResourceSupertype() == ResourceSupertype.RAW_MATERIAL)) {
            irreducibleBalance.setValue(String.valueOf(resourceType.getBalance()));
            irreducibleBalance.setVisible(true);

            dimensions.setValue(resourceType.getDimensions());
            dimensions.setVisible(true);
        }

        // CAS number and purity were already filled above whatever the supertype; here they are
        // only made visible, for raw material.
        if (resourceType.getResourceSupertype() == ResourceSupertype.RAW_MATERIAL) {
            casNumber.setVisible(true);
            purity.setVisible(true);
        }

        // Inserting shifts resourceStorageType and the later fields down, giving balance,
        // dimensions, CAS and purity at 4 to 7 and storage type at 8.
        verticaLayout.addComponent(irreducibleBalance, 4);
        verticaLayout.addComponent(dimensions, 5);
        verticaLayout.addComponent(casNumber, 6);
        verticaLayout.addComponent(purity, 7);

        verticaLayout.setSpacing(true);
        // Run after the inserts so the four added fields also get full width.
        verticaLayout.forEach(component -> component.setWidth("100%"));

        this.layoutForResourceType = new VerticalLayout();
        VerticalLayout layoutForButtons = new VerticalLayout();
        layoutForButtons.setSpacing(true);

        // One editor instance is reused by every click of the save button.
        ResourceTypeEditor resTypeEditor = new ResourceTypeEditor();

        TextField storagePositionNameChange = new TextField("Название типа ресурса");
        // Applies the same whitespace normalisation as the dimensions field, to the type name.
        storagePositionNameChange.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Object o = valueChangeEvent.getProperty().getValue();
            if (o != null) {
                String s = o.toString();
                storagePositionNameChange.setValue(s.replaceAll("\\s+", " ").trim());
            }
        });
        Button saveButton = new Button("Сохранить данные в системе");
        saveButton.setId("saveChangesInResourceTypeButton");
        saveButton.addStyleName("primary");
        layoutForButtons.addComponents(saveButton);
        // The single button is stretched to full width and given all spare space.
        layoutForButtons.forEach(component -> {
            component.setWidth("100%");
            layoutForButtons.setExpandRatio(component, 1);
        });
        // Values are set only after each combo box has its items, since a combo box takes only a
        // value it lists.
        resourceStorageType.setValue(resourceType.getResourceStorageType());

        storageConditions.setValue(resourceType.getStorageCondition());

        resourceStatus.setValue(resourceType.getResourceTypeStatus());
        ProcessTemplate processTemplateForCreationRegistration = resourceType.getProcessTemplateForCreationRegistration();
        // The listener is registered only later, so pickProcessTemplate is called directly here to
        // set the block's visibility. The stored division is then restored only when that call
        // made the block visible.
        if (processTemplateForCreationRegistration != null) {
            groupedPointSelectorLine.setProcessTemplate(processTemplateForCreationRegistration);
            pickProcessTemplate(processTemplateForCreationRegistration);
            if (specifiedBlock.isVisible() && resourceType.getSpecifiedDivision() != null) {
                specifiedBlock.setDivision(resourceType.getSpecifiedDivision());
            }
        }
        homeGroup.setDivGroup(resourceType.getDivGroup());

        storagePositionNameChange.setValue(resourceType.getName());

        // specifiedBlock is already inside verticaLayout; adding it here moves it, as a Vaadin
        // component has one parent.
        layoutForResourceType.addComponents(storagePositionNameChange, resourceSuperType,
                verticaLayout, groupedPointSelectorLine, homeGroup, specifiedBlock, layoutForButtons);

        layoutForResourceType.forEach(component -> component.setWidth("100%"));
        layoutForResourceType.setMargin(true);
        layoutForResourceType.setSpacing(true);
        layoutForResourceType.setVisible(true);

        Panel panel = new Panel(layoutForResourceType);

        changeResourceTypeWindow.setContent(panel);

        // The content keeps an undefined height so the panel scrolls inside the window's fixed 85%
        // height.
        layoutForResourceType.setSizeUndefined();
        layoutForResourceType.setWidth("100%");
        panel.setSizeFull();
        changeResourceTypeWindow.setWidth("30%");
        changeResourceTypeWindow.setHeight("85%");

        // Later template picks show or hide specifiedBlock through the same method used for the
        // initial restore.
        groupedPointSelectorLine.addProcessTemplatePickListener(this::pickProcessTemplate);
        // The helper is made from the stored instruction text with 256 as its second argument;
        // readText() gives the text shown in the receipt area. A failure is only logged and leaves the
        // area empty.
        StringHelper helper = new StringHelper(resourceType.getInstructionsText(),256);
        try {
            final String instructions = helper.readText();
            receipt.setValue(instructions);
        } catch (Exception ex) {
            logger.error("ошибка обновления значения поля receipt", ex);
        }
        // The receipt text goes through the helper first. An IOException from proceed() is only
        // printed, and the save still continues.
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            String fullInstructionsText = receipt.getValue();
            helper.setValue(fullInstructionsText);
            try {
                helper.proceed();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only the name and the shelf-life days and hours are required; preparation fields,
            // combos and selectors may be empty.
            if ((!storagePositionNameChange.isEmpty()) && (!shelfLiveDays.isEmpty()) && (!shelfLiveHours.isEmpty())) {
                try {
                    String value = irreducibleBalance.getValue();
                    Double balance;

                    // An empty balance counts as 0; "2.5" gives 2.5, while "." or "-" throw
                    // NumberFormatException.
                    if (value.isEmpty()) {
                        balance = 0d;
                    } else {
                        balance = Double.parseDouble(value);
                    }
                    // The master user is set on every click, so a later setMasterUser call also
                    // takes effect.
                    resTypeEditor.setMasterUser(masterUser);
                    // Passes the helper's processed value and also the raw receipt text as the
                    // final argument.
                    resTypeEditor.editResourceType(resourceType, storagePositionNameChange.getValue(),
                            shelfLiveDays.getValue(), shelfLiveHours.getValue(), prepareDays.getValue(),
                            prepareHours.getValue(), helper.getValue(), (ResourceStorageType) resourceStorageType.getValue(),
                            (ResourceTypeStatus) resourceStatus.getValue(), groupedPointSelectorLine.getProcessTemplate(),
                            homeGroup.getDivGroup(), specifiedBlock.getDivision(), (ValidityCheckType) validityTypeComboBox.getValue(),
                            balance, dimensions.getValue(), casNumber.getValue(), (Purity) purity.getValue(), (StorageCondition) storageConditions.getValue(),
                            (ResourceSupertype) resourceSuperType.getValue(), fullInstructionsText);

                    // The audit record is written only after editResourceType returns without
                    // throwing.
                    AuditTrail auditTrail = new AuditTrail();
                    auditTrail.setResourceType(resourceType);
                    auditTrail.setMasterUser(masterUser.toString());
                    auditTrail.setOperationType(AuditTrailOperationType.EDIT);
                    auditTrail.setOperation(String.format("Изменение типа ресурса: %s ", resourceType));
                    DefaultService.getAuditTrailService().save(auditTrail);


                } catch (NumberFormatException e) {
                    logger.error("Неправильный формат данных", e);
                    Notification.show("Неправильный формат данных", Notification.Type.ERROR_MESSAGE);
                }
                setUpAndFillResourceTYpeGrid();
                // Closing fires the close listener, so the grid is rebuilt a second time.
                changeResourceTypeWindow.close();
            } else {
                // When a required field is empty the window stays open and nothing is saved.
                MainResourceBoard.showOmmittingParametersMessage();
            }
        });

        // Rebuilds the grid on every close, including the window's own close button.
        changeResourceTypeWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> setUpAndFillResourceTYpeGrid());
        return changeResourceTypeWindow;
    }

    private void setUpAndFillResourceTYpeGrid() {
        // Columns are removed first because fillResourceTypeGrid sets them up again.
        resourceBoard.resourceTypeGrid.removeAllColumns();
        resourceBoard.fillResourceTypeGrid();
    }

    /**
     * Shows specifiedBlock captioned with the name of the template's first
     * RESOURCE_SELECTION_BLOCK division. A null template, or one without such a division, hides
     * it. Hiding does not reset its division here, and save still reads that division.
     */
    private void pickProcessTemplate(ProcessTemplate processTemplate) {
        if (processTemplate == null) {
            specifiedBlock.setVisible(false);
        } else {
            Division specifiedDivision = processTemplate.getDivisions().stream()
                    .filter(division -> division.getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK).findFirst().orElse(null);
            if (specifiedDivision == null) {
                specifiedBlock.setVisible(false);
            } else {
                specifiedBlock.setVisible(true);
                specifiedBlock.setCaption(specifiedDivision.getName());
            }
        }
    }

    /**
     * Opens a separate modal window for attaching points to the resource type. Picking a point
     * stores it and enables the button. Each click adds the point through a new editor and
     * disables the button until another pick.
     */
    private void addPointsToResourceType() {
        Window window = new Window(MainView.ADD_PARAMETER);
        window.setModal(true);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);

        ResourceTypeEditor resourceTypeEditor = new ResourceTypeEditor();

        GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine();
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.POINT);

        Button button = new Button("Добавить параметр для типа ресурса");
        button.setEnabled(false);

        verticalLayout.addComponents(groupedPointSelectorLine, button);

        window.setContent(verticalLayout);


        groupedPointSelectorLine.addPointPickListener(newPoint -> {
            point = newPoint;
            button.setEnabled(true);
        });

        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The point field belongs to the generator, so a point picked earlier can still be
            // present here.
            if (point == null) {
                Notification.show("Параметр не выбран");
            } else {
                Notification.show("Параметр добавлен, закройте окно или выберите другой параметр для продолжения добавления"
                        , Notification.Type.TRAY_NOTIFICATION);
                resourceTypeEditor.addNewPointToResourceType(resourceType, point);
                button.setEnabled(false);
            }
        });

        // This window, unlike the one from invoke(), is added to the board's UI directly.
        resourceBoard.getUI().addWindow(window);
    }

    /**
     * Must be called before save, because the audit record uses this user's toString().
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

}
