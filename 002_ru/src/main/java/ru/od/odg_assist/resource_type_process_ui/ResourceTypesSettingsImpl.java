/*
 * Provides a Vaadin panel that lists resource slots (DivisionResourceInstallations) and lets the
 * user fill them. The slots belong either to a process instance for one division or, when a list
 * of resource types is passed, to one resource installation. drawGrid loads the slots through
 * DefaultService, keeps those with properties and possible types in
 * listForRemainingDivisionInstallations and passes them to prepareInformation, which builds the
 * grid's container with generated columns. A label typed or scanned into the fast-selection field
 * goes through performNavigation, which finds or creates a matching slot; a row click opens a
 * ResourceTypeSelectorImpl window whose listener records each ResourceOperation and prunes the
 * remaining slots. Closing that window, or an Observable notification from the operations adder,
 * redraws the grid, and callers read back getMadeOperations and isAllSelected.
 */
package ru.od.odg_assist.resource_type_process_ui;

import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.Page;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainUIController;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;

/**
 * Which constructor runs picks one of two modes. In process mode resourceTypes is null and
 * processInstance and division are set; in resource mode resourceTypes is non-null,
 * resourceInstallation may be set, and processInstance and division are null. The inherited fields
 * rootLayout, fastResourceSelection, search, addAdditionalResource and topHorizontalLayout come
 * from the superclass layout.
 */
public class ResourceTypesSettingsImpl extends _ResourceTypesSettings implements Observer {




    /**
     * Null in resource mode. In process mode it and division select which slots drawGrid and
     * performNavigation load.
     */
    private final ProcessInstance processInstance;
    private final Division division;
    /**
     * Serves only as the mode switch: every use here is a null test, with null meaning process
     * mode.
     */
    private final List<ResourceType> resourceTypes;
    /**
     * The one grid shown in rootLayout; its data source is replaced wholesale on each redraw and
     * while a picker window is open.
     */
    private final Grid resourceTypesGrid = new SettingsStoringGrid();
    private ApplicationContext applicationContext;
    private ResourceReinstallationInterface resourceReinstallationInterface;
    /**
     * May be null at construction. In process mode drawGrid either looks it up or replaces it with
     * the copy the service returns for its id, on every redraw.
     */
    private DivisionTask divisionTask;
    private ResourceTypeProcessUIStartAdditionInterface resourceTypeProcessUIStartAdditionInterface;
    /**
     * Accumulates every ResourceOperation reported by picker windows opened from row clicks;
     * getMadeOperations hands out this same list object.
     */
    private List<ResourceOperation> madeResourceOperations = new ArrayList<>();
    /**
     * Slots still open on this panel. drawGrid rebuilds it with only the entries that have
     * non-null properties and possible types, and the picker listener shrinks it as operations
     * come in. It is null until drawGrid first runs, so navigation and isAllSelected rely on
     * attach having been called.
     */
    private List<DivisionResourceInstallations> listForRemainingDivisionInstallations;
    private ResourceInstallationAdditionInformationInterfaceGenerator resourceInstallationAdditionInformationInterfaceGenerator;
    private OperationsAdderInterface operationsAdderInterface;
    private WaitForCloseObserver waitForCloseObserver;
    private Logger logger= LoggerFactory.getLogger(ResourceTypesSettingsImpl.class);
    /**
     * Set through setPreviewMode; when true, row clicks do nothing and attach hides the top bar.
     */
    private boolean preview=false;
    /**
     * In resource mode, the installation whose slots are listed. performNavigation has a local
     * variable of the same name for the scanned label, so that method reaches this field only
     * through this.
     */
    private ResourceInstallation resourceInstallation;


    /**
     * Process-mode constructor that also fixes the task. The task is assigned after the delegated
     * constructor returns; none of the setup steps there read it, so drawGrid at attach time sees
     * it.
     */
    public ResourceTypesSettingsImpl(ProcessInstance processInstance, Division division,
                                     DivisionTask divisionTask) {
        this(processInstance,division);
        this.divisionTask=divisionTask;

    }

    /**
     * Process mode: the grid is placed in the root layout and sized before the wiring steps. No
     * data is loaded until attach calls drawGrid.
     */
    public ResourceTypesSettingsImpl(ProcessInstance processInstance, Division division) {
        rootLayout.addComponent(resourceTypesGrid);
        resourceTypesGrid.setSizeFull();

        this.processInstance = processInstance;
        this.division = division;
        resourceTypes = null;
        setupResourceGrid();
        setupadditionalResourceButton();
        setupFastNavigation();
        prepareCloseWaitObserver();
    }


    /**
     * Resource mode with no installation: delegates with null, so resourceInstallation stays null.
     */
    public ResourceTypesSettingsImpl(List<ResourceType> resourceTypes) {
        this(null,resourceTypes);
    }


    /**
     * Resource mode: processInstance and division are null, so later checks on division fall back
     * to the installation's resource type for the custom-resource flag.
     */
    public ResourceTypesSettingsImpl(ResourceInstallation resourceInstallation,List<ResourceType> resourceTypes) {
        rootLayout.addComponent(resourceTypesGrid);

        this.resourceTypes = resourceTypes;
        this.resourceInstallation=resourceInstallation;
        this.processInstance = null;
        this.division = null;
        setupadditionalResourceButton();
        setupResourceGrid();
        setupFastNavigation();
        prepareCloseWaitObserver();


    }

    /**
     * The intersection cast makes the lambda Serializable, so the listener can be stored with the
     * serializable Vaadin session.
     */
    private void setupadditionalResourceButton() {
        addAdditionalResource.addClickListener((Button.ClickListener & Serializable)clickEvent-> clickOnAdditionalResourceObtaining());
    }

    private void setupResourceGrid() {




        // These property ids must match the bean properties kept and the generated properties
        // added in prepareInformation. setColumnOrder then moves the name before the amount, and
        // the identifier before the serial and expiry columns.
        resourceTypesGrid.setColumns("divisionResourceProperties", "resourceInstallation", "amount", "dimensions"
                ,"nameOfResource"
                , "serial", "valid", "internalIdentifier");
        resourceTypesGrid.setColumnOrder("divisionResourceProperties", "resourceInstallation", "nameOfResource"
                , "amount", "dimensions", "internalIdentifier", "serial"
                , "valid");
        // The first four headers are looked up through I18nSupport keys; the remaining headers are
        // fixed Russian captions.
        resourceTypesGrid.getColumn("divisionResourceProperties").setHeaderCaption(I18nSupport.i18n_str("тип.ресурса"));
        resourceTypesGrid.getColumn("resourceInstallation").setHeaderCaption(I18nSupport.i18n_str("выбранная.установка"));
        resourceTypesGrid.getColumn("serial").setHeaderCaption(I18nSupport.i18n_str("серииныи.номер"));
        resourceTypesGrid.getColumn("valid").setHeaderCaption(I18nSupport.i18n_str("годен.до"));
        resourceTypesGrid.getColumn("nameOfResource").setHeaderCaption("Наименование");
        resourceTypesGrid.getColumn("dimensions").setHeaderCaption("Единицы измерения");
        resourceTypesGrid.getColumn("amount").setHeaderCaption("Количество");
        resourceTypesGrid.getColumn("internalIdentifier").setHeaderCaption("ВИН");
        // Bean containers use the beans themselves as item ids, which is why the clicked item id
        // can be cast straight to DivisionResourceInstallations.
        resourceTypesGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable)itemClickEvent->clickOnProcessInstanceResourceInstallaton((DivisionResourceInstallations)itemClickEvent.getItemId())  );

    }


    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Adds a close button to the fast-selection field's parent layout that calls
     * closeSelectionWindow on the observer. The button is added only if the observer is already
     * set when this runs, and the cast assumes that parent is an ordered layout.
     */
    private void prepareCloseWaitObserver() {

        if (this.waitForCloseObserver != null) {
            AbstractOrderedLayout abstractOrderedLayout = (AbstractOrderedLayout) fastResourceSelection.getParent();
            Button close = new Button(I18nSupport.i18n_str("закрыть"));
            abstractOrderedLayout.addComponent(close);

            close.addClickListener((Button.ClickListener & Serializable)clickEvent->this.waitForCloseObserver.closeSelectionWindow());
        }
    }

    /**
     * EAGER mode sends text-change events as the user types. The Enter shortcut passes the field's
     * current text to performNavigation.
     */
    private void setupFastNavigation() {
        final TextField fastNavigation = this.fastResourceSelection;
        fastNavigation.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        // 13 is the Enter key code
        fastNavigation.addShortcutListener(new ShortcutListener("Shortcut Name", 13, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                navigate();


                // Cleared after navigating so the next scan starts from an empty field; the search
                // button path leaves the text in place.
                fastNavigation.setValue("");
            }

            private void navigate() {
                String value = fastNavigation.getValue();
                ResourceTypesSettingsImpl.this.performNavigation(value);
            }
        });
    }

    /**
     * Resolves a typed or scanned label to a ResourceInstallation and directs it to a slot. Empty
     * text is ignored, and an unknown label or an expired installation is refused with a
     * notification. The custom-resource flag decides between two paths: finding or creating a
     * slot, or only matching remaining slots. The flag comes from the division or, in resource
     * mode, from the type of the panel's own installation.
     */
    private void performNavigation(String value) {

        if (value.isEmpty()) {
            return;
        }
        // From here on, the local resourceInstallation is the scanned one and
        // this.resourceInstallation is the panel's.
        ResourceInstallation resourceInstallation = ResourceInstallation.convertFromString(value);
        if (resourceInstallation == null) {
            Notification.show(I18nSupport.i18n_str("такои.метки.в.системе.не.существует"));
            return;
        }
        if(resourceInstallation.getActualityDate()!=null) {

            // Example: an actuality date of yesterday makes after() true and the resource is
            // refused. A null date skips the expiry check entirely.
            if (new Date().after(resourceInstallation.getActualityDate())) {
                Notification.show(I18nSupport.i18n_str("невозможно.использовать.этот.ресурс.он.просрочен"));
                return;
            }
        }

        Boolean alloseSelectCustomResources = false;
        if (division!=null) {
            alloseSelectCustomResources = division.getAllowSelectCustomResources();
        } else {
            alloseSelectCustomResources = this.resourceInstallation.getResourceType().getAllowSelectCustomResources();
        }
        if (alloseSelectCustomResources) {

            // Custom-resource path: slots are reloaded from the service instead of taken from the
            // remaining list, so slots already used up still count in the checks below.
            List<DivisionResourceInstallations> processInstanceResourceInstallations = new ArrayList<>();
            if (division != null) {

                processInstanceResourceInstallations = DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(
                        processInstance,
                        division
                );
            }else {
                processInstanceResourceInstallations=DefaultService.getProcessManagementService().findInformationByInstallation(this.resourceInstallation);
            }

            ResourceType resourceType = resourceInstallation.getResourceType();


            // True when no slot with a named property and a possible-types set accepts the scanned
            // installation's type.
            boolean noForResourceType = processInstanceResourceInstallations.stream().filter(Objects::nonNull).filter(a -> a.getDivisionResourceProperties() != null)
                    .filter(a -> a.getDivisionResourceProperties().getResourcePropertyName()!=null)
                    .filter(a -> a.getDivisionResourceProperties().getPossibleTypes() != null).
                            noneMatch(a -> a.getDivisionResourceProperties().getPossibleTypes().contains(resourceType));

            // True when no slot already holds this exact installation.
            boolean noForResourceInstallation = processInstanceResourceInstallations.stream().filter(a -> a.getResourceInstallation() != null).
                    noneMatch(a -> a.getResourceInstallation().equals(resourceInstallation));

            DivisionResourceInstallations divisionResourceInstallationsToShow;

            // If no slot accepts the type, or none holds this installation, a new slot is created
            // and saved for it; otherwise the first slot accepting the type is reused. Example:
            // slot A accepts {X} and holds i1, slot B accepts {Y}. Scanning i1 of type X reuses A;
            // scanning i2 of type X creates a new slot; scanning a type Z installation also
            // creates one.
            if (noForResourceType) {
                if (division != null) {
                    divisionResourceInstallationsToShow = getDivisionResourceInstallations(resourceInstallation, division, divisionTask);
                } else {
                    divisionResourceInstallationsToShow=getDivisionResourceInstallations(resourceInstallation,this.resourceInstallation);
                }
            } else {
                if (noForResourceInstallation) {
                    if (division != null) {
                        divisionResourceInstallationsToShow = getDivisionResourceInstallations(resourceInstallation, division, divisionTask);
                    } else {
                        // The argument order here matches the no-type case above: the scanned
                        // installation becomes the slot's resource and the panel's one is the
                        // target.
                        divisionResourceInstallationsToShow=getDivisionResourceInstallations(resourceInstallation,this.resourceInstallation);
                    }
                } else {
                        divisionResourceInstallationsToShow = processInstanceResourceInstallations.stream().filter(Objects::nonNull)
                            .filter(a -> a.getDivisionResourceProperties() != null)
                            .filter(a ->a.getDivisionResourceProperties().getResourcePropertyName() != null)
                            .filter(a -> a.getDivisionResourceProperties().getPossibleTypes() != null)
                            .filter(a -> a.getDivisionResourceProperties().getPossibleTypes().contains(resourceType)).
                                    findFirst().orElse(null);

                    if (divisionResourceInstallationsToShow == null) {
                        if (division != null) {
                            divisionResourceInstallationsToShow = getDivisionResourceInstallations(resourceInstallation, division, divisionTask);
                        } else {
                            divisionResourceInstallationsToShow=getDivisionResourceInstallations(this.resourceInstallation,resourceInstallation);

                        }
                    }
                }
            }

            ResourceTypeSelectorImpl resourceTypeSelector = new ResourceTypeSelectorImpl(divisionResourceInstallationsToShow);
            resourceTypeSelector.setReinstallInterface(resourceReinstallationInterface);
            resourceTypeSelector.setMasterUser(ResourceTypeSelectorImpl.getMasterUser(getSession()));
            try {
            // Any failure while preselecting the scanned installation is swallowed, so the window
            // below still opens.
            resourceTypeSelector.getSelectInstallationGrid().select(resourceInstallation);}catch (Exception e){}
            // Opens the picker through the same path as a row click, including the preview guard
            // and the already-written-off check.
            clickOnProcessInstanceResourceInstallaton(divisionResourceInstallationsToShow);

            resourceTypeSelector.setWaitForCloseObserver(()-> drawGrid());


        } else {

            // Matching-only path. It reads the list drawGrid filled, so the only candidates are
            // slots that have properties and possible types and have not been pruned by an
            // operation.
            List<DivisionResourceInstallations> propertiesForType = listForRemainingDivisionInstallations.stream().filter(
                    divisionResourceInstallations -> {
                        return divisionResourceInstallations.getDivisionResourceProperties().getPossibleTypes().
                                contains(resourceInstallation.getResourceType());
                    }
            ).collect(Collectors.toList());

            if (!propertiesForType.isEmpty()) {

                // Several slots accept the type, so the user chooses one in a modal browse window
                // with the scanned installation already passed in.
                if (propertiesForType.size() > 1) {
                    Window window = new Window("Найдено несколько псевдонимов, выберите 1");

                    DivisionResourceInstallationsBrowse browse=new DivisionResourceInstallationsBrowse(propertiesForType);
                    browse.setResourceReinstallationInterface(resourceReinstallationInterface);
                    browse.setResourceInstallation(resourceInstallation);
                    browse.setButtonsLayoutVisible(false);
                    browse.setWindow(window);
                    window.setContent(browse);
                    window.setModal(true);
                    window.center();
                    window.setWidth("60%");
                    window.setHeight("60%");

                    getUI().addWindow(window);
                    // Closing the chooser redraws the grid so a slot filled there shows up.
                    window.addCloseListener((Window.CloseListener & Serializable)closeEvent -> drawGrid());

                } else {
                    boolean resourceTypeAlreadyTaken = false;
                    try {
                        // The scan is refused when any remaining slot with the same dependency
                        // type as the matched slot is already taken or marked unused. If another
                        // slot's dependency type is null the comparison throws; the exception is
                        // logged, the flag stays false, and the scan proceeds.
                        ResourceType dependencyResourceType = propertiesForType.get(0).getDivisionResourceProperties().getDependencyResourceType();
                         resourceTypeAlreadyTaken = listForRemainingDivisionInstallations.stream().
                                anyMatch(a -> {
                                    DivisionResourceProperties divisionResourceProperties = a.getDivisionResourceProperties();
                                    ResourceType otherDependencyResourceType = divisionResourceProperties.getDependencyResourceType();
                                    boolean sameDependency = otherDependencyResourceType.equals(dependencyResourceType);
                                    return (a.getAsUnused() || a.getAlreadyTaken()) && sameDependency;


                                });
                    } catch (Exception exception) {
                        logger.error("", exception);
                    }

                    if (!resourceTypeAlreadyTaken) {

                        // propertiesForType holds exactly one slot here, so this body runs once,
                        // with the scanned installation preselected.
                        propertiesForType.forEach(p -> {
                                    ResourceTypeSelectorImpl resourceTypeSelector = new ResourceTypeSelectorImpl(p);
                                    resourceTypeSelector.setReinstallInterface(resourceReinstallationInterface);
                                    resourceTypeSelector.setMasterUser(ResourceTypeSelectorImpl.getMasterUser(getSession()));
                                    resourceTypeSelector.getSelectInstallationGrid().select(resourceInstallation);


                                    resourceTypeSelector.setWaitForCloseObserver(()-> drawGrid());
                                }

                        );
                    } else {
                        // The message embeds the installation's string form.
                        Notification.show("Ресурс " + resourceInstallation + " Уже использовалось");
                    }

                }
            } else {
                // No remaining slot accepts the type; the message key differs between process and
                // resource mode.
                if (division != null) {

                    Notification.show(I18nSupport.i18n_str("thiselementnotusedinthistasktemplate"));
                } else {
                    Notification.show(I18nSupport.i18n_str("notUsedInResourceType"));
                }
            }

        }
    }

    /**
     * Creates and saves a resource-mode slot that is tied to the target installation `to` and
     * holds the scanned installation. It then gets a fresh properties object named after the
     * installation's type, whose possible types contain only that type, saved through the division
     * service. The slot is saved before the properties are attached and the properties are saved
     * afterwards; the caller gets the in-memory slot with both linked.
     */
    @NotNull
    public static DivisionResourceInstallations getDivisionResourceInstallations(ResourceInstallation resourceInstallation, ResourceInstallation to) {
        DivisionResourceInstallations divisionResourceInstallations;
        divisionResourceInstallations = new DivisionResourceInstallations();
        divisionResourceInstallations.setInstallation(to);
        divisionResourceInstallations.setResourceInstallation(resourceInstallation);
        DefaultService.getProcessManagementService().save(divisionResourceInstallations);

        DivisionResourceProperties  divisionResourceProperties = new DivisionResourceProperties();
        divisionResourceProperties.setResourcePropertyName(resourceInstallation.getResourceType().getName());
        divisionResourceProperties.getPossibleTypes().add(resourceInstallation.getResourceType());
        divisionResourceInstallations.setDivisionResourceProperties(divisionResourceProperties);
        DefaultService.getDivisionManagementService().save(divisionResourceProperties );

        return divisionResourceInstallations;
    }

    /**
     * Process-mode counterpart of the method above. The slot is tied to the division and, when a
     * task is given, to that task's process; a null task leaves the process unset. The properties
     * are built and saved in the same order.
     */
    @NotNull
    public static DivisionResourceInstallations getDivisionResourceInstallations(ResourceInstallation resourceInstallation, Division division, DivisionTask divisionTask) {
        DivisionResourceInstallations divisionResourceInstallations;
        divisionResourceInstallations = new DivisionResourceInstallations();
        divisionResourceInstallations.setDivision(division);
        divisionResourceInstallations.setResourceInstallation(resourceInstallation);
        if (divisionTask != null) {
            divisionResourceInstallations.setProcessInstance(divisionTask.getProcess());
        }
        DefaultService.getProcessManagementService().save(divisionResourceInstallations);

        DivisionResourceProperties  divisionResourceProperties = new DivisionResourceProperties();
        divisionResourceProperties.setResourcePropertyName(resourceInstallation.getResourceType().getName());
        divisionResourceProperties.getPossibleTypes().add(resourceInstallation.getResourceType());
        divisionResourceInstallations.setDivisionResourceProperties(divisionResourceProperties);
        DefaultService.getDivisionManagementService().save(divisionResourceProperties );

        return divisionResourceInstallations;
    }

    /**
     * With no adder configured, only a notification appears. Otherwise the adder gets the current
     * task and this panel as its observer before its window opens, so its notifications reach
     * update and redraw the grid.
     */
    private void clickOnAdditionalResourceObtaining() {
        if (operationsAdderInterface == null) {
            Notification.show(I18nSupport.i18n_str("дополнительное.списание.не.настроено"));
            return;
        }

        this.operationsAdderInterface.setDivisionTask(this.divisionTask);
        this.operationsAdderInterface.setObserver(this);
        this.operationsAdderInterface.showWindow();
    }

    /**
     * Opens the installation picker for a slot unless preview mode is on. A slot that has
     * non-empty possible types and is already taken or marked unused is not reopened; instead a
     * notification says the write-off was done. When custom resources are allowed, the
     * notification also points to the extra-resource button.
     */
    private void clickOnProcessInstanceResourceInstallaton(DivisionResourceInstallations itemId) {
        if (preview) {
            return;
        }

        if (itemId.getDivisionResourceProperties() != null
                && itemId.getDivisionResourceProperties().getPossibleTypes() != null &&
                !itemId.getDivisionResourceProperties().getPossibleTypes().isEmpty()
                &&(itemId.getAlreadyTaken() || itemId.getAsUnused())

                ) {
            Notification notification = new Notification("Списание ресурса уже проводилось.");
            Boolean alloseSelectCustomResources = false;
            if (division!=null) {
                alloseSelectCustomResources = division.getAllowSelectCustomResources();
            } else {
                alloseSelectCustomResources = resourceInstallation.getResourceType().getAllowSelectCustomResources();
            }
            if (alloseSelectCustomResources) {

                notification.setDescription("Если требуется дополнительное списание ресурса, нажмите на соответствующую кнопку.");
                }

            // A delay of -1 keeps the notification on screen until the user clicks it.
            notification.setDelayMsec(-1);
            notification.show(Page.getCurrent());
            return;
        }
        Window window = new Window(I18nSupport.i18n_str("выбор.установки"));

        window.setModal(true);
        window.setWidth("90%");
        window.setHeight("90%");
        ResourceTypeSelectorImpl content = new ResourceTypeSelectorImpl(itemId);
        content.setReinstallInterface(resourceReinstallationInterface);
        content.setResourceInstallationPropertiesComponentGenerator(this.resourceInstallationAdditionInformationInterfaceGenerator);
        content.setResourceTypeProcessUIStartAdditionInterface(resourceTypeProcessUIStartAdditionInterface);

        // Records each operation the picker reports and drops every remaining slot that accepts
        // that operation's resource type. Dropped slots stop counting in isAllSelected and in
        // matching-only navigation.
        content.addListener((divisionResourceInstallations,resourceOperation)-> {
            this.madeResourceOperations.add(resourceOperation);
            this.listForRemainingDivisionInstallations=this.listForRemainingDivisionInstallations.stream()
                    .filter(elementOfRemainDivisionResourceInstallations->
                            isNotAffectedByOperation(elementOfRemainDivisionResourceInstallations,resourceOperation)
                    ).collect(Collectors.toList());
        }
        );
        window.setContent(content);
        // Lets the picker close its own window; the close listener below then redraws.
        content.setWaitForCloseObserver(()->{window.close();});


        // While the picker is open, the grid gets a container created from the bean class alone,
        // with its own generators. The close listener's drawGrid replaces it with freshly loaded
        // data.
        HibernateBeanItemContainer<DivisionResourceInstallations> container = new HibernateBeanItemContainer<DivisionResourceInstallations>(DivisionResourceInstallations.class);
        final GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        generatedPropertyContainer.addGeneratedProperty("nameOfResource", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation= divisionResourceInstallations.getResourceInstallation();
                if (resourceInstallation.getNameOfResource()!=null && !resourceInstallation.getNameOfResource().isEmpty()) {
                    return resourceInstallation.getNameOfResource();
                }
                // Fallback caption when the installation has no name or an empty one.
                return "Не указано";
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        generatedPropertyContainer.addGeneratedProperty("dimensions", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation= divisionResourceInstallations.getResourceInstallation();

                return  resourceInstallation.getDimensions();

            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        generatedPropertyContainer.addGeneratedProperty("internalIdentifier", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation= divisionResourceInstallations.getResourceInstallation();

                if (resourceInstallation != null) {
                    if (resourceInstallation.getInternalIdentifier() != null) {

                        return resourceInstallation.getInternalIdentifier();
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }

            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        // In this temporary container the serial and valid columns always yield null.
        generatedPropertyContainer.addGeneratedProperty("serial", new PropertyValueGenerator<String>() {
                    @Override
                    public String getValue(Item item, Object itemId, Object propertyId) {

                        return null;
                    }

                    @Override
                    public Class<String> getType() {
                        return String.class;
                    }
                }

        );
        generatedPropertyContainer.addGeneratedProperty("valid", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {


                return null;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });


        resourceTypesGrid.setContainerDataSource(generatedPropertyContainer);


        getUI().addWindow(window);
        // The grid is reloaded whenever this window closes, whatever happened inside it.
        window.addCloseListener((Window.CloseListener&Serializable)closeEvent->drawGrid());
    }

    /**
     * A remaining slot counts as affected when its possible types include the type of the
     * operation's installation. Example: slot A accepts {X, Y} and slot B accepts {Z}; an
     * operation on a type X installation drops A and keeps B. It calls getPossibleTypes without a
     * null check, relying on drawGrid's filter.
     */
    private boolean isNotAffectedByOperation(DivisionResourceInstallations elementOfRemainDivisionResourceInstallations, ResourceOperation resourceOperation) {

        ResourceType resourceType = resourceOperation.getResourceInstallation().getResourceType();
        boolean affected=elementOfRemainDivisionResourceInstallations.getDivisionResourceProperties().getPossibleTypes().contains(resourceType);
        return !affected;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    /**
     * Runs once the component is in a UI. It hides the top bar in preview mode and sets the
     * extra-resource button's visibility from the task's division or, in resource mode, from the
     * installation's type. That can replace a visibility set earlier by
     * setOperationsAdderInterface. It then wires the search button and draws the grid.
     */
    @Override
    public void attach() {
        super.attach();
        if (preview) {
            topHorizontalLayout.setVisible(false);
        }
        if (divisionTask != null) {
            Division division = divisionTask.getDivision();
            if (division != null) {

                addAdditionalResource.setVisible(division.getAllowSelectCustomResources());
            }
        } else if (resourceInstallation != null) {
            Boolean allowSelectCustomResources = resourceInstallation.getResourceType().getAllowSelectCustomResources();
           addAdditionalResource.setVisible(allowSelectCustomResources);
        }


        resourceTypesGrid.setSizeFull();


addAdditionalResource.setStyleName("link");

        // The search button navigates with the field's text but, unlike Enter, does not clear it.
        this.search.addClickListener((Button.ClickListener&Serializable)clickEvent->{
            performNavigation(fastResourceSelection.getValue());
        });
        drawGrid();
    }

    /**
     * Reloads the slots and rebuilds the grid. In process mode it first refreshes divisionTask:
     * with none set, it takes the first task found for the division and process instance;
     * otherwise it replaces the task with the copy loaded by id. It then loads the process
     * instance's slots for the division. In resource mode it loads the slots recorded for the
     * panel's installation.
     */
    private void drawGrid() {


        List<DivisionResourceInstallations> processInstanceResourceInstallations =new ArrayList<>();
        if (resourceTypes == null) {
            if (this.divisionTask == null) {
                List<DivisionTask> divisionTaskByDivisionAndProcessInstance =
                        DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, processInstance);
                // An empty lookup leaves divisionTask null, and the block below that depends on it
                // is skipped.
                if (!divisionTaskByDivisionAndProcessInstance.isEmpty()) {
                    this.divisionTask = divisionTaskByDivisionAndProcessInstance.get(0);
                }
            } else {
                this.divisionTask = DefaultService.getProcessManagementService().getDivisionTask(this.divisionTask.getId());
            }
            processInstanceResourceInstallations =
                    DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(
                            processInstance,
                            division
                    );
            if (this.divisionTask != null) {

                List<ResourceInstallation> resourceInstallations = processInstanceResourceInstallations.stream()
                        .map(DivisionResourceInstallations::getResourceInstallation)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                for (ResourceInstallation resourceInstallation: resourceInstallations) {
                    boolean hasInstallation = processInstanceResourceInstallations.stream()
                            .anyMatch(
                                    divisionResourceInstallations ->
                                            resourceInstallation.equals(divisionResourceInstallations.getResourceInstallation())
                            );
                    if (hasInstallation) {
                        continue;
                    }
                    DivisionResourceInstallations e = new DivisionResourceInstallations();
                    e.setProcessInstance(processInstance);
                    e.setResourceInstallation(resourceInstallation);
                    processInstanceResourceInstallations.add(e);
                }



            }
        } else {

            List<DivisionResourceInstallations> informationByInstallation= DefaultService.getProcessManagementService().findInformationByInstallation(resourceInstallation);
            processInstanceResourceInstallations=informationByInstallation;
        }

        if (resourceTypes == null) {
            // The remaining list is reset from this fresh load, so earlier pruning by picker
            // operations gives way to what the service now returns.
            listForRemainingDivisionInstallations = new ArrayList<>(processInstanceResourceInstallations);
        } else {
            listForRemainingDivisionInstallations= new ArrayList<>(processInstanceResourceInstallations);
        }
        // Slots without properties or possible types are dropped; later readers of this list call
        // getPossibleTypes on each entry without a null check.
        listForRemainingDivisionInstallations=listForRemainingDivisionInstallations.stream()
                .filter(a->a.getDivisionResourceProperties()!=null)
                .filter(a->a.getDivisionResourceProperties().getPossibleTypes()!=null)
                .collect(Collectors.toList());



        // The filtered list, not the full load, becomes the grid's content.
        prepareInformation(listForRemainingDivisionInstallations);
    }

    /**
     * Sorts the slots by their properties' order and wraps them in a bean container cut down to
     * the shown bean properties, plus generated columns. The grid is hidden when there are no
     * rows.
     */
    private void prepareInformation(List<DivisionResourceInstallations> processInstanceResourceInstallations) {

        try {
            // Sorts the caller's list in place, so listForRemainingDivisionInstallations is
            // reordered too. A null order value makes the comparator throw; the exception is
            // logged and the grid is still built.
            processInstanceResourceInstallations.sort(Comparator.comparing(a -> a.getDivisionResourceProperties()
                    .getOrder()));
        }catch (NullPointerException npe) {
            logger.error("Excepiton during sorting",npe);
        }
        BeanItemContainer<DivisionResourceInstallations> container = new HibernateBeanItemContainer<>(DivisionResourceInstallations.class,
                processInstanceResourceInstallations
        );
        // Iterates over a copy of the property ids because properties are removed from the
        // container inside the loop.
        new ArrayList<Object>(container.getContainerPropertyIds()).forEach(property -> {
            if (
                    !property.equals("divisionResourceProperties")&&
                    !property.equals("resourceInstallation")&&
                    !property.equals("amount")&&
                    !property.equals("internalIdentifier")
                    ) {
                container.removeContainerProperty(property);
            }
        });

        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        // A slot marked unused shows a localized unused label even if it holds an installation.
        // Otherwise an empty slot shows an empty string, and a filled slot shows its serial
        // number, or a localized placeholder when the serial is null.
        generatedPropertyContainer.addGeneratedProperty("serial", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {

                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation = divisionResourceInstallations.getResourceInstallation();
                if (divisionResourceInstallations.getAsUnused()) {
                    return I18nSupport.i18n_str("отмечен.как.неиспользуемыи");
                }
                if (resourceInstallation == null) {
                    return "";
                }
                String serialNumber = resourceInstallation.getSerialNumber();
                if (serialNumber != null) {
                    return serialNumber;
                } else {
                    return I18nSupport.i18n_str("н.п");
                }
            }



            @Override
            public Class<String> getType() {

                return String.class;
            }
        });
        generatedPropertyContainer.addGeneratedProperty("nameOfResource", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation = divisionResourceInstallations.getResourceInstallation();


                // An empty slot or a blank name both fall through to the same fallback caption.
                if (resourceInstallation!=null) {
                    if (resourceInstallation.getNameOfResource() != null && !resourceInstallation.getNameOfResource().isEmpty()) {
                        return resourceInstallation.getNameOfResource();
                    }
                }
                    return "Не указано";

            }



            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        generatedPropertyContainer.addGeneratedProperty("dimensions", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation = divisionResourceInstallations.getResourceInstallation();
                // An empty slot shows a fixed placeholder, while a filled slot may still return a
                // null dimension.
                if (resourceInstallation != null) {

                    return resourceInstallation.getDimensions();
                }
                    return  "Не указаны";

            }



            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        // Unlike the other generated columns, this one is typed as Date; an empty slot yields
        // null.
        generatedPropertyContainer.addGeneratedProperty("valid", new PropertyValueGenerator<Date>() {
            @Override
            public Date getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation = divisionResourceInstallations.getResourceInstallation();
                if (resourceInstallation == null) {
                    return null;
                }
                Date actualityDateCandidate=resourceInstallation.getActualityDate();

                return actualityDateCandidate;
            }



            @Override
            public Class<Date> getType() {
                return Date.class;
            }

        });
        generatedPropertyContainer.addGeneratedProperty("internalIdentifier", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                DivisionResourceInstallations divisionResourceInstallations= (DivisionResourceInstallations) itemId;
                ResourceInstallation resourceInstallation = divisionResourceInstallations.getResourceInstallation();
                if (resourceInstallation != null) {
                    if (resourceInstallation.getInternalIdentifier() != null) {

                        return resourceInstallation.getInternalIdentifier();
                    } else {
                        return "";
                    }
                } else {
                    return "";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });


        resourceTypesGrid.setContainerDataSource(generatedPropertyContainer);




        // On a mobile agent the grid grows with its content and hides its header instead of
        // filling the page.
        if (MainUIController.isMobileAgent(getSession())){
            setHeightUndefined();
            rootLayout.setHeightUndefined();
            resourceTypesGrid.setHeightUndefined();
            resourceTypesGrid.setHeaderVisible(false);
        }
         rootLayout.setExpandRatio(resourceTypesGrid,1);
        setSizeFull();
        // An empty container hides the grid rather than showing an empty table.
        if (generatedPropertyContainer.size()>0) {
            resourceTypesGrid.setVisible(true);

        } else {
            resourceTypesGrid.setVisible(false);
        }
    }

    public void setResourceTypeProcessUIStartAdditionInterface(ResourceTypeProcessUIStartAdditionInterface resourceTypeProcessUIStartAdditionInterface) {
        this.resourceTypeProcessUIStartAdditionInterface = resourceTypeProcessUIStartAdditionInterface;
    }

    /**
     * Returns the live list, so operations recorded later also appear in it.
     */
    public List<ResourceOperation> getMadeOperations() {
        return this.madeResourceOperations;
    }

    /**
     * True when every remaining slot either holds an installation or is marked unused; an empty
     * remaining list also gives true. Example: slot A holds an installation and slot B is empty
     * but unused, giving true; if B were empty and not marked unused the result would be false.
     * drawGrid must have run first.
     */
    public boolean isAllSelected() {
        List<DivisionResourceInstallations> filteredList = listForRemainingDivisionInstallations.stream().filter(
                installation -> {
                    return installation.getResourceInstallation()==null;
                }
        ).filter(
                inst -> !inst.getAsUnused()
        ).collect(Collectors.toList());
        return filteredList.isEmpty();
    }

    public void setResourceInstallationAdditionInformationInterfaceGenerator(ResourceInstallationAdditionInformationInterfaceGenerator resourceInstallationAdditionInformationInterfaceGenerator) {
        this.resourceInstallationAdditionInformationInterfaceGenerator = resourceInstallationAdditionInformationInterfaceGenerator;
    }

    /**
     * Called by the operations adder registered in clickOnAdditionalResourceObtaining. Both
     * arguments are ignored, and the redraw runs inside a transaction from the transaction
     * service.
     */
    @Override
    public void update(Observable observable, Object arg) {

        DefaultService.getTransactionService().wrapWithTransaction(
                t->drawGrid()
        );


    }

    /**
     * A null adder hides the extra-resource button. A later attach can show it again from the
     * division or resource type, and a click then only shows the not-configured notification.
     */
    public void setOperationsAdderInterface(OperationsAdderInterface operationsAdderInterface) {
        if (operationsAdderInterface == null) {
            this.addAdditionalResource.setVisible(false);
        }
        this.operationsAdderInterface = operationsAdderInterface;
    }

    public WaitForCloseObserver getWaitForCloseObserver() {
        return this.waitForCloseObserver;
    }

    public void setWaitForCloseObserver(WaitForCloseObserver waitForCloseObserver) {
        this.waitForCloseObserver = waitForCloseObserver;
    }

    public void setResourceReinstallationInterface(ResourceReinstallationInterface resourceReinstallationInterface) {
        this.resourceReinstallationInterface = resourceReinstallationInterface;

    }

    /**
     * Affects row clicks at once and the top bar at the next attach.
     */
    public void setPreviewMode(boolean preview) {
        this.preview=preview;

    }

}
