/*
 * Runs a four-tab Vaadin board for laboratory resources: storage positions, resource types,
 * accepted installations and their operations, all scoped to a group chosen in a picker. Selection
 * listeners on the grids write the chosen position, type, installation and operation into shared
 * fields. Button handlers and fill methods read those fields to decide what to query and which
 * window to open. Each fill method rebuilds its grid from a new container, and the installation
 * fills always drop hidden installations. The first attach reads the session user, sets button
 * access and registers the listeners through init. In external mode, picking an installation hands
 * it to a resource type selector instead of showing its card.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypeSelectorImpl;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypesSettingsImpl;
import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.algorithm.GroovyFormulaExecutor;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.MainResourceBoardInterface;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.SpringAuditTrailService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.RequiredCloseWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.resource_view.selectors.ResourceSelector;

/**
 * View board with LIMS functions
 */
public class MainResourceBoard extends MainResourceDesign implements View, MainResourceBoardInterface {

    private static final Logger logger = LoggerFactory.getLogger(MainResourceBoard.class);

    public static final String VIEW_NAME = "MAIN_RESOURCE_VIEW";
    /**
     * Created in the main constructor and placed in the same layout as changeResourceTypeButton;
     * it opens the check-settings window for the selected resource type.
     */
    private final Button calibrationSetUp;
    /**
     * Kept for the editor's close listener, which gets the audit service bean from it, and for the
     * installation info card.
     */
    private final ApplicationContext applicationContext;

    //выбранная группа реагентов
    private DivGroup divGroup;

    //выбранный тип ресурса
    public ResourceType resourceType;

    //выбранное место хранения
    public ResourceStoragePosition resourceStoragePosition = null;

    //выбранный принятый ресурс
    private ResourceInstallation resourceInstallation;
    //выбранная операция
    private ResourceOperation resourceOperation;

    //пользователь
    private FieldUser fieldUser;

    /**
     * Read from the session on the first attach and null when the session has no user. Several
     * handlers call methods on it without a null check, so they depend on a user being present;
     * disableUnusableButtons turns most of those buttons off when there is none.
     */
    private MasterUser masterUser;

    //набор процессов
    private Set<ProcessInstance> processInstanceSet;
    //набор мест хранения
    private List<ResourceStoragePosition> resourceStoragePositions;

    //селектор группы
    private GroupedPointSelectorLine groupedPointSelectorLine;

    //процесс для подстановки в окно создания операции
    private ProcessInstance defaultProcessInstance;

    //задача для подстановки в окно создания операции
    private DivisionTask defaultDivisionTask;
    /**
     * Counts completed first-attach runs. Attach does its one-time wiring only while this is 0, so
     * re-attaching the board does not add the checkbox again or register every listener a second
     * time.
     */
    private int initCount = 0;
    /**
     * Holds the generator of the most recent old-style edit window; each click on the edit button
     * replaces it.
     */
    private EditResourceInstallationWindowGenerator editResourceInstallationWindowGenerator;
    /**
     * When true, selecting an installation fills its operations but does not open the side card.
     */
    private Boolean mobileView = false;
    /**
     * When true, resourceInstallationSelection hands the picked installation to a
     * ResourceTypeSelectorImpl instead of showing its card and operations.
     */
    private Boolean externalOperations = false;


    /**
     * Used only in external mode when no default division task is set, as the second argument for
     * building the DivisionResourceInstallations handed to the selector.
     */
    private ResourceInstallation operatingInstallation;

    /**
     * Added to the installation button bar on the first attach. Most refills of the installation
     * grid read its value: unchecked hides installations with a removal date, checked shows them
     * too; hidden installations stay out either way.
     */
    private final CheckBox showRemovedInstallations = new CheckBox("Отобразить утилизированные");
    /**
     * Установка задаваемого экземпляра принятого ресурса
     *
     * @param operatingInstallation
     */
    public void setOperatingInstallation(ResourceInstallation operatingInstallation) {
        this.operatingInstallation = operatingInstallation;
    }

    /**
     * Конструктор, при котором доступна только таблица типов ресурсов
     *
     * @param applicationContext
     * @param showOnlyResorceTypes
     */
    public MainResourceBoard(ApplicationContext applicationContext, Boolean showOnlyResorceTypes) {
        // Runs the full setup first, so the tab and button locks below act on components that are
        // already built and wired.
        this(applicationContext);
        // Tab indexes match the captions set in init: 0 positions, 1 types, 2 installations, 3
        // operations. Only the types tab stays enabled and the resource buttons are turned off.
        if (showOnlyResorceTypes) {
            resourceButtons.setEnabled(false);
            resourceTabSheet.getTab(0).setEnabled(false);
            resourceTabSheet.getTab(1).setEnabled(true);
            resourceTabSheet.getTab(2).setEnabled(false);
            resourceTabSheet.getTab(3).setEnabled(false);
        }
    }

    public MainResourceBoard(ApplicationContext applicationContext, String externalOperations) {
        // Delegates first, so the flag set below overrides the false default of the field.
        this(applicationContext);
        // Boolean.valueOf(String) yields true only for "true" in any letter case; any other text,
        // and null, give false.
        this.externalOperations = Boolean.valueOf(externalOperations);
    }

    /**
     * Main constructor that the others reach through delegation. It wires only the listeners that
     * need no session user; user-dependent setup and most listeners wait for attach and init.
     */
    public MainResourceBoard(Boolean mobileView, ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;

        this.mobileView = mobileView;
        setVisible(true);
        // The cast requires changeResourceTypeButton to sit directly in an ordered layout; the new
        // button is appended to that same layout.
        AbstractOrderedLayout abstartOrderedLayout = (AbstractOrderedLayout) changeResourceTypeButton.getParent();
        calibrationSetUp = new Button("Настройка проверки");
        abstartOrderedLayout.addComponent(calibrationSetUp);
        // The intersection cast makes the lambda serializable, which Vaadin needs when it
        // serializes the session; every listener in this class uses the same pattern.
        calibrationSetUp.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            // resourceType is the shared field that resourceTypeSelection fills, so this button
            // works on the row last selected in the types grid.
            if (resourceType == null) {
                Notification.show("Выберите ресурс");
            } else {
                Window resourceSetupWindow = new Window("Настройка проверки");
                resourceSetupWindow.setModal(true);
                // The window is added to the UI before its content is set and edited; edit
                // receives the currently selected type.
                this.getUI().addWindow(resourceSetupWindow);
                CalibrationPropertiesListView content = new CalibrationPropertiesListView();
                resourceSetupWindow.setContent(content);
                content.edit(resourceType);
            }
        }));

        // The code button is hidden here, but init still registers its click handler.
        showCode.setVisible(false);
        processButton.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            Collection<Object> selectedRows = this.resourceInstallationGrid.getSelectedRows();
            // Exactly one installation is required: 3 selected rows and 0 selected rows each
            // produce a different notification, and only the single-row case opens the process
            // setup window.
            int size = selectedRows.size();
            if (size > 1) {
                Notification.show("Выберите 1 приемку типа ресурса");
            } else if (size == 0) {
                Notification.show("Выберите приемку типа ресурса");
            } else if (size == 1) {
                ResourceInstallation resourceInstallation = (ResourceInstallation) selectedRows.stream().findFirst().get();
                ProcessSetUpWindow window = new ProcessSetUpWindow(resourceInstallation);
                this.getUI().addWindow(window);
            }
        }));

        showAllResourceInstallations.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            // Fills by the picked group whatever type or position is selected, honouring the
            // removed-installations checkbox.
            Boolean showRemovedInstallationsValue = showRemovedInstallations.getValue();
            fillResourceInstallationGrinByDivGroup(showRemovedInstallationsValue);
        }));

        updateResourceInstallationGridButton.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            // Uses the same priority as fillResourceInstallationsGrid: type and position, then
            // position, then type, then group.
            fillResourceInstallationsGrid(showRemovedInstallations.getValue());
        }));

        showRemovedInstallations.addValueChangeListener((Property.ValueChangeListener & Serializable)(valueChangeEvent -> {
            // Reads the new value from the event, which carries the checkbox state after the
            // change.
            Boolean value = (Boolean) valueChangeEvent.getProperty().getValue();
            fillResourceInstallationsGrid(value);
        }));

        updateResourceTypesGridButton.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            fillResourceTypeGrid();
        }));

        updateResourceOperationsGridButton.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            this.updateResourceOperationsGrid();
        }));

        hideResourcePosition.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            // The processor receives this board and the storage grid's current selected row; the
            // user is set before process runs.
            HideResourcePositionProcessor hideResourcePositionProcessor = new HideResourcePositionProcessor(this, (ResourceStoragePosition) resourceStoragePositionGrid.getSelectedRow());
            hideResourcePositionProcessor.setMasterUser(this.masterUser);
            hideResourcePositionProcessor.process();
        }));

        hideResourceType.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            // Same flow as the position hide handler, applied to the type grid's selected row.
            HideResourceTypeProcessor hideResourceTypeProcessor = new HideResourceTypeProcessor(this, (ResourceType) resourceTypeGrid.getSelectedRow());
            hideResourceTypeProcessor.setMasterUser(this.masterUser);
            hideResourceTypeProcessor.process();
        }));
        operationButtons.setWidth("100%");
        // Gives all spare width of the operation button bar to the search layout.
        operationButtons.setExpandRatio(searchLayout, 1);
        operationButtons.setSpacing(true);
    }

    /**
     * @return возвращает лист выбранных приемок
     */
    private List<ResourceInstallation> getSelectedResourceInstallations() {
        // Casts every selected row; an empty list comes back when nothing is selected, which the
        // change-installation handler turns into a notification.
        List<ResourceInstallation> collect = resourceInstallationGrid.getSelectedRows().stream()
                .map(r -> (ResourceInstallation) r).collect(Collectors.toList());
        return collect;
    }

    /**
     * Возвращает выбранную приемку  в таблице приемок
     *
     * @return приемку, если выбрана ровно одна, иначе null
     */
    private ResourceInstallation getSingleSelectedResourceInstallation() {
        // Returns an installation only when exactly one row is selected; with 0 or, say, 3
        // selected rows it returns null.
        Collection<Object> selectedRows = this.resourceInstallationGrid.getSelectedRows();
        int size = selectedRows.size();
        if (size > 1) {
            return null;
        } else if (size == 0) {
            return null;
        } else if (size == 1) {
            ResourceInstallation resourceInstallation = (ResourceInstallation) selectedRows.stream().findFirst().get();
            return resourceInstallation;
        }
        // The size can never be negative, so this last return covers no case the branches above
        // leave out.
        return null;
    }

    public MainResourceBoard(ApplicationContext applicationContext) {
        // Non-mobile board; the one-argument and the String and Boolean constructors all reach the
        // main constructor through here.
        this(false, applicationContext);
    }

    //всплывающие сообщение при вводе некорректных значений
    public static void showIncorrectValuesMessage() {
        Notification.show("Введены некорректные значения!");
    }

    //всплывающие сообщение при вводе не всех параметров
    public static void showOmmittingParametersMessage() {
        Notification.show("Были введены не все параметры.");
    }

    /**
     * Блокировка\разблокировка всех элементов в лейауте
     *
     * @param layout   указание Layout
     * @param enabled флаг доступности
     */
    private void disableElementsInLayout(AbstractOrderedLayout layout, boolean enabled) {
        // Acts only on direct children; components nested inside a child layout keep their own
        // enabled state beyond what the parent's state imposes.
        for (int i = 0; i < layout.getComponentCount(); i++) {
            layout.getComponent(i).setEnabled(enabled);
        }
    }

    public Boolean getMobileView() {
        return mobileView;
    }

    public void setMobileView(Boolean mobileView) {
        this.mobileView = mobileView;
    }

    @Override
    public void attach() {
        // super.attach runs first so getSession and getUI are available for the setup below.
        super.attach();
        // Switches to the installations tab on every attach, not only the first one.
        resourceTabSheet.setSelectedTab(2);
        if (initCount == 0) {
            // Done once so the checkbox is not appended again on later attaches.
            resourceInstallationButtons.addComponent(showRemovedInstallations);
            // The picker must exist before init, because picking a group drives the position and
            // type grids that init wires.
            setUpGroupedPointSelectorLine();
            masterUser = MainView.getMasterUser(getSession());
            if (masterUser != null) {
                fieldUser = masterUser.getAccessedUser();
                // A user without a LIMS role who is not an absolute super user loses the position
                // and resource button bars and cannot change operations.
                if (!DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.LIMS) && !masterUser.getAbsoluteSuperUser()) {//если пользователь не наделен лимс ролью
                    disableElementsInLayout(positionButtons, false);
                    disableElementsInLayout(resourceButtons, false);
                    // Turns the type search back on after the loop above, so such users can still
                    // search types.
                    searchResourceTypeTextField.setEnabled(true);
                    searchResourceTypeButton.setEnabled(true);
                    changeResourceOperationButton.setEnabled(false);
                } else {
                    changeResourceOperationButton.setEnabled(true);
                }
            }
            // Runs after the role checks, so when no user is accessible it turns off the add and
            // change buttons whatever the role branch set.
            disableUnusableButtons();
            // init registers listeners and fills the type grid; the open process set is then
            // loaded for the user found above.
            init();
            fillProcessInstanceSet();
            initCount++;
        }
    }

    /**
     * блокировка доступа к элементам кнопок если нет доступного пользователя
     */
    private void disableUnusableButtons() {
        // Only matters when no user is accessible; the change-operation button is disabled too in
        // this case.
        if (fieldUser == null) {
            addStoragePositionButton.setEnabled(false);
            changeResourceStoragePositionButton.setEnabled(false);
            addResourceTypeButton.setEnabled(false);
            changeResourceTypeButton.setEnabled(false);
            addTypesFromFile.setEnabled(false);
            addResourceInstallationButton.setEnabled(false);
            changeResourceInstallationButton.setEnabled(false);

            addResourceOperationButton.setEnabled(false);
            changeResourceOperationButton.setEnabled(false);
            editResourceInstallationButton.setEnabled(false);
        }
    }

    /**
     * инициализация Класса
     */
    public void init() {

        // Every grid's selection listener writes the shared fields that the button handlers read,
        // so those handlers always see the last selection.
        resourceStoragePositionGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable)e -> this.storagePositionSelection());

        resourceStoragePositionGrid.setId("resourceStoragePositionGrid");

        resourceTypeGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable)e -> resourceTypeSelection());

        resourceTypeGrid.setId("resourceTypeGrid");

        resourceInstallationGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable)(e -> {
            resourceInstallationSelection();
        }));

        //Для возможности снятия выделения и для смены окна
        resourceInstallationGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)(e -> {
            // In multi-select mode a plain click would add to the selection; clearing first leaves
            // exactly the clicked row selected, so resourceInstallationSelection sees a single
            // installation.
            resourceInstallationGrid.deselectAll();
            resourceInstallationGrid.select(e.getItemId());
        }));
        resourceInstallationGrid.setId("resourceInstallationGrid");
        // Stores the selected operation, or null when the selection is cleared; the
        // change-operation handler reads it.
        resourceOperationGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable)e -> resourceOperation = (ResourceOperation) resourceOperationGrid.getSelectedRow());

        resourceOperationGrid.setId("resourceOperationGrid");

        addStoragePositionButton.addClickListener((Button.ClickListener & Serializable)e -> addStoragePosition());

        addResourceTypeButton.addClickListener((Button.ClickListener & Serializable)e -> {
            pressOnAddResourceTypeButton();
        });
        addResourceTypeButton.setId("addResourceTypeButton");

        resourceDependencyButton.setId("resourceDependencyButtonId");

        resourceDependencyButton.addClickListener((Button.ClickListener & Serializable)e -> {
            pressOnResourceDependencyButton();
        });

        addTypesFromFile.setId("addTypesFromFileId");

        addTypesFromFile.addClickListener((Button.ClickListener & Serializable)e -> {
            this.showWindowAndAddTypes();
        });

        addResourceInstallationButton.addClickListener((Button.ClickListener & Serializable)e -> {
            clickOnAddResourceInstallationButton();
        });

        addResourceInstallationButton.setId("addResourceInstallationButton");

        addStoragePositionButton.setId("storage-position-button");

        addResourceOperationButton.addClickListener((Button.ClickListener & Serializable)e -> {
            clickOnAddResourceOperationButton();
        });
        addResourceOperationButton.setId("addResourceOperationButton");

        //показать карточку
        installationCard.addClickListener((Button.ClickListener & Serializable)e -> {
            clickOnShowCardButton();
        });

        changeResourceInstallationButton.addClickListener((Button.ClickListener & Serializable)e -> {
            // Accepts several installations at once, unlike the edit and card buttons, which need
            // the single installation held in the field.
            List<ResourceInstallation> selectedResourceInstallations = getSelectedResourceInstallations();
            if (!selectedResourceInstallations.isEmpty()) {
                ChangeResourceInstallationWindowGenerator changeResourceInstallationWindowGenerator = new ChangeResourceInstallationWindowGenerator(this, selectedResourceInstallations);
                changeResourceInstallationWindowGenerator.setMasterUser(masterUser);
                Window changeResourceInstallationWindow = changeResourceInstallationWindowGenerator.invoke();
                UI.getCurrent().addWindow(changeResourceInstallationWindow);
                changeResourceInstallationWindow.addCloseListener((Window.CloseListener & Serializable)(closeEvent -> {
                    // Refreshes with the same priority rules as the refresh button once the change
                    // window closes.
                    fillResourceInstallationsGrid(showRemovedInstallations.getValue());
                }));
            } else {
                Notification.show("Выберите приемку типа ресурса");
            }
        });

        editResourceInstallationButton.setId("editResourceInstallationButton");

        editResourceInstallationButton.addClickListener((Button.ClickListener & Serializable)e -> {
            if (resourceInstallation != null) {
                // An unset property gives Boolean.valueOf(null), which is false, so the old window
                // generator is used unless the property is "true".
                Boolean property = Boolean.valueOf(DefaultService.getApplicationContext().getEnvironment().getProperty("ru.od.new_lims_editors_enabled"));
                if (property) {//если включены новые редакторы, то требуется лимс роль

                    // With the new editors only absolute super users or users with a LIMS role may
                    // edit; others get a notification.
                    boolean masterUserIsLimsOrSuperUser = (masterUser.getAbsoluteSuperUser() || DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.LIMS));
                    if (masterUserIsLimsOrSuperUser) {
                        // The grid refresh on close clears the selection, so the audit names the
                        // installation opened here.
                        final ResourceInstallation editedInstallation = resourceInstallation;
                        // The editor gets the installation together with its own type and storage
                        // position rather than the ones selected in the grids.
                        ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditor editor = new ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditor(resourceInstallation, resourceInstallation.getResourceType(), resourceInstallation.getResourceStoragePosition(), true);
                        RequiredCloseWindow editResourceInstallationWindowGenerator = new RequiredCloseWindow("Редактирование. Тип: " + resourceInstallation.getResourceType().getName());
                        // The window is marked as requiring close handling and shows an extra HTML
                        // label inside it.
                        editResourceInstallationWindowGenerator.setRequiredClose(true);
                        VerticalLayout additionalLayout = new VerticalLayout();
                        additionalLayout.addComponent(new Label("<br>Данные не сохранятся.</br>" +
                                "Для добавления приемки нажмите Сохранить в Основных настройках.", ContentMode.HTML));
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

                        // On close the installation grid is refilled for the selected type and
                        // position, and the change is recorded in the audit trail under the user's
                        // nickname.
                        editResourceInstallationWindowGenerator.addCloseListener((Window.CloseListener & Serializable)(closeEvent -> {
                            fillResourceInstallationGridByResourceTypeAndStoragePosition();
                            applicationContext.getBean(SpringAuditTrailService.class).changeResourceInstallation(editedInstallation, masterUser.getNickName());
                        }));
                        // The window was just created, so this branch always opens it; its second
                        // close listener reloads operations for whatever installation the field
                        // holds when the window closes.
                        if (editResourceInstallationWindowGenerator != null) {
                            UI.getCurrent().addWindow(editResourceInstallationWindowGenerator);
                            editResourceInstallationWindowGenerator.addCloseListener((Window.CloseListener & Serializable)(closeEvent) -> {
                                this.fillResourceOperationGridByResourceInstallation(resourceInstallation);
                            });
                        }
                    } else {
                        Notification.show("Редактировать может только администратор системы (лаборатории)");
                    }
                } else {
                    Window editResourceInstallationWindowGenerator = null;
                    // A fresh generator is built on each click and kept in the field; invoke may
                    // return null, in which case no window opens.
                    this.editResourceInstallationWindowGenerator = new EditResourceInstallationWindowGenerator(this, applicationContext, masterUser);
                    editResourceInstallationWindowGenerator = this.editResourceInstallationWindowGenerator.invoke();

                    if (editResourceInstallationWindowGenerator != null) {
                        UI.getCurrent().addWindow(editResourceInstallationWindowGenerator);
                        editResourceInstallationWindowGenerator.addCloseListener((Window.CloseListener & Serializable)(closeEvent) -> {
                            this.fillResourceOperationGridByResourceInstallation(resourceInstallation);
                        });
                    }
                }
            } else {
                Notification.show("Выберите приемку типа ресурса");
            }
        });


        changeResourceTypeButton.setId("changeResourceTypeButtonId");

        changeResourceTypeButton.addClickListener((Button.ClickListener & Serializable)e -> {
            // resourceType is the type grid's last selection; on close the type grid is refilled
            // so edits show up.
            if (resourceType != null) {
                Window changeResourceTypeWindow;
                ChangeResourceTypeWindowGenerator changeResourceTypeWindowGenerator = new ChangeResourceTypeWindowGenerator(this, resourceType);
                changeResourceTypeWindowGenerator.setMasterUser(masterUser);
                changeResourceTypeWindow = changeResourceTypeWindowGenerator.invoke();
                changeResourceTypeWindow.addCloseListener((Window.CloseListener & Serializable)(closeEvent -> {
                    fillResourceTypeGrid();
                }));
                UI.getCurrent().addWindow(changeResourceTypeWindow);
            } else {
                Notification.show("Выберите тип ресурса для изменения");
            }
        });

        changeResourceStoragePositionButton.addClickListener((Button.ClickListener & Serializable)e -> {
            if (resourceStoragePosition != null) {
                // Works on the last selected position; on close the position grid is refilled for
                // the current group.
                ChangeStoragePositionWindowGenerator changeStoragePositionWindowGenerator = new ChangeStoragePositionWindowGenerator(this, resourceStoragePosition);
                changeStoragePositionWindowGenerator.setMasterUser(masterUser);
                Window window = changeStoragePositionWindowGenerator.invoke();
                window.addCloseListener((Window.CloseListener & Serializable)(closeEvent -> {
                    fillStoragePositionGrid();
                }));

                UI.getCurrent().addWindow(window);
            } else {
                Notification.show("Выберите место хранения");
            }
        });

        //обработчик изменени операции
        changeResourceOperationButton.addClickListener((Button.ClickListener & Serializable)e -> {
            // A removed installation blocks the change before the operation check, but only when
            // an installation is selected; with none selected, the operation's own installation is
            // not checked here.
            if (resourceInstallation != null && resourceInstallation.getRemovalDate() != null) {
                Notification.show("Данный ресурс уже снят и не используется");
            } else if (resourceOperation == null) {
                Notification.show("Выберите операцию");
            } else if (resourceOperation != null) {
                // The window receives the operation, the cached open process set and the field
                // user, plus the default process and task set from outside.
                AddResourceOperationWindowGenerator addResourceOperationWindowGenerator = new AddResourceOperationWindowGenerator(resourceOperation, getProcessInstanceSet(), fieldUser);
                addResourceOperationWindowGenerator.setResourceInstallation(resourceOperation.getResourceInstallation());
                addResourceOperationWindowGenerator.setDefaultProcessInstance(defaultProcessInstance);
                addResourceOperationWindowGenerator.setDefaultDivisionTask(defaultDivisionTask);
                Window addResourceOperationWindow = addResourceOperationWindowGenerator.invoke();
                addResourceOperationWindow.addCloseListener((Window.CloseListener & Serializable)(closeEvent -> {
                    // Columns are dropped before refilling so the refill rebuilds them for the
                    // operation's installation.
                    resourceOperationGrid.removeAllColumns();
                    this.fillResourceOperationGridByResourceInstallation(resourceOperation.getResourceInstallation());
                }));
                UI.getCurrent().addWindow(addResourceOperationWindow);
            }
        });

        searchOperationButton.addClickListener((Button.ClickListener & Serializable)e -> {
            this.updateResourceOperationsGrid();
        });

        searchResourceTypeButton.setId("searchResourceTypeButtonId");

        searchResourceTypeTextField.setId("searchResourceTypeTextFieldId");

        searchResourceTypeButton.addClickListener((Button.ClickListener & Serializable)e -> {
            // An empty search restores the full type list for the group; any other text filters by
            // name and shows a notification even when nothing matches.
            if (searchResourceTypeTextField.getValue().equals("")) {
                fillResourceTypeGrid();
            } else {
                fillResourceTypeGridByNames(searchResourceTypeTextField.getValue());
                Notification.show("Успешно отсортировано");
            }
        });

        showCode.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            ResourceInstallation selectedResourceInstallation = getSingleSelectedResourceInstallation();
            // Shows a code only for a single selected installation; with none or several selected,
            // the click does nothing.
            if (selectedResourceInstallation != null) {
                new CodeGenerator(selectedResourceInstallation).invoke(getUI());
            }
        });

        resetParams.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            clickOnResetParametersForResourceInstallation();
        });

        removeStoragePositionButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            clickOnRemoveStoragePositionButton();
        });

        removeResourceTypeButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            clickOnRemoveResourceTypeButton();
        });

        removeInstallationButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            clickOnRemoveInstallationButton();
        });

        downloadAttachment.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            // With no operation selected the click does nothing; a null path and a path to a file
            // that does not exist both give the same notification.
            ResourceOperation selectedResourceOperation = (ResourceOperation) resourceOperationGrid.getSelectedRow();
            if (selectedResourceOperation != null) {
                if (selectedResourceOperation.getPathToFile() != null) {
                    File attachedFile = new File(selectedResourceOperation.getPathToFile());
                    if (attachedFile.exists()) {
                        Window downloadWindow = new Window("Приложение");
                        downloadWindow.setWidth("40%");
                        Button downloadButton = new Button("Скачать");
                        downloadWindow.setContent(downloadButton);
                        downloadButton.setWidth("100%");
                        // FileDownloader extends the button, so clicking the button in the window
                        // starts the download of the file at that path.
                        FileDownloader fileDownloader = new FileDownloader(new FileResource(attachedFile));
                        fileDownloader.extend(downloadButton);
                        downloadWindow.center();
                        downloadWindow.setModal(true);
                        this.getUI().addWindow(downloadWindow);
                    } else {
                        Notification.show("Файл не приложен, нечего скачать");
                    }
                } else {
                    Notification.show("Файл не приложен, нечего скачать");
                }
            }
        });

        // Tab captions by index: 0 storage positions, 1 resource types, 2 acceptance and removal,
        // 3 operations; the constructor and attach rely on these indexes.
        resourceTabSheet.getTab(0).setCaption("Места хранения");
        resourceTabSheet.getTab(1).setCaption("Типы ресурсов");
        resourceTabSheet.getTab(2).setCaption("Приёмка/утилизация");
        resourceTabSheet.getTab(3).setCaption("Операции");
        resourceTabSheet.setSizeFull();

        // The file import button is hidden, though its handler is still registered above.
        addTypesFromFile.setVisible(false);

        // Fills the type grid with the group held at this point, which may still be null before
        // any group is picked.
        fillResourceTypeGrid();

    }

    /**
     * Метод, заполняющий таблицу операций
     * метод вызываемый по нажатии кнопки обновления таблицы операций
     */
    private void updateResourceOperationsGrid() {
        // Priority: a series number in the search field wins, then a single selected installation,
        // then the latest operations.
        if (!searchTextField.getValue().equals("")) {
            //если есть серия в поиске
            findResourceOperationsBySeries(searchTextField.getValue());
        } else {
            ResourceInstallation selectedResourceInstallation = getSingleSelectedResourceInstallation();
            // The selection listener sets the field to this same single selection, so the field is
            // what the fill receives.
            if (selectedResourceInstallation != null) {
                // просто если выбрана приемка
                fillResourceOperationGridByResourceInstallation(resourceInstallation);
            } else {
                // если серия не введена и приемка не выбрана, то последние операции
                fillResourceOperationGrid();
            }
        }
    }

    /**
     * метод заполняющий таблицу приемок в зависимости от того выбрано ли что то
     * @param showRemovedInstallations показывать ли утилизированные приемки
     */
    private void fillResourceInstallationsGrid(Boolean showRemovedInstallations) {
        // Chooses the narrowest query the selection allows: with a type and a position both set it
        // uses both; with only a type set, for example, it lists all installations of that type.
        if (resourceType != null && resourceStoragePosition != null) {
            fillResourceInstallationGridByResourceTypeAndStoragePosition(showRemovedInstallations);
        } else if (resourceStoragePosition != null) {
            fillResourceInstallationGridByStoragePosition(showRemovedInstallations);
        } else if (resourceType != null) {
            fillResourceInstallationGridByResourceType(showRemovedInstallations);
        } else {
            try {
                fillResourceInstallationGrinByDivGroup(showRemovedInstallations);
            } catch (Exception exception) {
                fillResourceInstallationGrid(showRemovedInstallations);
            }
        }
    }

    /**
     * Обработчик кнопки удаления приемки
     */
    private void clickOnRemoveInstallationButton() {
        if (resourceInstallation == null) {
            Notification.show("Выберите приемку для удаления");
            return;
        }

        // True when the installation has no operations; any operation blocks the removal.
        boolean operationsOnResourceInstallation = resourceInstallation.getResourceOperation().isEmpty();

        if (!operationsOnResourceInstallation) {
            Notification.show("Данную приемку невозможно удалить у нее есть операции");
            return;
        }

        // An installation that the process service reports as used in any process is kept.
        boolean usageOfResourceInstallation = !DefaultService.getProcessManagementService().findInformationByResourceInstallation(resourceInstallation).isEmpty();

        if (usageOfResourceInstallation) {
            Notification.show("Данную приемку невозможно удалить она используется в процессах");
            return;
        }

        try {
            ConfirmWindow confirmWindow = new ConfirmWindow("Подтвердите удаление установки ресурса",
                    (Button.ClickListener & Serializable)(d -> {
                        try {
                            // Removal is soft: the installation is flagged hidden and saved, and
                            // every fill method filters hidden installations out.
                            resourceInstallation.setHidden(true);
                            DefaultService.getResourceManagementService().save(resourceInstallation);
                            DefaultService.getAuditTrailService().deleteResourceInstallation(resourceInstallation, masterUser.toString());
                        } catch (Exception ex) {
                            Notification.show("Невозможно удалить, внутренняя ошибка, повторите попытку позже",
                                    Notification.Type.HUMANIZED_MESSAGE);
                            // The return ends the listener, but the finally block below still
                            // refreshes the grid on success and on failure alike.
                            logger.error("Невозможно удалить, внутренняя ошибка resourceInstallation_id = " + resourceInstallation.getId(), ex);
                            return;
                        } finally {
                            fillResourceInstallationsGrid(showRemovedInstallations.getValue());
                        }
                    }));
            this.getUI().addWindow(confirmWindow);

        } catch (Exception e) {
            Notification.show("Невозможно удалить, внутренняя ошибка",
                    Notification.Type.ERROR_MESSAGE);
            logger.error("Невозможно удалить, внутренняя ошибка", e);
        }

    }

    /**
     * Обработчик кнопки удаления типа ресурса
     */
    private void clickOnRemoveResourceTypeButton() {
        if (resourceType == null) {
            Notification.show("Выберите тип ресурса");
            return;
        }

        // The check, the removal and the audit record all run only after the user confirms.
        ConfirmWindow confirmWindow = new ConfirmWindow("Подтвердите удаление", (Button.ClickListener & Serializable)(h -> {
            List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService().getResourceInstallations(resourceType);
            // Removal proceeds only if no installation uses the type; otherwise the first few are
            // listed.
            checkWithAutoRemovalOperation(resourceInstallations, a -> {
                // Name and group are read before the type is removed so the new audit record can
                // still name them.
                String resourceTypeName = resourceType.getName();
                String resourceTypeGroup = resourceType.getDivGroup().getName();
                // Audit records tied to the type are deleted before the type itself, so none of
                // them points at it when it is removed.
                for (AuditTrail auditTrail : DefaultService.getAuditTrailService().findByResourceType(resourceType)) {
                    DefaultService.getAuditTrailService().delete(auditTrail);
                }
                DefaultService.getResourceManagementService().removeType(resourceType);
                AuditTrail auditTrail = new AuditTrail();
                auditTrail.setOperationType(AuditTrailOperationType.DELETE);
                auditTrail.setMasterUser(masterUser.toString());
                auditTrail.setOperation(String.format("Удаление типа ресурса: %s из группы: %s",
                        resourceTypeName, resourceTypeGroup));
                DefaultService.getAuditTrailService().save(auditTrail);

                // Clears the selection field so later handlers do not act on the removed type.
                resourceType = null;
                fillResourceTypeGrid();
            });


        }));
        this.getUI().addWindow(confirmWindow);
    }

    /**
     * Обработчик нажатия кнопки удаления места хранения ресурса
     */
    private void clickOnRemoveStoragePositionButton() {

        if (resourceStoragePosition == null) {
            Notification.show("Выберите место хранения ресурса");
            return;
        }

        ConfirmWindow confirmWindow = new ConfirmWindow(String.format("Подтвердите удаление %s", resourceStoragePosition.getPositionName()),
                (Button.ClickListener & Serializable)(d -> {
                    // Same flow as type removal: the position is removed only when no installation
                    // is stored there.
                    List<ResourceInstallation> resourceInstallations =
                            DefaultService.getResourceManagementService().getResourceInstallations(resourceStoragePosition);

                    checkWithAutoRemovalOperation(resourceInstallations, a -> {
                        List<AuditTrail> byResourceStoragePosition = DefaultService.getAuditTrailService().findByResourceStoragePosition(resourceStoragePosition);
                        for (AuditTrail auditTrail : byResourceStoragePosition) {
                            DefaultService.getAuditTrailService().delete(auditTrail);
                        }
                        // The removal audit entry is written and older entries tied to the
                        // position are deleted before the position itself is removed.
                        DefaultService.getAuditTrailService().deleteStoragePosition(resourceStoragePosition, masterUser.toString());
                        DefaultService.getResourceManagementService().removeStoragePosition(resourceStoragePosition);
                        // Clears the selection field, then refills the grid for the current group.
                        resourceStoragePosition = null;
                        fillStoragePositionGrid();
                    });

                }));
        this.getUI().addWindow(confirmWindow);

    }

    /**
     * Выполняет удаление, только если нет связанных приемок
     *
     * @param resourceInstallations связанные приемки
     * @param action метод для продолжения операции при успешной проверке
     */
    private void checkWithAutoRemovalOperation(List<ResourceInstallation> resourceInstallations, Consumer<Object> action) {
        // Either reports blocking installations or runs the action; action receives null, and any
        // exception it throws is logged and shown as an error notification.
        boolean emptyInstallations = resourceInstallations.isEmpty();
        if (!emptyInstallations) {
            StringBuilder stringBuffer = new StringBuilder();
            // Lists at most five installations, one per line: with 7 installations only the first
            // 5 appear.
            for (int i = 0; i < Math.min(resourceInstallations.size(), 5); i++) {
                stringBuffer.append(resourceInstallations.get(i).toString()).append("\r\n");
            }
            Notification.show("У данного места хранения есть приемки: " + stringBuffer.toString());
        } else {
            try {
                action.accept(null);
            } catch (Exception e) {
                logger.error("Ошибка при удалении типа ресурса", e);
                Notification.show("Не удалось удалить. Внутренняя ошибка. Обратитесь к администратору", Notification.Type.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Обработчик кнопки отображения карточки приемки
     */
    private void clickOnShowCardButton() {
        // Opens a full-size window with the card for the installation selected in the grid.
        if (resourceInstallation != null) {
            Window window = new Window("Информация о ресурсе",
                    new InstallationCard(resourceInstallation));

            window.setSizeFull();
            this.getUI().addWindow(window);
        } else {
            Notification.show("Выберите приемку");
        }
    }

    /**
     * обработчик нажания кнопки сброса параметров
     */
    private void clickOnResetParametersForResourceInstallation() {
        if (this.resourceInstallation == null) {
            Notification.show("Выберите элемент из списка");
            return;
        }

        // A new reinstaller is made per click and given the current user.
        ResourceReinstallationInterface resourceReinstallationInterface = new ResourceReinstallator();
        resourceReinstallationInterface.setMasterUser(masterUser);

        boolean successReinstallation = resourceReinstallationInterface.reinstallResource(resourceInstallation);

        // The audit record is written only when reinstallation succeeds; a failure shows no
        // message here.
        if (successReinstallation) {
            Notification.show("Переустановка прошла успешно");
            //логгирование
            AuditTrail auditTrail = new AuditTrail();
            auditTrail.setMasterUser(masterUser.toString());
            auditTrail.setOperationType(AuditTrailOperationType.RESOURCE_REINSTALLATION);
            auditTrail.setOperation(String.format("Переустановка ресурса %s", resourceInstallation));
            auditTrail.setResourceInstallation(resourceInstallation);
            DefaultService.getAuditTrailService().save(auditTrail);
        }
    }

    private void pressOnAddResourceTypeButton() {
        // A group is required because the new type is created inside the selected group.
        if (this.divGroup == null) {
            Notification.show("Выберите группу");
            return;
        }
        //создание окна доабвления нового типа
        AddResourceTypeWindowGenerator addResourceTypeWindowGenerator = new AddResourceTypeWindowGenerator(this, divGroup);

        addResourceTypeWindowGenerator.setMasterUser(masterUser);
        Window addResourceTypeWindow = addResourceTypeWindowGenerator.invoke();
        // The window gets a fixed id and a 50% by 90% size before it is shown.
        addResourceTypeWindow.setId("addResourceTypeWindow");
        addResourceTypeWindow.setWidth("50%");
        addResourceTypeWindow.setHeight("90%");
        UI.getCurrent().addWindow(addResourceTypeWindow);
    }

    private void pressOnResourceDependencyButton() {
        if (this.divGroup == null) {
            Notification.show("Выберите группу");
            return;
        }

        // Needs both a picked group and a selected type row before it opens the dependency window.
        if (resourceTypeGrid.getSelectedRow() == null) {
            Notification.show("Выберите тип ресурса");

            return;
        }

        ResourceTypeDependencyWindow resourceTypeDependency = new ResourceTypeDependencyWindow((ResourceType) resourceTypeGrid.getSelectedRow());
        resourceTypeDependency.setMasterUser(masterUser);
        // The title uses the resourceType field, which the type grid's selection listener keeps
        // equal to the selected row.
        Window resourceTypeDependencyWindow = new Window("Добавление зависимости к типу ресурса: " + resourceType.toString());
        resourceTypeDependencyWindow.setWidth("60%");
        resourceTypeDependencyWindow.setHeight("90%");
        resourceTypeDependency.setSizeFull();
        resourceTypeDependencyWindow.setContent(resourceTypeDependency);
        // init runs after the component is placed in the window, then the window opens as modal.
        resourceTypeDependency.init();

        resourceTypeDependencyWindow.setModal(true);

        UI.getCurrent().addWindow(resourceTypeDependencyWindow);
    }

    /**
     * Добавим место хранения
     */
    private void addStoragePosition() {
        // A group is required because the new position is created in that group.
        if (this.divGroup == null) {
            Notification.show("Выберите группу");
            return;
        }
        //создание окна добавления нового места хранения
        AddStoragePositionWindowGenerator addStoragePositionWindowGenerator = new AddStoragePositionWindowGenerator(this, divGroup);
        addStoragePositionWindowGenerator.setMasterUser(masterUser);
        Window addStoragePositionWindow = addStoragePositionWindowGenerator.invoke();


        UI.getCurrent().addWindow(addStoragePositionWindow);
    }

    /**
     * если не выбрано место хранения, не выбран тип и не выбрана приемка,
     * то показать все операции
     */
    public void fillResourceOperationsWhenNothingIsSelected() {
        // Fills the latest operations only when position, type and installation are all unset;
        // otherwise it leaves the operation grid untouched.
        if (resourceStoragePosition == null && resourceType == null && resourceInstallation == null) {
            fillResourceOperationGrid();
        }
    }

    /**
     * генерация элемента для вывода картчки ресурса в сплитере
     * @param resourceInstallation приемка для карточки
     * @return лейаут с карточкой и кнопкой закрытия
     */
    private VerticalLayout addResourceInstallationCard(ResourceInstallation resourceInstallation) {

        // Builds a layout with a close row aligned top right above the installation info card.
        VerticalLayout verticalLayout = new VerticalLayout();
        Button closeResourceInstallationInfoCard = new Button();
        closeResourceInstallationInfoCard.setId("closeResourceInstallationInfoCard");
        closeResourceInstallationInfoCard.setIcon(VaadinIcons.CLOSE);

        Label infoForCloseButton;

        infoForCloseButton = new Label("Чтобы скрыть, нажмите на кнопку");

        ResourceInstallationInfoCard resourceInstallationInfoCard = new ResourceInstallationInfoCard(applicationContext, resourceInstallation);

        HorizontalLayout closeResourceCardInfo = new HorizontalLayout();
        closeResourceCardInfo.setSpacing(true);

        closeResourceCardInfo.addComponents(infoForCloseButton, closeResourceInstallationInfoCard);

        verticalLayout.addComponents(closeResourceCardInfo, resourceInstallationInfoCard);

        verticalLayout.setComponentAlignment(closeResourceCardInfo, Alignment.TOP_RIGHT);
        closeResourceInstallationInfoCard.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
            // Closing collapses the split back to full width and removes the card from its second
            // half.
            resourceInstallationSplit.setSplitPosition(100f, Sizeable.Unit.PERCENTAGE);
            resourceInstallationSplit.removeComponent(resourceInstallationSplit.getSecondComponent());
        }));

        return verticalLayout;
    }

    /**
     * метод, вызываемый по выбору конкретной приемки
     */
    private void resourceInstallationSelection() {

        // One selected row gives that installation; zero or several give null.
        ResourceInstallation selectedResourceInstallation = getSingleSelectedResourceInstallation();

        // Zero or several selected rows leave no installation, so the handlers below act only on
        // a single selected one.
        resourceInstallation = selectedResourceInstallation;
        // In external mode, selecting an installation hands it to a resource type selector instead
        // of showing the card; a cleared selection hands on nothing.
        if (externalOperations) {
            if (resourceInstallation == null) {
                return;
            }
            // The installation must pass the service validation with no operation type; a failure
            // shows its message and stops.
            Pair<Boolean, String> validateResourceInstallation =
                    DefaultService.getResourceManagementService().validateResourceInstallation(resourceInstallation, null, null);

            if (!validateResourceInstallation.getFirst()) {
                Notification.show(validateResourceInstallation.getSecond());
                return;
            }

            // With a default task the selector works on installations linked to that task's
            // process and division.
            if (defaultDivisionTask != null) {
                // установки, привязанные к процессу и подразделению задачи
                List<DivisionResourceInstallations> processInstanceResourceInstallations =
                        DefaultService.getProcessManagementService().
                                getProcessInstanceResourceInstallations(defaultDivisionTask.getProcess(), defaultDivisionTask.getDivision());

                // Ищем по типу ресурса
                ResourceType resourceType = resourceInstallation.getResourceType();
                // True when no linked entry has properties with a name and a list of possible
                // types that includes this installation's type.
                boolean noForResourceType = processInstanceResourceInstallations.stream().filter(Objects::nonNull)
                        .filter(a -> a.getDivisionResourceProperties() != null).
                                filter(a -> a.getDivisionResourceProperties().getResourcePropertyName() != null).
                                filter(a -> a.getDivisionResourceProperties().getPossibleTypes() != null).
                                noneMatch(a -> a.getDivisionResourceProperties().getPossibleTypes().contains(resourceType));


                // Ищем по самой приемке
                boolean noForResourceInstallation = processInstanceResourceInstallations.stream()
                        .filter(a -> a.getResourceInstallation() != null)
                        .noneMatch(a -> a.getResourceInstallation().equals(this.resourceInstallation));
                DivisionResourceInstallations divisionResourceInstallationsToShow;
                // An existing entry is reused only when the type has a slot and this installation
                // is already linked; for example, a type listed in a slot but a new installation
                // yields a newly built entry for the task's division.
                if (noForResourceType) {
                    divisionResourceInstallationsToShow = ResourceTypesSettingsImpl.
                            getDivisionResourceInstallations(resourceInstallation,
                                    defaultDivisionTask.getDivision(), defaultDivisionTask);
                } else {
                    if (noForResourceInstallation) {
                        divisionResourceInstallationsToShow = ResourceTypesSettingsImpl.
                                getDivisionResourceInstallations(resourceInstallation,
                                        defaultDivisionTask.getDivision(), defaultDivisionTask);
                    } else {
                        // Takes the first slot whose possible types include the type; if the
                        // filters find none, a new entry is built as in the other branches.
                        divisionResourceInstallationsToShow = processInstanceResourceInstallations.stream()
                                .filter(Objects::nonNull).filter(a -> a.getDivisionResourceProperties() != null).
                                        filter(a -> a.getDivisionResourceProperties().getResourcePropertyName() != null).
                                        filter(a -> a.getDivisionResourceProperties().getPossibleTypes() != null).
                                        filter(a -> a.getDivisionResourceProperties().getPossibleTypes().contains(resourceType)).findFirst().orElse(null);
                        if (divisionResourceInstallationsToShow == null) {
                            divisionResourceInstallationsToShow = ResourceTypesSettingsImpl.getDivisionResourceInstallations(resourceInstallation,
                                    defaultDivisionTask.getDivision(), defaultDivisionTask);
                        }
                    }
                }
                // The selector gets a new reinstaller, the session's master user, and then the
                // picked installation.
                ResourceTypeSelectorImpl resourceTypeSelector = new ResourceTypeSelectorImpl(divisionResourceInstallationsToShow);
                ResourceReinstallationInterface resourceReinstallator = new ResourceReinstallator();
                resourceTypeSelector.setReinstallInterface(resourceReinstallator);
                resourceTypeSelector.setMasterUser(ResourceTypeSelectorImpl.getMasterUser(getSession()));
                resourceTypeSelector.selectResourceInstallation(resourceInstallation);
            } else {
                // Without a task, the entry is built from the picked installation and the
                // operating installation set from outside.
                DivisionResourceInstallations divisionResourceInstallations = ResourceTypesSettingsImpl.
                        getDivisionResourceInstallations(resourceInstallation, operatingInstallation);
                ResourceTypeSelectorImpl resourceTypeSelector = new ResourceTypeSelectorImpl(divisionResourceInstallations);
                ResourceReinstallationInterface resourceReinstallator = new ResourceReinstallator();
                resourceTypeSelector.setReinstallInterface(resourceReinstallator);
                resourceTypeSelector.setMasterUser(ResourceTypeSelectorImpl.getMasterUser(getSession()));
                resourceTypeSelector.selectResourceInstallation(resourceInstallation);
            }
        } else {
            try {
                // Operation columns are dropped first so the fill below rebuilds them for the new
                // selection.
                resourceOperationGrid.removeAllColumns();
                resourceInstallationSplit.setId("resourceInstallationSplitId");
                if (resourceInstallation != null) {
                    // Mobile view skips the side card but still fills the operations.
                    if (!mobileView) {
                        showResourceInstallationCard();
                    }
                    fillResourceOperationGridByResourceInstallation(resourceInstallation);
                }
                if (resourceInstallation == null) {
                    // On a cleared or multiple selection the card is closed and the latest
                    // operations are shown only if nothing else is selected.
                    resourceInstallationSplit.setSplitPosition(100f, Sizeable.Unit.PERCENTAGE);

                    resourceInstallationSplit.removeComponent(resourceInstallationSplit.getSecondComponent());
                    //при снятии выделения заполяем таблицу всеми операциями
                    fillResourceOperationsWhenNothingIsSelected();
                }
            } catch (Exception ex) {
                // Any failure while switching the card or filling operations is logged and leaves
                // the grids as they are.
                logger.error("Ошибка, установка не выбрана", ex);
            }
        }
    }

    /**
     * показать карточку приемки
     */
    public void showResourceInstallationCard() {
        // Puts the card for the installation field in the split's second half and splits the space
        // evenly.
        resourceInstallationSplit.setSecondComponent(addResourceInstallationCard(resourceInstallation));

        resourceInstallationSplit.setSplitPosition(50f, Sizeable.Unit.PERCENTAGE);
    }

    /**
     * Выбор места хранения в таблице
     */
    private void storagePositionSelection() {
        // Both lower grids lose their columns until a fill below rebuilds them.
        cleanInstallationAndOperationView();
        resourceStoragePosition = (ResourceStoragePosition) resourceStoragePositionGrid.getSelectedRow();
        // The position and type branches use the checkbox; the no-position branch lists every
        // non-hidden installation whatever the checkbox says.
        Boolean showRemovedInstallationsValue = showRemovedInstallations.getValue();
        if (resourceStoragePosition != null && resourceType != null) {
            fillResourceInstallationGridByResourceTypeAndStoragePosition(showRemovedInstallationsValue);
        } else if (resourceStoragePosition != null) {
            fillResourceInstallationGridByStoragePosition(showRemovedInstallationsValue);
        } else if (resourceType == null) {
            fillResourceInstallationGrid();
        } else {
            //при снятии выделения заполяем таблицу всеми операциями
            fillResourceOperationsWhenNothingIsSelected();
        }
        // When a type is also selected, this runs after the branch above and refills the grid with
        // all installations of that type.
        if (resourceType != null) {
            fillResourceInstallationGridByResourceType(showRemovedInstallationsValue);
        }
    }

    public void presetResourceType(ResourceType presetResourceType) {
        // Sets the type without touching the type grid's selection, then shows that type's
        // operations.
        cleanInstallationAndOperationView();
        resourceType = presetResourceType;
        fillResourceOperationGridByResourceType();
    }

    /**
     * Выбор ресурса в таблице
     */
    private void resourceTypeSelection() {

        // Clears both grids first; only the branches below that fill something rebuild their
        // columns.
        cleanInstallationAndOperationView();
        try {
            resourceType = (ResourceType) resourceTypeGrid.getSelectedRow();
            //закрыть сплитер
            resourceInstallationSplit.setSplitPosition(100f, Sizeable.Unit.PERCENTAGE);
            // A saved type shows its operations and, when a saved position is selected too, the
            // installations of both; a type without an id goes to the else branch.
            if (resourceType != null && resourceType.getId() != null) {
                fillResourceOperationGridByResourceType();
                if (resourceStoragePosition != null && resourceStoragePosition.getId() != null) {
                    fillResourceInstallationGridByResourceTypeAndStoragePosition();
                }
            } else {
                // With no type and no position every non-hidden installation is listed; a position
                // alone lists that position's installations.
                if (resourceStoragePosition == null && resourceType == null) {
                    fillResourceInstallationGrid();
                } else {
                    if (resourceStoragePosition != null) {
                        fillResourceInstallationGridByStoragePosition();
                    } else {
                        //при снятии выделения заполяем таблицу всеми операциями
                        fillResourceOperationsWhenNothingIsSelected();
                    }
                }
            }
        } catch (Exception ex) {
            // Errors are printed to standard error only; the grids keep whatever state they
            // reached.
            ex.printStackTrace();
        }
    }

    private void cleanInstallationAndOperationView() {
        // Removing columns blanks the grids; the fill methods add them back.
        resourceInstallationGrid.removeAllColumns();
        resourceOperationGrid.removeAllColumns();
    }

    /**
     * добавление приемки ресурса (новый реагент, посуда .... )
     */
    private void clickOnAddResourceInstallationButton() {

            // Both a type and a storage position must be selected; otherwise the resource selector
            // below lets the user pick them.
            if (resourceType != null && resourceStoragePosition != null) {

                ResourceTypeStatus resourceTypeStatus = resourceType.getResourceTypeStatus();
                // A type whose status is INVALID cannot receive new installations.
                if (resourceTypeStatus == ResourceTypeStatus.INVALID) {
                    Notification.show(String.format("У типа ресурса %s статус %s", resourceType, resourceTypeStatus));
                    return;
                }

                Boolean property = Boolean.valueOf(DefaultService.getApplicationContext().getEnvironment().getProperty("ru.od.new_lims_editors_enabled"));
                if (property) {

                    RequiredCloseWindow addResourceInstallationWindow = new RequiredCloseWindow("Создание. Тип: " + resourceType.getName());
                    addResourceInstallationWindow.setRequiredClose(true);
                    VerticalLayout additionalLayout = new VerticalLayout();
                    additionalLayout.addComponent(new Label("<br>Данные не сохранятся.</br>" +
                            "Для добавления приемки нажмите Сохранить в Основных настройках.", ContentMode.HTML));
                    addResourceInstallationWindow.setAdditionalLayout(additionalLayout);

                    // The new installation defaults to the current date, the selected type, the
                    // type's purity and the field user.
                    ResourceInstallation resourceInstallation = new ResourceInstallation();
                    //по умолчанию текущая дата
                    resourceInstallation.setInstallationDate(new Date());
                    //тип экземпляра - выбранный тип ресурса
                    resourceInstallation.setResourceType(resourceType);
                    //по умолчанию чистота экземпляра - чистота типа
                    resourceInstallation.setPurity(resourceType.getPurity());
                    resourceInstallation.setFieldUser(fieldUser);

                    // For each dependency type, an enabled property record must exist; if none
                    // does, one is created whose name is the dependency's name and whose possible
                    // types contain that dependency.
                    for (ResourceType resourceTypeDependency : resourceType.getPreparationResourceTypeSources()) {
                        List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(resourceType, resourceTypeDependency)
                                .stream().filter(a -> a.getEnabled()).collect(Collectors.toList());
                        if (resourceProperties.isEmpty()) { //если для зависимости нет активных свойств, создаем их
                            DivisionResourceProperties properties = new DivisionResourceProperties();
                            properties.getPossibleTypes().add(resourceTypeDependency);
                            properties.setResourceType(resourceType);
                            properties.setDependencyResourceType(resourceTypeDependency);
                            properties.setResourcePropertyName(resourceTypeDependency.getName());
                            DefaultService.getDivisionManagementService().save(properties);
                        }
                    }

                    // Collects the enabled property records of all dependencies once each; the
                    // contains check drops a record returned for two dependencies.
                    List<ResourceType> preparationResourceTypeSources = resourceType.getPreparationResourceTypeSources();
                    List<DivisionResourceProperties> propertiesList = new ArrayList<>();
                    for (ResourceType dependency : preparationResourceTypeSources) {
                        List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(resourceType, dependency);
                        for (DivisionResourceProperties properties : resourceProperties) {
                            if (!propertiesList.contains(properties) && properties.getEnabled()) {//выбираем лишь активные зависимости
                                propertiesList.add(properties);
                            }
                        }
                    }

                    // With dependencies, the installation is saved up front so each link record
                    // created below can reference it.
                    if (!preparationResourceTypeSources.isEmpty()) {//если есть зависимости
                        DefaultService.getResourceManagementService().save(resourceInstallation);
                        for (DivisionResourceProperties properties : propertiesList) {
                            DivisionResourceInstallations divisionResourceInstallations = new DivisionResourceInstallations();
                            divisionResourceInstallations.setInstallation(resourceInstallation);
                            divisionResourceInstallations.setDivisionResourceProperties(properties);
                            DefaultService.getProcessManagementService().save(divisionResourceInstallations);
                        }
                    }


                    // The editor receives the installation together with the selected type and
                    // position.
                    ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditor editor = new ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditor(resourceInstallation, resourceType, this.resourceStoragePosition);
                    Panel editorPanel = new Panel();
                    editorPanel.setSizeFull();

                    editorPanel.setContent(editor);

                    editor.setWindow(addResourceInstallationWindow);

                    addResourceInstallationWindow.center();
                    addResourceInstallationWindow.setModal(true);
                    addResourceInstallationWindow.setWidth("50%");
                    addResourceInstallationWindow.setHeight("70%");
                    addResourceInstallationWindow.setContent(editorPanel);
                    //если окно не выставилось, то выходим а иначе все падает
                    if (addResourceInstallationWindow == null) {
                        return;
                    }

                    // On close, an installation that was saved, has dependencies and whose editor
                    // reports not all resources selected is hidden, disabled and given a removal
                    // date before the grid is refilled.
                    addResourceInstallationWindow.addCloseListener((Window.CloseListener & Serializable)e -> {
                        //незавершенная приемка с зависимостями (не выбраны все ресурсы) скрывается и снимается
                        if (resourceInstallation.getId() != null && !resourceInstallation.getResourceType().getPreparationResourceTypeSources().isEmpty() && !editor.allResourceSelected()) {
                            resourceInstallation.setHidden(true);
                            resourceInstallation.setEnabled(false);
                            resourceInstallation.setRemovalDate(new Date());
                            DefaultService.getResourceManagementService().save(resourceInstallation);
                        }
                        resourceInstallationGrid.removeAllColumns();
                        this.fillResourceInstallationGridByResourceTypeAndStoragePosition();
                    });

                    UI.getCurrent().addWindow(addResourceInstallationWindow);

                } else {
                    // The old generator receives the positions loaded by the last
                    // fillStoragePositionGrid call, plus the selected type and position.
                    AddResourceInstallationWindowGenerator addResourceInstallationWindowGenerator =
                            new AddResourceInstallationWindowGenerator(
                                    resourceType,
                                    new HibernateBeanItemContainer<>(ResourceStoragePosition.class, resourceStoragePositions),
                                    resourceStoragePosition,
                                    fieldUser, getSession());
                    Window addResourceInstallationWindow = addResourceInstallationWindowGenerator.invoke();
                    // invoke may return null, and then no window is shown.
                    if (addResourceInstallationWindow == null) {
                        return;
                    }
                    addResourceInstallationWindow.addCloseListener((Window.CloseListener & Serializable)(e -> {
                        resourceInstallationGrid.removeAllColumns();
                        this.fillResourceInstallationGridByResourceTypeAndStoragePosition();
                    }));

                    UI.getCurrent().addWindow(addResourceInstallationWindow);

                }
            } else {
                Notification.show("Проверьте, что выбрано место хранения и тип ресурса!");
                // The selector opens with whatever group, type and position are currently set,
                // some of them possibly null.
                ResourceSelector selector = new ResourceSelector(divGroup, resourceType, resourceStoragePosition);
                selector.setMainResourceBoard(this);
                this.getUI().addWindow(selector.getWindow());
            }


    }

    /**
     * Расход - изменение сушествующего реагента
     */
    private void clickOnAddResourceOperationButton() {
        // parseBoolean gives false for null or any text other than "true" in any letter case.
        Boolean newEditorMode = Boolean.parseBoolean(DefaultService
                .getApplicationContext().getEnvironment().getProperty("ru.od.new_lims_editors_enabled"));

        if (resourceInstallation != null) {
            // Reloads the installation by id so the checks and the window work on its stored state
            // rather than the grid's copy.
            ResourceInstallation reloadedInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());

            if (newEditorMode) {
                //если новые редакторы включены то проверка через только новые методы
                ResourceSupertype resourceSupertype = reloadedInstallation.getResourceType().getResourceSupertype();
                // Equipment is validated for a BACK_TO_ACTIONING operation; every other supertype
                // gets the validation with no operation type.
                if (resourceSupertype != ResourceSupertype.EQUIPMENT) { // не оборудование - обычная проверка
                    Pair<Boolean, String> validateResourceInstallation =
                            DefaultService.getResourceManagementService().validateResourceInstallation(reloadedInstallation, null, null);
                    if (!validateResourceInstallation.getFirst()) {
                        Notification.show(validateResourceInstallation.getSecond());
                        return;
                    }
                } else { // оборудование - проверка для операции возврата в эксплуатацию
                    Pair<Boolean, String> validateResourceInstallation =
                            DefaultService.getResourceManagementService().validateResourceInstallation(reloadedInstallation, ResourceOperationType.BACK_TO_ACTIONING, null);
                    if (!validateResourceInstallation.getFirst()) {
                        Notification.show(validateResourceInstallation.getSecond());
                        return;
                    }
                }
            } else {
                // The old mode checks the removal date on the grid's copy and then asks the
                // service whether an operation may be created on the reloaded one.
                if (resourceInstallation.getRemovalDate() != null) {
                    Notification.show("Данный ресурс уже снят и не используется");
                    return;
                }

                if (!DefaultService.getResourceManagementService().canCreateOperation(reloadedInstallation)) {
                    Notification.show("Идет процесс приемки, невозможно создать операцию.");
                    return;
                }
            }


            // The open process set is reloaded before each new operation so the window offers
            // current processes.
            fillProcessInstanceSet();

            Window addResourceOperationWindow;
            AddResourceOperationWindowGenerator addResourceOperationWindowGenerator =
                    new AddResourceOperationWindowGenerator(reloadedInstallation, fieldUser, getProcessInstanceSet());
            addResourceOperationWindowGenerator.setDefaultProcessInstance(defaultProcessInstance);
            addResourceOperationWindowGenerator.setDefaultDivisionTask(defaultDivisionTask);
            addResourceOperationWindow = addResourceOperationWindowGenerator.invoke();

            // On close, the operation columns are rebuilt for the reloaded installation.
            addResourceOperationWindow.addCloseListener((Window.CloseListener & Serializable)closeEvent -> {
                resourceOperationGrid.removeAllColumns();
                this.fillResourceOperationGridByResourceInstallation(reloadedInstallation);
            });

            UI.getCurrent().addWindow(addResourceOperationWindow);

        } else {
            Notification.show("Выберите принятый ресурс на вкладке \"Приёмка/утилизация\"");
        }
    }

    /**
     * добавление групп из файла
     */
    private void showWindowAndAddTypes() {
        // Importing types needs a target group.
        if (this.divGroup == null) {
            Notification.show("Не выбрана группа");
            return;
        }

        //показываем окно создания импорта и окна выбора файла
        Window window = new FileResourceElementWindowGeneratore(this, this.divGroup).invoke();
        window.setModal(true);

        getUI().addWindow(window);
    }

    /**
     * Создание выбора группы
     */
    private void setUpGroupedPointSelectorLine() {

        // Every picking path ends in pickUpGroup; the combo box and the buttons reload the group
        // by id first, while the grouped selector line passes its group directly.
        GroupPicker picker = new GroupPicker(DivGroupTagsEnum.LIMS_RESOURCE_GROUP, mobileView);
        picker.setMobileView(mobileView);
        picker.divGroupGroupBox.addValueChangeListener((Property.ValueChangeListener & Serializable)(valueChangeEvent -> {
            DivGroup value = (DivGroup) valueChangeEvent.getProperty().getValue();
            DivGroup divGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(value.getId());
            pickUpGroup(divGroup);
        }));

        // Vaadin moves a component when it is added to a second container, so the picker ends up
        // first in mainRootLayout.
        selectorLayout.addComponent(picker);
        mainRootLayout.addComponentAsFirst(picker);
        picker.getGroupedPointSelectorLine().addGroupPickListener(this::pickUpGroup);

        for (GroupPicker.ButtonWrapper button : picker.getButtonWrappers()){
            button.addClickListener((Button.ClickListener & Serializable)(clickEvent -> {
                //Стилизация кнопки
                picker.setStyleForClickedButton(button);
                DivGroup divGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(button.getDivGroup().getId());
                pickUpGroup(divGroup);
            }));
        }
    }

    /**
     * обработчик события смены выбранной группы обеспечение всех последующих процедур информацией о группе
     * @param divGroup выбранная группа
     */
    public void pickUpGroup(DivGroup divGroup) {
        // The group is stored first because both fills below read it.
        this.divGroup = divGroup;
        fillStoragePositionGrid();
        // Selecting the first position fires storagePositionSelection, which fills the
        // installation grid for it; an empty group selects nothing.
        Collection<?> itemIds = resourceStoragePositionGrid.getContainerDataSource().getItemIds();
        if (!itemIds.isEmpty()) {
            try {
                resourceStoragePositionGrid.select(itemIds.stream().findFirst().get());
            } catch (Exception ex) {
                logger.error("pickUpGroup in MainResourceBoardError", ex);
            }
        }
        // The type grid is refilled last, for the newly stored group.
        fillResourceTypeGrid();
    }
    //region ============== РАБОТА С ТАБЛИЦОЙ МЕСТ ХРАНЕНИЯ РЕСУРОВ ===========

    /**
     * заполняет таблицу местами хранения по выбранной группе
     */
    public void fillStoragePositionGrid() {

        // Keeps the list in a field; the old add-installation window reads it.
        resourceStoragePositions = DefaultService.getResourceManagementService().getResourceStoragePositions(divGroup);
        BeanItemContainer container = new BeanItemContainer(ResourceStoragePosition.class, resourceStoragePositions);
        // Iterates over a copy of the property ids because properties are removed from the
        // container while looping; only divGroup and positionName stay.
        new ArrayList<>(container.getContainerPropertyIds()).forEach(property -> {
            if (!property.equals("divGroup") && !property.equals("positionName")) {
                container.removeContainerProperty(property);
            }
        });

        resourceStoragePositionGrid.setContainerDataSource(container);
        resourceStoragePositionGrid.getColumn("divGroup").setHeaderCaption("Группы");
        resourceStoragePositionGrid.getColumn("positionName").setHeaderCaption("Название места хранения");
    }

    //endregion

    //region =============== РАБОТА ТАБЛИЦОЙ ТИПОВ РЕСУРСОВ ===========
    public void fillResourceTypeGrid() {
        List<ResourceType> resourceTypes = new ArrayList<>();
        // Combines the group's types with every type that belongs to no group.
        resourceTypes.addAll(DefaultService.getResourceManagementService().getResourceTypes(divGroup));
        //Добавить к списку ресурсы не принадлежащие группам
        resourceTypes.addAll(DefaultService.getResourceManagementService().getResourceTypes().stream()
                .filter(resourceType1 -> resourceType1.getDivGroup() == null)
                .collect(Collectors.toList()));
        fillResourceTypeGridByList(resourceTypes);
    }

    public void fillResourceTypeGridByList(List<ResourceType> resourceTypes) {
        BeanItemContainer container1 = new HibernateBeanItemContainer<>(ResourceType.class, resourceTypes);

        // CAS number and purity columns appear only if at least one listed type is prepared or raw
        // material.
        boolean showCasNumberAndPurity = resourceTypes.stream()
                .anyMatch(resourceType -> resourceType.getResourceSupertype() == ResourceSupertype.PREPARED_MATERIAL ||
                        resourceType.getResourceSupertype() == ResourceSupertype.RAW_MATERIAL);

        // Seven properties are kept; everything else is removed before the container is attached
        // to the grid.
        new ArrayList<>(container1.getContainerPropertyIds()).forEach(property -> {
            if (!(property.equals("divGroup") ||
                    property.equals("name") ||
                    property.equals("shelfLifeHours") ||
                    property.equals("preparationTimeHours") ||
                    property.equals("validityCheckType") ||
                    property.equals("casNumber") ||
                    property.equals("purity"))) {
                container1.removeContainerProperty(property);
            }
        });

        //заполнение таблицы на вкладке ресурсы


        resourceTypeGrid.removeAllColumns();
        resourceTypeGrid.setContainerDataSource(container1);
        resourceTypeGrid.getColumn("divGroup").setHeaderCaption("Группы");
        resourceTypeGrid.getColumn("name").setHeaderCaption("Название типа ресурса");
        resourceTypeGrid.getColumn("shelfLifeHours").setHeaderCaption("Срок годности");
        resourceTypeGrid.getColumn("preparationTimeHours").setHeaderCaption("Время приготовления");
        resourceTypeGrid.getColumn("validityCheckType").setHeaderCaption("Тип учета");
        resourceTypeGrid.getColumn("casNumber").setHeaderCaption("CAS №");
        resourceTypeGrid.getColumn("purity").setHeaderCaption("Степень чистоты");

        resourceTypeGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        // Group and name come first, then CAS number and purity, then the time columns.
        resourceTypeGrid.setColumnOrder("divGroup",
                "name",
                "casNumber",
                "purity",
                "shelfLifeHours",
                "preparationTimeHours",
                "validityCheckType");

        if (!showCasNumberAndPurity) {
            resourceTypeGrid.getColumn("casNumber").setHidden(true);
            resourceTypeGrid.getColumn("purity").setHidden(true);
        }

        // The time converters are set only when the column has none yet; errors are logged and the
        // column keeps its raw value.
        Grid.Column shelfLifeHours = resourceTypeGrid.getColumn("shelfLifeHours");
        if (shelfLifeHours.getConverter() == null) {
            try {
                shelfLifeHours.setConverter(new ResourceTypeTimeColumnFormatter());
            } catch (Exception e) {
                ActionLogger.logger.error("Error during the grid creating ", e);
            }
        }
        Grid.Column preparationTimeHours = resourceTypeGrid.getColumn("preparationTimeHours");
        if ((preparationTimeHours.getConverter()) == null) {
            try {
                preparationTimeHours.setConverter(new ResourceTypeTimeColumnFormatter());
            } catch (Exception e) {
                ActionLogger.logger.error("Error during grid creating ", e);
            }
        }

        // Removing the extra header row first stops each refill from stacking another filter row
        // when GridFilter adds its own.
        if (resourceTypeGrid.getHeaderRowCount() > 1) {
            resourceTypeGrid.removeHeaderRow(1);
        }
        GridFilter filter = new GridFilter(resourceTypeGrid, container1);
        filter.fillingGrid();
    }

    /**
     * метод заполнения таблицы типов ресурсов выборкой по имени
     *
     * @param name часть имени типа ресурса
     */
    public void fillResourceTypeGridByNames(String name) {
        List<ResourceType> resourceTypesByName = DefaultService.getResourceManagementService().getResourceTypes();
        // Matches a case-insensitive substring within the current group only: searching "ace"
        // finds a type named "Acetone" in that group but skips types with no group.
        resourceTypesByName = resourceTypesByName.stream()
                .filter(r -> r.getName() != null)
                .filter(r -> r.getName().toLowerCase().contains(name.toLowerCase()))
                .filter(r -> r.getDivGroup() != null)
                .filter(r -> r.getDivGroup().equals(this.divGroup))
                .collect(Collectors.toList());
        fillResourceTypeGridByList(resourceTypesByName);
    }
    //endregion

    //region Заполнение верхней таблицы

    /**
     * заполняет табилцу с учетом места хранения ресурса
     */
    public void fillResourceInstallationGridByStoragePosition() {
        // Lists the non-hidden installations at the selected position, including removed ones,
        // with no checkbox filter.
        List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService()
                .getResourceInstallations(this.resourceStoragePosition).stream()
                .filter(resourceInstallation -> !resourceInstallation.getHidden()).collect(Collectors.toList());
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class, resourceInstallations);
        setResourceInstallationGrid(container);
    }

    /**
     * заполняет таблицу принятых ресурсов с учетом выбранного типа ресурса
     */
    public void fillResourceInstallationGridByResourceType() {
        // Lists the non-hidden installations of the selected type, including removed ones.
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class,
                DefaultService.getResourceManagementService().getResourceInstallations(this.resourceType).stream()
                        .filter(resourceInstallation -> !resourceInstallation.getHidden()).collect(Collectors.toList()));
        setResourceInstallationGrid(container);
    }

    /**
     * заполнение верхней таблицы  ресурсов\установок идет только те которые не скрыты
     */
    public void fillResourceInstallationGrid() {

        // Lists every non-hidden installation, with no scoping by group, type or position.
        BeanItemContainer containerRoot = new HibernateBeanItemContainer<>(ResourceInstallation.class,
                DefaultService.getResourceManagementService().getResourceInstallations().stream()
                        .filter(resourceInstallation -> !resourceInstallation.getHidden()).collect(Collectors.toList()));
        setResourceInstallationGrid(containerRoot);
    }

    public void fillResourceInstallationGridByStoragePosition(Boolean showRemovedInstallations) {
        // Hidden installations are dropped first, then removed ones unless the checkbox value is
        // true.
        List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService()
                .getResourceInstallations(this.resourceStoragePosition).stream()
                .filter(resourceInstallation -> !resourceInstallation.getHidden())
                .filter(getResourceInstallationPredicate(showRemovedInstallations))
                .collect(Collectors.toList());
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class, resourceInstallations);
        setResourceInstallationGrid(container);
    }

    @NotNull
    private Predicate<ResourceInstallation> getResourceInstallationPredicate(Boolean showRemovedInstallations) {
        // True lets every installation through; false keeps only those without a removal date.
        return resourceInstallation ->{
            if (showRemovedInstallations){
                return true;
            }
            return  resourceInstallation.getRemovalDate() == null;
        };
    }

    /**
     * заполняет таблицу принятых ресурсов с учетом выбранного типа ресурса
     */
    public void fillResourceInstallationGridByResourceType(Boolean showRemovedInstallations) {
        List<ResourceInstallation> collect = DefaultService.getResourceManagementService()
                .getResourceInstallations(this.resourceType).stream()
                .filter(resourceInstallation -> !resourceInstallation.getHidden())
                .filter(getResourceInstallationPredicate(showRemovedInstallations))
                .collect(Collectors.toList());
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class,
                collect);
        setResourceInstallationGrid(container);
    }

    /**
     * заполняет таблицу с учетом места хранения ресурса
     */
    public void fillResourceInstallationGridByResourceTypeAndStoragePosition(Boolean showRemovedInstallations) {
        // Does nothing without a type; the position may still be null and is passed to the service
        // as it is.
        if (this.resourceType == null) {
            return;
        }

        ResourceStoragePosition resourceStoragePositionNew = this.resourceStoragePosition;
        List<ResourceInstallation> collect = DefaultService.getResourceManagementService().getResourceInstallations(this.resourceType, resourceStoragePositionNew)
                .stream().filter(resourceInstallation -> !resourceInstallation.getHidden()).filter(getResourceInstallationPredicate(showRemovedInstallations)).collect(Collectors.toList());
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class,
                collect);
        setResourceInstallationGrid(container);
    }

    /**
     * заполняет таблицу принятых ресурсов типами выбранной группы
     */
    public void fillResourceInstallationGrinByDivGroup(Boolean showRemovedInstallations) {
        // Queries installations per type of the group, one service call for each type, then
        // applies the hidden and removal filters.
        List<ResourceInstallation> collect = DefaultService.getResourceManagementService().getResourceTypes(this.divGroup).stream()
                .flatMap(type -> DefaultService.getResourceManagementService().getResourceInstallations(type).stream())
                .filter(resourceInstallation -> !resourceInstallation.getHidden())
                .filter(getResourceInstallationPredicate(showRemovedInstallations))
                .collect(Collectors.toList());
        setResourceInstallationGrid(new HibernateBeanItemContainer<>(ResourceInstallation.class, collect));
    }

    /**
     * заполнение верхней таблицы  ресурсов\установок идет только те которые не скрыты
     */
    public void fillResourceInstallationGrid(Boolean showRemovedInstallations) {
        List<ResourceInstallation> collect = DefaultService.getResourceManagementService().getResourceInstallations().stream()
                .filter(resourceInstallation -> !resourceInstallation.getHidden())
                .filter(getResourceInstallationPredicate(showRemovedInstallations))
                .collect(Collectors.toList());
        BeanItemContainer containerRoot = new HibernateBeanItemContainer<>(ResourceInstallation.class,
                collect);
        setResourceInstallationGrid(containerRoot);
    }

    /**
     * заполняет таблицу с учетом места хранения ресурса
     */
    public void fillResourceInstallationGridByResourceTypeAndStoragePosition() {
        // Same query as the overload above but keeps removed installations, since it applies no
        // checkbox filter.
        if (this.resourceType == null) {
            return;
        }

        ResourceStoragePosition resourceStoragePositionNew = this.resourceStoragePosition;
        List<ResourceInstallation> collect = DefaultService.getResourceManagementService().getResourceInstallations(this.resourceType, resourceStoragePositionNew)
                .stream().filter(resourceInstallation -> !resourceInstallation.getHidden()).collect(Collectors.toList());
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceInstallation.class,
                collect);
        setResourceInstallationGrid(container);
    }


    /**
     * заполняются грид ресурсами установками
     *
     * @param containerRoot контейнер с приемками
     */
    public void setResourceInstallationGrid(BeanItemContainer containerRoot) {
        // Wraps the bean container so computed columns can be added alongside the bean properties.
        GeneratedPropertyContainer container = new GeneratedPropertyContainer(containerRoot);
        container.addGeneratedProperty("state", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                ResourceInstallation installation = (ResourceInstallation) o;
                // Removal wins over disabled: an installation with a removal date shows "x" even
                // if disabled, a disabled one without removal shows "o", and the rest show "v".
                if (installation.getRemovalDate() != null) {
                    return "x";
                } else if (!installation.getEnabled()) {
                    return "o";
                } else {
                    return "v";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        // A generated property with the same id as a bean property replaces it, so the date column
        // shows text from the shared formatter.
        container.addGeneratedProperty("installationDate", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                return DefaultService.getDateTimeFormatClass().format(((ResourceInstallation) o).getInstallationDate());
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        container.addGeneratedProperty("actualityDate", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                ResourceInstallation o2 = (ResourceInstallation) o;
                // Shows "-" when the installation has no actuality date.
                if (o2.getActualityDate() != null) {
                    return DefaultService.getDateTimeFormatClass().format(((ResourceInstallation) o).getActualityDate());
                } else {
                    return "-";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        resourceInstallationGrid.removeAllColumns();
        resourceInstallationGrid.setColumns("state", "resourceType", "serialNumber", "installationDate",
                "actualityDate", "expireTimeDays", "currentValue", "dimensions",
                "resourceStoragePosition", "removalDate", "fieldUser", "startedCreationProcessInstance", "purity", "internalIdentifier");
        // The wrapped container with the generated columns becomes the data source.
        resourceInstallationGrid.setContainerDataSource(container);
        resourceInstallationGrid.getColumn("state").setHeaderCaption(" ");
        resourceInstallationGrid.getColumn("installationDate").setHeaderCaption("Дата приемки");
        resourceInstallationGrid.getColumn("removalDate").setHeaderCaption("Дата утилизации");
        resourceInstallationGrid.getColumn("dimensions").setHeaderCaption("Единицы измерения");
        resourceInstallationGrid.getColumn("currentValue").setHeaderCaption("Текущее значение");
        resourceInstallationGrid.getColumn("fieldUser").setHeaderCaption("Пользователь");
        resourceInstallationGrid.getColumn("resourceType").setHeaderCaption("Тип ресурса");
        resourceInstallationGrid.getColumn("resourceStoragePosition").setHeaderCaption("Места хранения на складе");
        resourceInstallationGrid.getColumn("purity").setHeaderCaption("Степень чистоты");
        resourceInstallationGrid.getColumn("expireTimeDays").setHeaderCaption("До истечения срока годности(д)");
        resourceInstallationGrid.getColumn("serialNumber").setHeaderCaption("Серийный номер");
        resourceInstallationGrid.getColumn("actualityDate").setHeaderCaption("Годен до");
        resourceInstallationGrid.getColumn("startedCreationProcessInstance").setHeaderCaption("Процесс");
        resourceInstallationGrid.getColumn("internalIdentifier").setHeaderCaption("ВИН");

        resourceInstallationGrid.setColumnOrder("state", "resourceType", "purity", "serialNumber", "internalIdentifier", "installationDate", "actualityDate", "expireTimeDays", "currentValue",
                "dimensions",
                "resourceStoragePosition", "removalDate", "fieldUser",
                "startedCreationProcessInstance");

        // Multi-selection lets the change button act on several installations; the click listener
        // in init still narrows a plain click to one row.
        resourceInstallationGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        // Purity is shown only when the selected type is raw material and hidden when no type is
        // selected; a type with no supertype leaves the column's visibility unchanged.
        if (this.resourceType != null) {
            if (this.resourceType.getResourceSupertype() != null) {
                resourceInstallationGrid.getColumn("purity").setHidden(this.resourceType.getResourceSupertype() != ResourceSupertype.RAW_MATERIAL);
            }
        } else {
            resourceInstallationGrid.getColumn("purity").setHidden(true);
        }

        if (resourceInstallationGrid.getHeaderRowCount() > 1) {
            resourceInstallationGrid.removeHeaderRow(1);
        }

        // The filter is built on the inner bean container rather than on the wrapper with
        // generated columns.
        resourceInstallationGrid.getColumn("currentValue").setConverter(new DoubleConverter());
        GridFilter filter = new GridFilter(resourceInstallationGrid, containerRoot);
        filter.fillingGrid();
    }
    //endregion

    //region=============== РАБОТА ТАБЛИЦА ОПЕРАЦИЙ ================

    /**
     * Поиск операций по серии
     *
     * @param series серия
     */
    public void findResourceOperationsBySeries(String series) {
        fillResourceOprationByGrid(
                DefaultService.getResourceManagementService().getResourceOperationsBySeriesNumber(series)
        );
    }

    /**
     * заполнение таблицы операций для одной принятой
     *
     * @param resourceInstallation принятый ресурс
     */
    public void fillResourceOperationGridByResourceInstallation(ResourceInstallation resourceInstallation) {
        if (resourceInstallation != null) {
            // Reloads the installation by id before fetching its operations; a null installation
            // leaves the grid unchanged.
            ResourceInstallation resourceInstallationNew = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
            fillResourceOprationByGrid(
                    DefaultService.getResourceManagementService().getResourceOperations(resourceInstallationNew)
            );
        }
    }

    /**
     * Заполнение таблицы последними операциями
     */
    public void fillResourceOperationGrid() {
        List<ResourceOperation> latestResourceOperations = DefaultService.getResourceManagementService().getLatestResourceOperations();
        fillResourceOprationByGrid(latestResourceOperations);
    }

    /**
     * Заполнение таблицы операций с указаной выборкой по типу ресурса
     */
    public void fillResourceOperationGridByResourceType() {
        List<ResourceOperation> resourceOperationsByResourceType = DefaultService.getResourceManagementService()
                .getResourceOperationsByResourceType(this.resourceType);
        fillResourceOprationByGrid(resourceOperationsByResourceType);
    }

    /**
     * Заполнение таблицы операций
     *
     * @param latestResourceOperations операции для отображения
     */
    public void fillResourceOprationByGrid(List<ResourceOperation> latestResourceOperations) {
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceOperation.class, latestResourceOperations);

        // Each operation-grid refill hides the maintenance button.
        maintenceButton.setVisible(false);
        GeneratedPropertyContainer gpk = new GeneratedPropertyContainer(container);
        gpk.addGeneratedProperty("resourceType", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                // Rows without an installation get an empty type cell.
                return ((ResourceOperation) o).getResourceInstallation() != null ? ((ResourceOperation) o).getResourceInstallation().getResourceType().toString() : "";
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        gpk.addGeneratedProperty("hasFile", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                ResourceOperation resourceOperation = (ResourceOperation) o;
                // A non-empty file path shows "Да", a null or empty path shows "Нет".
                if ((resourceOperation.getPathToFile() != null) && (!resourceOperation.getPathToFile().isEmpty())) {
                    return "Да";
                } else {
                    return "Нет";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        gpk.addGeneratedProperty("dimensions", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                try {
                    ResourceOperation resourceOperation = (ResourceOperation) o;
                    // The installation's own units win; otherwise the type's units are used, and
                    // an empty value or any exception, such as a missing installation, gives the
                    // fixed text.
                    if(resourceOperation.getResourceInstallation().getDimensions()!=null){
                        return resourceOperation.getResourceInstallation().getDimensions();
                    }else{
                        if (resourceOperation.getResourceInstallation().getResourceType().getDimensions().isEmpty()) {
                            return "не указаны";
                        } else
                            return resourceOperation.getResourceInstallation().getResourceType().getDimensions();
                    }
                } catch (Exception exception) {
                    return "не указаны";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        resourceOperationGrid.removeAllColumns();
        resourceOperationGrid.setColumns("resourceOperationType", "operationDate", "resourceType",
                "seriesNumber", "operatingTime", "amount", "currentValue", "dimensions", "description", "mixture",
                "mixtureSerialNumber", "fieldUser", "hasFile");

        resourceOperationGrid.setContainerDataSource(gpk);
        resourceOperationGrid.getColumn("resourceType").setHeaderCaption("Тип ресурса");
        resourceOperationGrid.getColumn("seriesNumber").setHeaderCaption("Номер серии");
        resourceOperationGrid.getColumn("mixtureSerialNumber").setHeaderCaption("Номер серии препарата");
        resourceOperationGrid.getColumn("hasFile").setHeaderCaption("Файл");
        resourceOperationGrid.getColumn("operatingTime").setHeaderCaption(I18nSupport.i18n_str("время.работы"));
        resourceOperationGrid.getColumn("amount").setHeaderCaption("Количество");
        resourceOperationGrid.getColumn("currentValue").setHeaderCaption("Текущее значение");
        resourceOperationGrid.getColumn("amount").setConverter(new DoubleConverter());
        resourceOperationGrid.getColumn("currentValue").setConverter(new DoubleConverter());
        resourceOperationGrid.getColumn("operatingTime").setConverter(new DoubleConverter());
        resourceOperationGrid.getColumn("dimensions").setHeaderCaption("Единицы измерения");

        // Column visibility follows the installation field: equipment shows operating time and
        // hides amount and current value, other supertypes do the reverse; with no installation
        // selected all three keep their default visibility.
        if (resourceInstallation != null) {
            if (resourceInstallation.getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT) {
                resourceOperationGrid.getColumn("amount").setHidden(true);
                resourceOperationGrid.getColumn("currentValue").setHidden(true);
                resourceOperationGrid.getColumn("operatingTime").setHidden(false);
            } else {
                resourceOperationGrid.getColumn("amount").setHidden(false);
                resourceOperationGrid.getColumn("currentValue").setHidden(false);
                resourceOperationGrid.getColumn("operatingTime").setHidden(true);
            }
        }

        resourceOperationGrid.getColumn("operationDate").setHeaderCaption("Дата проведения");
        resourceOperationGrid.getColumn("fieldUser").setHeaderCaption("Пользователь");
        resourceOperationGrid.getColumn("resourceOperationType").setHeaderCaption("Тип операции");
        resourceOperationGrid.getColumn("description").setHeaderCaption("Описание");
        resourceOperationGrid.getColumn("mixture").setHeaderCaption("Препарат");

        resourceOperationGrid.setColumnOrder("resourceOperationType", "operationDate", "resourceType",
                "seriesNumber", "operatingTime", "amount", "currentValue", "dimensions", "description", "mixture",
                "mixtureSerialNumber", "fieldUser", "hasFile");

        resourceOperationGrid.setSelectionMode(Grid.SelectionMode.SINGLE);

        // Drops the previous filter row so repeated refills keep a single one.
        if (resourceOperationGrid.getHeaderRowCount() > 1) {
            resourceOperationGrid.removeHeaderRow(1);
        }

        GridFilter filter = new GridFilter(resourceOperationGrid, container);
        filter.fillingGrid();
    }
    //endregion

    //region ================= РАБОТА С ТАБЛИЦОЙ МАСТЕРЮЗЕРА=======================


    public void fillProcessInstanceSet() {
        // Open process instances related to the user; they are offered in the operation windows.
        processInstanceSet = DefaultService.getProcessManagementService().getUserRelatedOpenInstances(masterUser);
    }

    //endregion

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

    /**
     * Returns the set loaded by the last fillProcessInstanceSet call, or null before the first
     * one.
     */
    public Set<ProcessInstance> getProcessInstanceSet() {
        return processInstanceSet;
    }

    public void setDefaultProcessInstance(ProcessInstance defaultProcessInstance) {
        this.defaultProcessInstance = defaultProcessInstance;
    }

    public void setDefaultDivisionTask(DivisionTask defaultDivisionTask) {
        this.defaultDivisionTask = defaultDivisionTask;
    }

    public void selectResourceInstallation(ResourceInstallation resourceInstallation) {
        // Does nothing for null. Otherwise it picks the installation's group, then selects its
        // position, type and the installation itself, each firing its grid's listener, and
        // switches to the installations tab.
        if (!(resourceInstallation == null)) {
            DivGroup group = resourceInstallation.getResourceType().getDivGroup();
            pickUpGroup(group);
            ResourceType selectedResourceType = resourceInstallation.getResourceType();
            ResourceStoragePosition selectedStoragePosition = resourceInstallation.getResourceStoragePosition();
            // Position and type are selected before the installation so their listeners rebuild
            // the installation grid for them before the row is picked.
            resourceStoragePositionGrid.select(selectedStoragePosition);
            resourceTypeGrid.select(selectedResourceType);
            resourceInstallationGrid.select(resourceInstallation);
            //приёмка
            resourceTabSheet.setSelectedTab(2);
        }
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        this.resourceStoragePosition = resourceStoragePosition;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setExternalOperations(Boolean externalOperations) {
        this.externalOperations = externalOperations;
    }

    private void addAdditionalLineColumns(BeanItemContainer containerRoot,
                                          GeneratedPropertyContainer container) {
        // Does nothing unless the group has properties with at least one formula for additional
        // lines.
        ResourceTypeDivGroupProperties resourceDivGroupProperty = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(divGroup);
        if (resourceDivGroupProperty != null) {
            List<String> additionalLines = resourceDivGroupProperty.getFormulasToGenerateAdditionalLines();
            if (!additionalLines.isEmpty()) {
                Map<Integer, Map<ResourceInstallation, String>> dataMap = new HashMap<>();
                Map<Integer, String> literals = new HashMap<>();

                List<ResourceInstallation> installations = containerRoot.getItemIds();
                for (int i = 0; i < additionalLines.size(); i++) {
                    dataMap.put(i, new HashMap<>());
                    // Finds the first quoted part of each formula, single or double quotes, with
                    // backslash escapes allowed inside.
                    Pattern pattern = Pattern.compile("([\"'])(?:(?=(\\\\?))\\2.)*?\\1");
                    String input = additionalLines.get(i);
                    Matcher m = pattern.matcher(additionalLines.get(i));
                    if (m.find()) {
                        // Double quotes become spaces and the result is trimmed; this literal
                        // later serves as the column caption and is cut out of each computed
                        // value.
                        String literal = m.group(0).replace('"', ' ').replace('"', ' ').trim();
                        literals.put(i, literal);
                    }
                }
                for (int i = 0; i < additionalLines.size(); i++) {
                    for (ResourceInstallation installation : installations) {
                        // Only installations created by a process with tasks get a value for this
                        // formula.
                        if (installation.getStartedCreationProcessInstance() != null && !installation.getStartedCreationProcessInstance().getTasks().isEmpty()) {

                            // Runs the formula with the first non-null task division and the
                            // creating process; findFirst().get() needs at least one task with a
                            // division, and it runs before the try below.
                            GroovyFormulaExecutor executor = new GroovyFormulaExecutor(
                                    additionalLines.get(i),
                                    installation.getStartedCreationProcessInstance().getTasks().stream()
                                            .map(DivisionTask::getDivision)
                                            .filter(Objects::nonNull)
                                            .findFirst()
                                            .get(),
                                    installation.getStartedCreationProcessInstance());
                            try {
                                String value = executor.calculateString();

                                if (value != null && !value.trim().isEmpty()) {
                                    String literal = literals.get(i);
                                    if (literal == null) {
                                        literal = "";
                                    }
                                    // A value equal to the literal is skipped, so that
                                    // installation's cell stays empty.
                                    if (literal.equals(value)) {
                                        continue;
                                    }
                                    String replace = value.replace(literal, "");
                                    // The literal is cut out of the value; if only "null" remains
                                    // it becomes "-", for example a value of the literal followed
                                    // by null.
                                    if (replace.equals("null")) {
                                        replace = replace.replace("null", "-");
                                    }
                                    dataMap.get(i).put(installation, replace);
                                }
                            } catch (Exception e) {
                                // A formula failure skips that installation's cell and goes on
                                // with the next one.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // генерируем от i новые колонки данными из map
                getUI().access(() -> {
                    for (int i = 0; i < additionalLines.size(); i++) {
                        int column = i;
                        // Column i is named by its index and reads its cell from the map for that
                        // index; installations with no value give null.
                        container.addGeneratedProperty("" + i, new PropertyValueGenerator<String>() {
                            @Override
                            public String getValue(Item item, Object o, Object o1) {
                                return dataMap.get(column).get(o);
                            }

                            @Override
                            public Class<String> getType() {
                                return String.class;
                            }

                        });
                    }
                    String[] elements = new String[]{"state", "resourceType", "serialNumber", "installationDate",
                            "actualityDate", "expireTimeDays", "currentValue", "dimensions",
                            "resourceStoragePosition", "removalDate", "fieldUser", "startedCreationProcessInstance"};
                    List<String> visualColumns = new ArrayList<>(Arrays.asList(elements));

                    // Only formulas that produced at least one value become visible columns,
                    // captioned by their literal when one was found.
                    for (int i = 0; i < additionalLines.size(); i++) {
                        if (!dataMap.get(i).isEmpty()) {
                            Grid.Column cal = resourceInstallationGrid.getColumn("" + i);
                            visualColumns.add("" + i);
                            if (cal != null && literals.get(i) != null) {
                                cal.setHeaderCaption(literals.get(i));
                            }
                        }
                    }

                    // Iterates over a copy because columns are removed while looping; any column
                    // not in the visible list is dropped.
                    for (Grid.Column column : new ArrayList<>(resourceInstallationGrid.getColumns())) {
                        if (!visualColumns.contains(column.getPropertyId())) {
                            resourceInstallationGrid.removeColumn(column.getPropertyId());
                        }
                    }

                });
            }
        }
    }
}
