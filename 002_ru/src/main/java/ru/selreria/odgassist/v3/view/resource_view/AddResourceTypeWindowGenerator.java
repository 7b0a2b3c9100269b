/*
 * Builds a modal Vaadin window for adding a resource type to one div group, wires its fields and
 * listeners, and on save validates the input and passes the values to a ResourceTypeEditor.
 * invoke() must run first because it creates every field that the private handlers read. The
 * supertype combo decides which extra fields are visible and which validity types are offered. The
 * chosen process template decides whether the specified-division selector is shown and therefore
 * required. Saving runs the early checks, then validation, then the add, and finally refreshes the
 * board's grid unless an early check returned.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.data.validator.IntegerRangeValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.od.I18nSupport;
import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.ValidityCheckType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceStorageType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

/**
 * Holds the components of one window; invoke() assigns them, and the listeners and save handlers
 * then read them.
 */
class AddResourceTypeWindowGenerator {

    /**
     * Board whose resource type grid is rebuilt after every save attempt that passes the early
     * checks.
     */
    private final MainResourceBoard resourceBoard;
    /**
     * Group the new type is added to; its resource supertype can lock the supertype combo to a
     * single value.
     */
    private final DivGroup divGroup;

    private Window addResourceTypeWindow;
    private VerticalLayout layoutForResourceType;
    private HorizontalLayout layoutForButtons;
    private ResourceTypeEditor resourceTypeEditor;


    /**
     * Form fields, all created in invoke() and read by the save path.
     */
    private TextField resourceTypeNameChange;
    private ComboBox resourceSupertype;
    private ComboBox resourceStatus;
    private ComboBox resourceStorageType;

    /**
     * Captions of these labels are rewritten by the supertype listener, for example to calibration
     * wording for equipment.
     */
    private Label validTimeLabel;
    private TextField shelfLiveDays;
    private TextField shelfLiveHours;

    private Label prepareTimeLabel;
    private TextField preparationDays;
    private TextField preparationHours;

    private CheckBox hasInfiniteShelfLive;

    private TextArea receipt;

    private GroupedPointSelectorLine selectProcessTemplateToCreateProcess;

    /**
     * Created with the instance rather than in invoke(); its text is passed to the editor
     * unchanged.
     */
    private final TextField nonStandardResourcePrepareDateLabel = new TextField("Нестандартная отметка о дате ввода ресурса");
    /**
     * Starts empty and gets its text only when the supertype listener runs.
     */
    private final Label selectProcessTemplateLabel = new Label();

    /**
     * Default template taken from the group's resource type properties and preselected in the
     * template selector.
     */
    private ProcessTemplate defaultProcessTemplate;

    //Блок, который появляется если в параметрах шаблона задан соответствующий пользовательский блок
    private GroupedPointSelectorLine specifiedBlock;

    /**
     * Offered items depend on the chosen supertype; the selected value is sent as the validity
     * check type.
     */
    private ComboBox validityTypeComboBox;

    /**
     * Stays null unless setMasterUser is called; it is handed to the editor just before the add.
     */
    private MasterUser masterUser;
    private TextField irreducibleBalance;
    private TextField dimensions;
    private TextField casNumber;
    private ComboBox purity;
    private ComboBox storageConditions;

    public AddResourceTypeWindowGenerator(MainResourceBoard resourceBoard, DivGroup divGroup) {
        this.resourceBoard = resourceBoard;
        this.divGroup = divGroup;
    }

    /**
     * Each call builds a new window and replaces the stored components; the caller is responsible
     * for showing the returned window.
     */
    public Window invoke() {
        addResourceTypeWindow = new Window("Добавление типа ресурса");

        //блоки выбора шаблона процесса и специфицированного элемента
        selectProcessTemplateToCreateProcess = new GroupedPointSelectorLine("Процесс приемки:", GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
        specifiedBlock = new GroupedPointSelectorLine("Специфицированный элемент процесса для приемки",
                GroupedPointSelectorLine.SelectorType.DIVISION);
        // Keeps the specified-division block in step with the template the user picks.
        selectProcessTemplateToCreateProcess.addProcessTemplatePickListener(this::pickProcessTemplate);
        specifiedBlock.setVisible(false);



        addResourceTypeWindow.setModal(true);
        addResourceTypeWindow.setResizable(false);

        layoutForResourceType = new VerticalLayout();
        layoutForButtons = new HorizontalLayout();
        resourceTypeEditor = new ResourceTypeEditor();

        resourceTypeNameChange = new TextField("Название типа ресурса");
        resourceTypeNameChange.setRequired(true);
        resourceTypeNameChange.setMaxLength(250);
        // Allows 0 to 249 characters, while the field accepts up to 250, so a 250-character name
        // fails here; whitespace-only names are caught later in validationEvent, not by this
        // validator.
        resourceTypeNameChange.addValidator(new StringLengthValidator("Длина строки должна быть меньше 250 символов " +
                "и значение не может состоять только из пробелов.", 0, 249 , true));

        // Поле - "Несниж.ост."
        irreducibleBalance = new TextField("Неснижаемый остаток");
        irreducibleBalance.setVisible(false);
        // Optional sign, digits, optional point, digits: "12.5", "+3" and ".5" all match; the
        // parsed value becomes the balance on save.
        irreducibleBalance.addValidator(new RegexpValidator("[-+]?[0-9]*\\.?[0-9]*", I18nSupport.i18n_str("mustbefloatwithpoint")));
        irreducibleBalance.setRequired(true);
        irreducibleBalance.setId("irreducibleBalance");

        // "Единицы измерения"
        dimensions = new TextField("Единицы измерения");
        dimensions.addValidator(new StringLengthValidator("Длинна строки должна быть меньше 255 символов и " +
                "значение не может состоять только из пробелов.", 0, 254 , true));
        dimensions.setVisible(false);
        dimensions.setRequired(true);
        dimensions.setId("dimensions");

        // "CAS N"
        casNumber = new TextField("\u0421AS №");
        casNumber.addValidator(new StringLengthValidator("Длинна строки должна быть меньше 255 символов",
                0, 254 , true));
        casNumber.setVisible(false);
        casNumber.setId("casNumber");

        // "Степень чистоты"
        purity = new ComboBox("Степень чистоты");
        purity.setNullSelectionAllowed(false);
        purity.setId("purity");
        purity.setSizeFull();
        purity.setVisible(false);

        purity.removeAllItems();
        // Purity options come from the resource management service when the window is built.
        purity.addItems(DefaultService.getResourceManagementService().getAllPurity());

        resourceTypeNameChange.setId("resourceTypeNameChangeForRes");

        resourceSupertype = new ComboBox("Надтип ресурса");
        resourceSupertype.setId("resourceSupertype");
        resourceSupertype.setImmediate(true);
        resourceSupertype.setRequired(true);
        // A locked group supertype leaves only that value in the combo, preselected and read-only;
        // otherwise every supertype except ANY is offered.
        if (divGroup.getResourceSupertype() != ResourceSupertype.ANY) {
            resourceSupertype.addItem(divGroup.getResourceSupertype());
            resourceSupertype.setValue(divGroup.getResourceSupertype());
            resourceSupertype.setReadOnly(true);
            resourceSupertype.setCaption("Надтип ресурса (заблокировано настройкой группы)");
        } else {
            resourceSupertype.addItems(ResourceSupertype.values());
            resourceSupertype.removeItem(ResourceSupertype.ANY);
        }
        resourceSupertype.setNullSelectionAllowed(false);

        resourceStatus = new ComboBox("Статус ресурса");
        resourceStatus.setId("resourceStatus");
        resourceStatus.setImmediate(true);
        resourceStatus.setRequired(true);

        resourceStatus.addItems(ResourceTypeStatus.values());

        resourceStatus.setNullSelectionAllowed(false);

        resourceStorageType = new ComboBox("Условия хранения");
        resourceStorageType.addItems(ResourceStorageType.values());
        // Hidden, but defaults to ORDINARY and that value is still passed to the editor on save.
        resourceStorageType.setValue(ResourceStorageType.ORDINARY);
        resourceStorageType.setNullSelectionAllowed(false);
        resourceStorageType.setVisible(false);

        storageConditions = new ComboBox("Условия хранения");
        // No default is set, so the saved storage condition is null unless the user picks one.
        storageConditions.addItems(DefaultService.getResourceManagementService().findAllStorageConditions());
        storageConditions.setNullSelectionAllowed(false);


        // Looks up the group's properties to preselect its default process template, if one
        // exists.
        if (divGroup != null) {
            ResourceTypeDivGroupProperties resourceDivGroupProperty = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(divGroup);

            if (resourceDivGroupProperty != null) {
                defaultProcessTemplate = resourceDivGroupProperty.getDefaultProcessTemplate();
                if (defaultProcessTemplate != null) {
                    selectProcessTemplateToCreateProcess.setProcessTemplate(defaultProcessTemplate);
                    // Called directly so the specified-division block matches the default template
                    // as soon as the window opens.
                    pickProcessTemplate(defaultProcessTemplate);
                }
            }
        }

        Button saveButton = new Button("Сохранить данные в системе");
        saveButton.setId("saveButtonForRes");
        saveButton.addStyleName("primary");
        saveButton.setWidth("100%");

        layoutForButtons.addComponents(saveButton);

        validTimeLabel = new Label("Срок годности");
        shelfLiveDays = new TextField("Дни");
        // With the Integer converter, text such as "365" is converted and must lie between 0 and
        // Integer.MAX_VALUE.
        shelfLiveDays.addValidator(new IntegerRangeValidator("Значение должно быть от 0", 0, Integer.MAX_VALUE));
        shelfLiveDays.setValue("365");
        // A null value is shown as "365", the same default the field starts with; hours default to
        // "0".
        shelfLiveDays.setNullRepresentation("365");
        shelfLiveDays.setConverter(Integer.class);
        shelfLiveHours = new TextField("Часы");
        shelfLiveHours.setValue("0");
        shelfLiveHours.setNullRepresentation("0");
        shelfLiveHours.addValidator(new IntegerRangeValidator("Значение должно быть от 0", 0, Integer.MAX_VALUE));
        shelfLiveHours.setConverter(Integer.class);

        prepareTimeLabel = new Label("Время приготовления");
        preparationDays = new TextField("Дни");
        preparationDays.addValidator(new IntegerRangeValidator("Значение должно быть от 0", 0, Integer.MAX_VALUE));
        preparationDays.setConverter(Integer.class);
        preparationDays.setValue("0");
        preparationDays.setNullRepresentation("0");
        preparationHours = new TextField("Часы");
        preparationHours.setValue("0");
        preparationHours.setNullRepresentation("0");
        preparationHours.addValidator(new IntegerRangeValidator("Значение должно быть от 0", 0, Integer.MAX_VALUE));
        preparationHours.setConverter(Integer.class);

        hasInfiniteShelfLive = new CheckBox("Неограниченный срок годности");
        hasInfiniteShelfLive.setValue(false);
        // Hidden and false by default; when checked, the listener below disables the shelf-life
        // fields and save sends "0" days and "0" hours.
        hasInfiniteShelfLive.setVisible(false);


        validityTypeComboBox = new ComboBox("Тип учета");
        validityTypeComboBox.setNullSelectionAllowed(false);
        validityTypeComboBox.setSizeFull();
        validityTypeComboBox.removeAllItems();
        // Initial options before any supertype is chosen; they match the sets used for raw,
        // prepared and feed media.
        validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_NOTHING);
        validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_SHELF_LIFE_ONLY);


        // Cast to Serializable as well so the lambda can be stored with the component. EQUIPMENT
        // hides the material fields, switches to calibration wording and offers every
        // ValidityCheckType. RAW_MATERIAL shows CAS, purity, dimensions and balance.
        // PREPARED_MATERIAL or ANY shows balance and dimensions and leaves CAS and purity as they
        // were. FEED_MEDIA only resets the validity options.
        Property.ValueChangeListener supertypeListener = (Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Object value = valueChangeEvent.getProperty().getValue();
            // Hides the balance first; only the branches that need it show it again.
            irreducibleBalance.setVisible(false);

            if (value.equals(ResourceSupertype.EQUIPMENT)) {

                irreducibleBalance.setVisible(false);
                casNumber.setVisible(false);
                purity.setVisible(false);
                dimensions.setVisible(false);
                validTimeLabel.setValue("Интервал поверки/калибровки");
                prepareTimeLabel.setValue("Время поверки/калибровки");
                selectProcessTemplateLabel.setValue("Процесс ввода в эксплуатацию");

                validityTypeComboBox.removeAllItems();
                validityTypeComboBox.addItems(Arrays.asList(ValidityCheckType.values()));
            } else if (value.equals(ResourceSupertype.RAW_MATERIAL)) {

                irreducibleBalance.setVisible(true);
                casNumber.setVisible(true);
                purity.setVisible(true);
                dimensions.setVisible(true);
                validTimeLabel.setValue("Срок годности сырья/реактива");
                prepareTimeLabel.setValue("Время поставки сырья/реактива");
                selectProcessTemplateLabel.setValue("Процесс приемки");

                validityTypeComboBox.removeAllItems();
                validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_NOTHING);
                validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_SHELF_LIFE_ONLY);
            } else if (value.equals(ResourceSupertype.PREPARED_MATERIAL) || value.equals(ResourceSupertype.ANY)){

                irreducibleBalance.setVisible(true);
                dimensions.setVisible(true);
                validTimeLabel.setValue("Срок годности");
                prepareTimeLabel.setValue("Время приготовления");
                selectProcessTemplateLabel.setValue("Процесс приготовления");

                validityTypeComboBox.removeAllItems();
                validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_NOTHING);
                validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_SHELF_LIFE_ONLY);

            } else if (value.equals(ResourceSupertype.FEED_MEDIA)){
                validityTypeComboBox.removeAllItems();
                validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_NOTHING);
                validityTypeComboBox.addItem(ValidityCheckType.CONSIDER_SHELF_LIFE_ONLY);
            }
        };
        resourceSupertype.addValueChangeListener(supertypeListener);
        if (divGroup.getResourceSupertype() != ResourceSupertype.ANY) {
            // The locked value was set before this listener was added, so the listener is called
            // by hand. The lambda supplies the event's single method, getProperty, returning the
            // combo, so labels and visibility match the locked supertype.
            supertypeListener.valueChange(() -> resourceSupertype);
        }

        HorizontalLayout preparationLayout = new HorizontalLayout(preparationDays, preparationHours);
        // Each child gets full width and an equal expand ratio of 1, so days and hours split the
        // row evenly.
        preparationLayout.forEach(el -> {el.setWidth("100%"); preparationLayout.setExpandRatio(el,1.0f);});

        HorizontalLayout validLayout = new HorizontalLayout(shelfLiveDays, shelfLiveHours);

        receipt = new TextArea("Способ приготовления/запуска");
        receipt.setWidth("100%");

        validLayout.forEach(el -> {el.setWidth("100%"); validLayout.setExpandRatio(el,1.0f);});

        // Argument order is the top-to-bottom order of the form.
        layoutForResourceType.addComponents(
                resourceTypeNameChange, resourceSupertype, resourceStatus,
                casNumber, purity, dimensions, irreducibleBalance, resourceStorageType, storageConditions, validTimeLabel, validLayout,
                hasInfiniteShelfLive, validityTypeComboBox,
                prepareTimeLabel,
                preparationLayout, receipt, selectProcessTemplateLabel,
                selectProcessTemplateToCreateProcess, specifiedBlock, nonStandardResourcePrepareDateLabel,
                layoutForButtons);

        // Makes every direct child fill the form width.
        layoutForResourceType.forEach(component -> component.setWidth("100%"));
        layoutForResourceType.setMargin(true);
        layoutForResourceType.setSpacing(true);
        layoutForResourceType.setVisible(true);

        Panel panel = new Panel(layoutForResourceType);
        addResourceTypeWindow.setContent(panel);
        // The content width follows the panel while its height stays undefined, so content taller
        // than the full-size panel is scrolled inside it.
        layoutForResourceType.setSizeUndefined();
        layoutForResourceType.setWidth("100%");
        panel.setSizeFull();

        // Disables both shelf-life inputs while unlimited shelf life is checked and enables them
        // again when it is cleared.
        hasInfiniteShelfLive.addValueChangeListener((Property.ValueChangeListener & Serializable)
                event -> {
                    if (hasInfiniteShelfLive.getValue()) {
                        shelfLiveDays.setEnabled(false);
                        shelfLiveHours.setEnabled(false);
                    } else {
                        shelfLiveDays.setEnabled(true);
                        shelfLiveHours.setEnabled(true);
                    }
                });
        saveButton.addClickListener((Button.ClickListener & Serializable) event -> clickOnSaveButton());


        return addResourceTypeWindow;
    }

    /**
     * Collects every invalid component: number fields failing their validators, a name that is
     * blank after whitespace collapsing, and blank dimensions for prepared or raw materials.
     * ErrorUtils marks them all at once. The method then throws to abort the save, and
     * clickOnSaveButton's catch absorbs the exception.
     */
    private void validationEvent() {

        List<Component> components = new ArrayList<>();

        if (!shelfLiveDays.isValid()) {
            components.add(shelfLiveDays);
        }
        if (!shelfLiveHours.isValid()) {
            components.add(shelfLiveHours);

        }
        if (!preparationDays.isValid()) {
            components.add(preparationDays);
        }
        if (!preparationHours.isValid()) {
            components.add(preparationHours);
        }

        // Runs of whitespace become one space and the ends are trimmed, for example "  a   b "
        // becomes "a b", so spaces alone count as empty.
        String nameValue = resourceTypeNameChange.getValue().replaceAll("\\s+", " ").trim();

        if (nameValue.equals("")){
            components.add(resourceTypeNameChange);
        }

        ResourceSupertype  resourceSupertypeValue = (ResourceSupertype) resourceSupertype.getValue();

        // Dimensions are required only for the two supertypes whose listener branches show that
        // field.
        if (resourceSupertypeValue == ResourceSupertype.PREPARED_MATERIAL || resourceSupertypeValue == ResourceSupertype.RAW_MATERIAL) {

            String dimensionsValue = dimensions.getValue().replaceAll("\\s+", " ").trim();

            if (dimensionsValue.equals("")){
                components.add(dimensions);
            }
        }

        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);

            // The exception carries no message; it only stops clickOnSaveButton before anything is
            // added.
            throw new RuntimeException();
        }
    }

    /**
     * Shows the specified-division block, captioned with the division's name, when the template
     * has a division of type RESOURCE_SELECTION_BLOCK; the first such division is used. A null
     * template or no such division hides the block, which also removes the save-time requirement.
     */
    private void pickProcessTemplate(ProcessTemplate processTemplate) {
        if (processTemplate == null) {
            specifiedBlock.setVisible(false);
        } else {
            Division specifiedDivision =
                    processTemplate.getDivisions().stream().filter(division -> division.getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK).findFirst().orElse(null);

            if (specifiedDivision == null) {
                specifiedBlock.setVisible(false);
            } else {
                specifiedBlock.setVisible(true);
                specifiedBlock.setCaption(specifiedDivision.getName());
            }
        }
    }


    /**
     * Order: required specified division, duplicate name in the group, field validation, presence
     * checks, then the add; the first two return before the grid refresh.
     */
    private void clickOnSaveButton(){

        // A division is demanded only while the block is visible, that is, when the chosen
        // template has a selection block.
        if (specifiedBlock.isVisible() && specifiedBlock.getDivision() == null) {
            Notification.show("Пожалуйста укажите значение " + specifiedBlock.getCaption());
            return;
        }

        // The duplicate check runs before validation, so a clash is reported even when other
        // fields are also invalid.
        if (resourceTypeEditor.isDivGroupContainsResourceType(resourceTypeNameChange.getValue(), divGroup)){
            Notification.show("В этой группе ресурс с таким названием уже существует!");
            return;
        }

        try {
            validationEvent();
            // After validation passes, the name, both preparation fields and a supertype must
            // still be present; otherwise the omitted-parameters message is shown.
            if (!resourceTypeNameChange.isEmpty() && !preparationDays.isEmpty() && !preparationHours.isEmpty() && resourceSupertype.getValue() != null) {

                String shelfLifeDays, shelfLiveHoursValue;
                // Unlimited shelf life sends zeros instead of whatever the disabled fields hold.
                if (hasInfiniteShelfLive.getValue()) {
                    shelfLifeDays = "0";
                    shelfLiveHoursValue = "0";
                }else {
                    shelfLifeDays = shelfLiveDays.getValue().replaceAll("\\u00A0", "");
                    shelfLiveHoursValue = shelfLiveHours.getValue();
                }

                String fullInstructionsText = receipt.getValue();
                // The helper is built from the method text with 256 as its second argument. Its
                // value and the full text are both passed to the editor. An IOException from
                // proceed() is only printed, and the save continues.
                StringHelper helper = new StringHelper(fullInstructionsText, 256);
                try {
                    helper.proceed();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Условие для заполнения свойств ресурса
                ResourceSupertype  resourceSupertypeValue = (ResourceSupertype) resourceSupertype.getValue();

                // Supertypes other than prepared or raw material get a fixed balance of 0.0. For
                // those two, the balance is parsed only when the balance and dimensions fields
                // validate.
                if (resourceSupertypeValue != ResourceSupertype.PREPARED_MATERIAL && resourceSupertypeValue != ResourceSupertype.RAW_MATERIAL) {
                    String trim = shelfLifeDays.replaceAll("\\u00A0", "");

                    addResourceType(trim, shelfLiveHoursValue, helper, 0.0, fullInstructionsText);
                } else if (irreducibleBalance.isValid() && dimensions.isValid()) {
                    // "12.5" parses to 12.5; a NumberFormatException here falls into the catch
                    // below without any message.
                    Double balance = Double.parseDouble(irreducibleBalance.getValue());
                    addResourceType(shelfLifeDays, shelfLiveHoursValue, helper, balance, fullInstructionsText);
                } else {
                    MainResourceBoard.showIncorrectValuesMessage();
                }
            } else {
                MainResourceBoard.showOmmittingParametersMessage();
            }
        } catch(Exception e) {
            // ошибки валидации уже показаны пользователю
        }
        // Runs after a successful add and after any caught failure, so the grid is rebuilt even
        // when nothing was saved.
        resourceBoard.resourceTypeGrid.removeAllColumns();
        resourceBoard.fillResourceTypeGrid();
    }

    /**
     * Sends the name and dimensions in collapsed, trimmed form and the other values as entered,
     * then closes the window. If the editor throws, the window stays open and the exception
     * reaches the catch in clickOnSaveButton.
     */
    private void addResourceType(String shelfLifeDays, String shelfLiveHoursValue, StringHelper helper, Double balance, String fullInstructionsText) {
        resourceTypeEditor.setMasterUser(masterUser);
        resourceTypeEditor.addNewResourceType(resourceTypeNameChange.getValue().replaceAll("\\s+", " ").trim(),
                divGroup,
                shelfLifeDays,
                shelfLiveHoursValue,
                preparationDays.getValue(),
                preparationHours.getValue(),
                (ResourceSupertype) resourceSupertype.getValue(),
                (ResourceTypeStatus) resourceStatus.getValue(),
                helper.getValue(),
                (ResourceStorageType) resourceStorageType.getValue(),
                selectProcessTemplateToCreateProcess.getProcessTemplate(),
                nonStandardResourcePrepareDateLabel.getValue(),
                specifiedBlock.getDivision(),
                (ValidityCheckType) validityTypeComboBox.getValue(),
                balance,
                dimensions.getValue().replaceAll("\\s+", " ").trim(),
                casNumber.getValue(),
                (Purity) purity.getValue(),
                (StorageCondition) storageConditions.getValue(),
                fullInstructionsText
        );
        addResourceTypeWindow.close();
    }

    /**
     * Stored for the next save; set it before the user saves so the editor does not get null.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
