/*
 * Shows a point whose value is a resource installation and records a resource operation against
 * the chosen installation. When the component is attached, attach builds a single-selection grid
 * of the point's usable installations plus a QR search field, a mark-as-unused checkbox and an
 * amount field with a write-off button. The button leads to createOperation, which validates the
 * input, asks for confirmation, stores a new ResourceOperation through the resource management
 * service and locks the controls. Each value change is written into the shared DesktopSweepPointV2
 * result by updateValue, which then notifies the owning AbstractPointResultEditor. setResult and
 * setEnabled restore the controls from a saved result and keep them disabled once it holds an
 * operation.
 */
package ru.selreria.odgassist.v3.components.points_editor_view;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.SelectionEvent;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypeSelectorImpl;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.RequiredCloseWindow;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.AbstractPointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components.ResourceInstallationPointEditor;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;
import ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditor;
import ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditorUtils;

public class PointResourceRepresentation extends VerticalLayout implements PointValueVisualRepresentation {
    private final Logger logger = LoggerFactory.getLogger(PointResourceRepresentation.class);
    private final AbstractPointResultEditor abstractPointResultEditor;
    public final Point point;
    /**
     * Result object shared with the owning editor; updateValue mutates it in place and setResult
     * replaces it.
     */
    private DesktopSweepPointV2 result;
    private final Grid resourceInstallationsGrid = new Grid();
    /**
     * Stops prepareResourceInstallationsGrid from registering the grid listeners again when it is
     * re-run after the add dialog closes.
     */
    private boolean gridListenersAdded = false;
    private final TextField qrScanTextField = new TextField("Поиск по содержимому штрих-кода");
    private final Button addResourceInstallation = new Button("Добавить новую установку");
    private final CheckBox markAsUnused = new CheckBox("Отметить как неиспользуемый");
    private final TextField amountTextField = new TextField("Количество для списания");
    private final Button createOperationButton = new Button("Списать");
    /**
     * Operation created by the confirm dialog in this view; it stays null until then and is passed
     * to every updateValue call.
     */
    private ResourceOperation resourceOperation;
    /**
     * Despite its name, this is a vertical stack holding the grid, the identifier field and the QR
     * field, and it is disabled as a whole after an operation is created.
     */
    private final VerticalLayout resourceInstallationSelectorHorizontalLayout = new VerticalLayout();

    /**
     * Read-only display of the selected installation's internal identifier;
     * updateInternalIdentifierTextField fills it and shows it only when an identifier exists.
     */
    private TextField internalIdentifierTextFiled = new TextField("");

    private HorizontalLayout operationHorizontalLayout = new HorizontalLayout(amountTextField,createOperationButton);


    /**
     * Only stores its arguments; all child components are added later in attach, so the form is
     * built only after the component is attached to a UI.
     */
    public PointResourceRepresentation(AbstractPointResultEditor abstractPointResultEditor, Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        this.abstractPointResultEditor=abstractPointResultEditor;
        this.point=point;
        this.result=desktopSweepPointV2;

    }

    /**
     * Returns false and adds a notice label when the point has no resource type; attach then
     * builds nothing else.
     */
    public Boolean checkPoint(Point point) {
        if (point.getResourceType() == null) {
            addComponent(new Label("Элемент не настроен, обратитесь к администратору"));
            return false;

        }
        return true;
    }

    /**
     * Ignores the caption passed in and always uses the text of the point's resource type.
     */
    @Override
    public void setCaption(String caption) {
        super.setCaption(point.getResourceType().toString());
    }

    /**
     * Lays out the form and wires its listeners on attach; the order matters because
     * prepareResourceInstallationsGrid reads the result and may add a label above the grid.
     */
    @Override
    public void attach() {
        super.attach();
        // Without a resource type, the grid query and the caption would have no type to work with,
        // so the rest of the form is skipped.
        if (!checkPoint(point)){
            return;
        }

        // Конфигурация элементов
        //region -------------------------------------------------------- 1. Элементы формы --------------------------------------------------------

        // Первая строка
        resourceInstallationsGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        resourceInstallationsGrid.setHeight("250px");
        resourceInstallationSelectorHorizontalLayout.addComponent(resourceInstallationsGrid);
        internalIdentifierTextFiled.setCaption("ВИН");
        // Users cannot edit the field; its value only mirrors the grid selection or the saved
        // result.
        internalIdentifierTextFiled.setEnabled(false);
        resourceInstallationSelectorHorizontalLayout.addComponent(internalIdentifierTextFiled);

        resourceInstallationSelectorHorizontalLayout.addComponent(qrScanTextField);
        addComponent(resourceInstallationSelectorHorizontalLayout);

        ResourceInstallationEditorUtils.setMaxWidth(resourceInstallationSelectorHorizontalLayout);

        qrScanTextField.setId("qrScanTextField");
        qrScanTextField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        // Parses the scanned text into an installation and selects it only if that installation is
        // one of the rows currently in the grid; otherwise it shows why nothing was selected.
        qrScanTextField.addValueChangeListener(((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            String qrCode = (String) valueChangeEvent.getProperty().getValue();
            ResourceInstallation searchInstallation = ResourceInstallation.convertFromString(qrCode);
            if (searchInstallation != null) {
                Collection<?> itemIds = resourceInstallationsGrid.getContainerDataSource().getItemIds();
                // Containment uses ResourceInstallation equality against the bean container's item
                // ids, so an installation that was filtered out of the grid (expired, removed or
                // disabled) is reported as unavailable.
                if (itemIds.contains(searchInstallation)) {
                    resourceInstallationsGrid.select(searchInstallation);
                } else {
                    Notification.show("Установка " + searchInstallation + " недоступна для использования");
                }
            } else {
                Notification.show("Нет такой записи");
            }
        }));


        // Вторая строка
        addComponent(addResourceInstallation);


        // Loads the rows, attaches the listeners once, restores any saved selection and sets the
        // columns and filter.
        prepareResourceInstallationsGrid();

        amountTextField.setId("amountTextField");
        // Normalizes the typed amount by changing commas to dots and dropping all whitespace, so
        // "1 234,5" becomes "1234.5". Setting the value triggers this listener once more, and that
        // second pass leaves the text unchanged.
        amountTextField.addValueChangeListener(((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            String amount = (String) valueChangeEvent.getProperty().getValue();
            if (amount != null) {
                String result = amount.replace(",", ".").replaceAll("\\s+", "").trim();
                amountTextField.setValue(result);
            }
        }));

        createOperationButton.setId("createOperationButton");
        operationHorizontalLayout.setWidth("100%");
        operationHorizontalLayout.setSpacing(true);
        operationHorizontalLayout.setComponentAlignment(createOperationButton, Alignment.BOTTOM_CENTER);


        addComponent(markAsUnused);

        // Writes the flag at once with a zero amount, then calls updateValue() so that, when the
        // box is unchecked, the amount typed in the field replaces the zero.
        markAsUnused.addValueChangeListener(((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Boolean markAsUnused = (Boolean) valueChangeEvent.getProperty().getValue();
            updateValue(result, abstractPointResultEditor, markAsUnused, 0.0, resourceOperation);

            // The second call reads the checkbox and amount field directly, which overrides the
            // 0.0 passed just above when the box is unchecked.
            updateValue();
        }));


        // Третья строка

        addComponent(operationHorizontalLayout);

        ResourceInstallationEditorUtils.setMaxWidth(this);
        ResourceInstallationEditorUtils.setMaxWidth(operationHorizontalLayout);

        // линия
        Label lineComponent = new Label("<hr />", ContentMode.HTML);
        addComponent(lineComponent);


        //endregion

        //region -------------------------------------------------------- 2. Обработчики событий элементов --------------------------------------------------------

        addResourceInstallation.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            Window window = new Window("Добавление новой установки ресурса");
            window.setWidth("60%");
            window.setHeight("90%");
            window.center();
            window.setModal(true);

            ResourceInstallationPointEditor component = new ResourceInstallationPointEditor(point.getResourceType(), window);
            window.setContent(component);

            UI.getCurrent().addWindow(window);

            // Reloads the grid after the add dialog closes so a newly created installation can be
            // picked.
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                prepareResourceInstallationsGrid();
            });
        });

        // Every click requests a GETTING operation; createOperation switches the type used for
        // validation to MEASURING for equipment.
        createOperationButton.addClickListener(((Button.ClickListener & Serializable) clickEvent -> {
            setDefaultOperationType();
        }));

        //endregion
    }

    /**
     * Entry point for the write-off button, which fixes the requested operation type to GETTING.
     */
    public void setDefaultOperationType() {
        ResourceOperationType resourceOperationType = ResourceOperationType.GETTING;
        createOperation(resourceOperationType);
    }


    /**
     * Runs the checks in order: unused flag, form validation, service validation, leading-zero
     * hint, then the existing-operation check. Only after all of these does it open a confirmation
     * that actually creates the operation.
     */
    public void createOperation(ResourceOperationType resourceOperationType_) {
        ResourceOperationType resourceOperationType = resourceOperationType_;

        // A point marked unused cannot get an operation until the checkbox is cleared.
        if (result.getFlagValue()) {
            Notification.show("Чтобы создать операцию, измените значение поля " + markAsUnused.getCaption());
        } else {
            try {
                // Throws when the grid has no selection or the amount is invalid; the catch at the
                // bottom then ends the method after logging.
                validationEvent();

                Object value = resourceInstallationsGrid.getSelectedRow();

                if (value != null) {

                    ResourceInstallation resourceInstallation = (ResourceInstallation) value;

                    // Проверяем тип ресурса
                    ResourceSupertype resourceSupertype = resourceInstallation.getResourceType().getResourceSupertype();
                    Double doubleVal = 0.0;

                    // Equipment is validated as MEASURING, and an empty amount counts as zero, so
                    // "" gives 0.0.
                    if (resourceSupertype == ResourceSupertype.EQUIPMENT) {
                        resourceOperationType = ResourceOperationType.MEASURING;

                        if (amountTextField.isEmpty()) {
                            doubleVal = 0.0;
                        } else {
                            doubleVal = Double.valueOf(amountTextField.getValue().replace(",", "."));
                        }
                    } else {
                        // For other supertypes an empty or non-numeric amount makes Double.valueOf
                        // throw, which the outer catch logs.
                        doubleVal = Double.valueOf(amountTextField.getValue().replace(",", "."));
                    }


                    // The service returns a pair of ok flag and message; when the flag is false,
                    // its message is shown and nothing else happens.
                    Pair<Boolean, String> validateResourceInstallation = DefaultService.getResourceManagementService().validateResourceInstallation(resourceInstallation, resourceOperationType, doubleVal);

                    if (!validateResourceInstallation.getFirst()) {
                        Notification.show(validateResourceInstallation.getSecond());
                    } else if (amountTextField.getValue().startsWith("0") && !amountTextField.getValue().contains(".")) {
                        Notification.show("Возможно вы пропустили разделитель.");
                    } else if (result.getResourceOperation() == null) {

                        // For non-equipment the dialog shows the current and requested amounts as
                        // "#.####", so 2.50000 is shown as "2.5".
                        VerticalLayout additionalLayout = new VerticalLayout();
                        String message = "Вы уверены, что хотите использовать ресурс?";
                        if (resourceSupertype != ResourceSupertype.EQUIPMENT) {
                            DecimalFormat decimalFormat = new DecimalFormat("#.####");
                            String currentValueFormat = decimalFormat.format(resourceInstallation.getCurrentValue());
                            additionalLayout.addComponent(new Label("Текущее значение: " + currentValueFormat));

                            String amountFormat = decimalFormat.format(doubleVal);
                            additionalLayout.addComponent(new Label("Значение для списания: " + amountFormat));

                            double curValue = resourceInstallation.getCurrentValue();
                            // Projected remainder after the operation. For example, if the
                            // direction is -1, a current value of 10 and an amount of 3 give 7,
                            // and a balance of 8 then switches the message to the below-minimum
                            // warning.
                            double resultAmount = curValue + resourceOperationType.getDirection() * doubleVal;

                            Double balance = resourceInstallation.getResourceType().getBalance();
                            if (balance != null && balance > resultAmount) {
                                message = "Количество установки ресурса ниже неснижаемого остатка";

                                additionalLayout.addComponent(new Label("Неснижаемый остаток: " + balance));
                            }
                        }

                        // The lambda needs an effectively final copy because doubleVal is
                        // reassigned above.
                        Double finalDoubleVal = doubleVal;
                        ConfirmWindow confirmWindow = new ConfirmWindow(message, additionalLayout, (Button.ClickListener & Serializable) ok -> {
                                    // The stored operation uses the type passed into this method,
                                    // not the MEASURING type used for the equipment validation.
                                    resourceOperation = createOperation(resourceInstallation, finalDoubleVal, resourceOperationType_);
                                    updateValue(result, abstractPointResultEditor, markAsUnused.getValue(), finalDoubleVal, resourceOperation);
                                    // Locks selection, amount, add and unused controls so a second
                                    // operation cannot be started from this view.
                                    resourceInstallationSelectorHorizontalLayout.setEnabled(false);
                                    operationHorizontalLayout.setEnabled(false);
                                    addResourceInstallation.setEnabled(false);
                                    markAsUnused.setEnabled(false);
                                },
                                (Button.ClickListener & Serializable) no -> {
                                });
                        confirmWindow.center();
                        UI.getCurrent().addWindow(confirmWindow);
                    } else {
                        Notification.show("Операция уже проведена");
                    }
                }
            } catch (Exception exception) {
                // Validation aborts and parse errors end here with only a log entry; the user sees
                // only the error markers shown by validationEvent.
                logger.error("", exception);
            }
        }
    }

    /**
     * Rebuilds the container from the filtered installations. The selection listener and item
     * click listener are added to the grid only on the first call.
     */
    private void prepareResourceInstallationsGrid() {
        List<ResourceInstallation> resourceInstallations = getResourceInstallations();
        BeanItemContainer<ResourceInstallation> container = new BeanItemContainer<ResourceInstallation>(ResourceInstallation.class, resourceInstallations);
        resourceInstallationsGrid.setContainerDataSource(container);

        if (!gridListenersAdded) {
            gridListenersAdded = true;
            addGridListeners();
        }

        // For a saved result not marked unused, reselects the installation whose id was stored in
        // the free parameter.
        if (result.getId() != 0 && !result.getFlagValue()) {
            if (result.getSelectedFreeParameter() != null) {

                ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(Long.valueOf(result.getSelectedFreeParameter()));
                // The stored installation may no longer pass the filters, so it is selected only
                // when the fresh container still holds it.
                if (container.containsId(resourceInstallation)) {
                    resourceInstallationsGrid.select(resourceInstallation);
                }

                // The stored choice is always shown as text, even when it is no longer a
                // selectable row.
                resourceInstallationSelectorHorizontalLayout.addComponentAsFirst(new Label("Выбранная установка: " + resourceInstallation.toString()));

            }
        }

        //region---------- Конфигурируем колонки ----------
        resourceInstallationsGrid.setColumns("installationDate",
                "resourceStoragePosition",
                "actualityDate",
                "nameOfResource",
                "serialNumber",
                "internalIdentifier"
        );
        resourceInstallationsGrid.setColumnOrder("installationDate",
                "resourceStoragePosition",
                "actualityDate",
                "nameOfResource",
                "serialNumber",
                "internalIdentifier"
        );

        resourceInstallationsGrid.getColumn("installationDate").setHeaderCaption("Дата установки");
        resourceInstallationsGrid.getColumn("resourceStoragePosition").setHeaderCaption("Позиция");
        resourceInstallationsGrid.getColumn("actualityDate").setHeaderCaption("Годен до");
        resourceInstallationsGrid.getColumn("nameOfResource").setHeaderCaption("Название");
        resourceInstallationsGrid.getColumn("serialNumber").setHeaderCaption("Серийный номер");
        resourceInstallationsGrid.getColumn("internalIdentifier").setHeaderCaption("ВИН");

        // Drops any second header row before a new GridFilter is built on the fresh container.
        if (resourceInstallationsGrid.getHeaderRowCount() > 1) {
            resourceInstallationsGrid.removeHeaderRow(1);
        }

        GridFilter filter = new GridFilter(resourceInstallationsGrid, container);
        filter.fillingGrid();
        //endregion
    }

    /**
     * Registered once: selection adapts the amount validators and captions to the chosen
     * installation, and a double-click opens an editor for that row.
     */
    private void addGridListeners() {
        resourceInstallationsGrid.addSelectionListener(((SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
            ResourceInstallation selectedResourceInstallation = (ResourceInstallation) resourceInstallationsGrid.getSelectedRow();

            if (selectedResourceInstallation == null) {
                return;
            }

            ResourceSupertype resourceSupertype = selectedResourceInstallation.getResourceType().getResourceSupertype();

            // Validators depend on the selected supertype, so the old set is cleared before each
            // new one is added.
            amountTextField.removeAllValidators();

            // Requires at least one digit and at most one dot with up to 15 decimals: "12",
            // "12.5", ".5" and "5." all pass, "1.2.3" and "" fail.
            RegexpValidator regexpValidatorOnlyDigits = new RegexpValidator("^(?=.*\\d)\\d*(?:\\.\\d{0,15})?$", "Формат должен быть числом");
            amountTextField.addValidator(regexpValidatorOnlyDigits);


            if (resourceSupertype == ResourceSupertype.EQUIPMENT) {
                amountTextField.setCaption(I18nSupport.i18n_str("время.работы"));
                createOperationButton.setCaption("Списать (Учесть время работы)");
            } else {
                // Non-equipment amounts must be positive with no leading zero: "0.5" and "12.5"
                // pass, "0", "05" and ".5" fail.
                RegexpValidator regexpValidatorNoZeroStart = new RegexpValidator("^([0]([.]\\d+)|[1-9]\\d*)([.]\\d+)?$", "Проверьте введенное значение");
                amountTextField.addValidator(regexpValidatorNoZeroStart);

                final StringLengthValidator stringLengthValidator = new StringLengthValidator("Укажите значение");
                stringLengthValidator.setMinLength(1); // Минимальное допустимое количество символов в поле
                amountTextField.addValidator(stringLengthValidator);
            }

            // When dimensions exist, this caption replaces the equipment caption set above, and
            // only then is the identifier field updated.
            if (selectedResourceInstallation != null && selectedResourceInstallation.getDimensions() != null) {
                amountTextField.setCaption(String.format("Количество для списания (%s)", selectedResourceInstallation.getDimensions()));
                updateInternalIdentifierTextField(selectedResourceInstallation);
            }
        }));

        resourceInstallationsGrid.addItemClickListener(((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // Single clicks only select; a double-click opens a modal editor that requires an
            // explicit close.
            if (itemClickEvent.isDoubleClick()) {
                ResourceInstallation clickedInstallation = (ResourceInstallation) itemClickEvent.getItemId();

                ResourceInstallationEditor editor = new ResourceInstallationEditor(clickedInstallation,
                        clickedInstallation.getResourceType(),
                        clickedInstallation.getResourceStoragePosition(),
                        true);

                RequiredCloseWindow editResourceInstallationWindowGenerator = new RequiredCloseWindow("Редактирование. Тип: " + clickedInstallation.getResourceType().getName());
                editResourceInstallationWindowGenerator.setRequiredClose(true);
                VerticalLayout additionalLayout = new VerticalLayout();

                // Tells the user that changes made here are not saved by this dialog.
                additionalLayout.addComponent(new Label("<br>Данные не сохранятся.</br>Для добавления приемки нажмите Сохранить в Основных настройках.", ContentMode.HTML));
                editResourceInstallationWindowGenerator.setAdditionalLayout(additionalLayout);

                editor.setWindow(editResourceInstallationWindowGenerator);

                Panel editorPanel = new Panel();
                editorPanel.setSizeFull();
                editorPanel.setContent(editor);


                editResourceInstallationWindowGenerator.center();
                editResourceInstallationWindowGenerator.setModal(true);
                editResourceInstallationWindowGenerator.setContent(editorPanel);

                editResourceInstallationWindowGenerator.setWidth("50%");
                editResourceInstallationWindowGenerator.setHeight("70%");

                // Unlike the add dialog, closing this editor does not reload the grid rows.
                editResourceInstallationWindowGenerator.addCloseListener(((Window.CloseListener & Serializable) closeEvent -> {

                }));

                UI.getCurrent().addWindow(editResourceInstallationWindowGenerator);
            }
        }));
    }

    /**
     * Collects each invalid control and shows error markers on all of them together. It then
     * throws so that createOperation stops before any service call.
     */
    private void validationEvent() {
        List<Component> components = new ArrayList<>();
        if (!result.getFlagValue()) {
            if (resourceInstallationsGrid.getSelectedRow() == null) {
                components.add(resourceInstallationsGrid);
            }
        }

        if (!amountTextField.isValid()) {
            components.add(amountTextField);
        }

        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);

            // Uses the exception only for control flow; createOperation catches and logs it.
            throw new RuntimeException();
        }
    }

    /**
     * Builds the operation from the current session user, the current time and the installation's
     * creation process, stores it through the service and returns it.
     */
    public ResourceOperation createOperation(ResourceInstallation resourceInstallation, Double amount, ResourceOperationType resourceOperationType) {
        ResourceOperation resourceOperation = new ResourceOperation();

        resourceOperation.setResourceOperationType(resourceOperationType);

        // The field user comes from the master user held in the Vaadin session of this component.
        MasterUser masterUser = ResourceTypeSelectorImpl.getMasterUser(getSession());
        resourceOperation.setFieldUser(masterUser.getAccessedUser());

        if (amount != null) {
            resourceOperation.setAmount(amount);
        }
        resourceOperation.setOperationDate(new Date());
        ProcessInstance processInstance = resourceInstallation.getStartedCreationProcessInstance();
        resourceOperation.setProcessInstance(processInstance);
        // Without a creation process the series number is an empty string.
        resourceOperation.setSeriesNumber(processInstance != null ? processInstance.getBatchNumber() : "");

        resourceOperation.setResourceInstallation(resourceInstallation);

        // Для серийного номера установим значение, если задан серийный номера
        String serialNumber = resourceInstallation.getSerialNumber();
        String resourceInstallationDate = DefaultService.getDateTimeFormatClass().format(resourceInstallation.getInstallationDate());
        // The identifier falls back to the formatted installation date when the serial number is
        // empty.
        setSerial(resourceOperation, serialNumber, resourceInstallationDate);

        // Persisting here means the operation is stored as soon as the user confirms, before the
        // point result itself is saved.
        DefaultService.getResourceManagementService().addResourceOperation(resourceInstallation, resourceOperation);

        return resourceOperation;
    }

    /**
     * A null serial number leaves the identifier unset; an empty one takes the installation date
     * string instead.
     */
    public void setSerial(ResourceOperation resourceOperation, String serialNumber, String resourceInstallationDate) {
        if (serialNumber != null) {
            resourceOperation.setIdentifier((!serialNumber.isEmpty() ? serialNumber : resourceInstallationDate));
        }
    }

    /**
     * Fetches every installation of the point's resource type and keeps only those that are still
     * valid, not removed and enabled.
     */
    @NotNull
    public List<ResourceInstallation> getResourceInstallations() {
        List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService().getResourceInstallations(point.getResourceType());

        List<ResourceInstallation> resourceInstallationsFiltered = resourceInstallations.stream().filter(resourceInstallation -> {
                    // An installation passes when it has no actuality date or that date lies after
                    // the current moment; a date equal to now or earlier excludes it.
                    if (resourceInstallation.getActualityDate() != null && resourceInstallation.getActualityDate().after(new Date()) || resourceInstallation.getActualityDate() == null) {
                        return true;
                    }
                    return false;
                }
        ).filter(resourceInstallation -> resourceInstallation.getRemovalDate() == null).filter(ResourceInstallation::getEnabled).collect(Collectors.toList());

        return resourceInstallationsFiltered;
    }

    /**
     * Copies the amount, flag and operation into the result and then notifies the editor, which
     * keeps the editor's copy in step with the form.
     */
    private void updateValue(DesktopSweepPointV2 result, AbstractPointResultEditor abstractPointResultEditor, Boolean markAsUnused, Double amount, ResourceOperation resourceOperation) {
        result.setDoubleValue(amount);
        result.setFlagValue(markAsUnused);
        // An operation already on the result is never replaced, so the first recorded operation
        // wins.
        if (result.getResourceOperation() == null) {
            result.setResourceOperation(resourceOperation);
        }

        // The selected installation id is stored as text in the free parameter, and this is what
        // prepareResourceInstallationsGrid reads back; for unused points, or when nothing is
        // selected, it is left as it was.
        if (!markAsUnused) {
            ResourceInstallation comboBoxValue = (ResourceInstallation) resourceInstallationsGrid.getSelectedRow();
            if (comboBoxValue != null) {
                Long id = comboBoxValue.getId();
                result.setSelectedFreeParameter(id.toString());
            }
        }

        abstractPointResultEditor.valueChanged(result);
    }


    /**
     * Recomputes the amount from the form: zero when the point is unused, otherwise the parsed
     * field text.
     */
    public void updateValue() {
        if (markAsUnused.getValue()) {
            updateValue(result, abstractPointResultEditor, markAsUnused.getValue(), 0.0, resourceOperation);
        } else {
            try {
                updateValue(result, abstractPointResultEditor, markAsUnused.getValue(), Double.valueOf(amountTextField.getValue().replace(",", ".")), resourceOperation);
            } catch (Exception exception) {
                // Unparsable or empty text, such as "" or "abc", is recorded as 0.0 instead of
                // failing.
                updateValue(result, abstractPointResultEditor, markAsUnused.getValue(), 0.0, resourceOperation);
            }
        }
    }

    /**
     * For a saved result not marked unused, the requested state is overridden: the component is
     * enabled only while the result has no operation.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (result.getId() != 0 && !result.getFlagValue()) {
            super.setEnabled(result.getResourceOperation() == null);
        }
    }

    @Override
    public Point getPoint() {
        return point;
    }

    @Override
    public DesktopSweepPointV2 getResult() {
        return result;
    }

    /**
     * Loads a saved or new result into the controls; the amount text and checkbox changes can fire
     * the listeners that attach registered.
     */
    @Override
    public void setResult(DesktopSweepPointV2 desktopSweepPointV2) {
        result = desktopSweepPointV2;
        // В методе обонвления представления обновляем значения полей.
        markAsUnused.setValue(result.getFlagValue());
        Double doubleValue = result.getDoubleValue();
        // Turns the double into plain text without trailing zeros: 100.0 becomes "100" and 2.50
        // becomes "2.5".
        String amountText = new BigDecimal(doubleValue.toString()).stripTrailingZeros().toPlainString();
        amountTextField.setValue(amountText.replace(",", "."));

        // Guarded by getSelectedParameters, but it loads the free parameter; any lookup or parse
        // failure is swallowed, and the identifier field is left as it was.
        if (result.getSelectedParameters() != null) {
            try {
                ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(Long.parseLong(result.getSelectedFreeParameter()));
                updateInternalIdentifierTextField(resourceInstallation);
            } catch (Exception exception) {
            }
        }

        // A result with a non-zero id counts as saved; setEnabled then keeps it enabled only if it
        // has no operation and is not marked unused.
        if (result.getId() != 0){
            setEnabled(false);
        }
    }

    /**
     * The field is shown only when the installation has an internal identifier; otherwise it is
     * hidden and keeps its previous text.
     */
    private void updateInternalIdentifierTextField(ResourceInstallation resourceInstallation) {
        String internalIdentifier = resourceInstallation.getInternalIdentifier();
        internalIdentifierTextFiled.setVisible(internalIdentifier != null);
        if (internalIdentifier != null) {
            internalIdentifierTextFiled.setValue(internalIdentifier);
        }
    }

}
