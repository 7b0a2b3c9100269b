/*
 * Builds a tabbed Vaadin form for creating or editing a resource installation and saves it after a
 * confirmation dialog. The constructor fixes the installation, its resource type and storage
 * position, and attach runs prepareView. prepareView lays out the fields for the type's supertype,
 * adds the expiration, instruction, process-info and optional dependency tabs, binds the bean, and
 * applies role-based locks through canAccess. The save button runs validationEvent, the dependency
 * and expiration checks, then showSaveDialog, whose confirm action copies form values onto the
 * installation, saves it, may start a creation process and writes an audit entry. After saving,
 * the host window is closed, or, when closing is turned off, the form is locked and a tasks tab is
 * added.
 */
package ru.selreria.odgassist.v3.view.resource_view.lims;

import com.vaadin.data.Property;
import com.vaadin.data.Validator;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.validator.NullValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.od.odg_assist.resource_type_process_ui.OperationsAdderInterface;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypesSettingsImpl;
import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.RequiredCloseWindow;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;
import ru.selreria.odgassist.v3.view.resource_view.lims.expiration.ExpirationEdit;

/**
 * Callers create the editor, pass the host window through setWindow and may call
 * setCloseWindowAfterSave before attaching it, because attach builds the whole form and the save
 * action reads both settings.
 */
public class ResourceInstallationEditor extends VerticalLayout {
    private static final Logger logger = LoggerFactory.getLogger(ResourceInstallationEditor.class);
    //Установка
    private ResourceInstallation resourceInstallation;
    /**
     * Type the form is built around: it decides the supertype layout, the purity preselection, the
     * instructions, the dependency tab and the div group written on save, even after the type
     * combo is changed.
     */
    private ResourceType installationResourceType;
    /**
     * Position preselected in the storage combo in prepareView.
     */
    private ResourceStoragePosition storagePosition;
    /**
     * Read from the session in prepareView; it stays null if that lookup throws, and canAccess
     * then applies no locks. startProcess and the audit calls also use it.
     */
    private MasterUser masterUser;
    //Основной контейнер
    private final TabSheet tabSheet = new TabSheet();
    private final GridLayout gridLayout = new GridLayout();
    private final VerticalLayout mainSettingsVeriVerticalLayout = new VerticalLayout();
    private final VerticalLayout expireVerticalLayout = new VerticalLayout();
    //Основные настройки компоненты begin
    private final DateField installationDate = new DateField("Дата установки");
    private final DateField lastQualificationDate = new DateField("Дата следующей квалификации");
    private final ComboBox resourceStoragePosition = new ComboBox("Место хранения");
    private final ComboBox resourceType = new ComboBox("Тип ресурса");
    private final TextField currentValueTextField = new TextField("Начальное значение");
    private final TextField dimensions = new TextField("Единицы измерения");
    private final ComboBox developer = new ComboBox("Производитель");
    private final ComboBox nameOfResource = new ComboBox("Наименование");
    private final TextField serialNumber = new TextField("Серийный номер");
    private final TextArea notes = new TextArea("Примечание");
    private final TextField activeMaterial = new TextField("Количественное содержание, %");
    private final TextField waterComponent = new TextField("Содержание влаги,%");
    private final ComboBox purity = new ComboBox("Степень чистоты");
    private final TextField hardwareConverterName = new TextField("Имя драйвера");
    private final TextField hardwareAddress = new TextField("Адрес устройства");
    private final DateField actualityDate = new DateField("Годен до");
    private final TextArea instructionTextArea = new TextArea();
    private final Label processInstanceLabel = new Label();
    //Основные настройки компоненты end

    private final Button saveButton = new Button("Сохранить");
    private Window window;
    //Режим редактирования
    private Boolean editMode= false;
    /**
     * Created only when the type has preparation sources and the process service returns
     * information for this installation; while it is null the save path skips the dependency check
     * and allResourceSelected returns true.
     */
    private ResourceTypesSettingsImpl resourceTypesSettings;
    /**
     * Expiration edited in the expiration tab for non-equipment types and written onto the
     * installation by the confirm action; it stays null for equipment.
     */
    private Expiration expiration;
    /**
     * Set only for non-equipment types; the save listener and canAccess call into it.
     */
    private ExpirationEdit expirationEdit;
    /**
     * True closes the host window after a successful save; false keeps it open, locks the settings
     * and adds the tasks tab.
     */
    private Boolean closeWindowAfterSave = true;
    private VerticalLayout instructionsLayout;
    /**
     * Observer handed over through setObserver of the operations adder; it is notified with null
     * arguments when the additional-resources window closes.
     */
    private Observer newElementsObserver;

    /**
     * An installation with an id is reloaded through the resource service, so the form edits the
     * stored state rather than the passed object; one without an id is used as given. The
     * validators are attached here, before attach builds the layout.
     */
    public ResourceInstallationEditor(ResourceInstallation resourceInstallation, ResourceType installationResourceType, ResourceStoragePosition resourceStoragePosition) {
        //Если у установки есть ид, это отредактированная установка - берём её из базы, иначе - новая
        if (resourceInstallation.getId() != null) {
            this.resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
        } else {
            this.resourceInstallation = resourceInstallation;
        }
        this.installationResourceType = installationResourceType;
        this.storagePosition = resourceStoragePosition;


        // The false argument makes the validator reject a null value with the message shown.
        currentValueTextField.addValidator(new NullValidator("Укажите значение",false));
        // Accepts a positive integer or a decimal with a dot or comma, e.g. "12", "12,75" and
        // "0.0". It rejects a bare "0", a leading zero such as "07", and a minus sign, because a
        // leading 0 must be followed by a fraction.
        currentValueTextField.addValidator(new RegexpValidator("^([0]([.,]\\d+)|[1-9]\\d*)([.,]\\d+)?$", "Проверьте значение"));

        notes.setMaxLength(250);
        // The validator accepts lengths from 0 to 249 and, through its last argument, a null
        // value.
        notes.addValidator(new StringLengthValidator("Длинна строки должна быть меньше 250 символов", 0, 249, true));
    }

    public ResourceInstallationEditor(ResourceInstallation resourceInstallation, ResourceType installationResourceType, ResourceStoragePosition resourceStoragePosition, Boolean editMode) {
        this(resourceInstallation, installationResourceType,resourceStoragePosition);
        // editMode is set after the delegating constructor and before attach, which is when
        // prepareView and canAccess read it.
        this.editMode = editMode;
    }

    @Override
    public void attach() {
        super.attach();
        // Runs on attach because prepareView calls getSession and getUI, which return the session
        // and UI only once the component is attached.
        prepareView();
    }

    /**
     * Обновляет основные настройки
     * @param type
     */
    private void updateValues(ResourceType type) {
        // Dimensions come from the type only when it has a non-empty unit; the field is unlocked
        // just for setValue and then locked again, so the unit cannot be typed over.
        if(type.getDimensions() != null && !type.getDimensions().equals("")) {
            dimensions.setReadOnly(false);
            dimensions.setValue(type.getDimensions());
            dimensions.setReadOnly(true);
        }
        if(type.getPurity()== null){
            purity.setValue(type.getPurity());
        }
    }

    /**
     * проверка сохранения зависимостей
     * @return
     */
    public Boolean allResourceSelected(){
        // Returns true when there is no dependency tab, so only an existing tab can report
        // unfinished write-offs.
        if(resourceTypesSettings != null){
            return resourceTypesSettings.isAllSelected();
        }
        return true;
    }
    public void prepareView() {
        // Ids are set first so every field carries its DOM id from the start.
        createElementsIds();
        setSpacing(true);
        setMargin(true);

        try {
            // A failure to read the master user is only logged, leaving masterUser null.
            masterUser = MainView.getMasterUser(getSession());
        } catch (Exception ignored) {
            logger.info("test");
        }
        addComponent(tabSheet);
        addComponent(saveButton);
        setHeight("100%");
        // The tab sheet takes all height left over by the save button.
        setExpandRatio(tabSheet, 1f);
        tabSheet.setHeight("100%");

        ResourceSupertype resourceSupertype = installationResourceType.getResourceSupertype();

        //Основные настройки. Главный layout, заполняем его компонентами begin
        prepareGridLayoutByResourceSuperType(resourceSupertype);
        // Both combos are filled from the type's div group; the type combo lists only types with
        // the installation's current supertype.
        prepareResourceStoragePosition(installationResourceType.getDivGroup());
        prepareResourceType(installationResourceType.getDivGroup());
        preparePurity();
        mainSettingsVeriVerticalLayout.setSpacing(true);
        tabSheet.addTab(mainSettingsVeriVerticalLayout, "Основные настройки");
        //Основные настройки. Главный layout, заполняем его компонентами end

        //Настройка срока годности, начало
        tabSheet.addTab(prepareExpireLayout(resourceInstallation), "Настройка сроков годности");
        //Настройка срока годности, конец

        //Инструкция компонента
        instructionsLayout = prepareInstructionsLayout(installationResourceType);
        // The layout is kept in a field, and its text area is refreshed later by the type combo
        // listener.
        tabSheet.addTab(instructionsLayout, "Инструкция");
        //Инструкция компонента окончание

        //информация о процессе
        tabSheet.addTab(prepareProcessInfoLayout(), "Информация о процессе");
        //информация о процессе конец
        if(!installationResourceType.getPreparationResourceTypeSources().isEmpty()) {
            // The dependency tab appears only when the type lists preparation sources and the
            // process service finds information for this installation.
            boolean empty = DefaultService.getProcessManagementService().findInformationByInstallation(resourceInstallation).isEmpty();
            if(!empty) {
                resourceTypesSettings = new ResourceTypesSettingsImpl(resourceInstallation, installationResourceType.getPreparationResourceTypeSources());
                ApplicationContext applicationContext = DefaultService.getApplicationContext();
                // The adder lets the dependency tab open a resource board for this installation in
                // a modal window. One board instance, created with the adder, is reused by every
                // showWindow call and receives the default division task through setDivisionTask.
                resourceTypesSettings.setOperationsAdderInterface(new OperationsAdderInterface() {
                    MainResourceBoard mainResourceBoard = new MainResourceBoard(applicationContext, "true");

                    @Override
                    public void showWindow() {
                        mainResourceBoard.setOperatingInstallation(resourceInstallation);
                        Window showWindow = new Window(I18nSupport.i18n_str("настроика.дополнительных.ресурсов"));
                        showWindow.setModal(true);
                        showWindow.setWidth("90%");
                        showWindow.setHeight("90%");
                        showWindow.setContent(mainResourceBoard);
                        showWindow.addCloseListener((Window.CloseListener & Serializable) e -> {
                            // Closing the board window notifies the observer stored by
                            // setObserver, with null arguments.
                            newElementsObserver.update(null, null);
                        });
                        getUI().addWindow(showWindow);
                    }

                    @Override
                    public void setDivisionTask(DivisionTask divisionTask) {
                        mainResourceBoard.setDefaultDivisionTask(divisionTask);
                    }

                    @Override
                    public void setObserver(Observer observer){
                        newElementsObserver = observer;
                    }
                });
                tabSheet.addTab(resourceTypesSettings, "Списание зависимостей");
                resourceTypesSettings.setSizeFull();
            }
        }
        //Блокируем закрытие окна во время списания.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable)e -> {
            // While the dependency tab is selected the host window cannot be closed, and selecting
            // any other tab makes it closable again. Nothing happens until setWindow has supplied
            // a window.
            Component selectedTab = tabSheet.getSelectedTab();
            if(selectedTab != null){
                boolean b = selectedTab instanceof ResourceTypesSettingsImpl;
                if(b){
                    if(window != null) {
                        window.setClosable(false);
                    }
                }else{
                    if(window != null) {
                        window.setClosable(true);
                    }
                }
            }
        });
        try {
            // Binds the editor's field members to the installation's properties without buffering,
            // so edits go straight into the bean; a binding failure is only logged.
            BeanFieldGroup.bindFieldsUnbuffered(resourceInstallation, this);
        }catch (Exception ignored){
            logger.info("test");
        }
        prepareDeveloperComboBox();
        // The name combo is filled after binding, so the type name is filled in only when the
        // installation has no usable name.
        prepareNameOfResourceComboBox(installationResourceType);
        //Присваиваем текущее значение
        if (editMode) {
            // The stored number is shown with a comma, e.g. 12.5 becomes "12,5", which the regex
            // accepts and the confirm action turns back into a dot.
            currentValueTextField.setValue(String.valueOf(resourceInstallation.getCurrentValue()).replace(".", ","));

            List<ResourceOperation> resourceOperations = DefaultService.getResourceManagementService().getResourceOperations(resourceInstallation);
            // Once operations exist for the installation, its start value can no longer be
            // changed.
            currentValueTextField.setReadOnly(!resourceOperations.isEmpty());
        }else{
            // A new installation starts at "0.0", which passes the regex.
            currentValueTextField.setValue("0.0");
        }

        // The passed position is used unless it is null while the installation already has one, in
        // which case the bound value stays.
        if(storagePosition != null || resourceInstallation.getResourceStoragePosition() == null) {
            resourceStoragePosition.setValue(storagePosition);
        }

        // Same rule as for the storage position: the passed type replaces the bound one unless it
        // is null and the installation already has a type.
        if(installationResourceType != null || resourceInstallation.getResourceType() == null) {
            resourceType.setValue(installationResourceType);
        }

        // Applies the type's dimensions after binding and after the type combo has been set.
        updateValues(installationResourceType);

        // Float converters turn the text of the two percentage fields into Float values for the
        // bound properties.
        waterComponent.setConverter(Float.class);
        activeMaterial.setConverter(Float.class);

        //общее событие сохранения
        saveButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            // Each check aborts by returning or by throwing a RuntimeException, which the catch at
            // the end only logs, so no dialog opens. The order is: field validation, dependency
            // write-offs, saving the expiration editor, the expiration-type check, then the
            // long-expiry warning.
            try{
                validationEvent();
                if(resourceTypesSettings != null ) {
                    if(!resourceTypesSettings.isAllSelected()){
                        Notification.show("Не указано списание для всех зависимых ресурсов. Перейдите на вкладку Списание зависимостей");
                        return;
                    }
                }

                if(expirationEdit != null) {
                    // The expiration editor saves its state before the check below reads the
                    // installation's expiration.
                    expirationEdit.saveEvent(false);
                }

                // A missing or UNDEFINED expiration blocks saving for every supertype except
                // EQUIPMENT.
                if(resourceInstallation.getExpiration() == null || resourceInstallation.getExpiration().getExpirationType() == ExpirationTypeEnum.UNDEFINED) {
                    if (resourceInstallation.getResourceType().getResourceSupertype() != ResourceSupertype.EQUIPMENT) {
                        Notification.show("Настройте сроки годности");
                        throw new RuntimeException("");
                    }
                }

                if(resourceInstallation.getExpiration() != null) {
                }

                VerticalLayout additionalLayout = new VerticalLayout();
                // When the actuality date lies more than the configured number of years from now,
                // a warning line is added to the dialog; otherwise the dialog gets an empty
                // layout.
                if(expireDateToLong(resourceInstallation)){
                String labelValue = String.format("Очень большой срок годности: годен до %s. Вы уверены?", DefaultService.getDateFormatClass().format(resourceInstallation.getActualityDate()));
                    Label label = new Label(labelValue);
                    additionalLayout.addComponent(label);
                }
                // Nothing is stored until the user confirms in the dialog.
                showSaveDialog(additionalLayout);
            }catch (RuntimeException e){
                logger.info("Validation failed", e);
            }
        });



        //Доступ по ТА
        canAccess(masterUser);
    }

    /**
     * Does nothing without a master user or outside edit mode. In edit mode it locks the
     * expiration tab, the installation date and the start value by role and by whether operations
     * exist for the installation, and it shows a notice to users without the required role.
     */
    private void canAccess(MasterUser masterUser) {
        if(masterUser != null ) {
            //Если режим редактирования
                /*
                если суперадмин или лимс
                    можно всё
                если просто сотрудник
                    нельзя ничего менять
                 */
            if (editMode) {
                // Only an absolute superuser or a user holding a LIMS role may edit expirations
                // and the installation date.
                boolean masterUserIsLimsOrSuperUser = masterUser.getAbsoluteSuperUser() || DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.LIMS);
                expireVerticalLayout.setEnabled(masterUserIsLimsOrSuperUser);

                if (resourceInstallation.getId() != null) {
                    //Установку редактировать нельзя, если на неё список операций не пустой
                    List<ResourceOperation> resourceOperations = DefaultService.getResourceManagementService().getResourceOperations(resourceInstallation);
                    // For example, a LIMS user editing an installation that has two operations
                    // gets a disabled installation date, because the operation list is not empty.
                    installationDate.setEnabled(masterUserIsLimsOrSuperUser && resourceOperations.isEmpty());
                    Expiration expiration = resourceInstallation.getExpiration();

                    if(expiration != null){
                        //Едитить менеджера годности можно, только если не выбран вариант годности от производителя
                        //Если есть операции, его тоже нельзя редактировать
                        if(expiration.getExpirationType() != ExpirationTypeEnum.DETERMINED_BY_THE_MANUFACTURER) {
                            // This keeps the role result from above, so only a LIMS user or
                            // superuser edits expirations, and only when no operations exist.
                            expireVerticalLayout.setEnabled(masterUserIsLimsOrSuperUser && resourceOperations.isEmpty());
                        }else{
                            //Если есть операции, то выбирать вариант годности от производителя нельзя
                            if(!resourceOperations.isEmpty()) {
                                // Only the type selector inside the expiration editor is disabled
                                // here; the tab itself keeps the enablement set by the role check.
                                expirationEdit.setExpirationTypeEnabled(false);
                            }
                        }
                    }else{
                        expireVerticalLayout.setEnabled(masterUserIsLimsOrSuperUser && resourceOperations.isEmpty());
                    }
                    //"Начальное значение" доступно только когда нет операций
                    currentValueTextField.setEnabled(resourceOperations.isEmpty());
                    if (!resourceOperations.isEmpty()) {
                        // The caption suffix tells the user why the date is locked.
                        String s = " (редактирование запрещено — есть операции)";
                        installationDate.setCaption(installationDate.getCaption() + s);
                    }
                } else {
                    // For an installation without an id, the operation list is not looked up and
                    // only the role decides.
                    installationDate.setEnabled(masterUserIsLimsOrSuperUser);
                }

                if (!masterUserIsLimsOrSuperUser) {
                    // The notice goes above the tab sheet, and ContentMode.HTML makes the <br>
                    // render as a line break.
                    addComponentAsFirst(new Label("Вы не можете редактировать сроки." +
                            "<br> Редактирование сроков доступно только администраторам.", ContentMode.HTML));
                }
                if (resourceInstallation.getActualityDate() == null) {
                    // Without an actuality date the expiration tab is enabled whatever the checks
                    // above decided, so a date can still be entered.
                    expireVerticalLayout.setEnabled(true);
                }
            }
        }
    }

    /**
     * Runs checkRequiredFields first, then collects every invalid field for the supertype: the
     * start value for non-equipment, the actuality date for equipment, and the installation date
     * always. It shows them together and throws to stop the save listener.
     */
    private void validationEvent() {
        checkRequiredFields();
        List<Component> components = new ArrayList<>();
        // Equipment has no start value, so its actuality date is checked instead.
        if (resourceInstallation.getResourceType().getResourceSupertype() != ResourceSupertype.EQUIPMENT) {
            if (!currentValueTextField.isValid()) {
                components.add(currentValueTextField);
            }
        }else {
            if (!actualityDate.isValid()) {
                components.add(actualityDate);
            }
        }
        if (!installationDate.isValid()) {
            components.add(installationDate);
        }
        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            // All invalid fields are highlighted at once before the exception aborts the save.
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }
    }

    /**
     * validate throws EmptyValueException for a required field left empty, and its message is the
     * required error set in prepareGridLayoutByResourceSuperType. Other invalid values raise
     * InvalidValueException, which is unchecked, passes through here, and is still caught by the
     * save listener.
     */
    private void checkRequiredFields(){
        try {
            ResourceSupertype resourceSupertype = resourceInstallation.getResourceType().getResourceSupertype();
            switch (resourceSupertype){
                case RAW_MATERIAL: {
                    nameOfResource.validate();
                    currentValueTextField.validate();
                    dimensions.validate();
                    waterComponent.validate();
                    break;
                }
                case FEED_MEDIA:
                case PREPARED_MATERIAL:{
                    nameOfResource.validate();
                    currentValueTextField.validate();
                    dimensions.validate();
                    break;
                }
                case EQUIPMENT:{
                    nameOfResource.validate();
                    break;
                }
                default:{
                    break;
                }
            }
        }catch (Validator.EmptyValueException e){
            // Shows the message of the first empty field, e.g. "Заполните Наименование", then
            // aborts.
            Notification.show(e.getLocalizedMessage());
            throw new RuntimeException();
        }
    }

    /**
     * Compares the absolute distance between the installation's actuality date and now, in whole
     * days, with the year limit. For example, a date 4000 days away exceeds 10 × 365 = 3650 and
     * returns true, and so does a date 4000 days in the past. The actuality date must not be null,
     * since getTime is called on it.
     */
    public boolean expireDateToLong(ResourceInstallation resourceInstallation){
        Date actualityDate = resourceInstallation.getActualityDate();
        Date currentDate = new Date();
        long diffInMillies = Math.abs(actualityDate.getTime() - currentDate.getTime());
        long diff = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
        int maxYearCount =10;
        try{
             // The property ru.od.max_year_count replaces the default of 10; if it is missing or
             // not a number, parseInt throws and the default stays.
             maxYearCount = Integer.parseInt(DefaultService.getApplicationContext().getEnvironment().getProperty("ru.od.max_year_count"));
        }catch (Exception ignore){
            logger.info("test");
        }
        // Years are counted as 365 days each, so leap days are ignored.
        return diff > maxYearCount * 365L;
    }

    /**
     * The given layout is the extra dialog content, either empty or the long-expiry warning. The
     * confirm action runs all the writes in a fixed order: copy form values, save, start process,
     * audit, then close the window or switch to task mode.
     */
    private void showSaveDialog(VerticalLayout verticalLayout) {
        // Whether the installation is new is decided before the dialog opens, and the audit branch
        // after saving relies on this value.
        boolean newInstallation = resourceInstallation.getId() == null;
        String windowCaption;
        if(newInstallation){
            windowCaption = "Вы уверены, что хотите создать установку?";
        }else{
            windowCaption = "Вы уверены, что хотите изменить установку?";
        }
        ConfirmWindow confirmWindow = new ConfirmWindow(windowCaption, verticalLayout,
                (Button.ClickListener & Serializable)confirm -> {
                    //Устанавливаем выбранное значение типа ресурса и сохраняем выбранную установку
                    ResourceType resourceTypeValue = (ResourceType) resourceType.getValue();
                    // The div group comes from the type the editor was built for, while the type
                    // itself comes from the combo.
                    this.resourceInstallation.setDivGroup(installationResourceType.getDivGroup());
                    this.resourceInstallation.setResourceStoragePosition((ResourceStoragePosition) resourceStoragePosition.getValue());
                    this.resourceInstallation.setResourceType(resourceTypeValue);
                    //Установка значения годности
                    this.resourceInstallation.setExpiration(expiration);
                    //Установка текущего значения
                    this.resourceInstallation.setCurrentValue(Double.valueOf(currentValueTextField.getValue().replace(",", ".")));
                    // A purity is stored only for supertypes other than EQUIPMENT and
                    // PREPARED_MATERIAL; those two always get null.
                    if (installationResourceType.getResourceSupertype() != ResourceSupertype.EQUIPMENT && installationResourceType.getResourceSupertype() != ResourceSupertype.PREPARED_MATERIAL) {
                        Purity value = (Purity) purity.getValue();
                        // Nothing is selected when the type has no purity and none was picked;
                        // that, like a purity with no id, is stored as no purity.
                        if (value == null || value.getId() == null) {
                            this.resourceInstallation.setPurity(null);
                        } else {
                            this.resourceInstallation.setPurity(value);
                        }
                    } else {
                        this.resourceInstallation.setPurity(null);
                    }

                    // The accessed field user is set only when the chosen type has no creation
                    // process template.
                    if (resourceTypeValue.getProcessTemplateForCreationRegistration() == null) {

                        // This local master user exists only inside the if block; the audit calls
                        // below use the field read in prepareView.
                        MasterUser masterUser = MainView.getMasterUser(getSession());
                        if (masterUser != null) {
                            FieldUser accessedUser = masterUser.getAccessedUser();
                            if (accessedUser != null) {
                                this.resourceInstallation.setFieldUser(accessedUser);
                            }
                        }
                    }

                    // The save must come before startProcess, which reloads the installation by
                    // its id.
                    DefaultService.getResourceManagementService().save(resourceInstallation);
                    //создание процесса
                    startProcess(this.resourceInstallation);

                    if(newInstallation) {
                        //Сохранение в аудите создание установки
                        DefaultService.getAuditTrailService().createResourceInstallation(this.resourceInstallation, masterUser.toString());
                    }else{
                        DefaultService.getAuditTrailService().changeResourceInstallation(this.resourceInstallation, masterUser.toString());
                    }

                    if (window != null) {
                        // Clearing the required-close flag lets a RequiredCloseWindow close after
                        // a successful save.
                        if (window instanceof RequiredCloseWindow) {
                            ((RequiredCloseWindow) window).setRequiredClose(false);
                        }
                        if (closeWindowAfterSave) {
                            window.close();
                        }else{
                            // When the window stays open, both settings layouts are disabled and a
                            // tasks tab for the creation process is added.
                            mainSettingsVeriVerticalLayout.setEnabled(false);
                            expireVerticalLayout.setEnabled(false);
                            addDivisionTasksToTabSheet();
                        }
                    }
                },
                (Button.ClickListener & Serializable)cancel -> {
                });
        // Cancel does nothing and leaves the form as it was; the dialog is added to the current
        // UI.
        UI.getCurrent().addWindow(confirmWindow);
    }

    /**
     * Returns the process template's name in a caption, or a notice when the type is null or has
     * no template.
     */
    private String getProcessTemplateStringFromResourceType(ResourceType resourceType){
        String value = "";
        if(resourceType != null && resourceType.getProcessTemplateForCreationRegistration() != null)
        {
            value = String.format("Шаблон процесса: %s", resourceType.getProcessTemplateForCreationRegistration().getName());
        }
        else
        {
            value = "Не настроен процесс для данного ресурса";
        }
        return value;
    }

    private void updateProcessInstanceLabel(ResourceType resourceType){
        String processTemplateStringFromResourceType = getProcessTemplateStringFromResourceType(resourceType);
        // setStyleName replaces every style with the yellow one when there is no template;
        // removeStyleName drops only that style when one exists.
        String backColorYellow = "backColorYellow";
        if(resourceType != null && resourceType.getProcessTemplateForCreationRegistration() != null){
            processInstanceLabel.removeStyleName(backColorYellow);
        }else{
            processInstanceLabel.setStyleName(backColorYellow);
        }
        processInstanceLabel.setValue(processTemplateStringFromResourceType);
    }

    private VerticalLayout prepareProcessInfoLayout() {
        VerticalLayout processInfoVerticalLayout = new VerticalLayout();
        // Starts from the installation's own type; the type combo listener refreshes the label
        // when the type changes.
        ResourceType resourceType = resourceInstallation.getResourceType();
        updateProcessInstanceLabel(resourceType);
        processInfoVerticalLayout.addComponent(processInstanceLabel);
        return processInfoVerticalLayout;
    }

    /**
     * Starts a process only for a new installation whose type has a creation template. It reloads
     * the saved installation by id so the process gets the stored entity.
     */
    private void startProcess(ResourceInstallation resourceInstallation) {
        ResourceType resourceType = resourceInstallation.getResourceType();
        if(resourceType.getProcessTemplateForCreationRegistration() != null && !editMode) {
            ResourceInstallation reload = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
            String serialNumber = reload.getSerialNumber();
            // Batch name is the type name plus the serial number, or plus the current formatted
            // date and time when there is no serial; e.g. type "X" with serial "17" gives "X 17".
            String batch = resourceType.getName()+" "+ ((serialNumber != null)?serialNumber:DefaultService.getDateTimeFormatClass().format(new Date()));
            DefaultService.getProcessManagementService().startNewProcess(resourceType.getProcessTemplateForCreationRegistration(), batch, masterUser, reload);
        }
    }

    /**
     * Returns "Нет инструкции" when the type is null or its instruction text is null or empty.
     */
    private String getInstructionsTextFromResourceType(ResourceType resourceType){
        String instructionsText = "";
        if (resourceType != null && resourceType.getInstructionsText() != null && !resourceType.getInstructionsText().isEmpty()) {
            // StringHelper receives the text and 256; if readText throws, the raw instruction text
            // of the installation's current type is shown instead.
            StringHelper helper = new StringHelper(resourceType.getInstructionsText(), 256);
            String value = "";
            try {
                value = helper.readText();
            } catch (Exception ex) {
                value = this.resourceInstallation.getResourceType().getInstructionsText();
            }
            instructionsText = value;
        } else {
            instructionsText = "Нет инструкции";
        }
        return instructionsText;
    }

    private void updateInstructionsTextFieldValue(ResourceType resourceType){
        // The area is unlocked only for setValue and locked again, so users cannot change the
        // instructions.
        instructionTextArea.setReadOnly(false);
        instructionTextArea.setValue(getInstructionsTextFromResourceType(resourceType));
        instructionTextArea.setReadOnly(true);
    }

    private VerticalLayout prepareInstructionsLayout(ResourceType resourceType) {
        VerticalLayout verticalLayout = new VerticalLayout();
        // This first value is replaced by updateInstructionsTextFieldValue below, which also makes
        // the area read-only; the expand ratio lets the area fill the tab.
        instructionTextArea.setValue(getInstructionsTextFromResourceType(resourceType));
        verticalLayout.addComponent(instructionTextArea);
        verticalLayout.setWidth("100%");
        verticalLayout.setHeight("100%");
        instructionTextArea.setWidth("100%");
        instructionTextArea.setHeight("100%");
        updateInstructionsTextFieldValue(resourceType);
        instructionTextArea.setRows(10);
        verticalLayout.setExpandRatio(instructionTextArea, 1f);
        return verticalLayout;
    }


    private void preparePurity() {
        // Offers every purity from the service, forbids the empty choice, and preselects the
        // type's purity when it has one.
        purity.addItems(DefaultService.getResourceManagementService().getAllPurity());
        purity.setNullSelectionAllowed(false);
        if(this.installationResourceType.getPurity()!=null){
            purity.setValue(this.installationResourceType.getPurity());
        }
    }

    /**
     * Подготавливаем поле мест хранения
     *
     * @param divGroup
     */
    private void prepareResourceStoragePosition(DivGroup divGroup) {
        // Only storage positions of the given div group are offered, and the empty choice is not
        // allowed.
        List<ResourceStoragePosition> resourceStoragePositions = DefaultService.getResourceManagementService().getResourceStoragePositions(divGroup);
        resourceStoragePosition.addItems(resourceStoragePositions);
        resourceStoragePosition.setNullSelectionAllowed(false);
    }

    /**
     * Подготавливаем поле типов ресурсов
     *
     * @param divGroup
     */
    private void prepareResourceType(DivGroup divGroup) {
        // Keeps types with a supertype equal to the installation's current type, so the combo
        // never offers a change of supertype; the installation must already have a type.
        List<ResourceType> resourceTypes = DefaultService.getResourceManagementService().getResourceTypes(divGroup)
                .stream()
                .filter(a -> a.getResourceSupertype() != null)
                //Отбираем только типы с тем же суперисипом, что и у установки
                .filter(a -> a.getResourceSupertype() == this.resourceInstallation.getResourceType().getResourceSupertype())
                .collect(Collectors.toList());
        resourceType.addItems(resourceTypes);
        resourceType.setNullSelectionAllowed(false);

        //При смене типа ресурса обновляем чистоту, инструкцию, информацию о процессе и основные настройки
        resourceType.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            // Refreshes what depends on the type: the installation's purity, only when the new
            // type defines one, then the instructions, the process label and the dimensions.
            ResourceType value = (ResourceType)valueChangeEvent.getProperty().getValue();
            if(value.getPurity() != null ){
                this.resourceInstallation.setPurity(value.getPurity());
            }
            updateInstructionsTextFieldValue(value);
            updateProcessInstanceLabel(value);
            updateValues(value);
        });
    }


    /**
     * For example, the caption "Единицы измерения" gives "Заполните Единицы измерения".
     */
    private String createRequiredError(Component component){
        return "Заполните "+component.getCaption();
    }
    /**
     * The name is always required. Other required fields and the layout depend on the supertype,
     * the type combo is shown only to privileged users, and the installation date gets minute
     * precision for feed media and prepared material.
     */
    private void prepareGridLayoutByResourceSuperType(ResourceSupertype resourceSupertype) {
        gridLayout.setSpacing(true);
        mainSettingsVeriVerticalLayout.addComponent(nameOfResource);
        nameOfResource.setRequired(true);
        nameOfResource.setRequiredError(createRequiredError(nameOfResource));
        // RAW_MATERIAL and FEED_MEDIA share the grid view, but only raw material also requires the
        // moisture field; PREPARED_MATERIAL uses a single row; EQUIPMENT requires nothing beyond
        // the name.
        switch (resourceSupertype) {
            case RAW_MATERIAL: {
                requireTextField(currentValueTextField);
                requireTextField(dimensions);
                requireTextField(waterComponent);
                prepareViewRawMaterial();
                break;
            }
            case FEED_MEDIA: {
                requireTextField(currentValueTextField);
                requireTextField(dimensions);
                prepareViewRawMaterial();
                break;
            }
            case PREPARED_MATERIAL: {
                requireTextField(currentValueTextField);
                requireTextField(dimensions);
                prepareViewPreparedMaterial();
                break;
            }
            case EQUIPMENT: {
                prepareViewEquipment();
                break;
            }
            default:
                break;
        }
        MasterUser masterUser = MainView.getMasterUser(getSession());
        // Only absolute superusers and LIMS users see the type combo, so only they can change the
        // installation's type.
        boolean allowEditResourceType = masterUser.getAbsoluteSuperUser() || DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.LIMS);
        if (allowEditResourceType) {
            mainSettingsVeriVerticalLayout.addComponent(resourceType);
        }
        mainSettingsVeriVerticalLayout.addComponent(notes);
        mainSettingsVeriVerticalLayout.addComponent(installationDate);
        switch (resourceInstallation.getResourceType().getResourceSupertype()) {
            case FEED_MEDIA:
            case PREPARED_MATERIAL: {
                installationDate.setResolution(Resolution.HOUR);
                // The later setResolution call is the one in effect, so these dates carry minutes,
                // matching the format dd.MM.yyyy HH:mm.
                installationDate.setResolution(Resolution.MINUTE);
                installationDate.setDateFormat("dd.MM.yyyy HH:mm");
                break;
            }
            default:
                break;
        }
        // The installation date must not be null for any supertype.
        installationDate.addValidator(new NullValidator("укажите значение", false));

        ResourceInstallationEditorUtils.setMaxWidth(mainSettingsVeriVerticalLayout);
    }
    /**
     * Marks any given text field required, with the "Заполните <caption>" message shown when it is
     * left empty.
     */
    private void requireTextField(TextField dimensions) {
        dimensions.setRequired(true);
        dimensions.setRequiredError(createRequiredError(dimensions));
    }

    /**
     * Подготавливаем combobox
     * Заполняем значениями и настраиваем
     */
    private void prepareDeveloperComboBox() {
        List<String> developersList = new ArrayList<>();
        ResourceInstallationEditorUtils utils = new ResourceInstallationEditorUtils();
        utils.prepareComboBox(developersList, developer);
        // Adds the manufacturers already recorded for this type after the helper has been given
        // the list and combo; new items are allowed, so an unlisted manufacturer can be typed in.
        developersList.addAll(DefaultService.getResourceManagementService().getUniqueResourceManufacturers(this.installationResourceType));
        developer.addItems(developersList);
        developer.setNewItemsAllowed(true);
    }

    private void prepareNameOfResourceComboBox(ResourceType resType) {
        List<String> nameOfResourceList = new ArrayList<>();
        ResourceInstallationEditorUtils utils = new ResourceInstallationEditorUtils();
        utils.prepareComboBox(nameOfResourceList, nameOfResource);
        List<String> uniqueResourceNames = DefaultService.getResourceManagementService().getUniqueResourceNames(resType);
        nameOfResourceList.addAll(uniqueResourceNames);
        nameOfResource.addItems(nameOfResourceList);
        //Если имя ресурса пустое, подставляем имя типа ресурса
        if( resourceInstallation.getNameOfResource() == null || resourceInstallation.getNameOfResource().isEmpty() || resourceInstallation.getNameOfResource().replaceAll("\\s+"," ").trim().equals("")){
            String resourceTypeName = resType.getName();
            nameOfResourceList.add(resourceTypeName);
            nameOfResource.addItem(resourceTypeName);
            nameOfResource.setValue(resourceTypeName);
        }
        nameOfResource.setNewItemsAllowed(true);
    }


    /**
     * Подготавливаем отображение для сырья
     * Добавляем на gridlayout необходимые компоненты
     * Начальное значение | единицы измерения | серийник
     * производитель | место хранения | чистота
     */
    private void prepareViewRawMaterial() {
        //Первая строка - текущее значение, еди из мер, серийник
        gridLayout.setColumns(3);
        gridLayout.setRows(2);
        gridLayout.addComponent(currentValueTextField, 0, 0);
        gridLayout.addComponent(dimensions, 1, 0);
        gridLayout.addComponent(serialNumber, 2, 0);
        serialNumber.setWidth("100%");

        // Both listeners normalise typed values right after the fields are placed.
        prepareDimensionsTextFieldListener();
        prepareSerialNumberTextFieldListener();

        gridLayout.addComponent(developer, 0, 1);
        gridLayout.addComponent(resourceStoragePosition, 1, 1);
        gridLayout.addComponent(purity, 2, 1);
        purity.setWidth("100%");

        mainSettingsVeriVerticalLayout.addComponent(gridLayout);
        ResourceInstallationEditorUtils.setMaxWidth(gridLayout);

        // The two percentage fields get their own row below the grid.
        HorizontalLayout materialHorizontalLayout = new HorizontalLayout(activeMaterial, waterComponent);
        materialHorizontalLayout.setSpacing(true);
        ResourceInstallationEditorUtils.setMaxWidth(materialHorizontalLayout);
        mainSettingsVeriVerticalLayout.addComponent(materialHorizontalLayout);
    }

    private void prepareSerialNumberTextFieldListener() {
        // Collapses runs of whitespace to one space and trims, e.g. "  AB   12 " becomes "AB 12";
        // a blank value becomes null. The value set again is already normalised, so a second pass
        // leaves it unchanged.
        serialNumber.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            Object o = valueChangeEvent.getProperty().getValue();
            if(o != null) {
                String value = o.toString();
                value = value.replaceAll("\\s+", " ").trim();
                if(value.equals("")) {
                    serialNumber.setValue(null);
                }else{
                    serialNumber.setValue(value);
                }
            }
        });
    }

    private void prepareDimensionsTextFieldListener() {
        // Removes all whitespace from the unit, e.g. "m g" becomes "mg".
        dimensions.addValueChangeListener((Property.ValueChangeListener & Serializable)valueChangeEvent -> {
            Object o = valueChangeEvent.getProperty().getValue();
            if(o != null){
                String value = o.toString();
                value = value.replaceAll("\\s+", "").trim();
                dimensions.setValue(value);
            }
        });
    }

    private void prepareViewPreparedMaterial() {
        // Prepared material shows only the start value, unit, storage position and serial number,
        // with no manufacturer, purity or percentage fields.
        HorizontalLayout currentValueHorizontalLayout = new HorizontalLayout(currentValueTextField, dimensions, resourceStoragePosition);
        currentValueHorizontalLayout.setSpacing(true);
        ResourceInstallationEditorUtils.setMaxWidth(currentValueHorizontalLayout);
        mainSettingsVeriVerticalLayout.addComponent(currentValueHorizontalLayout);
        mainSettingsVeriVerticalLayout.addComponent(serialNumber);
        prepareSerialNumberTextFieldListener();
        serialNumber.setWidth("100%");
        prepareDimensionsTextFieldListener();
    }

    private void prepareViewEquipment() {

        // Equipment reuses the same fields under equipment captions and adds the driver name and
        // device address.
        nameOfResource.setCaption("Название оборудования");
        developer.setCaption("Производитель оборудования");
        serialNumber.setCaption("Заводской номер");
        installationDate.setCaption("Дата ввода в эксплуатацию");

        HorizontalLayout developerHorizontalLayout = new HorizontalLayout(developer, serialNumber);
        ResourceInstallationEditorUtils.setMaxWidth(developerHorizontalLayout);
        mainSettingsVeriVerticalLayout.addComponent(developerHorizontalLayout);

        HorizontalLayout driverHorizontalLayout = new HorizontalLayout(resourceStoragePosition, hardwareConverterName, hardwareAddress);
        ResourceInstallationEditorUtils.setMaxWidth(driverHorizontalLayout);
        mainSettingsVeriVerticalLayout.addComponent(driverHorizontalLayout);
    }

    /**
     * Настройка сроков годности
     */
    private VerticalLayout prepareExpireLayout(ResourceInstallation resourceInstallation) {
        // Equipment gets plain date fields, of which the next check date is required. Other
        // supertypes get an ExpirationEdit over the installation's existing Expiration, or a new
        // one when there is none.
        expireVerticalLayout.setWidth("100%");
        if (resourceInstallation.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
            actualityDate.setCaption("Дата следующей поверки/калибровки");
            expireVerticalLayout.addComponent(actualityDate);
            actualityDate.setDateFormat("dd.MM.yyyy");
            expireVerticalLayout.addComponent(lastQualificationDate);
            lastQualificationDate.setDateFormat("dd.MM.yyyy");

            actualityDate.addValidator(new NullValidator("укажите значение", false));
            ResourceInstallationEditorUtils.setMaxWidth(expireVerticalLayout);
        } else {
            //При наличии срока годности у установки используется он
            if(resourceInstallation.getExpiration() != null){
                expiration = resourceInstallation.getExpiration();
            } else {
                expiration = new Expiration();
            }
            // The editor works on the same Expiration object that the confirm action later writes
            // onto the installation.
            expirationEdit = new ExpirationEdit(expiration, resourceInstallation, false);
            expirationEdit.setWidth("100%");
            expireVerticalLayout.addComponent(expirationEdit);
        }
        return expireVerticalLayout;
    }


    public void setWindow(Window window) {
        // The window is used to toggle closability by tab, to clear its required-close flag and to
        // close it after saving.
        this.window = window;
    }

    /**
     * Создаём Id для элементов
     */
    private void createElementsIds() {
        // Fixed DOM ids let each field be found by id in the rendered page.
        installationDate.setId("installationDate");
        lastQualificationDate.setId("lastQualificationDate");
        resourceStoragePosition.setId("resourceStoragePosition");
        resourceType.setId("resourceType");
        currentValueTextField.setId("currentValue");
        dimensions.setId("dimensions");
        developer.setId("developer");
        nameOfResource.setId("nameOfResource");
        serialNumber.setId("serialNumber");
        notes.setId("notes");
        activeMaterial.setId("activeMaterial");
        waterComponent.setId("waterComponent");
        purity.setId("purity");
        hardwareConverterName.setId("hardwareConverterName");
        hardwareAddress.setId("hardwareAddress");
        actualityDate.setId("actualityDate");
        saveButton.setId("saveButton");
    }
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Cancelled in detach.
     */
    private ScheduledFuture<?> future;
    private boolean drawTasks = true;
    /**
     * Holds the task components; once it has a parent, the tasks tab has already been added.
     */
    private final VerticalLayout tasksLayout = new VerticalLayout();

    /**
     * Adds the tasks tab once, and only for a saved installation. Its button reloads the
     * installation, takes its creation process instance, and lists the runnable, incomplete tasks
     * as task components; when there are none it shows "Нет задач".
     */
    private void addDivisionTasksToTabSheet() {
        if(resourceInstallation == null || resourceInstallation.getId() == null) return;
        //Вкладка с задачами процесса создания установки
        if (tasksLayout.getParent() == null) {
            VerticalLayout ss = new VerticalLayout();
            ss.addComponent(new Button("Отобразить задачи", (Button.ClickListener & Serializable)clickEvent -> {
                try {
                    // Reloaded on each click so tasks reflect the current process state.
                    ResourceInstallation rit = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
                    ProcessInstance startedCreationProcessInstance = rit.getStartedCreationProcessInstance();
                    if (startedCreationProcessInstance != null) {
                        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(startedCreationProcessInstance.getId());
                        // Only tasks that can run and are not complete are shown.
                        List<DivisionTask> tasks = processInstance.getTasks().stream().filter(a -> a.getCanBeRun() && !a.isComplete()).collect(Collectors.toList());
                        if (!tasks.isEmpty()) {
                            if (drawTasks) {
                                // Old components are removed before redrawing, so repeated clicks
                                // do not duplicate them.
                                tasksLayout.removeAllComponents();
                                tasks.forEach(id -> {
                                    DivisionTask lastClickedDivisionTask = id;
                                    //получаем задачу по ид заново
                                    DivisionTask originalClickedMirrorDivisionTask = lastClickedDivisionTask;
                                    // Each task is fetched again by id; the task as first listed
                                    // is kept for the mirror and access checks below.
                                    id = DefaultService.getProcessManagementService().getDivisionTask(id.getId());
                                    //проверка и установка зависимости
                                    Division division = id.getDivision();
                                    DivisionTask mirroredDivisionTask;
                                    Division currentDivision = null;
                                    // A division with a mirrored division id is shown through the
                                    // task of that mirrored division in the same process.
                                    if (division.getMirroredDivisionId() != null) {
                                        currentDivision = DefaultService.getDivisionManagementService().getDivisionById(division.getMirroredDivisionId());
                                        mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(currentDivision, processInstance)
                                                .stream().findAny().orElse(null);
                                    } else {
                                        // Otherwise the resource bound to this process decides:
                                        // for a resource-selection block the task of the resource
                                        // type's specified division is used, for other divisions
                                        // the task's own division.
                                        ResourceInstallation childResource =
                                                DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);

                                        if (childResource == null) {
                                            Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
                                            // This return leaves only this task's lambda; forEach
                                            // continues with the next task.
                                            return;
                                        }

                                        if (childResource.getResourceType() == null || childResource.getResourceType().getSpecifiedDivision() == null) {
                                            Notification.show("У ресурса не настроен спецификированный элемент процесса", Notification.Type.WARNING_MESSAGE);
                                        }

                                        if (id.getDivision().getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) {
                                            mirroredDivisionTask = DefaultService.getProcessManagementService().
                                                    findDivisionTaskByDivisionAndProcessInstance(childResource.getResourceType().getSpecifiedDivision(), processInstance)
                                                    .stream().findAny().orElse(null);
                                        } else {
                                            mirroredDivisionTask = DefaultService.getProcessManagementService()
                                                    .findDivisionTaskByDivisionAndProcessInstance(id.getDivision(), processInstance).stream().findAny().orElse(null);
                                        }
                                        id = mirroredDivisionTask;
                                        currentDivision = mirroredDivisionTask.getDivision();
                                    }
                                    // Tasks with no matching counterpart are skipped.
                                    if (mirroredDivisionTask != null) {
                                        boolean unblock = false;
                                        unblock = mirroredDivisionTask.isComplete();
                                        OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent;
                                        // A counterpart in another division is shown through a
                                        // component built from that division and the process;
                                        // otherwise the component is built from the task itself.
                                        if (!id.getDivision().equals(currentDivision)) {
                                            ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(currentDivision, processInstance, unblock);
                                        } else {
                                            ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(id, unblock);
                                        }
                                        ordinaryDivisionTaskComponent.setApplicationContext(DefaultService.getApplicationContext());
                                        ordinaryDivisionTaskComponent.setSizeFull();
                                        ordinaryDivisionTaskComponent.setWidth("100%");
                                        if (unblock) {
                                            ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);
                                        }
                                        // A completed task stays read-only unless its counterpart
                                        // is complete too.
                                        if (id.isComplete() && !unblock) {
                                            ordinaryDivisionTaskComponent.setEnabled(false);
                                        }

                                        FieldUser accessedUser = MainView.getMasterUser(getSession()).getAccessedUser();
                                        // Users not among the original task's accessed users see
                                        // the task disabled.
                                        if(!originalClickedMirrorDivisionTask.getAccessedUsers().contains(accessedUser)){
                                            ordinaryDivisionTaskComponent.setEnabled(false);
                                        }
                                        tasksLayout.addComponent(ordinaryDivisionTaskComponent);
                                    }
                                });
                            }

                        } else {
                            tasksLayout.removeAllComponents();
                            tasksLayout.addComponent(new Label("Нет задач"));
                        }

                    }
                } catch (Exception ex) {
                    // Any failure while building the list is logged, and the tab keeps its
                    // previous content.
                    logger.error("Отсутствует процесс для приемки/утилизации", ex);
                }
            }));
            ss.addComponent(tasksLayout);
            tabSheet.addTab(ss, "Задачи");
        }
    }

    @Override
    public void detach() {
        try {
            // Any exception from cancelling is swallowed so that super.detach still runs; false
            // means a running task is not interrupted.
            future.cancel(false);
        } catch (Exception e) {

        }
        super.detach();
    }

    public void setCloseWindowAfterSave(Boolean closeWindowAfterSave) {
        // Must be set before the save is confirmed, since the confirm action reads it.
        this.closeWindowAfterSave = closeWindowAfterSave;
    }
}
