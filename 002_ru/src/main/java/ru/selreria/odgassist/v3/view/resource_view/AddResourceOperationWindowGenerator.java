/*
 * Builds a Vaadin form for recording one operation on a resource installation, and saves it
 * through a ResourceOperationEditor. The form can start empty or be pre-filled from an existing
 * operation. A constructor stores the installation or existing operation, the user and the process
 * instances, and wires the upload callbacks. Then invoke or prepareLayout builds the fields, picks
 * the operation types from the resource supertype, and attaches the save handler. On save,
 * createOperationClickEvent validates the input and asks the resource service whether the
 * installation may be used. Depending on the answer it records the operation directly, asks for
 * confirmation with expiration details, or shows the service's message. The fields
 * resourceOperationType, mixture and uploadFilename are changed by listeners and read when the
 * operation is created.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.data.validator.NullValidator;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.server.ExternalResource;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Label;
import com.vaadin.ui.Link;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Set;

import kotlin.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.mobile.operations.ResourceOperations;

/**
 * Extends Observable so other code can react to this form. Implements the Upload interfaces so
 * that this object itself receives attached files and gets the upload events.
 */
public class AddResourceOperationWindowGenerator extends Observable implements Upload.SucceededListener, Upload.FailedListener,
        Upload.Receiver, Upload.FinishedListener, Upload.StartedListener {

    private final Logger logger = LoggerFactory.getLogger(AddResourceOperationWindowGenerator.class);

    /**
     * Set only by the editing constructor. When present, prepareLayout copies its values into the
     * fields after the defaults have been applied.
     */
    private ResourceOperation resourceOperation;
    private ProcessInstance processInstance;
    /**
     * The operation type currently chosen. It starts with a supertype-specific default and is kept
     * in step with the type combo box by its value-change listener.
     */
    private ResourceOperationType resourceOperationType;
    /**
     * Given by the first constructor or by setResourceInstallation. It must be non-null before
     * prepareLayout runs, because it is dereferenced there without a check.
     */
    private ResourceInstallation resourceInstallation;
    private FieldUser fieldUser;
    private final Set<ProcessInstance> processInstanceSet;
    private ProcessInstance defaultProcessInstance;
    private DivisionTask defaultDivisionTask;
    /**
     * Attachments are written directly into this directory, under the uploaded file's base name.
     */
    private final String resourceOperationsPath = "/srv/assist/resourceOperationAttachments/";

    private Mixture mixture;
    private final Upload upload = new Upload();
    /**
     * Holds the full path of the last received upload, or an empty string if nothing was attached.
     * It is passed unchanged to addResourceOperation.
     */
    private String uploadFilename = "";

    private final TextField serialNumberTextField                               = new TextField("Номер серии");
    private final ComboBox processInstanceList                                  = new ComboBox("Экземпляр процесса");
    private final TextArea description                                          = new TextArea("Описание");
    private final TextField amountTextField                                     = new TextField();
    private final TextField operatingTimeField                                  = new TextField(I18nSupport.i18n_str("время.работы"));
    private final DateField operationDateField                                  = new DateField("Дата проведения");
    private final ComboBox resourceOperationTypeList                            = new ComboBox("Тип операции");
    private final ComboBox mixtures                                             = new ComboBox("Препарат");
    private final TextField mixtureSerialNumber                                 = new TextField("Номер серии препарата");
    private final ResourceOperationEditor resourceOperationEditor               = new ResourceOperationEditor();

    public AddResourceOperationWindowGenerator(final ResourceInstallation resourceInstallation,
                                               final FieldUser fieldUser,
                                               final Set<ProcessInstance> processInstanceSet) {
        super();
        this.resourceInstallation = resourceInstallation;
        this.fieldUser = fieldUser;
        this.processInstanceSet = processInstanceSet;

        // File.mkdir creates only the last directory level, so the parent path must already exist
        // for the directory to be created here.
        final File path = new File(resourceOperationsPath);
        if (!path.exists()) {
            path.mkdir();
        }

        // Only the started and succeeded events are registered. The receiver is this object, so
        // receiveUpload decides where the bytes go.
        upload.addStartedListener(this);
        upload.addSucceededListener(this);
        upload.setReceiver(this);
        upload.setButtonCaption("Приложить файл");
    }

    /**
     * Editing constructor. It leaves resourceInstallation null, so setResourceInstallation has to
     * be called before invoke or prepareLayout.
     */
    public AddResourceOperationWindowGenerator(final ResourceOperation resourceOperation, final Set<ProcessInstance> processInstanceSet,
                                               final FieldUser fieldUser) {
        super();
        this.processInstanceSet = processInstanceSet;
        this.resourceOperation = resourceOperation;
        this.fieldUser = fieldUser;

        final File path = new File(resourceOperationsPath);
        if (!path.exists()) {
            path.mkdir();
        }

        upload.addStartedListener(this);
        upload.addSucceededListener(this);
        upload.setReceiver(this);
        upload.setButtonCaption("Приложить файл");
    }

    /**
     * Builds and returns the form. The window argument is kept only for redirect after a save, and
     * may be null when the layout is placed in a view instead of a window. Fields are members, so
     * each generator instance should build its layout only once. Calling this again would add
     * items and listeners to the same components a second time.
     */
    public VerticalLayout prepareLayout(final Window addResourceOperationWindow) {
        final VerticalLayout layoutForResourceOperation = new VerticalLayout();

        serialNumberTextField.setMaxLength(250);
        // With allowNull true and a range of 0 to 249, an empty or null value passes. A value of
        // 250 characters fails validation.
        serialNumberTextField.addValidator(new StringLengthValidator("Длинна строки должна быть меньше 250 символов", 0, 249, true));
        if (resourceInstallation != null && resourceInstallation.getSerialNumber() != null) {
            serialNumberTextField.setValue(resourceInstallation.getSerialNumber());
        }
        serialNumberTextField.setId("serialNumberTextField");

        description.setMaxLength(1000);
        description.addValidator(new StringLengthValidator("Длинна строки должна быть меньше 999 символов", 0, 999, true));

        String dimensions = "";
        // A dimension such as "kg" turns the caption into "Количество (kg)". A null or empty
        // dimension leaves the caption as "Количество " followed by nothing.
        if (resourceInstallation.getDimensions() != null && !resourceInstallation.getDimensions().isEmpty()) {
            dimensions = "(" + resourceInstallation.getDimensions() + ")";
        }
        amountTextField.setCaption("Количество " + dimensions);
        amountTextField.setRequired(true);
        amountTextField.setMaxLength(250);
        amountTextField.addValidator(new StringLengthValidator("Длина строки должна быть меньше 250 символов.", 0, 249, true));
        // Accepts an optional sign, digits, an optional dot fraction and an optional comma
        // fraction. For example "12", "-3.5" and "1,5" match, while "1.5e3" and "abc" do not.
        amountTextField.addValidator(new RegexpValidator("^[-+]?\\d+(\\.\\d+)?+(\\,\\d+)?$","Формат должен быть числом."));
        amountTextField.setId("amountTextField");

        operationDateField.setRequired(true);
        operationDateField.setResolution(Resolution.DAY);
        operationDateField.addValidator(new NullValidator("Значение должно быть в формате дд.мм.гг", false));
        // Defaults to today and allows only dates from the installation date up to today, at day
        // resolution.
        operationDateField.setValue(new Date());
        operationDateField.setRangeEnd(new Date());
        operationDateField.setRangeStart(resourceInstallation.getInstallationDate());

        resourceOperationTypeList.setNullSelectionAllowed(false);
        resourceOperationTypeList.setRequired(true);

        // Время работы для оборудования
        operatingTimeField.setVisible(false);
        // Marks this Observable as changed and notifies its observers, with no argument, while the
        // layout is being built.
        setChanged();
        notifyObservers();


        processInstanceList.addItems(processInstanceSet);
        if (defaultProcessInstance != null) {
            processInstanceList.setValue(defaultProcessInstance);
        }

        resourceOperationTypeList.setTextInputAllowed(false);
        // Equipment is tracked by operating time rather than amount. The hidden amount field is
        // set to "0" so that its required and number validators still pass on save.
        if (resourceInstallation.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
            amountTextField.setVisible(false);
            // оборудование имеет время работы
            operatingTimeField.setVisible(true);
            amountTextField.setValue("0");

            resourceOperationTypeList.addItems(ResourceOperationType.CLEANING,
                    ResourceOperationType.CALIBRATION,
                    ResourceOperationType.MAINTENANCE,
                    ResourceOperationType.REPAIR,
                    ResourceOperationType.REPAIRED,
                    ResourceOperationType.MEASURING,
                    ResourceOperationType.CHECK,
                    ResourceOperationType.VERIFICATION,
                    ResourceOperationType.BACK_TO_ACTIONING,
                    ResourceOperationType.REPAIRED,
                    ResourceOperationType.SELECTIVE_CONTROL,
                    ResourceOperationType.APPROBATION);

            // The local field is set explicitly too. The value-change listener that keeps it in
            // sync is attached only later, so it does not fire for this default.
            resourceOperationTypeList.setValue(ResourceOperationType.CLEANING);

            resourceOperationType = ResourceOperationType.CLEANING;
        } else {
            resourceOperationTypeList.addItems(ResourceOperationType.FILLING,
                    ResourceOperationType.GETTING,
                    ResourceOperationType.DOUBLE_CHECK,
                    ResourceOperationType.APPROBATION);

            resourceOperationTypeList.setValue(ResourceOperationType.GETTING);

            resourceOperationType = ResourceOperationType.GETTING;
        }

        // OTHER is offered for every supertype, after the supertype-specific list.
        resourceOperationTypeList.addItem(ResourceOperationType.OTHER);
        // Added before the editing branch below, so setting an existing operation's type there
        // also updates resourceOperationType through this listener.
        resourceOperationTypeList.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
        {
            resourceOperationType = (ResourceOperationType) resourceOperationTypeList.getValue();

        });

        // Choosing a process instance replaces the series number with that instance's batch
        // number.
        processInstanceList.addValueChangeListener((Property.ValueChangeListener & Serializable) event ->
        {
            processInstance = (ProcessInstance) processInstanceList.getValue();
            serialNumberTextField.clear();
            serialNumberTextField.setValue(processInstance.getBatchNumber());
        });

        final Button saveButton = new Button("Сохранить данные в системе");
        saveButton.setId("saveOperations");

        // When the expiry text contains "Истек", a warning label is inserted at index 0, above all
        // other fields.
        if(resourceInstallation.getExpireTimeDays().contains("Истек")) {
            layoutForResourceOperation.addComponent(new Label("У ресурса истек срок годности"),0);
        }

        // Only mixtures that are not hidden from search are offered.
        mixtures.addItems(DefaultService.getDivisionManagementService().findMixturesByHiddenFromSearch(false));
        layoutForResourceOperation.addComponents(resourceOperationTypeList, operatingTimeField, amountTextField, operationDateField,
                serialNumberTextField, mixtures, mixtureSerialNumber, description, upload, saveButton);

        // Edit mode overwrites the defaults set above with the existing operation's values. Amount
        // and operating time are shown as their String.valueOf text.
        if (resourceOperation != null) {
            resourceOperationTypeList.setValue(resourceOperation.getResourceOperationType());
            amountTextField.setValue(String.valueOf(resourceOperation.getAmount()));
            operationDateField.setValue(resourceOperation.getOperationDate());
            serialNumberTextField.setValue(resourceOperation.getSeriesNumber());
            mixtures.setValue(resourceOperation.getMixture());
            description.setValue(resourceOperation.getDescription());
            operatingTimeField.setValue(String.valueOf(resourceOperation.getOperatingTime()));
        }

        // Attached after the edit-mode setValue, so a mixture pre-filled from an existing
        // operation is not stored in the mixture field here. checkAndSetMixture reads it from the
        // combo box at save time.
        mixtures.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                mixture = (Mixture) valueChangeEvent.getProperty().getValue());

        layoutForResourceOperation.setMargin(true);
        layoutForResourceOperation.setSpacing(true);
        layoutForResourceOperation.setVisible(true);
        layoutForResourceOperation.forEach(component -> component.setWidth("100%"));

        // validationEvent aborts invalid input by throwing a RuntimeException. That exception and
        // any other failure from the save path end up here and are only logged.
        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                createOperationClickEvent(addResourceOperationWindow);
            } catch (Exception e) {
                logger.error("Ошибка валидации", e);
            }
        });
        // readOnly has to be set through setReadOnly before the layout is built. Here every
        // component, including the warning label and the upload, is made read-only and saving is
        // disabled.
        if (readOnly) {
            for (int i = 0; i < layoutForResourceOperation.getComponentCount(); i++) {
                layoutForResourceOperation.getComponent(i).setReadOnly(readOnly);
            }
            saveButton.setEnabled(false);
        }

        return layoutForResourceOperation;
    }

    /**
     * Normalises the operating time before parsing, removing all whitespace and turning commas
     * into dots. For example " 1 234,5 " becomes "1234.5" and parses to 1234.5. Unparsable or null
     * input falls back to 0.0.
     */
    private Double getOperationTimeValue() {
        Double value;
        try {
            final String input = operatingTimeField.getValue()
                    .replace(",", ".")
                    .replaceAll("\\s+","").trim();
            value = Double.valueOf(input);
        } catch (Exception exception) {
            value = 0.00;
        }
        return value;
    }

    /**
     * Compares the installation's value after the operation with the resource type's minimum
     * balance. The stored value plus direction times amount is the projected result. For example,
     * with a current value of 10, a direction of -1 and an amount of 3, the result is 7. A balance
     * of 8 would then open a confirmation window, and the operation is created only if the user
     * confirms. With no balance configured, the operation is created at once.
     */
    private void checkBalance(final ResourceOperationEditor resourceOperationEditor,
                              final TextField serialNumberTextField,
                              final TextArea description,
                              final DateField operationDateField,
                              final double amountDouble) throws InterruptedException {
        final Double balance = resourceInstallation.getResourceType().getBalance();
        if (balance != null) {
            final double curValue = resourceInstallation.getCurrentValue();
            final double amount = resourceOperationType.getDirection() * amountDouble;
            final double result = curValue + amount;

            if (balance > result) {
                final VerticalLayout additionalLayout = new VerticalLayout();
                DecimalFormat format = new DecimalFormat("#.####");
                String convertedCurrentValue = format.format(resourceInstallation.getCurrentValue());
                additionalLayout.addComponent(new Label("Текущее значение: " + convertedCurrentValue));
                String convertedAmountDouble = format.format(amountDouble);
                additionalLayout.addComponent(new Label("Значение для списания: " + convertedAmountDouble));
                // Only the current value and the amount are formatted with up to four decimals.
                // The balance is printed as the Double's own text.
                additionalLayout.addComponent(new Label("Неснижаемый остаток: " + balance));
                final Window window = new ConfirmWindow("Количество установки ресурса ниже неснижаемого остатка", additionalLayout,
                        (Button.ClickListener & Serializable) clickEvent -> {
                            try {
                                createOperation(resourceOperationEditor, serialNumberTextField, description, operationDateField, amountDouble);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        });
                UI.getCurrent().addWindow(window);
            } else {
                try {
                    createOperation(resourceOperationEditor, serialNumberTextField, description, operationDateField, amountDouble);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            createOperation(resourceOperationEditor, serialNumberTextField, description, operationDateField, amountDouble);
        }
    }

    /**
     * Gathers the remaining form state at call time and passes it all to the editor in one call.
     * That state is the series number, date, chosen type, mixture, default division task,
     * description, attachment path, mixture series and operating time.
     */
    private void createOperation(final ResourceOperationEditor resourceOperationEditor,
                                 final TextField serialNumberTextField,
                                 final TextArea description,
                                 final DateField operationDateField,
                                 final double amountDouble) throws InterruptedException {
        Double operationValue = getOperationTimeValue();
        resourceOperationEditor.addResourceOperation(serialNumberTextField.getValue(),
                amountDouble,
                operationDateField.getValue(),
                resourceInstallation,
                resourceOperationType,
                fieldUser,
                mixture,
                defaultDivisionTask,
                description.getValue(),
                uploadFilename,
                mixtureSerialNumber.getValue(),
                operationValue);
    }

    /**
     * Collects the amount and date fields that fail validation and lets ErrorUtils highlight them.
     * It then throws to stop the save, so nothing after this call runs on invalid input.
     */
    private void validationEvent() {
        final List<Component> components = new ArrayList<>();
        if (!amountTextField.isValid()) {
            components.add(amountTextField);
        }
        if (!operationDateField.isValid()) {
            components.add(operationDateField);
        }
        if (!components.isEmpty()) {
            final ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }
    }

    /**
     * Save handler. It validates and parses the amount, then asks the resource management service
     * two things: whether the installation may take this operation, and whether its actuality date
     * needs checking. The service's Pair carries the verdict first and a message second.
     */
    private void createOperationClickEvent(final Window addResourceOperationWindow) throws InterruptedException {

        validationEvent();

        if (amountTextField.isValid() && operationDateField.isValid()) {

            // A comma decimal such as "1,5" is accepted by the regex and converted to "1.5" so
            // that Double.parseDouble reads it as 1.5.
            final String amount  = amountTextField.getValue().replace(",", ".");
            final double amountDouble = Double.parseDouble(amount);

            final Pair<Boolean, String> validateResourceInstallation = DefaultService.getResourceManagementService().
                    validateResourceInstallation(resourceInstallation, resourceOperationType, amountDouble);
            final Boolean resourceInstallationValid                  = validateResourceInstallation.getFirst();
            final Boolean needCheckResourceInstallationActualityDate = DefaultService.getResourceManagementService().
                    needCheckResourceInstallationActualityDate(resourceInstallation);

            // Runs before either save path, so a mixture chosen or pre-filled in the combo box is
            // used even if its listener never fired.
            checkAndSetMixture();

            // When the installation is valid and its date needs checking, the operation goes
            // straight through the balance check, followed by expiry recalculation and closing or
            // navigating away.
            if (resourceInstallationValid && needCheckResourceInstallationActualityDate) {

                checkBalance(resourceOperationEditor, serialNumberTextField, description, operationDateField, amountDouble);

                DefaultService.getResourceManagementService().recalculateExpireTime(resourceInstallation);

                redirect(addResourceOperationWindow);

            } else if (resourceInstallationValid) {

                final Expiration expiration = resourceInstallation.getExpiration();
                final VerticalLayout verticalLayout = new VerticalLayout();

                if (expiration != null) {
                    switch (expiration.getExpirationType()) {
                        // Manufacturer-defined expiry shows a link to the manufacturer's site when
                        // a URL is stored. It also explains the three dialog buttons.
                        case DETERMINED_BY_THE_MANUFACTURER:
                            verticalLayout.setCaption("Срок годности " + ExpirationTypeEnum.DETERMINED_BY_THE_MANUFACTURER);
                            if (expiration.getUrl() != null) {
                                verticalLayout.addComponent(new Link("Открыть сайт производителя", new ExternalResource(expiration.getUrl())));
                            } else {
                                verticalLayout.addComponent(new Label("Сайт производителя не указан. Обратитесь к администратору."));
                            }
                            final Label infoLabel = new Label("Да - создать операцию <br> Нет - утилизировать <br> Отмена - не делать ничего",
                                    ContentMode.HTML);
                            verticalLayout.addComponent(infoLabel);
                            break;
                        case FROM_OPENING_DATE:
                            verticalLayout.addComponent(new Label("После проведения первой операции <br> изменится срок годности ресурса",
                                    ContentMode.HTML));
                            break;
                        case UNLIMITED:
                            verticalLayout.setCaption("Срок годности " + ExpirationTypeEnum.UNLIMITED);
                            break;
                        // Any other expiration type shows the message returned by the validation
                        // service.
                        default:
                            verticalLayout.addComponent(new Label(validateResourceInstallation.getSecond()));
                    }
                }
                final ConfirmWindow confirmWindow = new ConfirmWindow(
                        "Вы уверены?",
                        verticalLayout,
                        (Button.ClickListener & Serializable) ok -> {
                            try {
                                checkBalance(resourceOperationEditor, serialNumberTextField, description, operationDateField, amountDouble);
                                DefaultService.getResourceManagementService().recalculateExpireTime(resourceInstallation);
                                redirect(addResourceOperationWindow);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        },
                        (Button.ClickListener & Serializable) no -> {
                            ChangeResourceInstallationWindowGenerator changeResourceInstallationWindowGenerator =
                                    new ChangeResourceInstallationWindowGenerator(null, resourceInstallation);

                            final MasterUser byFieldUser = DefaultService.getMasterUserManagementService().findByFieldUser(fieldUser);
                            changeResourceInstallationWindowGenerator.setMasterUser(byFieldUser);
                            final Window changeResourceInstallationWindow = changeResourceInstallationWindowGenerator.invoke();
                            UI.getCurrent().addWindow(changeResourceInstallationWindow);
                            changeResourceInstallationWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> redirect(addResourceOperationWindow));
                        },
                        (Button.ClickListener & Serializable) cancel -> {}
                );

                // For expiry counted from the opening date, only Yes and Cancel are offered.
                if (expiration != null && expiration.getExpirationType() == ExpirationTypeEnum.FROM_OPENING_DATE) {
                    confirmWindow.setNoButtonVisible(false);
                }

                UI.getCurrent().addWindow(confirmWindow);
            } else {
                Notification.show(validateResourceInstallation.getSecond());
            }

        } else {
            Notification.show("TODO использовать error utils");
        }
        notifyObservers();
    }

    /**
     * Falls back to the combo box value when no mixture change event has set the field.
     */
    private void checkAndSetMixture() {
        if (mixture == null) {
            mixture = (Mixture) mixtures.getValue();
        }
    }

    /**
     * Inside a window, saving just closes it. Without a window, a ResourceOperations view is
     * registered for the installation's resource type and the navigator switches to it.
     */
    private void redirect(final Window addResourceOperationWindow) {
        if (addResourceOperationWindow != null) {
            addResourceOperationWindow.close();
        } else {
            final ResourceOperations resourceOperations = new ResourceOperations(DefaultService.getApplicationContext());
            resourceOperations.presetResourceType(resourceInstallation.getResourceType());
            final String viewName = "resourceOperationsdata";
            UI.getCurrent().getNavigator().addView(viewName, resourceOperations);
            UI.getCurrent().getNavigator().navigateTo(viewName);
        }
    }

    /**
     * Read only by prepareLayout, so a later change does not affect a layout that has already been
     * built.
     */
    private Boolean readOnly = false;
    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Wraps the form in a modal window of 60% by 70% inside a full-size panel, so long forms can
     * scroll. The window is passed to prepareLayout so that saving can close it.
     */
    public Window invoke() {
        final Window addResourceOperationWindow = new Window("Добавление операции");
        addResourceOperationWindow.setWidth("60%");
        addResourceOperationWindow.setHeight("70%");
        addResourceOperationWindow.setModal(true);

        final VerticalLayout layoutForResourceOperation = prepareLayout(addResourceOperationWindow);

        final Panel content = new Panel(layoutForResourceOperation);
        content.setSizeFull();
        addResourceOperationWindow.setContent(content);
        return addResourceOperationWindow;
    }

    /**
     * Must be set before the layout is built for the combo box to start with this selection.
     */
    public void setDefaultProcessInstance(ProcessInstance defaultProcessInstance) {
        this.defaultProcessInstance = defaultProcessInstance;
    }

    /**
     * Stored as given and passed to every created operation. Null is allowed to reach the editor.
     */
    public void setDefaultDivisionTask(DivisionTask defaultDivisionTask) {
        this.defaultDivisionTask = defaultDivisionTask;
    }

    @Override
    public void uploadFailed(Upload.FailedEvent event) {
    }

    @Override
    public void uploadFinished(Upload.FinishedEvent event) {
    }

    /**
     * Upload receiver. Only the last path element of the client-supplied name is kept, joined to
     * the attachments directory and opened for writing. If opening fails, the bytes go into an
     * in-memory stream and are not written to disk.
     */
    @Override
    public OutputStream receiveUpload(String filename, String mimeType) {
        try {
            // keep only the last path element so the file stays inside the attachments directory
            final String safeName = filename == null ? null : new File(filename).getName();
            uploadFilename = resourceOperationsPath + safeName;
            return new FileOutputStream(uploadFilename);
        } catch (final Exception e) {
            return new ByteArrayOutputStream();
        }
    }

    @Override
    public void uploadStarted(Upload.StartedEvent event) {
    }

    /**
     * Vaadin reports success even for an empty submission. A length of zero is treated as no file
     * chosen, and anything else as a successful attachment.
     */
    @Override
    public void uploadSucceeded(Upload.SucceededEvent event) {
        if (event.getLength() == 0) {
            Notification.show("Выберите файл");
        } else {
            Notification.show("Файл загружен");
        }
    }

    /**
     * Needed by the editing constructor's path, since prepareLayout, the balance check and the
     * save all read the installation.
     */
    public void setResourceInstallation(final ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }
}
