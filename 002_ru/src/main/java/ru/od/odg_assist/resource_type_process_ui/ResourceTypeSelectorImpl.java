/*
 * Shows the resource installations that can fill one division's resource slot and lets the user
 * pick one, then either write off an amount or record operating time, and bind the pick to the
 * slot. The constructor fills the grid from the possible types in the slot's resource properties.
 * Each grid selection runs through selectResourceInstallation, which applies validity, blocking,
 * qualification and calibration checks before it opens a confirmation window. Confirming builds a
 * ResourceOperation in takeAmmount, tells the registered listeners, then stores the pick on the
 * DivisionResourceInstallations and saves it when its properties are persisted. The fields
 * doubleVal and defaultOperationType carry the parsed amount and the operation kind from the
 * confirm handlers into takeAmmount, and updateProcess mutes the selection handler while the grid
 * is rebuilt.
 */
package ru.od.odg_assist.resource_type_process_ui;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.CalibrationInformation;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainUIController;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.AutoTranslateGrid;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components.ResourceInstallationPointEditor;

/**
 * The base class supplies rootLayout and the addNewInstallation and setAsUnused buttons used here.
 * As an Observer, the selector rebuilds its grid whenever an observed object notifies it.
 */
public class ResourceTypeSelectorImpl extends _ResourceTypeSelector implements Observer {

    /**
     * Candidate installations for the slot. setUpGrid replaces its whole container on each
     * rebuild, so the stored pick is shown as selected only after setUpResults selects it again.
     */
    private final AutoTranslateGrid selectInstallationGrid = new AutoTranslateGrid();


    /**
     * Type used by the add-new-installation button: the first of the slot's possible types. It is
     * null when the slot has no resource properties or no possible types, and then adding is
     * refused with a notification.
     */
    private ResourceType resourceType = null;

    private final Logger logger = LoggerFactory.getLogger(ResourceTypeSelectorImpl.class);

    /**
     * The division slot this selector fills. processResourceInstallationProcess writes the chosen
     * installation into it, and takeAmmount marks it as taken and stores the amount.
     */
    private DivisionResourceInstallations installation;

    private ResourceTypeProcessUIStartAdditionInterface resourceTypeProcessUIStartAdditionInterface;

    /**
     * Gives the acting user for each ResourceOperation. attach resolves it from the session unless
     * it was set beforehand, and takeAmmount dereferences it, so it must be known before any
     * confirm is pressed.
     */
    private MasterUser masterUser;

    /**
     * Operation kind for the next takeAmmount call: MEASURING for equipment, GETTING otherwise.
     * The confirm handlers set it just before they call takeAmmount.
     */
    private ResourceOperationType defaultOperationType;

    private String previousText;
    /**
     * Parsed amount shared between parsing and takeAmmount. canCreateOperation or the equipment
     * confirm handler fills it, and takeAmmount copies it onto both the operation and the slot.
     */
    private Double doubleVal;

    /**
     * Called after each recorded operation. An exception from one listener is logged and does not
     * stop the others.
     */
    private List<ResourceTypeOperationListener> resourceTypeOperationListeners = new ArrayList<>();

    private ResourceInstallationAdditionInformationInterfaceGenerator resourceInstallationPropertiesComponentGenerator;

    private VerticalLayout layoutForResourceOperation;

    /**
     * Optional callback that closes an enclosing selection window after a successful choice or
     * after the slot is marked unused.
     */
    private WaitForCloseObserver waitForCloseObserver;

    /**
     * A single amount field that every confirmation window built by this selector reuses, so its
     * value and validators carry over from one selection to the next.
     */
    private final TextField totalObtainedValueTextField = new TextField();

    /**
     * True while setUpResourceInstallations rebuilds the grid, so that re-selecting the stored
     * pick in setUpResults does not start the confirmation flow.
     */
    private boolean updateProcess;

    private UI ui;

    private ResourceReinstallationInterface reinstallInterface;

    /**
     * Last installation the user picked in the grid. It is set before any check runs, so it can
     * hold a pick that later fails validation.
     */
    private ResourceInstallation selectedInstallation;

    /**
     * Delegates to the tree component's lookup, so both components resolve the session's user the
     * same way.
     */
    public static MasterUser getMasterUser(VaadinSession session) {
        return GroupedPointPickUpTree.getMasterUser(session);
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public AutoTranslateGrid getSelectInstallationGrid() {
        return selectInstallationGrid;
    }

    public ResourceTypeSelectorImpl(DivisionResourceInstallations divisionResourceInstallations) {


        // The grid takes all the space left in rootLayout, because its expand ratio is 1.
        selectInstallationGrid.setSizeFull();
        rootLayout.addComponent(selectInstallationGrid);
        rootLayout.setExpandRatio(selectInstallationGrid, 1.0f);

        installation = divisionResourceInstallations;
        // Loads the grid and re-selects the stored pick before the selection listener below is
        // registered, so this first selection cannot open a confirmation window. If the slot has
        // no resource properties, setUpGrid logs the failure and the grid gets no data.
        setUpResourceInstallations();

        addNewInstallation.setVisible(true);
        addNewInstallation.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            // Adding needs a concrete type. The notification is shown for two seconds and allows
            // HTML content.
            if (resourceType == null) {
                Notification notification = new Notification("Невозможно добавить новую установку, выбранный псевдоним был удален в базовой иерархии.", Notification.Type.HUMANIZED_MESSAGE);
                notification.setHtmlContentAllowed(true);
                notification.setDelayMsec(2000);
                notification.show(Page.getCurrent());
            } else {
                addNewInstallation();
            }
        });
        DivisionResourceProperties divisionResourceProperties = divisionResourceInstallations.getDivisionResourceProperties();
        if (divisionResourceProperties != null) {
            // Only the first possible type is used for new installations, so the collection's
            // iteration order decides which one that is.
            ResourceType resourceType1 = divisionResourceProperties.getPossibleTypes().stream().findFirst().orElse(null);
            resourceType = resourceType1;
        } else {
            resourceType = null;
        }

            selectInstallationGrid.addSelectionListener((Serializable & SelectionEvent.SelectionListener) selectionEvent -> {
                // Only the first newly added item counts. A pure deselection gives an empty added
                // set, which yields null and is ignored.
                ResourceInstallation o = (ResourceInstallation) selectionEvent.getAdded().stream().findFirst().orElse(null);
                if (!updateProcess) {

                    if (o != null) {
                        selectedInstallation = o;
                        selectResourceInstallation(o);
                    }
                }
            });


        // Marks the whole slot as unused and saves it. If the save throws, the error is logged,
        // the user is asked to retry, and the enclosing window stays open.
        setAsUnused.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            try {
                divisionResourceInstallations.setAsUnused(true);
                DefaultService.getProcessManagementService().save(divisionResourceInstallations);
                Notification.show(I18nSupport.i18n_str("успешно.установлено.как.невыбранное"));
                if (waitForCloseObserver != null) {
                    waitForCloseObserver.closeSelectionWindow();
                }
            } catch (Exception exception) {
                logger.error("Ошибка сохранения divisionResourceInstallations", exception);
                Notification.show("Повторите попытку, возможно объект сейчас заблокирован системой");
            }

        });


    }

    public WaitForCloseObserver getWaitForCloseObserver() {
        return waitForCloseObserver;
    }

    public void setWaitForCloseObserver(WaitForCloseObserver waitForCloseObserver) {
        this.waitForCloseObserver = waitForCloseObserver;
    }

    public void addListener(ResourceTypeOperationListener re) {
        resourceTypeOperationListeners.add(re);
    }

    @Override
    public void attach() {
        super.attach();
        // The session is only reachable once the component is attached, so the user lookup is
        // deferred to this point unless setMasterUser already ran.
        if (masterUser == null) {
            masterUser = getMasterUser(getSession());
        }
    }

    private void addNewInstallation() {
        ResourceTypeStatus resourceTypeStatus = resourceType.getResourceTypeStatus();

        // An INVALID type status blocks the editor from opening and reports the type and status
        // instead.
        if (resourceTypeStatus == ResourceTypeStatus.INVALID) {
            Notification.show(String.format("У типа ресурса %s статус %s", resourceType, resourceTypeStatus));
            return;
        }
        Window window = new Window("Добавление новой установки ресурса");
        window.setWidth("60%");
        window.setHeight("90%");
        window.center();
        window.setModal(true);

        // Opens the installation editor in a modal window that takes 60% of the width and 90% of
        // the height. When it closes, the grid is rebuilt so a newly created installation shows
        // up.
        window.setContent(new ResourceInstallationPointEditor(resourceType, window));

        UI.getCurrent().addWindow(window);
        window.addCloseListener((Serializable & Window.CloseListener) closeEvent -> {
            setUpResourceInstallations();
            setUpGrid();
        });
    }

    public void selectResourceInstallation(ResourceInstallation selectedResourceInstallation) {


        // First gate: the service validates the installation with no extra context. On failure its
        // message is shown and the flow stops.
        Pair<Boolean, String> booleanStringPair = DefaultService.getResourceManagementService().validateResourceInstallation(selectedResourceInstallation, null, null);
        if (!booleanStringPair.getFirst()) {
            Notification.show(booleanStringPair.getSecond());
            return;
        }

        String caption = "";
        Boolean shouldBeStopped = false;
        // A disabled installation is always blocked. The message differs for equipment and for
        // other supertypes.
        if (!selectedResourceInstallation.getEnabled()) {
            shouldBeStopped = true;
            if (selectedResourceInstallation.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                caption = I18nSupport.i18n_str("blockedhardware");
            } else {
                caption = I18nSupport.i18n_str("blockedwaitforcheck");
            }
        } else {

            Date lastQualificationDate = selectedResourceInstallation.getLastQualificationDate();
            // An enabled equipment installation whose last qualification date is already in the
            // past is blocked, and the message shows that date. A non-equipment installation with
            // a past date passes this check.
            if (lastQualificationDate != null && selectedResourceInstallation.getLastQualificationDate().before(new Date())) {
                if (selectedResourceInstallation.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                    shouldBeStopped = true;
                    caption += String.format(I18nSupport.i18n_str("badqualification"), DefaultService.getDateFormatClass().format(lastQualificationDate));
                }
            }
        }


        if (shouldBeStopped) {
            Notification.show(caption, Notification.Type.WARNING_MESSAGE);
            return;
        }


        // Any outstanding calibration stops the flow and opens a window for the first entry only.
        // When that window closes the check runs again. If the list has shrunk, for example from 2
        // entries to 1, selection restarts and opens the next calibration. If it has not shrunk,
        // nothing happens and the user must select again.
        List<CalibrationInformation> information = DefaultService.getResourceManagementService().checkResourceCalibration(selectedResourceInstallation);
        if (!information.isEmpty()) {
            Notification.show(I18nSupport.i18n_str("у.данного.оборудования.не.выполнена.проверка"), Notification.Type.WARNING_MESSAGE);
            CalibrationComponent calibrationComponent = new CalibrationComponent(information.get(0));
            calibrationComponent.setReinstallationInterface(reinstallInterface);
            Window calibrationWindow = new Window(I18nSupport.i18n_str("проверка"), calibrationComponent);
            calibrationWindow.setModal(true);
            // The current UI also covers a selector that is not shown, as one made for a scanned label.
            UI.getCurrent().addWindow(calibrationWindow);
            calibrationWindow.addCloseListener((Serializable & Window.CloseListener) closeEvent -> {
                boolean calibrationComplete = DefaultService.getResourceManagementService().checkResourceCalibration(selectedResourceInstallation).size() < information.size();
                if (calibrationComplete) {
                    selectResourceInstallation(selectedResourceInstallation);
                }
            });
            return;
        }


        // The confirmation window shows the type, then the serial number or, when there is none,
        // the installation date, then the expiry date or an unlimited-shelf-life note.
        VerticalLayout mainConfirmationWindowLayout = new VerticalLayout();
        Window confirmationOnResourceSelectionWindow = new Window(I18nSupport.i18n_str("подтвердите.что.хотите.использовать.данныи.тип.ресурса"), mainConfirmationWindowLayout);
        confirmationOnResourceSelectionWindow.setModal(true);
        confirmationOnResourceSelectionWindow.setWidth("50%");
        mainConfirmationWindowLayout.setSpacing(true);
        mainConfirmationWindowLayout.setMargin(true);
        mainConfirmationWindowLayout.addComponent(new Label(selectedResourceInstallation.getResourceType().toString()));
        String namingString = "";
        if (selectedResourceInstallation.getSerialNumber() != null) {
            namingString = String.format(I18nSupport.i18n_str("серииныи.номер.s"), selectedResourceInstallation.getSerialNumber());
        } else {
            namingString = String.format(I18nSupport.i18n_str("дата.приготовления.s"), DefaultService.getDateTimeFormatClass().format(selectedResourceInstallation.getInstallationDate()));
        }
        mainConfirmationWindowLayout.addComponent(new Label(namingString));
        String format;
        if (selectedResourceInstallation.getActualityDate() != null) {
            format = String.format(I18nSupport.i18n_str("годен.до.s"), DefaultService.getDateTimeFormatClass().format(selectedResourceInstallation.getActualityDate()));
        } else {
            format = I18nSupport.i18n_str("неограниченныи.срок.годности");
        }
        mainConfirmationWindowLayout.addComponent(new Label(format));


        Button confirm = new Button(I18nSupport.i18n_str("подтвердить"));


        // Accepts an optional plus sign, digits with an optional dot or comma, and an optional
        // exponent. For example "1,5" and "2e3" pass, while "-1" fails.
        totalObtainedValueTextField.addValidator(new RegexpValidator("^[+]?[0-9]*[.,]?[0-9]+(?:[eE][-+]?[0-9]+)?$", I18nSupport.i18n_str("величина.списания.должна.быть.больше.0")));
        totalObtainedValueTextField.addValueChangeListener((Serializable & Property.ValueChangeListener) valueChangeEvent -> {
            Object o = valueChangeEvent.getProperty().getValue();
            String value;
            if (o != null) {
                value = o.toString();
                // Strips all whitespace and turns a comma into a dot, so "1 234,5" becomes
                // "1234.5". If setValue re-enters this listener, the normalized text comes back
                // unchanged.
                value = value.replaceAll("\\s+", "").replace(",", ".").trim();
                totalObtainedValueTextField.setValue(value);
            }
        });
        // The branch depends on the selector's own resourceType (the first possible type), not on
        // the type of the selected installation. The equipment branch asks for operating time and
        // records a MEASURING operation.
        if (resourceType != null && resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
            totalObtainedValueTextField.setCaption(I18nSupport.i18n_str("время.работы"));
            mainConfirmationWindowLayout.addComponent(totalObtainedValueTextField);
            confirm.addClickListener(( Serializable  & Button.ClickListener)clickEvent -> {

                if (totalObtainedValueTextField.isValid()) {

                    try {
                        String value;
                        value = totalObtainedValueTextField.getValue();
                        // Normalizes the text the same way as the change listener before parsing.
                        // If parsing fails, the amount is recorded as 0.
                        value = value.replace(",", ".").replaceAll("\\s+", "").trim();
                        doubleVal = Double.parseDouble(value);
                    } catch (Exception ex) {
                        doubleVal = 0D;
                    }

                    defaultOperationType = ResourceOperationType.MEASURING;
                    // The operation is recorded before the pick is stored on the slot and saved.
                    takeAmmount(selectedResourceInstallation);
                    processResourceInstallationProcess(selectedResourceInstallation);
                    if (waitForCloseObserver != null) {
                        waitForCloseObserver.closeSelectionWindow();
                    }
                    confirmationOnResourceSelectionWindow.close();
                } else {
                    ErrorUtils errorUtils = new ErrorUtils();
                    errorUtils.showComponentsError(Collections.singletonList(totalObtainedValueTextField));
                }
            });

        } else {

            // Non-equipment branch: the amount field is prefilled with the slot's imputed expense
            // and records a GETTING operation.
            mainConfirmationWindowLayout.addComponent(generateLayoutForResourceOperation(selectedResourceInstallation));

            confirm.addClickListener(( Serializable  & Button.ClickListener)clickEvent -> {

                if (totalObtainedValueTextField.isValid()) {


                    defaultOperationType = ResourceOperationType.GETTING;


                    // Parses the field into doubleVal and rejects an amount of 0 or less, or one
                    // above the current value, with a warning. The window stays open so the user
                    // can correct the amount.
                    Pair<Boolean, String> booleanStringPair1 = canCreateOperation(selectedResourceInstallation);

                    boolean canCompleteOperation = booleanStringPair1.getFirst();
                    if (!canCompleteOperation) {
                        Notification.show(booleanStringPair1.getSecond(), Notification.Type.WARNING_MESSAGE);
                    }
                    if (canCompleteOperation) {

                        // The remaining quantity after the write-off. For example, with a current
                        // value of 10 and a request of 3 it is 7, and a balance of 8 is greater
                        // than that, which triggers the extra confirmation below.
                        double resultAmount = -1 * Double.parseDouble(totalObtainedValueTextField.getValue()) + selectedResourceInstallation.getCurrentValue();
                        Double balance = selectedResourceInstallation.getResourceType().getBalance();
                        if (balance != null) {
                            // the remaining amount would fall below the minimum balance, so ask for confirmation
                            if (balance > resultAmount) {


                                VerticalLayout additionalLayout = new VerticalLayout();
                                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                                String currentValueFormat = decimalFormat.format(selectedResourceInstallation.getCurrentValue());
                                additionalLayout.addComponent(new Label("Текущее значение: " + currentValueFormat));

                                String amountFormat = decimalFormat.format(doubleVal);
                                additionalLayout.addComponent(new Label("Значение для списания: " + amountFormat));
                                additionalLayout.addComponent(new Label("Неснижаемый остаток: " + balance));


                                // Accepting writes off the amount, binds the pick and closes both
                                // windows. Rejecting does nothing, so the confirmation window
                                // stays open with its values.
                                Window window = new ConfirmWindow("Количество установки ресурса ниже неснижаемого остатка",
                                        additionalLayout,
                                        ( Serializable & Button.ClickListener) clickEvent1 -> {
                                            takeAmmount(selectedResourceInstallation);
                                            processResourceInstallationProcess(selectedResourceInstallation);

                                            if (waitForCloseObserver != null) {
                                                waitForCloseObserver.closeSelectionWindow();
                                            }

                                            confirmationOnResourceSelectionWindow.close();


                                        },
                                        ( Serializable & Button.ClickListener) clickEvent1 -> {
                                        });

                                UI.getCurrent().addWindow(window);


                            } else {
                                // The remainder stays at or above the balance, so the write-off
                                // goes ahead without asking.
                                takeAmmount(selectedResourceInstallation);
                                processResourceInstallationProcess(selectedResourceInstallation);

                                if (waitForCloseObserver != null) {
                                    waitForCloseObserver.closeSelectionWindow();
                                }

                                confirmationOnResourceSelectionWindow.close();
                            }
                        } else {

                            // No minimum balance is set for the type, so the write-off goes ahead
                            // directly.
                            takeAmmount(selectedResourceInstallation);
                            processResourceInstallationProcess(selectedResourceInstallation);


                            if (waitForCloseObserver != null) {
                                waitForCloseObserver.closeSelectionWindow();
                            }

                            confirmationOnResourceSelectionWindow.close();
                        }
                    }
                } else {
                    ErrorUtils errorUtils = new ErrorUtils();
                    errorUtils.showComponentsError(Collections.singletonList(totalObtainedValueTextField));
                }


            });
        }
        confirm.setStyleName("primary");
        Button reject = new Button(I18nSupport.i18n_str("отклонить"));
        reject.addClickListener((Serializable & Button.ClickListener)  i -> {
            confirmationOnResourceSelectionWindow.close();
        });

        AbstractOrderedLayout components;
        // On mobile agents, or when no session is attached, the buttons are stacked and take the
        // full width. Otherwise they sit side by side.
        if (this.getSession() == null || MainUIController.isMobileAgent(this.getSession())) {
            components = new VerticalLayout(confirm, reject);
            reject.setWidth("100%");
            confirm.setWidth("100%");

            components.setSpacing(true);
        } else {
            components = new HorizontalLayout(confirm, reject);
        }
        components.setSpacing(true);
        mainConfirmationWindowLayout.addComponent(components);
        // Without an injected UI the thread's current UI is used and kept. Once a UI is known, the
        // component's own UI is taken instead.
        if (ui == null) {
            this.getUI();
            ui = UI.getCurrent();
        } else {
            ui = this.getUI();
        }
        ui.addWindow(confirmationOnResourceSelectionWindow);

        // On mobile agents the confirmation window fills the screen.
        if (MainUIController.isMobileAgent(this.getSession())) {

            confirmationOnResourceSelectionWindow.setSizeFull();

        }


    }

    public void setUi(UI ui) {
        this.ui = ui;
    }

    /**
     * Stores the pick on the slot. The slot is saved only when its resource properties already
     * have an id; otherwise the change stays in memory.
     */
    private void processResourceInstallationProcess(ResourceInstallation selectedResourceInstallation) {
        installation.setResourceInstallation(selectedResourceInstallation);
        if (installation.getDivisionResourceProperties() != null && installation.getDivisionResourceProperties().getId() != null) {
            DefaultService.getProcessManagementService().save(installation);
        }
        Notification.show(I18nSupport.i18n_str("успешно.выбрано"));
    }

    /**
     * Builds the block with the current value, the amount field and optional extra information.
     * The block is hidden when the selector's type is equipment, and the amount field is disabled
     * when the installation's own type is equipment.
     */
    private VerticalLayout generateLayoutForResourceOperation(ResourceInstallation itemId) {

        layoutForResourceOperation = new VerticalLayout();
        if (this.resourceType != null && this.resourceType.getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
            layoutForResourceOperation.setVisible(false);
        } else {
            layoutForResourceOperation.setVisible(true);
        }

        ResourceType resourceType = itemId.getResourceType();


        totalObtainedValueTextField.setId("total_obtained_value_text_field_id");

        previousText = "0.0";
        // Prefills the field with the imputed expense taken from the slot's resource properties.
        // Those properties must be non-null at this point.
        totalObtainedValueTextField.setValue(String.valueOf(this.installation.getDivisionResourceProperties().getImputedExpense()));
        HorizontalLayout horizontalLayout = new HorizontalLayout(totalObtainedValueTextField);

        horizontalLayout.setWidth("100%");
        horizontalLayout.setExpandRatio(totalObtainedValueTextField, 1.0f);
        totalObtainedValueTextField.setWidth("100%");

        if (!resourceType.getResourceSupertype().equals(ResourceSupertype.EQUIPMENT)) {
            String inputPrompt = I18nSupport.i18n_str("объем.списания") + itemId.getDimensions();
            defaultOperationType = ResourceOperationType.GETTING;
            totalObtainedValueTextField.setInputPrompt(inputPrompt);
            totalObtainedValueTextField.setCaption(inputPrompt);
            // Requires a positive number with no leading zero. "0.5", "12" and "3,25" pass, while
            // "0", "012" and "-1" fail.
            totalObtainedValueTextField.addValidator(new RegexpValidator("^([0]([.,]\\d+)|[1-9]\\d*)([.,]\\d+)?$", "Проверьте введенное значение"));
        } else {
            totalObtainedValueTextField.setInputPrompt(I18nSupport.i18n_str("не.применимо"));
            totalObtainedValueTextField.setEnabled(false);
            defaultOperationType = ResourceOperationType.MEASURING;
        }
        layoutForResourceOperation.addComponent(new Label("Текущее значение: " + itemId.getCurrentValue() + " " + itemId.getDimensions()));
        layoutForResourceOperation.addComponent(horizontalLayout);
        if (resourceInstallationPropertiesComponentGenerator != null) {
            // Extra installation details appear only when a generator has been set and the client
            // is not a mobile agent.
            if (!MainUIController.isMobileAgent(this.getSession())) {
                layoutForResourceOperation.addComponent(resourceInstallationPropertiesComponentGenerator.getResourceInstallationInformation(itemId));
            }
        }


        return layoutForResourceOperation;
    }

    /**
     * Returns true with an empty message when the amount can be written off, otherwise false with
     * a message. doubleVal is overwritten even when the check fails. A null current value counts
     * as 0, so any positive amount is then rejected. For example, with a current value of 5, the
     * input "6" gives false and the too-much message followed by 5.
     */
    private Pair<Boolean, String> canCreateOperation(ResourceInstallation itemId) {
        String text;
        text = totalObtainedValueTextField.getValue();
        text = text.replace(",", ".");
        try {
            doubleVal = Double.parseDouble(text);
            if (doubleVal <= 0) {
                return new Pair<>(false, I18nSupport.i18n_str("объем.списания.должен.быть.числом.больше.0"));
            } else {
                Double currentValue = itemId.getCurrentValue();
                if (currentValue == null) {
                    currentValue = 0.0;
                }
                if (doubleVal > currentValue) {
                    return new Pair<>(false, I18nSupport.i18n_str("toomuchreactives") + currentValue);
                }
            }
        } catch (Exception e) {
            return new Pair<>(false, I18nSupport.i18n_str("объем.списания.должен.быть.числом.больше.0"));

        }
        return new Pair<>(true, "");
    }

    private boolean takeResourceFromResourceWindow(ResourceInstallation itemId) {
        String text;
        text = totalObtainedValueTextField.getValue();
        text = text.replace(",", ".");
        try {
            doubleVal = Double.parseDouble(text);
            if (doubleVal <= 0) {
                Notification.show(I18nSupport.i18n_str("объем.списания.должен.быть.числом.больше.0"), Notification.Type.WARNING_MESSAGE);
                return false;
            } else {
                Double currentValue = itemId.getCurrentValue();
                if (currentValue == null) {
                    currentValue = 0.0;
                }
                if (doubleVal > currentValue) {
                    Notification.show(I18nSupport.i18n_str("toomuchreactives") + currentValue, Notification.Type.ERROR_MESSAGE);
                    return false;
                } else {
                    takeAmmount(itemId);
                    return true;
                }
            }
        } catch (Exception e) {
            Notification.show(I18nSupport.i18n_str("объем.списания.должен.быть.числом.больше.0"));
            logger.error("", e);
        }
        return false;

    }

    /**
     * Builds and records one operation for the installation, using defaultOperationType, doubleVal
     * and masterUser as they stand when it is called.
     */
    private void takeAmmount(ResourceInstallation itemId) {
        itemId.getResourceType();
        ResourceOperation resourceOperation = new ResourceOperation();


        resourceOperation.setResourceOperationType(defaultOperationType);
        if (installation != null) {
            Division division = installation.getDivision();
            ProcessInstance processInstance = installation.getProcessInstance();
            if (division != null) {
                if (processInstance != null) {
                    installation.getDivision();
                    // Links the operation to the first task of the process whose division equals
                    // the slot's division, or to none if no task matches.
                    DivisionTask divisionTask = processInstance.getTasks().stream()
                            .filter(a -> division.equals(a.getDivision()))
                            .findFirst().orElse(null);

                    resourceOperation.setDivisionTask(divisionTask);
                }
            }
        }

        resourceOperation.setFieldUser(masterUser.getAccessedUser());
        if (doubleVal != null) {
            resourceOperation.setAmount(doubleVal);
        }
        resourceOperation.setOperationDate(new Date());
        ProcessInstance processInstance = installation.getProcessInstance();
        resourceOperation.setProcessInstance(processInstance);
        // The series number is the process batch number, or an empty string when the slot has no
        // process.
        resourceOperation.setSeriesNumber(processInstance != null ? processInstance.getBatchNumber() : "");
        resourceOperation.setResourceInstallation(itemId);
        String serialNumber = itemId.getSerialNumber();
        String resourceInstallationDate = DefaultService.getDateTimeFormatClass().format(itemId.getInstallationDate());

        // The identifier is the serial number when it is non-empty, otherwise the formatted
        // installation date. A null serial number leaves the identifier unset.
        if (serialNumber != null) {
            if (!serialNumber.isEmpty()) {
                resourceOperation.setIdentifier(serialNumber);
            } else {
                resourceOperation.setIdentifier(resourceInstallationDate);
            }
        }
        // The operation is added through the service before listeners hear of it and before the
        // slot is marked as taken.
        DefaultService.getResourceManagementService().addResourceOperation(itemId, resourceOperation);
        resourceTypeOperationListeners.forEach(listener -> {
            try {
                ResourceTypeOperationListener resourceTypeOperationListener = listener;
                if (resourceTypeOperationListener != null) {
                    resourceTypeOperationListener.addNewResourceInstallationForType(installation, resourceOperation);
                }
            } catch (Exception exception) {
                logger.error("", exception);
            }
        });
        installation.setAlreadyTaken(true);
        installation.setAmount(doubleVal);
        Notification.show(I18nSupport.i18n_str("успешно.списано"));
    }

    /**
     * updateProcess is reset without a finally block, which is enough because setUpGrid and
     * setUpResults both catch their own exceptions.
     */
    private void setUpResourceInstallations() {
        updateProcess = true;
        setUpGrid();
        setUpResults();
        updateProcess =false;
    }

    /**
     * Selects the slot's stored installation in the grid. Any failure to select it is swallowed,
     * so the grid is simply left without a selection.
     */
    private void setUpResults() {
        try {
            ResourceInstallation resourceInstallation = installation.getResourceInstallation();
            if (resourceInstallation != null) {
                try {
                    selectInstallationGrid.select(resourceInstallation);
                } catch (Exception e) {
                }
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
    }

    /**
     * Rebuilds the grid from the installations of every possible type, any failure logged. It
     * keeps those the service validates; for non-equipment it also drops any with a null or zero
     * current value.
     */
    private void setUpGrid() {
        try {

            List<String> props = Arrays.asList("installationDate", "actualityDate", "nameOfResource", "currentValue", "serialNumber", "internalIdentifier", "resourceStoragePosition");
            List<ResourceInstallation> resourceInstallations = new ArrayList<>();
            DivisionResourceProperties divisionResourceProperties = this.installation.getDivisionResourceProperties();
            divisionResourceProperties.getPossibleTypes().forEach(resourceType -> resourceInstallations.addAll(DefaultService.getResourceManagementService().getResourceInstallations(resourceType)));
            List<ResourceInstallation> resourceInstallationsFiltered = resourceInstallations.stream()
                    .filter(a -> {
                                Pair<Boolean, String> installation = DefaultService.getResourceManagementService().validateResourceInstallation(a, null, null);
                                return installation.getFirst();
                            }
                    )
                    .filter(a -> {
                        if (a.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                            return true;
                        } else {
                            Double currentValue = a.getCurrentValue();
                            return currentValue != null && currentValue != 0;
                        }
                    })
                    .collect(Collectors.toList());

            // Installations without an expiry date come first, then the rest in ascending order of
            // expiry date, so the soonest to expire appear at the top.
            resourceInstallationsFiltered.sort((a, b) -> {
                if (a.getActualityDate() == null && b.getActualityDate() == null) {
                    return 0;
                } else if (a.getActualityDate() == null && b.getActualityDate() != null) {
                    return -1;
                } else if (a.getActualityDate() != null && b.getActualityDate() == null) {
                    return 1;
                } else {
                    return a.getActualityDate().compareTo(b.getActualityDate());
                }
            });


            // Adds the stored pick back if the filters removed it, for example because its current
            // value dropped to 0, but only if it still validates. This lets setUpResults select it
            // again.
            ResourceInstallation resourceInstallation = this.installation.getResourceInstallation();
            if (resourceInstallation != null) {
                if (!(resourceInstallationsFiltered.contains(resourceInstallation))) {
                    Pair<Boolean, String> installation = DefaultService.getResourceManagementService().validateResourceInstallation(resourceInstallation, null, null);
                    if (installation.getFirst()) {
                        resourceInstallationsFiltered.add(resourceInstallation);
                    }
                }
            }

            // The container keeps only the seven listed properties as grid columns, and the two
            // relation properties are removed first.
            BeanItemContainer<ResourceInstallation> container = new HibernateBeanItemContainer<>(ResourceInstallation.class, resourceInstallationsFiltered);
            container.removeContainerProperty("installationProperties");
            container.removeContainerProperty("resourceOperation");
            // Copies the property ids first, so properties can be removed without changing the
            // collection that is being iterated.
            new ArrayList<>(container.getContainerPropertyIds()).forEach(property -> {
                if (!props.contains(property)) {
                    container.removeContainerProperty(property);
                }
            });

            selectInstallationGrid.setContainerDataSource(container);
        } catch (Exception exception) {
            logger.error("", exception);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        setUpResourceInstallations();
        setUpGrid();
    }

    public void setResourceTypeProcessUIStartAdditionInterface(ResourceTypeProcessUIStartAdditionInterface resourceTypeProcessUIStartAdditionInterface) {
        this.resourceTypeProcessUIStartAdditionInterface = resourceTypeProcessUIStartAdditionInterface;
    }


    public void setResourceInstallationPropertiesComponentGenerator(ResourceInstallationAdditionInformationInterfaceGenerator resourceInstallationPropertiesComponentGenerator) {
        this.resourceInstallationPropertiesComponentGenerator = resourceInstallationPropertiesComponentGenerator;
    }

    /**
     * Passed on to each calibration window opened from selectResourceInstallation.
     */
    public void setReinstallInterface(ResourceReinstallationInterface reinstallInterface) {
        this.reinstallInterface = reinstallInterface;
    }

}
