/*
 * Builds the Vaadin screen where a user fills in and completes one division task of a process
 * instance. The screen holds a top button bar, read-only division metadata, an optional
 * resource-installation card, the point editor list (FillingViewForList) and a bottom finish
 * button, all inside a scrolling panel. The constructors assemble this through prepareView. On
 * every attach a task info label is added; only the first attach adds the mobile layout changes
 * and the CAPA accordion. setApplicationContext, called after construction, adds a
 * device-connection button when the task has resource slots. Completion runs from
 * clickOnCompleteButton through several checks and ends in proceedComplete; equipment callbacks
 * arrive through LaboratoryDataWaitingInterface once subscribeResource has registered this
 * component.
 */
package ru.selreria.odgassist.v3.view.division_tasks_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.downloader.PdfDownloadButton;
import ru.od.deviation_control.services.odg_components.IndividualCapaWrapper;
import ru.od.odg_assist.resource_type_process_ui.OperationsAdderInterface;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypeProcessUIStartAdditionInterface;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypesSettingsImpl;
import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.hardware_processors.v2.LaboratoryDataWaitingInterface;
import ru.selreria.odgassist.model.hardware_processors.v2.SpreadSheetInfo;
import ru.selreria.odgassist.model.hardware_processors.v2.equipment_value_structures.EquipmentEnvelope;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.HardwareManagementService;
import ru.selreria.odgassist.v3.MainUIController;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ProcessInstanceReportButton;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.selreria.odgassist.v3.view.DelegateDivisionTaskWindow;
import ru.selreria.odgassist.v3.view.FinishDivisionTaskWindow;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;
import ru.selreria.odgassist.v3.view.resource_view.AddResourceInstallationWindowGenerator;
import ru.selreria.odgassist.v3.view.resource_view.InstallationCard;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;
import ru.selreria.odgassist.v3.view.resource_view.ResourceReinstallator;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

/**
 * Implements LaboratoryDataWaitingInterface so that subscribeResource can register this component
 * with HardwareManagementService to receive equipment data, errors and calculation windows.
 */
public class OrdinaryDivisionTaskComponent extends CustomComponent implements LaboratoryDataWaitingInterface {

    /**
     * Its click listener runs clickOnCompleteButton. finishBottom forwards here through click(),
     * and the filling view's complete callback calls the same method, so all three share one
     * completion flow.
     */
    private final Button completeButton = new Button(I18nSupport.i18n_str("завершить"));

    /**
     * Its listener runs clickOnDelegate. Delegation is refused while any resource slot of the
     * division already has an installation or is marked unused.
     */
    private final Button delegate = new Button(I18nSupport.i18n_str("делегировать"));
    /**
     * Icon-only button. prepareShowReportButton extends it with a FileDownloader serving the
     * report.docx built by createReportResource. Its width is fixed and it is excluded from the
     * expand ratio loop in prepareView.
     */
    private final Button printElement = new Button("", VaadinIcons.PRINT);
    /**
     * On desktop attach removes it from the top bar; on mobile attach inserts it at index 1.
     * setEnabled always re-enables it, so the user can leave even when the rest of the component
     * is disabled.
     */
    private final Button navigateBackButton = new Button(I18nSupport.i18n_str("назад"));
    /**
     * Composition root set in prepareView. It is full size while root has undefined height, so
     * long content scrolls inside this panel.
     */
    public final Panel rootPanel = new Panel();

    /**
     * Several components are inserted into root by index: topButtons and the info holder go first,
     * toDeviceButton goes right after topButtons, and the mobile resource content and the CAPA
     * accordion go at index 2. Adding or reordering children changes where these land.
     */
    public final VerticalLayout root = new VerticalLayout();
    /**
     * Not final because switchTopButtons replaces it with a vertical layout on mobile. Later code
     * such as prepareTopLayout and setEnabled must read the field and must not keep an old
     * reference.
     */
    private AbstractOrderedLayout topButtons = new HorizontalLayout();
    private static final Logger logger = LogManager.getLogger(OrdinaryDivisionTaskComponent.class);
    private final String hundredPercentString = "100%";
    private final int MAX_IN_VIEW_CHECKS = 1;
    /**
     * Set copy of the division's points taken in prepareView. It is reused to rebuild the filling
     * view after a result window, and setApplicationContext checks it for RTF_TEXT points.
     */
    private Set<Point> points;
    private ProcessInstance processInstance;
    private final Button selectResourcesButton = new Button(I18nSupport.i18n_str("ресурсы"));
    /**
     * Observer handed over by the resource UI through setObserver in
     * setUpForNewProcessInstallationCreation. It is passed to every
     * AddResourceInstallationWindowGenerator so new installations are reported back.
     */
    private Observer observer;
    private FieldUser user;
    /**
     * Public and reassigned: createReportResource replaces it with a freshly loaded copy on every
     * report download, so later reads in this component see that copy.
     */
    public DivisionTask divisionTask;
    private MasterUser masterUser;
    private final Label divisionTaskInfoLabel = new Label();
    /**
     * Starts true and is set from the session's user agent on the first attach. It selects
     * vertical, full-width button layouts in dialogs and decides whether proceedComplete navigates
     * back.
     */
    private boolean mobileView = true;
    /**
     * Set by the operations adder's setObserver and notified with update(null, null) when the
     * additional-resources window closes. Because it is one shared field, the content that called
     * setObserver last is the one notified.
     */
    private Observer newElementsObserver;
    /**
     * When set, delegation uses this task instead of divisionTask, and it is also passed to
     * FinishDivisionTaskWindow.
     */
    private DivisionTask mirrorDivisionTask;
    /**
     * Reloaded from the service in clickOnPlusButton and clickOnCompleteButton. proceedComplete's
     * callback reads the copy loaded by the most recent completion check to record cleaning
     * operations.
     */
    private List<DivisionResourceInstallations> divisionResourceInstallations;
    /**
     * Becomes true at the end of the first attach. Later attaches return early and skip the mobile
     * layout changes and the CAPA accordion, but they still run prepareTopLayout.
     */
    private boolean inited;
    /**
     * Obtained in setApplicationContext only when the task has resource slots. toDeviceButton
     * exists under the same condition, so subscribe and unsubscribe run only after that method has
     * done this.
     */
    private HardwareManagementService hardwareManagementService;
    /**
     * Non-null while the component is subscribed to an equipment feed. toDeviceButtonClick uses it
     * to switch between connecting and disconnecting, and detach unsubscribes it.
     */
    private ResourceInstallation subscribedResourceInstallation;
    private String connectToDevice;
    /**
     * Passed to every FillingViewForList this component creates, including the one rebuilt after a
     * result window closes.
     */
    private boolean unblock;
    private Button toDeviceButton;
    private FillingViewForList fillingViewForList;
    private DivisionTask infoblock;
    private ApplicationContext applicationContext;
    /**
     * Set when the user chooses to finish without saving, so the nested clickOnCompleteButton call
     * skips the unsaved-changes dialog. It is reset to false when completion proceeds without a
     * cleaning confirmation.
     */
    private boolean ignoreTransient;
    /**
     * When set before attach, it replaces the master user read from the session.
     */
    private MasterUser presetMasterUser;
    /**
     * Present only when the division has RTF_TEXT points. It is turned off in
     * setApplicationContext and turned back on, with its time refreshed, in detach.
     */
    private SessionTimeController sessionTimeController;
    private Button finishBottom;
    /**
     * Last spreadsheet range reported by the filling view callback. It is handed to the hardware
     * service whenever a resource is subscribed, and stays null until the first callback.
     */
    private SpreadSheetInfo spreadSheetInfo;
    private HorizontalLayout clipBoardForDivisionTaskInfoLabel;
    /**
     * Working list of points still counted as unfilled during clickOnCompleteButton. It is also
     * passed to lightUpEmptyFields.
     */
    private List<Point> divisionPointsList;

    /**
     * Builds the view for the task of the given division. divisionTask is still null here, so
     * prepareView picks the first task of the reloaded process whose division equals this one.
     */
    public OrdinaryDivisionTaskComponent(Division division, ProcessInstance processInstance, boolean unblock) {
        // Fixed element ids, set in both constructors, let the buttons be located in the rendered
        // page.
        selectResourcesButton.setId("select_resources_button_id");
        completeButton.setId("complete_button_id");
        prepareView(division, processInstance, unblock);
    }

    /**
     * Creates {@code OrdinaryDivisionTaskComponent} with specified task
     *
     * @param divisionTask specified task  which will be looked at
     */
    public OrdinaryDivisionTaskComponent(DivisionTask divisionTask) {
        this(divisionTask, false);
    }

    /**
     * Creates {@code OrdinaryDivisionTaskComponent} with specified task
     *
     * @param divisionTask specified task which will be looked at
     * @param unblock unblock flag passed to the filling view
     */
    public OrdinaryDivisionTaskComponent(DivisionTask divisionTask, boolean unblock) {
        selectResourcesButton.setId("select_resources_button_id");
        completeButton.setId("complete_button_id");
        // Assigned before prepareView so the lookup by division is skipped and exactly this task
        // is shown.
        this.divisionTask = divisionTask;
        prepareView(divisionTask.getDivision(), divisionTask.getProcess(), unblock);
    }

    /**
     * Takes effect only if called before attach, because attach reads it to choose the master
     * user.
     */
    public void setPresetMasterUser(MasterUser presetMasterUser) {
        this.presetMasterUser = presetMasterUser;
    }

    public FillingViewForList getFillingViewForList() {
        return fillingViewForList;
    }


    /**
     * Moves all top buttons into a vertical layout at full width, which then stands as the top
     * buttons
     */
    public void switchTopButtons() {
        // Used on mobile. The buttons are first copied to a list because adding a component to
        // another layout removes it from its old parent, which would change topButtons while it is
        // being iterated.
        root.removeComponent(topButtons);
        VerticalLayout newButtons = new VerticalLayout();
        List<Component> components = new ArrayList<>();
        for (Component topButton : topButtons) {
            components.add(topButton);
        }
        for (Component newButton : components) {
            newButtons.addComponent(newButton);
            newButton.setWidth(hundredPercentString);
        }
        newButtons.setSpacing(true);
        // The vertical layout goes first in root and becomes topButtons, so anything added to
        // topButtons later, such as the share and report buttons from prepareTopLayout, lands in
        // the vertical layout.
        root.addComponentAsFirst(newButtons);
        topButtons = newButtons;
    }

    @SuppressWarnings("unchecked")
    public void prepareShowReportButton() {
        // Removes every click listener from printElement. The list is copied first so that removal
        // does not change the collection being iterated.
        new ArrayList<>(printElement.getListeners(Button.ClickEvent.class))
                .forEach(ev -> printElement.removeClickListener((Button.ClickListener) ev));

        // A new FileDownloader is attached on each call. No report is built here;
        // createReportResource generates it on each download request.
        FileDownloader fileDownloader = new FileDownloader(createReportResource());
        fileDownloader.extend(printElement);
    }

    /**
     * Returns a resource named report.docx whose stream is regenerated on every download, so each
     * download reflects the task's current saved state.
     */
    protected StreamResource createReportResource() {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                // The whole report is buffered in memory, starting at 16 KB. If the template is
                // missing, the returned stream is empty.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
                createNewPDF(byteArrayOutputStream);
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }

            private void createNewPDF(ByteArrayOutputStream byteArrayOutputStream) {
                try (InputStream resourceAsStream =
                             Thread.currentThread()
                                     .getContextClassLoader().getResourceAsStream("basic_template.docx")) {
                    if (resourceAsStream != null) {
                        XWPFDocument xwpfDocument = new XWPFDocument(resourceAsStream);
                        // The batch number paragraph is written from divisionTask before the task
                        // is reloaded.
                        xwpfDocument.createParagraph()
                                .createRun()
                                .setText(divisionTask.getProcess().getBatchNumber());
                        // Reloads the task by id so the report uses stored results. This also
                        // replaces the divisionTask field that the rest of the component reads.
                        divisionTask = DefaultService.getResultManagementService()
                                .findDivisionTaskById(divisionTask.getId());
                        ProcessInstance process = divisionTask.getProcess();
                        XDivisionBlockGenerator xDivisionBlockGenerator =
                                new XDivisionBlockGenerator(xwpfDocument, divisionTask, process,
                                        DefaultService.getProcessManagementService());
                        ProcessTemplateReportProperties settings =
                                DefaultService.getProcessManagementService().
                                findProcessTemplateReportPropertiesByProcessTemplate(process.getTemplate());
                        // Report settings per template are optional. Only a true showMetadata is
                        // passed to the generator; a missing setting or false leaves the
                        // generator's own default.
                        if (settings != null) {
                            if (settings.getShowMetadata()) {
                               xDivisionBlockGenerator.setShowMetadata(settings.getShowMetadata());
                            }
                        }
                        xDivisionBlockGenerator.convert();

                        // The document gets read-only protection with a fixed password hashed
                        // using MD5 before it is written to the buffer.
                        xwpfDocument.enforceReadonlyProtection("DOCUMENT_PROTECTION_PASSWORD", HashAlgorithm.md5);
                        xwpfDocument.write(byteArrayOutputStream);
                    }
                } catch (IOException e) {
                    // Template and write failures are only logged, so the download still gets
                    // whatever bytes were written, possibly none.
                    logger.error("Exception during report generation", e);
                }
            }
        }, "report.docx");
    }


    /**
     * Assembles the screen in a fixed order: reload the process, resolve the task, set up
     * printing, fill the top bar, add metadata panels and the installation card, then the filling
     * view, the remaining buttons and the bottom finish button. Later steps rely on divisionTask
     * being resolved here.
     */
    private void prepareView(Division division, ProcessInstance processInstance, boolean unblock) {
        // Looked up with the process passed in, before the reload. A non-null result means this
        // process controls operation of a resource installation, which adds a heading label and an
        // InstallationCard.
        ResourceInstallation installation =
                DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
        ignoreTransient = false;
        // The process is reloaded by id so its tasks, template and batch number are current.
        processInstance =
                DefaultService.getProcessManagementService().getById(processInstance.getId());
        this.processInstance = processInstance;
        if (this.divisionTask == null) {
            this.divisionTask = processInstance.getTasks().stream()
                    .filter(divisionTask -> divisionTask.getDivision().equals(division))
                    .findFirst().orElse(null);
        }
        prepareShowReportButton();
        ProcessInstance process = divisionTask.getProcess();

        String templateName = "-";
        if (process.getTemplate() != null) {
            templateName = process.getTemplate().getName();
        }

        topButtons.setSpacing(true);
        topButtons.setMargin(false);
        topButtons.setWidth(hundredPercentString);
        // completeButton goes first in the top bar. PDF buttons follow it, and the other fixed
        // buttons are appended later.
        topButtons.addComponentAsFirst(completeButton);
        // Metadata whose value contains "pdf" becomes a full-width download button in the top bar.
        // The reloaded metadata list below skips values matching the same test, so those values
        // are not shown again as panels.
        for (DivisionMetadata divisionMetadata : division.getDivisionMetadatas()) {
            if (divisionMetadata.getValue() != null && divisionMetadata.getValue().contains("pdf")) {
                PdfDownloadButton downloadButton = new PdfDownloadButton("Скачать документ для ознакомления",
                        divisionMetadata.getValue(), "download");
                downloadButton.setWidth(100, Sizeable.Unit.PERCENTAGE);
                topButtons.addComponent(downloadButton);
            }
        }

        // The intersection cast makes each listener lambda Serializable so it can live in the
        // serialized Vaadin session. Every listener in this class uses the same pattern.
        completeButton.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> clickOnCompleteButton());

        completeButton.setIcon(FontAwesome.PLAY);
        delegate.setIcon(VaadinIcons.MALE);
        selectResourcesButton.setIcon(VaadinIcons.FACTORY);
        navigateBackButton.setIcon(VaadinIcons.BACKWARDS);

        selectResourcesButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> showResourcesButton());


        if (installation != null) {
            String format = I18nSupport.i18n_str("производится.контроль.эксплуатация.ресурса.s");
            Label label = new Label(String.format(format, installation.toString()));
            // The label is inserted first, and topButtons is then inserted first as well, so the
            // final order is top bar, then the resource label, then the rest.
            root.addComponentAsFirst(label);
            label.setStyleName("h4");
        }
        root.addComponentAsFirst(topButtons);
        delegate.addClickListener((Button.ClickListener & Serializable) clivk -> clickOnDelegate());

        // The division is reloaded by id. Null-valued metadata is dropped, the rest is sorted by
        // ascending order value, and each non-PDF entry gets a view-only DivisionMetadataEditor
        // panel appended to root.
        DefaultService.getDivisionManagementService().getDivisionById(division.getId())
                .getDivisionMetadatas().stream()
                .filter(divisionMetadata -> divisionMetadata.getValue() != null)
                .sorted(Comparator.comparingInt(DivisionMetadata::getOrder))
                .forEach(divisionMetadata -> {
                    if (!divisionMetadata.getValue().contains("pdf")) {
                        DivisionMetadataEditor c = new DivisionMetadataEditor(true);
                        root.addComponent(c.getPanel());
                        c.setDivisionMetadata(divisionMetadata, division);
                        c.setViewOnly();
                    }
                });

        if (installation != null) {
            InstallationCard c = new InstallationCard(installation);
            c.setWidth(hundredPercentString);
            root.addComponent(c);
        }
        // Root fills the panel's width but has undefined height, so it grows with its content and
        // the full-size panel scrolls.
        setCompositionRoot(rootPanel);
        rootPanel.setSizeFull();
        rootPanel.setContent(root);
        root.setSpacing(true);
        root.setMargin(true);
        root.setSizeUndefined();
        root.setWidth(hundredPercentString);
        // A HashSet collapses points that are equal, and the filling view gets a list built from
        // it, so editor order follows the set's iteration order and not the division's.
        points = new HashSet<>(division.getPoints());
        this.unblock = unblock;
        fillingViewForList =
                new FillingViewForList(new ArrayList<>(points), divisionTask,
                        new DatabaseExecutorInterface(divisionTask), true,
                        false,
                        this.unblock);
        // Records the spreadsheet range last chosen in the filling view for later equipment
        // subscriptions.
        fillingViewForList.setCallback((file, name, sheet, row, col, lastRow, lastCol) ->
                spreadSheetInfo = new SpreadSheetInfo(file, name, sheet, row, col, lastRow, lastCol));
        // Lets the filling view start the same completion flow as the complete button.
        fillingViewForList.setCompleteCallBack(this::clickOnCompleteButton);
        // Registers this component as the filling view's block listener.
        fillingViewForList.addBlockListener(this);
        root.addComponent(fillingViewForList);
        navigateBackButton.addClickListener((Button.ClickListener & Serializable) e -> navigateBack());

        // Runs before navigateBackButton, selectResourcesButton, delegate and printElement are
        // added below, so only completeButton and the PDF download buttons get expand ratio 1 and
        // full size here.
        topButtons.forEach(btn -> {
            if (!btn.equals(printElement)) {
                topButtons.setExpandRatio(btn, 1);
            }
        });

        topButtons.forEach(Sizeable::setSizeFull);


        topButtons.addComponents(navigateBackButton, selectResourcesButton, delegate, printElement);

        // Divisions with resources disabled hide the resources button, so no resource selection
        // window can be opened.
        if (divisionTask.getDivision().getResourcesDisabled()) {
            selectResourcesButton.setVisible(false);
        }

        printElement.setWidth("60px");

        // The caption is formatted with the division name. A click forwards to
        // completeButton.click(), which fires its listener and keeps a single completion path.
        finishBottom = new Button(String.format(I18nSupport.i18n_str("завершить.элемент.s"),
                division.getName()));

        finishBottom.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> completeButton.click());
        finishBottom.setWidth(hundredPercentString);

        // Added last, so on first build the finish button sits under the filling view.
        root.addComponent(finishBottom);
    }

    /**
     * Uses the UI's navigator, so it works only while the component is attached.
     */
    private void navigateBack() {
        getUI().getNavigator().navigateTo("UIMV");
    }

    /**
     * Does not call super, so the component itself stays enabled. Instead it switches the filling
     * view and each top button, while keeping the topButtons layout and navigateBackButton enabled
     * so navigation still works.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (fillingViewForList != null) {
            fillingViewForList.setEnabled(enabled);
        }
        topButtons.setEnabled(true);
        topButtons.forEach(component -> component.setEnabled(enabled));
        navigateBackButton.setEnabled(true);

        // When disabled, the top bar and the device button are hidden; when enabled again they are
        // shown. The bottom finish button follows the same flag.
        if (!enabled) {
            topButtons.setVisible(false);
            if (toDeviceButton != null) {
                toDeviceButton.setVisible(false);
            }
        } else {
            topButtons.setVisible(true);
            if (toDeviceButton != null) {
                toDeviceButton.setVisible(true);
            }
        }

        if (finishBottom != null) {
            finishBottom.setVisible(enabled);
        }

        // On disabling, a division with resources enabled and at least one resource slot gets a
        // read-only resource preview. The id count makes sure repeated disabling adds it only
        // once.
        if (!enabled) {
            Division division = this.divisionTask.getDivision();

            Boolean resourcesDisabled = division.getResourcesDisabled();
            if (!resourcesDisabled) {
                List<DivisionResourceInstallations> processInstanceResourceInstallations =
                        DefaultService
                                .getProcessManagementService()
                                .getProcessInstanceResourceInstallations(processInstance, division);
                if (!processInstanceResourceInstallations.isEmpty()) {
                    String id = "ResourceTypesSettingsImpl";
                    int count = 0;
                    for (int i = 0; i < root.getComponentCount(); i++) {
                        Component component = root.getComponent(i);
                        if (component != null && component.getId() != null && component.getId().equals(id)) {
                            count++;
                        }
                    }
                    if (count == 0) {
                        ResourceTypesSettingsImpl content = getResourceInstallationContent();
                        content.setId(id);
                        content.setPreviewMode(true);
                        Label label = new Label("Ресурсы");
                        // The label is inserted at the filling view's index, which pushes the view
                        // down by one. The content then goes at the view's new index, giving
                        // label, preview, filling view.
                        root.addComponent(label, root.getComponentIndex(fillingViewForList));
                        root.addComponent(content, root.getComponentIndex(fillingViewForList));
                    }


                }
            }
        }


    }

    /**
     * Public entry used by the delegate button.
     */
    public void clickOnDelegate() {
        clickOnPlusButton();
    }


    /**
     * Delegation is allowed only while every resource slot is still empty and not marked unused.
     * For example, three slots with one filled leave a filtered size of 2, which differs from 3,
     * so a warning is shown and nothing opens.
     */
    private void clickOnPlusButton() {
        divisionResourceInstallations =
                new ArrayList<>(DefaultService.getProcessManagementService()
                        .getProcessInstanceResourceInstallations(processInstance, divisionTask.getDivision()));
        List<DivisionResourceInstallations> filteredList =
                divisionResourceInstallations.stream().filter(installation -> installation.getResourceInstallation() == null)
                        .filter(inst -> !inst.getAsUnused()).collect(Collectors.toList());
        if (divisionResourceInstallations.size() != filteredList.size()) {
            String caption = I18nSupport.i18n_str("str_unable_to_delegate");
            Notification.show(caption, Notification.Type.WARNING_MESSAGE);
            return;
        }

        DelegateDivisionTaskWindow window;
        // The mirror task, when present, is the one delegated.
        if (mirrorDivisionTask == null) {
            window = new DelegateDivisionTaskWindow(masterUser, divisionTask);
        } else {
            window = new DelegateDivisionTaskWindow(masterUser, mirrorDivisionTask);
        }
        // The window receives the info block, the Spring context and this component as the
        // component it blocks.
        window.setInfoBlock(infoblock);
        window.setApplicationContext(applicationContext);
        window.setComponentToBlock(this);
        getUI().addWindow(window);
        // After the delegation window closes, the component is disabled through setEnabled(false),
        // which hides the top bar and finish button and may add the resource preview.
        window.addCloseListener((Window.CloseListener & Serializable)
                closeEvent -> {
                    setEnabled(false);
                    if (!divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                        setEnabled(false);
                    }
                });
    }


    /**
     * This method is called after click on complete button
     */
    public void clickOnCompleteButton() {
        // Saving first makes the task results read below reflect what the user entered. The method
        // can be re-entered from the unsaved-changes dialog, so each pass recomputes everything
        // from the current task state.
        if (fillingViewForList != null) {
            fillingViewForList.saveAllElements();
        }

        // Results are copied from the task so the loop below works on a snapshot.
        List<DesktopSweepPointV2> results = new ArrayList<>(divisionTask.getTaskResults());

        // Every division point starts as unfilled. Each result judged filled below removes its
        // parent point, and whatever is left can block completion.
        divisionPointsList = new ArrayList<>(divisionTask.getDivision().getPoints());
        // Editors with invalid input stop completion at once. Their point names are HTML-escaped
        // and joined with <br> because the notification is set to render HTML.
        List<PointResultEditor> invalidEditors = fillingViewForList.getInvalidEditors();
        if (!invalidEditors.isEmpty()) { //если есть параметры у которых неверно заполнены поля
            String collect = invalidEditors.stream()     //строка ошибок
                    .map(a -> escapeHtml(a.getValue().getParentPoint().getName()))
                    .collect(Collectors.joining("<br>"));
            Notification notification = new Notification("Ошибка заполнения полей", collect, Notification.Type.HUMANIZED_MESSAGE);
            notification.setHtmlContentAllowed(true);
            notification.show(Page.getCurrent());
            return;
        }


        for (DesktopSweepPointV2 pointV2 : results) {

            PointType pointType = pointV2.getParentPoint().getPointType();
            // A multiple-selection point counts as filled only when at least one parameter is
            // selected.
            if (pointType == PointType.MULTIPLE_SELECTION) {
                if (pointV2.getSelectedParameters().isEmpty()) {
                    logger.debug("Multiple selection and no parameters");
                } else {
                    divisionPointsList.remove(pointV2.getParentPoint());
                }
            } else if (pointType == PointType.RTF_TEXT) {
                try {
                    if (new File(pointV2.getSpreadSheetPath()).exists()) {
                        boolean empty = String.join(",", Files.readAllLines(Paths.get(pointV2.getSpreadSheetPath()))).trim().isEmpty();
                        if (!empty) {
                            divisionPointsList.remove(pointV2.getParentPoint());
                        }
                    }
                } catch (IOException e) {
                    logger.error("Error during file rtf check ", e);
                }
            } else if (pointType == PointType.MIXTURE_SELECTION) {
                DesktopSweepMixture mix = DefaultService.getResultManagementService().findByDesktopSweepPoint(pointV2);
                if (mix != null && mix.getMixture() != null) {
                    if (mix.getTechProcessStage() != null || mix.getProducers() != null) {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    } else {
                        logger.debug("Null values in for mixture {} ");
                        Notification.show(I18nSupport.i18n_str("не.выбрана.стадия.или.производитель"), Notification.Type.WARNING_MESSAGE);
                    }
                } else {
                    Notification.show(I18nSupport.i18n_str("не.выбрано.вещество"), Notification.Type.WARNING_MESSAGE);
                }
            } else if (pointType == PointType.MIXTURE_FOR_SPECIFICATION_SELECTION) {
                DesktopSweepMixture mix = DefaultService.getResultManagementService().findByDesktopSweepPoint(pointV2);
                if (mix != null && mix.getMixture() != null) {
                    if (mix.getTechProcessStage() != null || mix.getProducers() != null) {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    } else {
                        logger.debug("Null values in for mixture {} ");
                        Notification.show(I18nSupport.i18n_str("не.выбрана.стадия.или.производитель"), Notification.Type.WARNING_MESSAGE);
                    }
                } else {
                    Notification.show(I18nSupport.i18n_str("не.выбрано.вещество"), Notification.Type.WARNING_MESSAGE);
                }
            } else if (pointType == PointType.USER_SELECTION) {
                if (pointV2.getParentPoint().getOptionalToFill().equals(false)) {
                    DivisionTask placeHolderForPointUsers
                            = DefaultService.getProcessManagementService()
                            .getPlaceHolderForPointUsers(pointV2, divisionTask);
                    if (placeHolderForPointUsers.getAccessedUsers().isEmpty()) {
                        Notification.show("Не выбран" + pointV2);
                    } else {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    }
                }
            } else if (pointType == PointType.DATE || pointType == PointType.DATE_ONLY) {
                if (pointV2.getParentPoint().getOptionalToFill().equals(false)) {
                    String tags = pointV2.getParentPoint().getTags();

                    Date dateValue = pointV2.getDateValue();

                    if (tags == null || tags.isEmpty() || !tags.contains("actualityDate")) {
                        if (dateValue != null) {
                            divisionPointsList.remove(pointV2.getParentPoint());
                        } else {
                            Notification.show("Не указано значение" + pointV2);
                        }
                    } else {
                        ResourceInstallation byChildProcessInstance =
                                DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
                        if (dateValue != null) {
                            if (dateValue.after(byChildProcessInstance.getActualityDate())
                                    || byChildProcessInstance.getActualityDate().compareTo(dateValue) == 0) {
                                divisionPointsList.remove(pointV2.getParentPoint());
                            }
                        }
                    }
                } else {
                    divisionPointsList.remove(pointV2.getParentPoint());
                }
            } else if (pointType == PointType.RESOURCE) {
                if (pointV2.getFlagValue()) {
                    divisionPointsList.remove(pointV2.getParentPoint());
                } else {
                    if (pointV2.getSelectedFreeParameter() != null && pointV2.getDoubleValue() != null) {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    }
                }
            } else if (pointType == PointType.FLAG) {
                if (pointV2.getParentPoint().getOptionalToFill().equals(false)) {
                    if (pointV2.getFlagValue()) {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    }
                } else {
                    divisionPointsList.remove(pointV2.getParentPoint());
                }
            } else if (pointType == PointType.FILE) {
                if (pointV2.getParentPoint().getOptionalToFill().equals(false)) {
                    List<String> photoFileNames = pointV2.getPhotoFileNames();
                    if (!photoFileNames.isEmpty()) {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    }
                } else {
                    divisionPointsList.remove(pointV2.getParentPoint());
                }
            } else if (pointType == PointType.TEXT) {
                if (pointV2.getParentPoint().getOptionalToFill().equals(false)) {
                    String tags = pointV2.getParentPoint().getTags();
                    if (tags != null && !tags.isEmpty() && tags.contains("currentValue")) {
                        String s = pointV2.getSelectedFreeParameter().replaceAll("\\s+", "").replaceAll(",", ".").trim();
                        if (s.startsWith("0") && !s.contains(".")) {
                            continue;
                        }
                        try {
                            double doubleValue = Double.parseDouble(s);
                            if (doubleValue != 0 && doubleValue > 0) {
                                divisionPointsList.remove(pointV2.getParentPoint());
                            }
                        } catch (Exception e) {
                            // a non-numeric value leaves the point unfilled
                        }
                    } else {
                        divisionPointsList.remove(pointV2.getParentPoint());
                    }
                } else {
                    divisionPointsList.remove(pointV2.getParentPoint());
                }
            } else if (pointType == PointType.INSTRUCTION_TEXT) {
                divisionPointsList.remove(pointV2.getParentPoint());
            } else {
                divisionPointsList.remove(pointV2.getParentPoint());
            }
        }
        // Stashed and optional points are dropped, so only required, visible points can block
        // completion.
        divisionPointsList = divisionPointsList.stream().filter(point -> !point.getStashed()).filter(point -> !point.getOptionalToFill())
                .collect(Collectors.toList());
        // Resource slots are reloaded. filteredList keeps the slots that still need a choice,
        // meaning they have no installation and are not marked unused.
        divisionResourceInstallations =
                new ArrayList<>(DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(processInstance, divisionTask.getDivision()));
        Boolean resourcesDisabled = divisionTask.getDivision().getResourcesDisabled();
        List<DivisionResourceInstallations> filteredList =
                divisionResourceInstallations.stream().filter(installation -> installation.getResourceInstallation() == null)
                        .filter(inst -> !inst.getAsUnused()).collect(Collectors.toList());
        // While the filling view has unsaved changes, a dialog asks what to do. Save-and-continue
        // saves and re-enters this method; finish-without-saving sets ignoreTransient and
        // re-enters; cancel only closes the dialog. Enter triggers save-and-continue.
        if (this.fillingViewForList != null && fillingViewForList.isTransient() && !ignoreTransient) {

            Window window = new Window(I18nSupport.i18n_str("подтвердите.деиствие"));
            window.setModal(true);

            Button saveAndFinish = new Button(I18nSupport.i18n_str("сохранить.и.продолжить"));
            Button closeWithoutSave = new Button(I18nSupport.i18n_str("завершить.без.сохранения"));
            Button cancel = new Button(I18nSupport.i18n_str("отмена"));
            AbstractOrderedLayout horizontalLayout;
            // On mobile the three buttons are stacked and stretched to full width.
            if (mobileView) {
                horizontalLayout = new VerticalLayout(saveAndFinish, closeWithoutSave, cancel);
                horizontalLayout.forEach(component -> component.setWidth(hundredPercentString));
            } else {
                horizontalLayout = new HorizontalLayout(saveAndFinish, closeWithoutSave, cancel);
            }
            String content = I18nSupport.i18n_str("changed_but_not_saved");

            VerticalLayout verticalLayout = new VerticalLayout(new Label(content), horizontalLayout);


            verticalLayout.setMargin(true);
            verticalLayout.setSpacing(true);
            horizontalLayout.setSpacing(true);
            window.setContent(new Panel(verticalLayout));

            cancel.addClickListener((Button.ClickListener & Serializable) w -> window.close());

            saveAndFinish.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                fillingViewForList.saveAllElements();
                clickOnCompleteButton();
                window.close();
            });

            closeWithoutSave.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                ignoreTransient = true;
                clickOnCompleteButton();
                window.close();
            });
            saveAndFinish.setStyleName("primary");
            saveAndFinish.setClickShortcut(KeyCode.ENTER);
            closeWithoutSave.setStyleName("danger");
            getUI().addWindow(window);
        } else {

            // Completion stops if any point other than a user selection is still unfilled. The
            // names of all remaining points are listed, and the trailing separator is cut at the
            // last comma: "A, B, " becomes "A, B". The matching editors are then highlighted.
            if (!divisionPointsList.stream().filter(point -> point.getPointType() != PointType.USER_SELECTION)
                    .collect(Collectors.toList()).isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (Point notFilledPoint : divisionPointsList) {
                    stringBuilder.append(notFilledPoint.getName()).append(", ");
                }
                String messageAboutPoints = stringBuilder.toString();
                messageAboutPoints = messageAboutPoints.substring(0, messageAboutPoints.lastIndexOf(','));
                Notification.show(I18nSupport.i18n_str("не.заполены.следующие.параметры"), messageAboutPoints,
                        Notification.Type.HUMANIZED_MESSAGE);

                lightUpEmptyFields(divisionPointsList);

            } else {
                // When points are done, any resource slot still awaiting a choice blocks
                // completion, unless the division has resources disabled.
                if (!filteredList.isEmpty() && !resourcesDisabled) {
                    Notification.show(I18nSupport.i18n_str("есть.невыбранные.ресурсы"));
                } else {
                    if (!resourcesDisabled) {
                        // Because filteredList is empty here, every slot not marked unused has an
                        // installation, so the type lookup below only dereferences filled slots.
                        // Only equipment slots are kept for the cleaning confirmation.
                        List<DivisionResourceInstallations> listToClean =
                                divisionResourceInstallations.stream()
                                        .filter(inst -> !inst.getAsUnused())
                                        .filter(install -> install.getResourceInstallation().getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT)
                                        .collect(Collectors.toList());
                        // Maps each used equipment installation to its post-use calibration
                        // settings from the resource service.
                        Map<ResourceInstallation, List<ResourceTypeCalibrationSettings>> settingsMap = new HashMap<>();
                        for (DivisionResourceInstallations resourceInstallations : listToClean) {
                            ResourceInstallation resourceInstallation = resourceInstallations.getResourceInstallation();
                            settingsMap.put(resourceInstallation, new ArrayList<>());
                            for (ResourceTypeCalibrationSettings resourceTypeCalibrationSettings :
                                    DefaultService
                                            .getResourceManagementService()
                                            .postResourceCalibration(resourceInstallation))
                                settingsMap.get(resourceInstallation).add(resourceTypeCalibrationSettings);
                        }
                        // Only equipment with post-use checks stays in the map.
                        settingsMap.values().removeIf(List::isEmpty);
                        // With more than one installation having post-use checks, a warning lists
                        // their type names and sends the user to resource management. The
                        // confirmation still opens, but without a check panel.
                        if (settingsMap.size() > 1) {
                            Notification.show(String.format(I18nSupport.i18n_str("для.данного.оборудования.s.настроены.проверки.после.использования") +
                                    I18nSupport.i18n_str("так.как.их.больше.однои.вам.необходимо.проити.в.управление.ресурсами.и.внести.их.вручную")
                                    , settingsMap.keySet().stream().map(a -> a.getResourceType().getName()).collect(Collectors.joining(", "))), Notification.Type.WARNING_MESSAGE);
                        }
                        // Used equipment must be confirmed as cleaned before completion. Each
                        // installation is listed in a modal window.
                        if (!listToClean.isEmpty()) {
                            VerticalLayout usedResources = new VerticalLayout(new Label(I18nSupport.i18n_str("были.использованы.ресурсы")));
                            usedResources.addComponent(new Label(I18nSupport.i18n_str("для.завершения.необходимо.подтвердить.очистку.оборудования")));
                            usedResources.setMargin(true);
                            usedResources.setSpacing(true);
                            Window confirmCleaningWindow =
                                    new Window(I18nSupport.i18n_str("подтверждение.очистки.оборудования")
                                            , new Panel(usedResources));

                            listToClean.forEach(element -> usedResources.addComponent(new Label(element.getResourceInstallation().toString())));

                            TextField workTextField = new TextField();

                            // Takes the first setting of the first map entry, or a blank settings
                            // object when the map is empty. With exactly one entry the choice is
                            // well defined.
                            ResourceTypeCalibrationSettings resourceTypeCalibrationSettings = settingsMap.values()
                                    .stream().findFirst().orElse(new ArrayList<>()).stream()
                                    .findFirst()
                                    .orElse(new ResourceTypeCalibrationSettings());
                            // After empty lists are removed, this condition holds only when
                            // exactly one installation has checks. Only then is a panel shown,
                            // with that setting's name, description and a text field for the
                            // result.
                            if (settingsMap.values().stream().map(List::size).filter(a -> a > 0).count() == 1) {

                                Label label = new Label(resourceTypeCalibrationSettings.getName());
                                Label description =
                                        new Label(resourceTypeCalibrationSettings.getCalibrationDescription());

                                VerticalLayout content =
                                        new VerticalLayout(
                                                label,
                                                description,
                                                workTextField);
                                content.setMargin(true);
                                content.setSpacing(true);
                                Panel panel = new Panel(content);
                                panel.setCaption(I18nSupport.i18n_str("проверка.после.использования"));
                                panel.setWidth("100%");
                                content.setWidth("100%");
                                description.setWidth("100%");
                                label.setWidth("100%");
                                workTextField.setWidth("100%");
                                usedResources.addComponent(panel);
                            }
                            Button confirm = new Button(I18nSupport.i18n_str("подтвердить"));
                            Button reject = new Button(I18nSupport.i18n_str("отклонить"));

                            AbstractOrderedLayout c;
                            if (mobileView) {
                                c = new VerticalLayout(confirm, reject);
                                for (Component component : c) {
                                    component.setWidth("100%");
                                }
                            } else {
                                c = new HorizontalLayout(confirm, reject);
                            }
                            usedResources.addComponent(c);
                            // Rejecting only closes the window, so the task stays open.
                            reject.addClickListener((Button.ClickListener & Serializable) clickEvent -> confirmCleaningWindow.close());
                            // On confirm the listeners run in the order added: clean resources,
                            // save the check operation against the installation whose check is
                            // shown (else the first used one), close, then complete.
                            confirm.addClickListener((Button.ClickListener & Serializable)
                                    clickEvent -> DefaultService
                                            .getResourceManagementService().cleanResources(listToClean, user));
                            confirm.addClickListener((Button.ClickListener & Serializable)
                                    clickEvent -> {
                                        // The CHECK operation is saved on every confirm, even when
                                        // no check panel was shown. Its description is whatever
                                        // the text field holds, and it carries the process and
                                        // batch number when the task has a process.
                                        ResourceOperation resourceOperation = new ResourceOperation();
                                        resourceOperation.setFieldUser(masterUser.getAccessedUser());
                                        resourceOperation.setResourceOperationType(ResourceOperationType.CHECK);
                                        if (divisionTask != null && divisionTask.getProcess() != null) {
                                            resourceOperation.setProcessInstance(divisionTask.getProcess());
                                            resourceOperation.setSeriesNumber(divisionTask.getProcess().getBatchNumber());
                                        }
                                        resourceOperation.setDescription(workTextField.getValue());
                                        ResourceInstallation resourceInstallation =
                                                settingsMap.
                                                        keySet().stream().findFirst()
                                                        .orElse(listToClean.get(0).getResourceInstallation());
                                        resourceOperation.setResourceInstallation(resourceInstallation);
                                        DefaultService.getResourceManagementService().save(resourceOperation);

                                    });


                            confirm.addClickListener((Button.ClickListener & Serializable) clickEvent -> confirmCleaningWindow.close());
                            confirm.addClickListener((Button.ClickListener & Serializable) clickEvent -> proceedComplete());
                            getUI().addWindow(confirmCleaningWindow);
                            confirmCleaningWindow.setModal(true);
                        } else {
                            // No equipment was used, so completion goes straight to the finish
                            // window.
                            proceedComplete();
                            ignoreTransient = false; // отменить игнорировать transient, если все завершено
                        }
                    } else {
                        proceedComplete();
                        ignoreTransient = false; // отменить игнорировать transient, если все завершено
                    }
                }
            }
        }
    }


    /**
     * Finds the filling view among root's children; each child's parent is root, so the cast
     * lookup yields root's own child. It then marks editors whose point is unfilled with the
     * incomplete-border style and clears that style from the others. Any failure, such as finding
     * no filling view, is printed and swallowed.
     */
    public void lightUpEmptyFields(List<Point> divisionPointsList) {

        try{

            FillingViewForList components = null;
            for (int i = 0; i < root.getComponentCount(); i++) {
                if (((VerticalLayout) root.getComponent(i).getParent()).getComponent(i) instanceof FillingViewForList) {
                    components = (FillingViewForList) ((VerticalLayout) root.getComponent(i).getParent()).getComponent(i);
                    break;
                }
            }
            String backBorderTaskIncomplete = "backBorderTaskIncomplete";
            for (PointResultEditor c : components.getEditors()) {
                if (divisionPointsList.contains(c.getPoint())) {
                    c.addStyleName(backBorderTaskIncomplete);
                } else {
                    // The style is removed only when it is the editor's entire style name, so an
                    // editor that also carries other styles keeps it.
                    if (c.getStyleName().equals(backBorderTaskIncomplete)) {
                        c.removeStyleName(backBorderTaskIncomplete);
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("Ошибка, компонент не FillingViewForList");
            ex.printStackTrace();
        }
    }


    /**
     * Opens FinishDivisionTaskWindow for the task and its mirror. The callback runs on
     * confirmation: it disables every child of this component and records a CLEANING operation
     * with amount 0, the current date and the batch number for each used equipment installation.
     * It then calls setEnabled(false) once per top button and, on mobile, navigates back.
     */
    private void proceedComplete() {
        FinishDivisionTaskWindow window =
                new FinishDivisionTaskWindow(divisionTask, mirrorDivisionTask,
                        (a, b) -> {

                            // Iterates this CustomComponent's children, which means its
                            // composition root panel, and disables it.
                            forEach(component -> component.setEnabled(false));

                            if (!divisionTask.getDivision().getResourcesDisabled()) {
                                List<ResourceInstallation> installationsAsEquipment =
                                        divisionResourceInstallations.stream()
                                        .filter(res -> !res.getAsUnused())
                                        .filter(divisionResInstala -> divisionResInstala.getResourceInstallation().getResourceType()
                                        .getResourceSupertype().equals(ResourceSupertype.EQUIPMENT))
                                        .map(divisionResourceInstallations1 -> divisionResourceInstallations1.getResourceInstallation())
                                        .collect(Collectors.toList());
                                // Добавляем операцию после завершения задания.
                                for (ResourceInstallation resourceInstallation : installationsAsEquipment) {

                                    ResourceOperation resourceOperation = new ResourceOperation();
                                    resourceOperation.setProcessInstance(processInstance);
                                    resourceOperation.setOperationDate(new Date());
                                    resourceOperation.setSeriesNumber(processInstance.getBatchNumber());
                                    resourceOperation.setAmount(0.0);
                                    resourceOperation.setResourceOperationType(ResourceOperationType.CLEANING);
                                    resourceOperation.setResourceInstallation(resourceInstallation);
                                    resourceOperation.setFieldUser(masterUser.getAccessedUser());
                                    DefaultService.getResourceManagementService()
                                            .addResourceOperation(resourceInstallation, resourceOperation);
                                    Notification.show(String.format(I18nSupport.i18n_str("отмечена.операция.очистки.для.ресурса.s"),
                                            resourceInstallation.toString()),
                                            Notification.Type.ASSISTIVE_NOTIFICATION);
                                }
                            }
                            topButtons.setEnabled(true);
                            topButtons.forEach(component -> this.setEnabled(false));

                            navigateBackButton.setEnabled(true);
                            if (mobileView) {
                                navigateBack();
                            }
                        });



        // When the component is not attached to a UI, completion is confirmed directly without
        // showing the window.
        if (getUI() != null) {
            getUI().addWindow(window);
        } else {
            window.confirmComplete(true);
        }
    }



    /**
     * Opens a full-size modal window with a freshly built resource selection. The content closes
     * the window through its wait-for-close observer.
     */
    private void showResourcesButton() {
        Window window = new Window(I18nSupport.i18n_str("выбор.ресурсов"));
        window.setModal(true);
        window.setSizeFull();

        ResourceTypesSettingsImpl content = getResourceInstallationContent();
        content.setSizeFull();
        content.setWaitForCloseObserver(window::close);
        window.setContent(content);
        getUI().addWindow(window);
    }

    /**
     * Returns a new resource settings component on each call; repeated calls do not share state.
     */
    public ResourceTypesSettingsImpl getResourcesLayout() {
        ResourceTypesSettingsImpl content = getResourceInstallationContent();
        return content;
    }

    @NotNull
    private ResourceTypesSettingsImpl getResourceInstallationContent() {
        DivisionTask divisionTask = this.divisionTask;
        ResourceTypesSettingsImpl content = new ResourceTypesSettingsImpl(divisionTask.getProcess(),
                divisionTask.getDivision(), divisionTask);
        setUpForNewProcessInstallationCreation(content);
        content.setApplicationContext(applicationContext);
        ResourceReinstallationInterface resourceReinstallator = new ResourceReinstallator();
        content.setResourceReinstallationInterface(resourceReinstallator);
        content.setOperationsAdderInterface(new OperationsAdderInterface() {
            MainResourceBoard mainResourceBoard = new MainResourceBoard(applicationContext, "true");

            @Override
            public void showWindow() {
                Window showWindow = new Window(I18nSupport.i18n_str("настроика.дополнительных.ресурсов"));
                showWindow.setModal(true);
                showWindow.setWidth("90%");
                showWindow.setHeight("90%");
                showWindow.setContent(mainResourceBoard);
                showWindow.addCloseListener((Window.CloseListener & Serializable)
                        closeEvent -> newElementsObserver.update(null, null));
                getUI().addWindow(showWindow);
            }

            @Override
            public void setDivisionTask(DivisionTask divisionTask) {
                mainResourceBoard.setDefaultDivisionTask(divisionTask);
            }

            @Override
            public void setObserver(Observer observer) {
                newElementsObserver = observer;
            }
        });
        return content;
    }

    /**
     * Unsubscribes from any equipment feed and turns session timing back on, refreshing its time,
     * so RTF editing pauses timing only while this component is attached.
     */
    @Override
    public void detach() {
        super.detach();
        if (subscribedResourceInstallation != null) {
            hardwareManagementService.unsubscribe(this, subscribedResourceInstallation);
        }
        if (sessionTimeController != null) {
            sessionTimeController.turnOn();
            sessionTimeController.updateTime();
        }
    }

    @Override
    public void attach() {
        super.attach();
        // The master user is resolved on every attach, from the preset if one was given, otherwise
        // from the session.
        if (presetMasterUser == null) {
            masterUser = MainView.getMasterUser(getSession());
        } else {
            masterUser = presetMasterUser;
        }
        if (masterUser != null) {
            user = masterUser.getAccessedUser();
        }
        // Runs on every attach, before the inited check, so the info holder is added each time.
        prepareTopLayout();
        if (inited) {
            return;
        }
        mobileView = MainUIController.isMobileAgent(getSession());
        // On mobile, the back button is placed second in the top bar, the bar becomes vertical,
        // and the resource selection is embedded at root index 2.
        if (mobileView) {
            if (topButtons.getComponentIndex(navigateBackButton) < 0) {
                topButtons.addComponent(navigateBackButton, 1);
            }
            switchTopButtons();

        } else {
            if (topButtons.getComponentIndex(navigateBackButton) >= 0) {
                topButtons.removeComponent(navigateBackButton);
            }
        }
        if (mobileView) {
            root.addComponent(getResourceInstallationContent(), 2);
        }


        // The CAPA accordion appears only when the process has a surrogate plan with a selected
        // plan, a selected CAPA and a Spring context.
        SurrogateCapaPlanAdapter surrogateCapaPlanByProcessInstance =
                DefaultService.getProcessManagementService()
                        .findSurrogateCapaPlanByProcessInstance(processInstance);

        if (surrogateCapaPlanByProcessInstance != null) {
            CapaPlan selectedCapaPlan = surrogateCapaPlanByProcessInstance.getSelectedCapaPlan();
            if (selectedCapaPlan != null) {
                if (surrogateCapaPlanByProcessInstance.getSelectedCapa() != null) {
                    if (applicationContext != null) {
                        Accordion accordion = new Accordion();
                        accordion.setWidth("100%");
                        // The first tab is an empty placeholder captioned with the batch number.
                        // Other selected CAPAs follow once each, excluding the selected one, which
                        // is added last.
                        accordion.addTab(new Label(""),
                                I18nSupport.i18n_str("деиствие.созданное.в.процессе") + processInstance.getBatchNumber());
                        root.addComponent(accordion, 2);

                        surrogateCapaPlanByProcessInstance.getSelectedCapas().stream()
                                .filter(f ->
                                        !f.equals(surrogateCapaPlanByProcessInstance.getSelectedCapa()))
                                .distinct().forEach(capa ->
                                addTabToAccordion(capa, accordion, surrogateCapaPlanByProcessInstance.getSourceProcessInstance()));

                        //добавляем элемент, который пришел непосредственно из процесса инициации.

                        addTabToAccordion(surrogateCapaPlanByProcessInstance.getSelectedCapa(), accordion,
                                surrogateCapaPlanByProcessInstance.getSourceProcessInstance());

                        // Tab views are filled lazily: selecting a CAPA tab calls showView for
                        // that CAPA with the current master user and session.
                        accordion.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) selectedTabChangeEvent -> {
                            if (accordion.getSelectedTab() instanceof IndividualCapaWrapper) {
                                IndividualCapaWrapper selectedTab = (IndividualCapaWrapper) accordion.getSelectedTab();
                                if (selectedTab.getCapa() != null) {
                                    selectedTab.showView(masterUser, getSession(), true, selectedTab.getCapa());
                                }
                            }
                        });
                    }
                }
            }
        }

        inited = true;
    }

    private void prepareTopLayout() {
        // A new holder is inserted first in root, above the top bar, to carry the task info label.
        clipBoardForDivisionTaskInfoLabel = new HorizontalLayout();
        clipBoardForDivisionTaskInfoLabel.setSpacing(true);
        root.addComponentAsFirst(clipBoardForDivisionTaskInfoLabel);

        // Without a master user the holder stays empty and no share or report buttons are added.
        if (masterUser != null) {
            DivisionTaskShareButton shareButton = new DivisionTaskShareButton(applicationContext, divisionTask);
            topButtons.addComponent(shareButton);
            // The report button is added only when the task has a process and its division enables
            // the report button.
            if (divisionTask.getProcess() != null
                    && divisionTask.getDivision().getShowReportButton()
            ) {  //добавляем кнопку отчета
                ProcessInstanceReportButton reportButton = new ProcessInstanceReportButton(divisionTask.getProcess(), masterUser);
                topButtons.addComponent(reportButton);
                reportButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> reportButton.showReportsWindow());
            }

            shareButton.setId("share_button");
            shareButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> shareButton.showWindow());
            String batch = "-";
            ProcessInstance processInstance = divisionTask.getProcess();
            if (processInstance.getBatchNumber() != null) {
                batch = processInstance.getBatchNumber();
            }
            String masterUserInformation = "";
            // Absolute super users also see the task id, process id and division type. An
            // exception while reading them is logged and leaves the text partly built.
            if (masterUser != null && masterUser.getAbsoluteSuperUser()) {
                try {
                    String taskType = divisionTask.getDivision().getDivisionType().toString();
                    masterUserInformation = "id задачи: " + divisionTask.getId();
                    masterUserInformation = masterUserInformation + " id процесса: " + processInstance.getId();
                    masterUserInformation = masterUserInformation + " Тип: " + taskType;
                } catch (Exception e) {
                    logger.error("Error during superadministrator view setup ", e);
                }
            }
            String templateString = "-";
            if (processInstance.getTemplate() != null) {
                templateString = " Процесс: " + processInstance.getTemplate().getName();
            }
            // Line one is built from the division name, the batch (or "-") and the template text.
            // For example, with no batch and no template the batch and process parts both show
            // "-".
            String firstString = " Задача: " + divisionTask.getDivision().getName() + " Идентификатор: " + batch + " Процесс: "
                    + templateString;
            String secondString = "";
            // Line two lists the real start date, the close date and the closing user, each only
            // when present, formatted with the shared date-time format.
            if (divisionTask.getRealStartDate() != null) {
                String realStartDate = I18nSupport.i18n_str("дата.открытия.задачи") + " " +
                        DefaultService.getDateTimeFormatClass().format(divisionTask.getRealStartDate());
                secondString = secondString + " " + realStartDate;
            }
            if (divisionTask.getCloseTime() != null) {
                String closeDate = I18nSupport.i18n_str("дата.завершения.задачи") + " " + DefaultService.getDateTimeFormatClass().format(divisionTask.getCloseTime());
                secondString = secondString + " " + closeDate;
            }
            if (divisionTask.getCloseUser() != null) {
                secondString = secondString + " Завершил: " + divisionTask.getCloseUser();
            }
            // Each part is HTML-escaped before the <br> joins because the label renders HTML.
            String builder = escapeHtml(firstString) + "<br>" + escapeHtml(secondString) + "<br>"
                    + escapeHtml(masterUserInformation);
            divisionTaskInfoLabel.setValue(builder.trim());
            divisionTaskInfoLabel.setContentMode(ContentMode.HTML);
            clipBoardForDivisionTaskInfoLabel.addComponents(divisionTaskInfoLabel);
        }
    }

    /**
     * Escapes the five HTML-special characters and maps null to an empty string. For example, a<b
     * & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    /**
     * Adds a CAPA view tab. When the CAPA has a description, the caption is its toString, cut to
     * 99 characters plus "..." once it exceeds 100. Without a description, the caption is the
     * created-in-process text with the given process's batch number.
     */
    private void addTabToAccordion(Capa capa, Accordion accordion, ProcessInstance processInstance) {
        IndividualCapaWrapper caparep = new IndividualCapaWrapper(applicationContext,
                masterUser, getSession(), capa, true, true);
        String content = "";
        if (capa.getDescription() != null) {
            String capaDescription = capa.toString();
            if (capaDescription.length() > 100) {
                content = capaDescription.substring(0, 99) + "...";
            } else {
                content = capaDescription;
            }
        } else {
            content = I18nSupport.i18n_str("деиствие.созданное.в.процессе") + processInstance.getBatchNumber();
        }
        accordion.addTab(caparep, content);
    }

    /**
     * this method enables user gui for adding new installations
     *
     * @param upForNewProcessInstallationCreation specified {@code ResourceTypesSettingsImpl} component
     *                                            which settings will be set
     */
    private void setUpForNewProcessInstallationCreation(ResourceTypesSettingsImpl upForNewProcessInstallationCreation) {
        // Installation cards describe added installations. Starting an addition picks any one of
        // the slot's possible types and warns when there is none.
        upForNewProcessInstallationCreation.setResourceInstallationAdditionInformationInterfaceGenerator(InstallationCard::new);
        upForNewProcessInstallationCreation.setResourceTypeProcessUIStartAdditionInterface(new ResourceTypeProcessUIStartAdditionInterface() {
            @Override
            public void startAdditionWindow(DivisionResourceInstallations divisionResourceInstallations) {
                ResourceType resourceType = divisionResourceInstallations.getDivisionResourceProperties().getPossibleTypes()
                        .stream().findAny().orElse(null);
                if (resourceType == null) {
                    Notification.show(I18nSupport.i18n_str("у.даннои.настроики.отсутствуют.необходимые.типы.ресурса"));
                    return;
                }
                // Storage positions offered in the addition window are those of the chosen type's
                // division group.
                BeanItemContainer<ResourceStoragePosition> storagePositionBeanItemContainer =
                        new BeanItemContainer<> (ResourceStoragePosition.class, DefaultService.getResourceManagementService()
                                .getResourceStoragePositions(resourceType.getDivGroup()));
                AddResourceInstallationWindowGenerator addResourceInstallationWindowGenerator =
                        new AddResourceInstallationWindowGenerator(resourceType, storagePositionBeanItemContainer, null,
                                user, getSession());
                addResourceInstallationWindowGenerator.addObserver(observer);
                Window window = addResourceInstallationWindowGenerator.invoke();
                // A null window from the generator means there is nothing to show.
                if (window == null) return;
                getUI().addWindow(window);
                window.setModal(true);
                window.setWidth("80%");
                window.setHeight("80%");
            }

            @Override
            public void setObserver(Observer observer) {
                // Stores the observer in the outer component's field so every later addition
                // window reports to it.
                OrdinaryDivisionTaskComponent.this.observer = observer;
            }
        });
    }


    public void setMirrorDivisionTask(DivisionTask mirrorDivisionTask) {
        this.mirrorDivisionTask = mirrorDivisionTask;
    }

    public void setInfoblock(DivisionTask infoblock) {
        this.infoblock = infoblock;
    }

    /**
     * Must be called after construction because it reads points and divisionTask. RTF_TEXT points
     * switch off session timing until detach.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;

        if (points.stream().anyMatch(point -> point.getPointType() == PointType.RTF_TEXT)) {
            sessionTimeController = applicationContext.getBean(SessionTimeController.class);
            sessionTimeController.turnOff();
        }


        // Tasks without resource slots get no device button and no hardware service.
        if (DefaultService.getProcessManagementService()
                .getProcessInstanceResourceInstallations(divisionTask.getProcess(), divisionTask.getDivision()).isEmpty()) {
            return;
        }

        connectToDevice = I18nSupport.i18n_str("подключиться.к.оборудованию");

        toDeviceButton = new Button(connectToDevice);
        // The device button is inserted directly below the top bar.
        root.addComponent(toDeviceButton, root.getComponentIndex(topButtons) + 1);
        hardwareManagementService = applicationContext.getBean(HardwareManagementService.class);
        toDeviceButton.addClickListener((Button.ClickListener & Serializable)
                agggg -> toDeviceButtonClick());
    }

    /**
     * Switches the equipment connection on or off. When connecting, the candidates are equipment
     * installations in this task's slots with a non-blank hardware converter name: none gives a
     * notice, one is subscribed directly, and several open a chooser with one button per resource
     * type.
     */
    public void toDeviceButtonClick() {
        if (subscribedResourceInstallation == null) {
            ArrayList<DivisionResourceInstallations> installations = new ArrayList<>(DefaultService
                    .getProcessManagementService().getProcessInstanceResourceInstallations(divisionTask.getProcess(),
                            divisionTask.getDivision()));

            List<DivisionResourceInstallations> resourceInstallations = installations.stream()
                    .filter(a -> a.getResourceInstallation() != null)
                    .filter(a -> a.getResourceInstallation().getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT)
                    .filter(a -> a.getResourceInstallation().getHardwareConverterName() != null)
                    .filter(a -> !a.getResourceInstallation().getHardwareConverterName().trim().isEmpty())
                    .collect(Collectors.toList());

            if (resourceInstallations.isEmpty()) {
                Notification.show(I18nSupport.i18n_str("отсутствует.оборудование.для.подключения.или.оно.не.было.выбрано.в.ресурсах"));
            } else if (resourceInstallations.size() == 1) {
                ResourceInstallation resourceInstallation = resourceInstallations.get(0).getResourceInstallation();
                subscribeResource(resourceInstallation);
            } else {
                VerticalLayout content = new VerticalLayout();
                content.setMargin(true);

                Panel content1 = new Panel(content);
                content.setSpacing(true);
                content.setWidth(hundredPercentString);
                content1.setWidth(hundredPercentString);
                Window window = new Window(I18nSupport.i18n_str("выберите.оборудование"), content1);
                window.setModal(true);
                window.setWidth("50%");
                window.setHeight("50%");
                getUI().addWindow(window);

                for (DivisionResourceInstallations resourceInstallation : resourceInstallations) {
                    Button c = new Button(resourceInstallation.getResourceInstallation().getResourceType().toString());
                    c.setWidth(hundredPercentString);
                    c.addClickListener((Button.ClickListener & Serializable)
                            s -> {
                                // Choosing an entry subscribes it and closes the chooser.
                                subscribeResource(resourceInstallation.getResourceInstallation());
                                window.close();
                            });
                    content.addComponent(c);
                }
            }
        } else {
            // Disconnecting clears the subscription and restores the connect caption.
            hardwareManagementService.unsubscribe(this, subscribedResourceInstallation);
            subscribedResourceInstallation = null;
            toDeviceButton.setCaption(connectToDevice);
        }
    }

    /**
     * Subscribes with the task, the session's master user and the latest spreadsheet range, then
     * records the installation and switches the button to disconnect.
     */
    public void subscribeResource(ResourceInstallation resourceInstallation) {
        hardwareManagementService.subscribe(this, resourceInstallation,
                divisionTask, GroupedPointPickUpTree.getMasterUser(getSession()), spreadSheetInfo);
        subscribedResourceInstallation = resourceInstallation;
        toDeviceButton.setCaption(I18nSupport.i18n_str("отключиться.от.оборудования"));
    }

    public boolean isTransient() {
        // False when there is no filling view.
        return fillingViewForList != null && fillingViewForList.isTransient();
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void focusOn() {
        rootPanel.focus();
    }

    @Override
    public void newDataArrived(ResourceInstallation resourceInstallation, EquipmentEnvelope equipmentEnvelope) {

    }

    @Override
    public void errorOnNewData(ResourceInstallation resourceInstallation, String error) {
        Notification.show(String.format(I18nSupport.i18n_str("невозможно.получить.данные.s"), error));
    }

    @Override
    public void beforeCalculationCycleWindow(Window window) {
        // UI.access applies the change under the session lock, which equipment callbacks need when
        // they run outside a request thread.
        getUI().access(() -> {
            window.setModal(true);
            getUI().addWindow(window);
        });
    }

    @Override
    public void innerCalculationNotification(Notification notification) {
        getUI().access(() -> notification.show(getUI().getPage()));
    }

    /**
     * Before showing a result window, every open window is closed and the filling view is saved
     * and removed. When the result window closes, a new filling view with the same points, task
     * and unblock flag is appended and the same installation is subscribed again.
     */
    @Override
    public void setUpResultWindow(Window window) {
        getUI().access(() -> {
            for (Window components : new ArrayList<>(getUI().getWindows())) { // необходимо закрыть предыдущие окна
                components.close();
            }
            // Если есть какие-то последние данные, сохраняем и удаляем
            fillingViewForList.saveAllElements();
            root.removeComponent(fillingViewForList);
            window.setModal(true);
            getUI().addWindow(window);
            window.addCloseListener((Window.CloseListener & Serializable) clie -> {
                //возвращаем данные после удаления
                fillingViewForList = new FillingViewForList(
                        new ArrayList<>(points), divisionTask, new DatabaseExecutorInterface(divisionTask), true, false, unblock);
                fillingViewForList.setCallback((file, name, sheet, row, col, lastRow, lastCol) ->
                        spreadSheetInfo = new SpreadSheetInfo(file, name, sheet, row, col, lastRow, lastCol));
                fillingViewForList.addBlockListener(this);
                root.addComponent(fillingViewForList);
                //подключаем заново
                subscribeResource(subscribedResourceInstallation);
            });
        });
    }

    public VerticalLayout getRoot() {
        return root;
    }

    public Button getPrintElement() {
        return printElement;
    }
}
