/*
 * Wraps one division task in a Vaadin panel. The panel holds a title, a row of action buttons
 * (complete, back, resources, delegate, report download), the division's read-only metadata
 * editors, an optional installation card and the task's own component supplied by
 * DivisionTaskElement. The constructor swaps a MIRROR division's task for the mirrored division's
 * task and builds the view once. attach then adapts the button row to mobile or desktop on every
 * attachment, and adds the resource form and CAPA block only on its first run. When
 * setApplicationContext finds resource installations, a device button subscribes this component to
 * HardwareManagementService, whose window and notification callbacks reach the UI through
 * UI.access.
 */
package ru.selreria.odgassist.v3.components.division_task_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Accordion;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.od.deviation_control.services.odg_components.IndividualCapaWrapper;
import ru.od.odg_assist.resource_type_process_ui.OperationsAdderInterface;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypeProcessUIStartAdditionInterface;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypesSettingsImpl;
import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.hardware_processors.v2.LaboratoryDataWaitingInterface;
import ru.selreria.odgassist.model.hardware_processors.v2.equipment_value_structures.EquipmentEnvelope;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.HardwareManagementService;
import ru.selreria.odgassist.v3.MainUIController;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.view.DelegateDivisionTaskWindow;
import ru.selreria.odgassist.v3.view.FinishDivisionTaskWindow;
import ru.selreria.odgassist.v3.view.GridResultView;
import ru.selreria.odgassist.v3.view.ResultView;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;
import ru.selreria.odgassist.v3.view.resource_view.AddResourceInstallationWindowGenerator;
import ru.selreria.odgassist.v3.view.resource_view.InstallationCard;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;
import ru.selreria.odgassist.v3.view.resource_view.ResourceReinstallator;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

/**
 * Класс-обертка, для визуального представления задачи для подразделения
 * В нем устанавливаются кнопки, рамка, размеры panel
 */
public class DivisionTaskWrapper extends CustomComponent implements LaboratoryDataWaitingInterface {

    /**
     * Starts completion: its listener validates through DivisionTaskElement and, on success, opens
     * FinishDivisionTaskWindow.
     */
    private final Button completeButton = new Button("Завершить");
    /**
     * Its listener opens the modal grid with general information about the task's process.
     */
    private final Button viewAll = new Button("Показать списком");
    /**
     * Opens the delegation window, but only when no resources have been chosen for the task yet.
     */
    private final Button delegate = new Button("Делегировать");

    //Кнопка для скачивания отчета
    private final Button printElement = new Button("", VaadinIcons.PRINT);

    //Кнопка для навигации
    private final Button navigateBackButton = new Button("Назад");

    /**
     * Composition root of this component; root is its content and holds every other visible part.
     */
    private final Panel rootPanel = new Panel();
    private final VerticalLayout root = new VerticalLayout();
    private final ArrayList<TabSheet> accordionComponents = new ArrayList<>();
    private final ArrayList<ResultView> resultViews = new ArrayList<>();
    //Список точек замера
    private final ArrayList<Point> pointArrayList = new ArrayList<>();
    //Горизонтальный контейнер с кнопками
    private final HorizontalLayout topButtons = new HorizontalLayout();
    private final Logger logger = LogManager.getLogger(this.getClass());
    /**
     * Supplies the task's UI component and also handles validation, saving, sizing and the
     * transient flag for this wrapper.
     */
    private final DivisionTaskElement divisionTaskElement;
    /**
     * Holds the task that was passed in when its division is MIRROR, otherwise null; delegation
     * and completion hand it to their windows alongside divisionTask.
     */
    private final DivisionTask mirrorDivisionTask;
    /**
     * Reloaded by id in prepareView; used for the resource installation lookups and the CAPA plan
     * lookup.
     */
    private ProcessInstance processInstance;
    private Division division;
    /**
     * Hidden on mobile agents, where attach embeds the resource form directly in root instead of
     * opening it in a window.
     */
    private Button selectResourcesButton = new Button("Ресурсы");
    /**
     * Set by the resource form through setObserver and passed to each
     * AddResourceInstallationWindowGenerator, so the form learns about newly added installations.
     */
    private Observer observer;
    /**
     * Accessed user of the master user, assigned in attach; null until the component is attached
     * with a master user in the session.
     */
    private FieldUser user;
    /**
     * Current task shown by the wrapper; it is replaced by a freshly loaded copy each time the
     * report is downloaded.
     */
    private DivisionTask divisionTask;
    private MasterUser masterUser;
    /**
     * Title label; for an absolute super user attach turns it into an HTML link.
     */
    private Label blcckTitle = new Label();
    private boolean mobileView = true;
    /**
     * Set by the resources form; notified with null arguments when the additional resources window
     * closes.
     */
    private Observer newElementsObserver;
    private List<DivisionResourceInstallations> divisionResourceInstallations = new ArrayList<>();
    /**
     * Guards the one-time part of attach, because Vaadin calls attach each time the component is
     * attached again.
     */
    private boolean inited;

    /**
     * Obtained from the Spring context only when setApplicationContext finds resource
     * installations; otherwise it stays null.
     */
    private HardwareManagementService hardwareManagementService;
    /**
     * Non-null exactly while a device subscription is active; it decides what the device button
     * does and whether detach unsubscribes.
     */
    private ResourceInstallation subscribedResourceInstallation;
    /**
     * Caption restored on the device button after disconnecting.
     */
    private String connectToDevice;
    private Button toDeviceButton;
    /**
     * Removed from root while a result window is open and rebuilt from divisionTaskElement when
     * that window closes.
     */
    private Component divisionTaskComponent;

    /**
     * Parent block handed to the delegation window.
     */
    private DivisionTask infoblock;
    private ApplicationContext applicationContext;

    private boolean ignoreTransient;

    /**
     * Конструктор обертки задачи для подразделения
     */
    public DivisionTaskWrapper(final DivisionTaskElement divisionTaskElement, final DivisionTask divisionTask, @Nullable DivisionTask parentBlock) {
        super();

        selectResourcesButton.setId("select_resources_button_id");
        completeButton.setId("complete_button_id");
        this.divisionTask = divisionTask;
        this.divisionTaskElement = divisionTaskElement;
        this.infoblock = parentBlock;

        // For a MIRROR division, the passed task is kept in mirrorDivisionTask. It is replaced by
        // the first task of the mirrored division in the same process instance, or by null when no
        // such task is found.
        if (this.divisionTask.getDivision().getDivisionType() == DivisionType.MIRROR) {
            mirrorDivisionTask = divisionTask;
            final Division division = DefaultService.getDivisionManagementService().getDivisionById(divisionTask.getDivision().getMirroredDivisionId());
            this.divisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, divisionTask.getProcess()).stream().findFirst().orElse(null);
        } else {
            mirrorDivisionTask = null;
        }

        // prepareView receives the swapped task, so for a MIRROR division the view and later
        // actions work on the mirrored division's task.
        prepareView(this.divisionTask);
        // Width is set after prepareView has filled root.
        setWidth("100%");
        root.setWidth("100%");
    }

    /**
     * Скрывает кнопку возврата
     */
    public void swichToMobileView() {
        // Clears the flag and removes the back button, but attach re-adds or removes the button
        // again from the session's agent type, so this lasts only until the next attach.
        mobileView = false;
        topButtons.removeComponent(navigateBackButton);
    }

    /**
     * Переключене расположения кнопок
     */
    public void switchTopButtons() {
        // Moves every button into a vertical column placed first in root, each at full width.
        // Afterwards topButtons is empty and no longer in root, so a later setApplicationContext
        // gets index -1 for it and inserts the device button at 0.
        root.removeComponent(topButtons);
        final VerticalLayout newButtons = new VerticalLayout();

        // Children are copied first because adding a component to newButtons detaches it from
        // topButtons, which would change the container while it is being iterated.
        final List<Component> comds = new ArrayList<>();

        for (final Component topButton : topButtons) {
            comds.add(topButton);
        }

        for (final Component topButton : comds) {
            newButtons.addComponent(topButton);
            topButton.setWidth("100%");
        }
        newButtons.setSpacing(true);
        root.addComponentAsFirst(newButtons);
    }

    /**
     * подготовка кнопки для скачивания отчета
     */
    private void prepareShowReportButton(final DivisionTask divisionTask) {
        // Removes earlier click listeners from a copy of the listener list, so the list is not
        // modified while it is being iterated; the FileDownloader below then serves the report on
        // click.
        new ArrayList<>(printElement.getListeners(Button.ClickEvent.class)).forEach(ev -> {
            printElement.removeClickListener((Button.ClickListener) ev);
        });

        // The resource is built lazily: its StreamSource runs at each download, so every report
        // reflects the data at that moment.
        final FileDownloader fileDownloader = new FileDownloader(this.createReportResource());
        fileDownloader.extend(printElement);
    }

    /**
     * Создает ресурс с отчетом
     */
    private StreamResource createReportResource() {

        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                // 16384 is only the initial buffer capacity; the buffer grows as the document is
                // written.
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
                createNewPDF(byteArrayOutputStream);
                // If generation failed, the stream holds only what was written before the error,
                // possibly nothing.
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }

            /**
             * генерация документа DOCX
             */
            private void createNewPDF(final ByteArrayOutputStream byteArrayOutputStream) {
                XWPFDocument xwpfDocument = null;
                try {
                    // The template is read from the classpath and new paragraphs are appended
                    // after its existing content.
                    xwpfDocument = new XWPFDocument(this.getClass().getClassLoader().getResourceAsStream("basic_template.docx"));

                    final XWPFParagraph titleParagraph = xwpfDocument.createParagraph();

                    final XWPFRun run = titleParagraph.createRun();

                    // The title run holds the batch number of the process of the task held before
                    // the reload below.
                    run.setText(DivisionTaskWrapper.this.divisionTask.getProcess().getBatchNumber());

                    // Reloads the task by id and stores it back in the wrapper field, so
                    // delegation, completion and the resource form also use this copy afterwards.
                    DivisionTaskWrapper.this.divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(DivisionTaskWrapper.this.divisionTask.getId());

                    final ProcessInstance process = DivisionTaskWrapper.this.divisionTask.getProcess();
                    // The generator receives the document, the reloaded task, its process and the
                    // process management service, and writes the division blocks when convert is
                    // called.
                    final XDivisionBlockGenerator xDivisionBlockGenerator = new XDivisionBlockGenerator(xwpfDocument, DivisionTaskWrapper.this.divisionTask, process, DefaultService.getProcessManagementService());

                    xDivisionBlockGenerator.convert();
                    // Read-only protection with an MD5-hashed password is applied after all
                    // content is written and before the document is serialized.
                    xwpfDocument.enforceReadonlyProtection("PLACEHOLDER_PASSWORD", HashAlgorithm.md5);

                    xwpfDocument.write(byteArrayOutputStream);

                } catch (final IOException e) {
                    // Only IOException is caught and printed, so the download then gets partial or
                    // empty content; runtime exceptions propagate out of getStream.
                    e.printStackTrace();

                }
            }
        }, "report.docx");
    }

    /**
     * Подготовка панели на основании задания для подразделения.
     */
    private void prepareView(final DivisionTask divisionTask) {
        // Builds the full layout for the given task and stores division, task and process in the
        // fields that the button handlers use later.
        this.division = divisionTask.getDivision();
        this.divisionTask = divisionTask;

        processInstance = divisionTask.getProcess();
        // Non-null when this process instance is the child process of a resource installation; it
        // drives the control label and the installation card below.
        final ResourceInstallation installation = DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
        ignoreTransient = false;
        // Replaces the task's process instance with a copy loaded by id.
        this.processInstance = DefaultService.getProcessManagementService().getById(processInstance.getId());

        processInstance = processInstance;

        prepareShowReportButton(this.divisionTask);

        // Title text is the task's text followed by its process's text.
        this.blcckTitle.setValue(divisionTask.toString() + ". " + divisionTask.getProcess().toString().toString());

        topButtons.setSpacing(true);
        topButtons.setMargin(false);
        topButtons.setWidth("100%");
        // Complete goes first; the row then ends up as complete, back, resources, delegate, print.
        topButtons.addComponentAsFirst(completeButton);
        // Listeners are cast to an intersection type with Serializable so the lambdas can be
        // serialized together with the Vaadin session.
        completeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnCompleteButton());
        completeButton.setIcon(FontAwesome.PLAY);

        delegate.setIcon(VaadinIcons.MALE);
        selectResourcesButton.setIcon(VaadinIcons.FACTORY);
        navigateBackButton.setIcon(VaadinIcons.BACKWARDS);

        selectResourcesButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> showResourcesButton());

        topButtons.addComponents(navigateBackButton, selectResourcesButton, delegate, printElement);

        // Each addComponentAsFirst pushes earlier items down: the label goes in first, then the
        // buttons and the title go above it, so root starts with title, buttons, label.
        if (installation != null) {
            final Label label = new Label(String.format("Производится контроль/эксплуатация ресурса: %s", installation.toString()));
            root.addComponentAsFirst(label);
            label.setStyleName("h4");
        }


        root.addComponentAsFirst(topButtons);
        root.addComponentAsFirst(blcckTitle);

        this.blcckTitle.setStyleName("h4");

        viewAll.addClickListener((Button.ClickListener & Serializable) clickEvent -> showInfoWindow());
        delegate.addClickListener((Button.ClickListener & Serializable) clivk -> clickOnDelegate());

        // Metadata is read from the division reloaded by id; each entry gets its own view-only
        // editor, appended in list order.
        final List<DivisionMetadata> divisionMetadatas = DefaultService.getDivisionManagementService()
                .getDivisionById(division.getId()).getDivisionMetadatas();

        divisionMetadatas.forEach(divisionMetadata -> {
            final DivisionMetadataEditor c1 = new DivisionMetadataEditor();
            root.addComponent(c1.getPanel());
            c1.setDivisionMetadata(divisionMetadata, division);
            c1.setViewOnly();
        });

        if (installation != null) {
            final InstallationCard c = new InstallationCard(installation);
            c.setWidth("100%");
            root.addComponent(c);
        }

        // With a full-size panel and a root of undefined height, the panel shows scroll bars when
        // the content is taller than the panel.
        this.setCompositionRoot(rootPanel);
        rootPanel.setSizeFull();
        rootPanel.setContent(root);
        root.setSpacing(true);
        root.setMargin(true);
        root.setSizeUndefined();
        root.setWidth("100%");

        this.navigateBackButton.addClickListener((Button.ClickListener & Serializable) e -> navigateBack());

        // Every button except print gets expand ratio 1, so they share the remaining width
        // equally, while print keeps the fixed 60px set below.
        topButtons.forEach(btn -> {
            if (!btn.equals(printElement)) {
                topButtons.setExpandRatio(btn, 1f);
            }
        });

        topButtons.forEach(btn -> btn.setSizeFull());

        printElement.setWidth("60px");

        // The task component is fetched after the buttons and metadata, so it is placed below them
        // in root.
        divisionTaskComponent = divisionTaskElement.getComponent(divisionTask);

        root.addComponent(divisionTaskComponent);
        divisionTaskComponent.setWidth("100%");
        root.setExpandRatio(divisionTaskComponent, 1);

        // Both branches disable the wrapper whenever the task is already complete, whether or not
        // it is a mirror task.
        if (mirrorDivisionTask == null && divisionTask.isComplete()) {
            this.setEnabled(false);
        } else if (divisionTask.isComplete()) {
            this.setEnabled(false);
        }

    }

    /**
     * Переход на более высокую иерархию
     */
    private void navigateBack() {
        // Navigates to the view registered under "UIMV".
        this.getUI().getNavigator().navigateTo("UIMV");
    }

    @Override
    public void setEnabled(boolean enabled) {
        topButtons.setEnabled(enabled);
        topButtons.forEach(component -> component.setEnabled(enabled));
        navigateBackButton.setEnabled(enabled);
        divisionTaskComponent.setEnabled(enabled);

        if (!enabled) {
            topButtons.setVisible(false);
        } else {
            topButtons.setVisible(true);
        }
    }

    /**
     * Функция делегирования
     */
    private void clickOnDelegate() {
        // Delegation runs the same checks as clickOnPlusButton.
        clickOnPlusButton();
    }

    /**
     * Проверяет выбранные ресурсы и открывает окно делегирования
     */
    private void clickOnPlusButton() {

        // Reloads the installation entries of this process and division into the field on every
        // click.
        divisionResourceInstallations = new ArrayList<>(DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(processInstance, divisionTask.getDivision()));

        // Keeps only entries with no installation chosen and not marked unused. For example, 3
        // entries with one installation chosen give 2 filtered entries, so the sizes differ and
        // delegation is refused.
        final List<DivisionResourceInstallations> filteredList = divisionResourceInstallations.stream().filter(installation -> installation.getResourceInstallation() == null).filter(inst -> !inst.getAsUnused()).collect(Collectors.toList());
        if (divisionResourceInstallations.size() != filteredList.size()) {
            Notification.show("У данной задачи уже были выбраны ресурсы. Вы не можете ее делегировать. Снимите выбор ресурсов вручную и после этого делегирование станет доступным", Notification.Type.WARNING_MESSAGE);
            return;
        }

        DelegateDivisionTaskWindow window;

        // For a mirror task, the delegation window receives the original mirror task rather than
        // the mirrored one.
        if (mirrorDivisionTask == null) {
            window = new DelegateDivisionTaskWindow(masterUser, divisionTask);
        } else {
            window = new DelegateDivisionTaskWindow(masterUser, mirrorDivisionTask);
        }

        // The window receives the parent block, the Spring context and this component as the
        // component it can block.
        window.setInfoBlock(infoblock);
        window.setApplicationContext(applicationContext);
        window.setComponentToBlock(this);

        this.getUI().addWindow(window);
        // The wrapper is disabled when the delegation window closes and the user no longer has
        // access to the task.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
            if (!divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                this.setEnabled(false);
            }
        });
    }

    /**
     * Завершение задачи, если объект валиден
     */
    public void clickOnCompleteButton() {
        // isValid receives proceedComplete as a callback too; when it returns true, the finish
        // window opens at once, otherwise only a warning is logged here.
        if (divisionTaskElement.isValid(() -> proceedComplete())) {
            proceedComplete();
        } else {
            logger.warn("Объект не прошел согласовние (valid = false)");
        }
    }


    /**
     * Открывает окно завершения задачи
     */
    private void proceedComplete() {

        // The finish window receives both the current task and the mirror task (null for ordinary
        // divisions). Its callback disables the wrapper's child, the root panel, re-enables the
        // back button, and on a mobile agent navigates back.
        final FinishDivisionTaskWindow window = new FinishDivisionTaskWindow(divisionTask, mirrorDivisionTask, (a, b) -> {
            this.forEach(component -> component.setEnabled(false));
            topButtons.setEnabled(true);
            topButtons.forEach(component -> this.setEnabled(false));

            navigateBackButton.setEnabled(true);
            if (MainUIController.isMobileAgent(this.getSession())) {
                navigateBack();
            }
        });

        this.getUI().addWindow(window);
    }

    /**
     * Отображение окна с ресурсами
     */
    private void showResourcesButton() {
        // Full-size modal window; the embedded form closes it through the observer passed to
        // setWaitForCloseObserver.
        final Window window = new Window("Выбор ресурсов");

        window.setModal(true);
        window.setSizeFull();

        final ResourceTypesSettingsImpl content = getResourceInstallationContent();
        content.setWaitForCloseObserver(window::close);
        window.setContent(content);
        this.getUI().addWindow(window);
    }

    @NotNull
    private ResourceTypesSettingsImpl getResourceInstallationContent() {
        // Form built for the task's process, division and the task itself, then wired with the
        // installation card and start-addition callbacks.
        final ResourceTypesSettingsImpl content = new ResourceTypesSettingsImpl(divisionTask.getProcess(), divisionTask.getDivision(), divisionTask);
        this.setUpForNewProcessInstallationCreation(content);
        content.setApplicationContext(applicationContext);

        final ResourceReinstallationInterface resourceReinstallator = new ResourceReinstallator();
        content.setResourceReinstallationInterface(resourceReinstallator);

        // One MainResourceBoard is created per form and reused every time its window is opened.
        content.setOperationsAdderInterface(new OperationsAdderInterface() {

            MainResourceBoard mainResourceBoard = new MainResourceBoard(applicationContext);

            @Override
            public void showWindow() {
                final Window showWindow = new Window("Настройка дополнительных ресурсов");
                showWindow.setModal(true);
                showWindow.setWidth("90%");
                showWindow.setHeight("90%");

                showWindow.setContent(mainResourceBoard);

                // On close, notifies newElementsObserver with null arguments so the form can
                // refresh; setObserver must have run first, since the field is dereferenced here.
                showWindow.addCloseListener((Window.CloseListener & Serializable) closeEvent -> newElementsObserver.update(null, null));

                DivisionTaskWrapper.this.getUI().addWindow(showWindow);
            }

            @Override
            public void setDivisionTask(final DivisionTask divisionTask) {
                mainResourceBoard.setDefaultDivisionTask(divisionTask);
            }

            @Override
            public void setObserver(final Observer observer) {
                // Stored in a wrapper field, so when several forms exist (on mobile attach also
                // builds one), the last form that called setObserver receives the updates.
                newElementsObserver = observer;
            }
        });

        return content;
    }

    /*
    Отображение панели с общей информацией
     */
    private void showInfoWindow() {

        // Modal window at 80% of the page showing a GridResultView for the task's process.
        final Window window = new Window("Общая информация");

        final GridResultView content = new GridResultView(divisionTask.getProcess());
        content.setSizeFull();
        window.setContent(content);
        window.setWidth("80%");
        window.setHeight("80%");
        window.setModal(true);
        this.getUI().addWindow(window);
    }

    @Override
    public void detach() {
        // Unsubscribes from the hardware service when a device subscription is active at detach
        // time.
        super.detach();
        if (subscribedResourceInstallation != null) {
            hardwareManagementService.unsubscribe(this, subscribedResourceInstallation);
        }
    }

    @Override
    public void attach() {
        // The session-dependent part below runs on every attach; everything after the inited check
        // runs only once.
        super.attach();
        // Master user read from the session; when it is null, user and the title link are left
        // unchanged.
        masterUser = MainView.getMasterUser(this.getSession());

        if (masterUser != null) {
            user = masterUser.getAccessedUser();

            // For an absolute super user, the title becomes an HTML link built with an empty
            // prefix, so it is relative to the current page; any exception is logged and attach
            // continues.
            if (masterUser.getAbsoluteSuperUser()) {
                try {
                    blcckTitle.setContentMode(ContentMode.HTML);
                    String string = divisionTask.getId() + ". " + blcckTitle.getValue() + ". Процесс: " + divisionTask.getProcess().getId();
                    blcckTitle.setValue(String.format("<a href=\"%s/#!external_process_open/%d\">%s</a>", "", divisionTask.getId(), string));
                } catch (Exception e) {
                    this.logger.error("Error during superadministrator view setup ", e);
                }
            }
        }
        // Local variable shadowing the field, computed from the session's agent.
        final boolean mobileView = MainUIController.isMobileAgent(this.getSession());

        if (mobileView) {
            // On mobile, the back button is inserted at index 1, right after complete, if it is
            // missing; on desktop it is removed if present.
            if (topButtons.getComponentIndex(navigateBackButton) < 0) {
                topButtons.addComponent(navigateBackButton, 1);
            }
        } else {
            if (topButtons.getComponentIndex(navigateBackButton) >= 0) {
                topButtons.removeComponent(navigateBackButton);
            }
        }

        if (inited) {
            return;
        }

        // On mobile, the resource form is embedded at index 2 of root instead of being opened in a
        // window.
        if (MainUIController.isMobileAgent(this.getSession())) {
            selectResourcesButton.setVisible(false);
            root.addComponent(getResourceInstallationContent(), 2);
        }

        // The CAPA accordion is added only when a plan, a selected CAPA and the Spring context all
        // exist, so setApplicationContext must run before the first attach for it to appear.
        final SurrogateCapaPlanAdapter surrogateCapaPlanByProcessInstance = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);

        if (surrogateCapaPlanByProcessInstance != null) {
            final CapaPlan selectedCapaPlan = surrogateCapaPlanByProcessInstance.getSelectedCapaPlan();

            if (selectedCapaPlan != null && surrogateCapaPlanByProcessInstance.getSelectedCapa() != null && applicationContext != null) {
                final Accordion accordion = new Accordion();
                accordion.setWidth("100%");
                final String captionPart = "Действие созданное в процессе ";
                // The empty first tab is selected by default, so the CAPA view stays collapsed
                // until the user opens its tab.
                accordion.addTab(new Label(""), captionPart + "скрыто");
                // Also inserted at index 2; on mobile this pushes the embedded resource form below
                // the accordion.
                root.addComponent(accordion, 2);

                final IndividualCapaWrapper caparep = new IndividualCapaWrapper(applicationContext, masterUser, getSession(), surrogateCapaPlanByProcessInstance.getSelectedCapa(), true);

                final String content = captionPart + surrogateCapaPlanByProcessInstance.getSourceProcessInstance().getBatchNumber();
                accordion.addTab(caparep, content);
            }
        }

        inited = true;
    }

    /**
     * Настройка формы для работы с ресурсами
     */
    public void setUpForNewProcessInstallationCreation(final ResourceTypesSettingsImpl upForNewProcessInstallationCreation) {

        // Each resource installation in the form is described by an InstallationCard.
        upForNewProcessInstallationCreation.setResourceInstallationAdditionInformationInterfaceGenerator(resourceInstallation -> {

            final InstallationCard caparep = new InstallationCard(resourceInstallation);

            return caparep;
        });

        upForNewProcessInstallationCreation.setResourceTypeProcessUIStartAdditionInterface(new ResourceTypeProcessUIStartAdditionInterface() {

            @Override
            public void startAdditionWindow(final DivisionResourceInstallations divisionResourceInstallations) {
                // Any one of the property's possible resource types is taken; with none, the user
                // is notified and nothing opens.
                final ResourceType resourceType = divisionResourceInstallations.getDivisionResourceProperties().getPossibleTypes().stream().findAny().orElse(null);
                if (resourceType == null) {
                    Notification.show("У данной настройки отсутствуют необходимые типы ресурса");
                    return;
                }

                // Storage positions for the type's division group are loaded into a bean container
                // for the new installation window.
                final BeanItemContainer storagePositionContainer = new BeanItemContainer<>(ResourceStoragePosition.class, DefaultService.getResourceManagementService().getResourceStoragePositions(resourceType.getDivGroup()));

                // Passes the observer registered by the form, so it is notified about the new
                // installation; invoke may return null, in which case no window is shown.
                final AddResourceInstallationWindowGenerator addResourceInstallationWindowGenerator = new AddResourceInstallationWindowGenerator(resourceType, storagePositionContainer, null, user, DivisionTaskWrapper.this.getSession());
                addResourceInstallationWindowGenerator.addObserver(observer);
                final Window window = addResourceInstallationWindowGenerator.invoke();
                if (window == null) {
                    return;
                }

                DivisionTaskWrapper.this.getUI().addWindow(window);
                window.setModal(true);
                window.setWidth("80%");
                window.setHeight("80%");
            }

            @Override
            public void setObserver(final Observer observer) {
                // Saved in the wrapper field so that later addition windows pass it on.
                DivisionTaskWrapper.this.observer = observer;
            }
        });
    }

    @Override
    public void setSizeFull() {
        // Also sizes root and the task element to fill, not only the wrapper.
        super.setSizeFull();
        root.setSizeFull();
        divisionTaskElement.setSizeFull();
    }

    /**
     * Replaces the parent block that the next delegation window receives.
     */
    public void setInfoblock(final DivisionTask infoblock) {
        this.infoblock = infoblock;
    }

    /**
     * устанавливает ApplicationContext
     * определяет нужно ли отображать кнопку подключения к оборудованию
     */
    public void setApplicationContext(final ApplicationContext applicationContext) {
        // Stores the context; when the process and division have no installation entries, no
        // device button is created and hardwareManagementService stays null.
        this.applicationContext = applicationContext;
        if (DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(divisionTask.getProcess(), divisionTask.getDivision()).isEmpty()) {
            return;
        }

        connectToDevice = "Подключиться к оборудованию";
        this.toDeviceButton = new Button(connectToDevice);
        // Inserted directly after the button row.
        root.addComponent(this.toDeviceButton, root.getComponentIndex(topButtons) + 1);

        this.hardwareManagementService = applicationContext.getBean(HardwareManagementService.class);

        // Toggles between subscribing and unsubscribing, depending on
        // subscribedResourceInstallation.
        this.toDeviceButton.addClickListener((Button.ClickListener & Serializable) agggg -> {
            if (subscribedResourceInstallation == null) {
                final ArrayList<DivisionResourceInstallations> installations = new ArrayList<>(DefaultService.getProcessManagementService().getProcessInstanceResourceInstallations(divisionTask.getProcess(), divisionTask.getDivision()));
                // Picks the first entry whose chosen installation is of supertype EQUIPMENT and
                // has a hardware converter name.
                final DivisionResourceInstallations resourceInstallation = installations.stream()
                        .filter(a -> a.getResourceInstallation() != null)
                        .filter(a -> a.getResourceInstallation().getResourceType().getResourceSupertype() == ResourceSupertype.EQUIPMENT)
                        .filter(a -> a.getResourceInstallation().getHardwareConverterName() != null)
                        .findFirst()
                        .orElse(null);

                if (resourceInstallation == null) {
                    Notification.show("Отсутствует оборудование для подключения или оно не было выбрано в ресурсах");
                    return;
                }

                final ResourceInstallation resourceInstallation1 = resourceInstallation.getResourceInstallation();
                // Subscribes this component as the data listener for the installation and task,
                // with the master user from the session and a null last argument.
                hardwareManagementService.subscribe(this, resourceInstallation1, divisionTask, GroupedPointPickUpTree.getMasterUser(this.getSession()), null);
                subscribedResourceInstallation = resourceInstallation1;
                toDeviceButton.setCaption("Отключиться от оборудования");
            } else {
                // Unsubscribes, clears the field and restores the connect caption.
                hardwareManagementService.unsubscribe(this, subscribedResourceInstallation);
                subscribedResourceInstallation = null;
                toDeviceButton.setCaption(connectToDevice);
            }
        });
    }

    public boolean isTransient() {
        // Transient state comes entirely from divisionTaskElement.
        return this.divisionTaskElement.isTransient();
    }

    /**
     * For a MIRROR division this is the mirrored division's task, and after a report download it
     * is the reloaded copy.
     */
    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    /**
     * Переводит фокус на панель
     */
    public void focusOn() {
        rootPanel.focus();
    }

    @Override
    public void newDataArrived(final ResourceInstallation resourceInstallation, final EquipmentEnvelope equipmentEnvelope) {

    }

    @Override
    public void errorOnNewData(final ResourceInstallation resourceInstallation, final String error) {
        // Shows the service's error text in a notification.
        Notification.show(String.format("Невозможно получить данные %s", error));
    }

    @Override
    public void beforeCalculationCycleWindow(final Window window) {
        // UI.access locks the session and runs the task, so the window is made modal and added on
        // behalf of the service callback.
        getUI().access(() -> {
            window.setModal(true);
            DivisionTaskWrapper.this.getUI().addWindow(window);
        });
    }

    @Override
    public void innerCalculationNotification(final Notification notification) {
        // The notification is shown on this component's page inside UI.access.
        getUI().access(() -> notification.show(DivisionTaskWrapper.this.getUI().getPage()));
    }

    /**
     * Closes every open window, iterating over a copy because closing removes windows from the
     * UI's list. It then saves the element's changes, removes the task component and shows the
     * modal result window. On close, a fresh component from divisionTaskElement is appended to the
     * end of root.
     */
    public void setUpResultWindow(final Window window) {
        getUI().access(() -> {
            for (final Window components : new ArrayList<>(getUI().getWindows())) {
                components.close();
            }

            divisionTaskElement.saveChanges();

            root.removeComponent(divisionTaskComponent);
            window.setModal(true);
            DivisionTaskWrapper.this.getUI().addWindow(window);
            window.addCloseListener((Window.CloseListener & Serializable) clie -> {
                divisionTaskComponent = divisionTaskElement.getComponent(divisionTask);
                root.addComponent(divisionTaskComponent);
            });
        });

    }
}
