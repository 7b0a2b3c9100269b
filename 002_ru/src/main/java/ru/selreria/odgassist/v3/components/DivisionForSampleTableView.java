/*
 * Extends the division table with a button bar for sample records: starting a process from a
 * selected task, duplicating it, generating Jasper reports as DOCX and XLS, showing code images
 * and linking codes, and showing a running process under the table. attach builds the buttons and
 * replaces the table's item click listeners. Every action finds its target through
 * getDivisionTask, which prefers predefinedTask, then the register-controller path, then the
 * service lookup. Starting a process checks the required points, may ask for a template and
 * control point, then startProcessInstance creates the instance and attaches the selected task
 * plus a new task for each other division of the template. Report generation writes files under
 * /tmp and sets the report fields, spreadsheet and window that the download buttons read later, so
 * downloads stay disabled until a report has been generated.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.RegisterEditor;
import ru.od.deviation_control.services.v2_clean_components.CapaGrid;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterControllerInterface;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.utils.HibernateUtil;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.service.JasperReportManagementService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.ResultsManagementService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;

/**
 * Обертка не раздела с кнопками, специально для образцов для запуска типовых
 * процессов
 */
public class DivisionForSampleTableView extends DivisionTableView {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    
    private static final Logger logger = LoggerFactory.getLogger(DivisionForSampleTableView.class);
    /**
     * Set only by the constructors that take a ProcessTemplate and null otherwise; when non-null,
     * attach hides the start button, the point selector line and the join control.
     */
    private final ProcessTemplate defaultStartedProcessTemplate;
    private final ProcessManagementService processManagementService;
    private final JasperReportManagementService jasperReportManagementService;
    private Button startProcess;
    private Button generateList;
    private Button pdfDownload;
    private Button xlsDownload;
    private MasterUser masterUser;
    /**
     * Report templates used by the report button, filled only through addStandardReportContainers.
     * When empty, clickToGenerateList falls back to a frame on the URL-based report; one entry is
     * used directly; with more, the first is used after a notice.
     */
    private final List<JasperReportContainer> standardReportContainers = new ArrayList<>();
    /**
     * Name and path of the last DOCX written by generateReportAndShow; createPdfResource reads
     * destFileName when the download happens, so a later generation changes what the DOC button
     * serves.
     */
    private String reportFileName;
    private String destFileName;
    /**
     * Spreadsheet and modal window shown by the XLS button; generateReportAndShow puts in a
     * spreadsheet loaded from the newly written XLS file.
     */
    private Spreadsheet spreadsheet;
    private Window window;
    /**
     * Template used without asking when non-null; set by init or setPreselectedProcessTemplate,
     * otherwise startProcessButtonPress lets the user pick one in a dialog.
     */
    private ProcessTemplate preselectedProcessTemplate;
    /**
     * Task handed over by the start-process observer registered in init; while set it overrides
     * every getDivisionTask lookup.
     */
    private DivisionTask predefinedTask;
    /**
     * Builds a window for a process instance; when set before attach, a show-process button is
     * added to the bar.
     */
    private Function<ProcessInstance, Window> instanceVoidFunction;
    private Button dublicateButton;
    /**
     * Remembers enableDublicateButton calls made before attach, when the button does not exist
     * yet.
     */
    private boolean dublicateButtonIsVisible;
    private Button createCodes;
    /**
     * Layout of the currently open codes window; clickOnCreateCode replaces it and addDivisionTask
     * appends rows to it.
     */
    private VerticalLayout content;
    /**
     * Register whose description can be shown; it must be set before attach for the description
     * button to be added, and only when its description path is non-empty.
     */
    private Register register;
    /**
     * Created with the field so it exists before attach; its click listener is added only when a
     * register controller is present, otherwise clicking it has no effect.
     */
    private final Button showFilterWindowButton = new Button(I18nSupport.i18n_str("расширенный.фильтр"));
    
    /**
     * Services come from DefaultService and no template is fixed, so process start stays
     * user-driven.
     */
    public DivisionForSampleTableView(Division division, ResultsManagementService resultsManagementService) {
        super(division, resultsManagementService);
        processManagementService = DefaultService.getProcessManagementService();
        jasperReportManagementService = DefaultService.getJasperReportManagementService();
        defaultStartedProcessTemplate = null;
    }
    
    public DivisionForSampleTableView(Division division, ResultsManagementService resultsManagementService, ProcessManagementService processManagementService, JasperReportManagementService jasperReportManagementService, DivisionManagementService divisionManagementService) {
        super(division, resultsManagementService, processManagementService, divisionManagementService);
        this.processManagementService = processManagementService;
        this.jasperReportManagementService = jasperReportManagementService;
        defaultStartedProcessTemplate = null;
    }
    
    public DivisionForSampleTableView(RegisterControllerInterface registerController, ResultsManagementService resultsManagementService, ProcessManagementService processManagementService, JasperReportManagementService jasperReportManagementService, DivisionManagementService divisionManagementService) {
        super(registerController, resultsManagementService, processManagementService, divisionManagementService);
        this.processManagementService = processManagementService;
        this.jasperReportManagementService = jasperReportManagementService;
        defaultStartedProcessTemplate = null;
        // createCodes is only assigned in attach; attach hides the button again whenever a
        // register controller is present.
        if(createCodes!=null)
            createCodes.setVisible(false);
    }
    
    public DivisionForSampleTableView(RegisterControllerInterface registerController, ResultsManagementService resultsManagementService) {
        super(registerController, resultsManagementService);
        processManagementService = DefaultService.getProcessManagementService();
        jasperReportManagementService = DefaultService.getJasperReportManagementService();
        defaultStartedProcessTemplate = null;
        if(createCodes!=null)
            createCodes.setVisible(false);
    }
    
    public DivisionForSampleTableView(Division division, ResultsManagementService resultsManagementService, ProcessTemplate processTemplate, ProcessManagementService processManagementService, JasperReportManagementService jasperReportManagementService, DivisionManagementService divisionManagementService) {
        super(division, resultsManagementService, processManagementService, divisionManagementService);
        this.processManagementService = processManagementService;
        this.jasperReportManagementService = jasperReportManagementService;
        // Constructors with a template store it both as the fixed default and, through init, as
        // the preselected template.
        defaultStartedProcessTemplate = processTemplate;
        init(processTemplate);
    }
    
    /**
     * Also registers an observer: when it fires with a DivisionTask, that task becomes
     * predefinedTask and a programmatic click on startProcess starts the process for it.
     * startProcess is created in attach, so the observer relies on the view being attached.
     */
    public void init(ProcessTemplate processTemplate) {
        preselectedProcessTemplate = processTemplate;
        this.setStartProcessObserver((observable, arg) -> {
            predefinedTask = (DivisionTask) arg;
            startProcess.click();
        });
    }
    
    public DivisionForSampleTableView(Division division, ResultsManagementService resultsManagementService, ProcessTemplate processTemplate) {
        super(division, resultsManagementService);
        processManagementService = DefaultService.getProcessManagementService();
        jasperReportManagementService = DefaultService.getJasperReportManagementService();
        defaultStartedProcessTemplate = processTemplate;
        init(processTemplate);
    }
    
    @Override
    public void attach() {
        // The register flag is set before super.attach runs, so the superclass has it during its
        // own attach.
        super.setRegister(true);
        super.attach();
        // The user is read from the session on each attach; dublicate, startProcessInstance and
        // showProcess use it.
        masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        dublicateButton = new Button("Дублировать");
        dublicateButton.setId("dublicate_button_id");
        dublicateButton.setIcon(FontAwesome.COPY);
        startProcess = new Button("Запустить процесс");
        startProcess.setIcon(FontAwesome.PLAY);
        generateList = new Button("Отчет");
        pdfDownload = new Button("DOC");
        xlsDownload = new Button("XLS");
        createCodes = new Button("Маркировки");
        createCodes.setIcon(VaadinIcons.BARCODE);
        createCodes.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnCreateCode());
        // Hidden first and then shown according to dublicateButtonIsVisible, so an
        // enableDublicateButton call made before attach takes effect here.
        dublicateButton.setVisible(false);
        Button showRegisterDescription = new Button("Информация о реестре");
        showRegisterDescription.setId("showRegisterDescriptionId");
        showRegisterDescription.addClickListener((Button.ClickListener & Serializable) clickEvent -> showRegisterDescription());
        spreadsheet = new Spreadsheet();
        window = new Window("excel", spreadsheet);
        showFilterWindowButton.setId("showFilterWindowButtonId");
        // Every action button goes into the superclass's selector layout; the report button gets
        // expand ratio 1 so it takes the spare width.
        pointSelectorLayout.addComponents(dublicateButton, startProcess, generateList, showFilterWindowButton, pdfDownload, xlsDownload, createCodes);
        if(register!=null && register.getPathToDescription()!=null && !register.getPathToDescription().isEmpty())
            pointSelectorLayout.addComponents(showRegisterDescription);
        pointSelectorLayout.setExpandRatio(generateList, 1);
        dublicateButton.setVisible(dublicateButtonIsVisible);
        // With a register controller the table ids are process instances (see getDivisionTask), so
        // the codes button is hidden and the extended filter opens a TableFilter over mainTable in
        // a modal window sized 60% by 60%.
        if(getRegisterController()!=null){
            if(createCodes!=null)
                createCodes.setVisible(false);
            showFilterWindowButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                if(getRegisterController()!=null){
                    TableFilter tableFilter = new TableFilter(mainTable, getRegisterController());
                    tableFilter.createFilters();
                    Window window = new Window("Выберите и примените фильтры");
                    window.setModal(true);
                    window.center();
                    VerticalLayout content = new VerticalLayout();
                    content.setSizeFull();
                    content.setMargin(true);
                    content.addComponent(tableFilter);
                    content.setSpacing(true);
                    window.setWidth(60, Sizeable.Unit.PERCENTAGE);
                    window.setHeight(60, Sizeable.Unit.PERCENTAGE);
                    window.setContent(content);
                    getUI().addWindow(window);
                }   
            });
        }
        dublicateButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> dublicate());
        
        startProcess.addClickListener((Button.ClickListener & Serializable) clickEvent -> startProcessButtonPress());
        
        // Opens whatever spreadsheet is current; the button stays disabled until
        // generateReportAndShow has loaded a generated XLS into it.
        xlsDownload.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> {
            window.setHeight("80%");
            window.setWidth("80%");
            getUI().addWindow(window);
            spreadsheet.setSizeFull();
            window.setModal(true);
        });
        
        // Reports need a selected task; whether it has a process is checked later in
        // clickToGenerateList and generateReportAndShow.
        generateList.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            DivisionTask divisionTask = getDivisionTask();
            if (divisionTask == null) {
                Notification.show("Выберите элемент");
                return;
            }
            clickToGenerateList(divisionTask);
        });
        // Downloads start disabled and are disabled again on every item click, so they serve only
        // a report generated after the last click.
        blockDownloadButtons();
        // Every existing item click listener, including any the superclass registered, is removed
        // before this view's own are added; the listener collection is copied first so removing
        // does not disturb the iteration.
        new ArrayList<>(mainTable.getListeners(ItemClickEvent.ItemClickListener.class)).forEach(ev -> {
            if (ev instanceof ItemClickEvent.ItemClickListener) {
                mainTable.removeItemClickListener((ItemClickEvent.ItemClickListener) ev);
            }
        });
        mainTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> blockDownloadButtons());
        // The item id is read as a Long, matching getDivisionTask. A double click opens the report
        // only while the report button is visible, and any task with a process also gets its
        // process view opened under the table.
        mainTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            mainTable.setHeight("98%");
            DivisionTask divisionTask = getDivisionTask((Long) itemClickEvent.getItemId());
            if (divisionTask != null) {
                if (itemClickEvent.isDoubleClick() && generateList != null && generateList.isVisible()) {
                    clickToGenerateList(divisionTask);
                }
                
                if (divisionTask.getProcess() != null) {
                    showProcess(divisionTask);
                }
                
            }
        });
        // A fixed template or a register controller means processes are not started from this bar,
        // so the start button, template selector line and join control are hidden.
        if (defaultStartedProcessTemplate != null || getRegisterController() != null) {
            startProcess.setVisible(false);
            pointSelectorLine.setVisible(false);
            join.setVisible(false);
            if (pointSelectorLayout.getComponentCount() == 0) { //если больше безе других кнопок то убираем
                pointSelectorLayout.setVisible(false);
            }
            
        };
        
        // The show-process button exists only if addShowInstanceButton was called before attach;
        // the supplied function builds the window, which is then made modal at 90% of the page.
        if (instanceVoidFunction != null) {
            Button showProcess = new Button("Показать процесс");
            pointSelectorLayout.addComponent(showProcess);
            showProcess.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                DivisionTask divisionTask = getDivisionTask();
                if (divisionTask == null || divisionTask.getProcess() == null) {
                    Notification.show("Невозможно отобразить");
                } else {
                    Window window = instanceVoidFunction.apply(divisionTask.getProcess());
                    window.setCaption("_");
                    window.setModal(true);
                    window.setWidth("90%");
                    window.setHeight("90%");
                    getUI().addWindow(window);
                }
            });
        }
        
    }
    
    /**
     * Shows the process for the clicked task in the lower half of the split panel: a
     * running-process view with its own single-thread executor, plus an action-plan tab when a
     * CapaGrid bean can be taken from the application context. If that lookup throws, only an
     * error is logged and the tab is left out. The close button removes the panel and moves the
     * split to 98%, giving the table nearly the whole height again.
     */
    private void showProcess(DivisionTask divisionTask) {
        UIRunningProcessView uiRunningProcessView = new UIRunningProcessView();
        uiRunningProcessView.setApplicationContext(DefaultService.getApplicationContext());
        uiRunningProcessView.setProcessInstance(divisionTask.getProcess(), Executors.newSingleThreadExecutor());
        
        TabSheet tabSheet = new TabSheet();
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        horizontalLayout.setSpacing(true);
        horizontalLayout.setWidth("100%");
        Button closeButton = new Button();
        closeButton.setId("closeShowProcess");
        closeButton.setIcon(VaadinIcons.CLOSE);
        horizontalLayout.addComponent(tabSheet);
        tabSheet.addTab(uiRunningProcessView, "Процесс");
        try {
            CapaGrid capaGrid = DefaultService.getApplicationContext().getBean(CapaGrid.class);
            capaGrid.setSizeFull();
            capaGrid.setMasterUser(masterUser);
            capaGrid.setProcessInstance(divisionTask.getProcess());
            tabSheet.addTab(capaGrid, I18nSupport.i18n_str("план.действий"));
        } catch (Exception exception) {
            logger.error("no context");
        }
        
        horizontalLayout.addComponent(closeButton);
        horizontalLayout.setExpandRatio(tabSheet, 1);
        horizontalLayout.setComponentAlignment(closeButton, Alignment.TOP_RIGHT);
        // masterUser is set in attach, which has to run before this; a null user here would throw.
        uiRunningProcessView.setBlocked(!masterUser.getAbsoluteSuperUser()); //блокируем если не разработчик
        verticalSplitPanelDTV.setSecondComponent(horizontalLayout);
        verticalSplitPanelDTV.setSplitPosition(50, Sizeable.Unit.PERCENTAGE);
        closeButton.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> {
            verticalSplitPanelDTV.removeComponent(horizontalLayout);
            verticalSplitPanelDTV.setSplitPosition(98, Sizeable.Unit.PERCENTAGE);
        });
    }
    
    /**
     * Метод предназаначен для отображения сведений о реестре
     */
    private void showRegisterDescription() {
        Window window = new Window();
        window.setCaption("Описание реестра");
        Label label = new Label();
        label.setContentMode(ContentMode.HTML);
        // The description is read from the register's file and rendered as HTML, so markup in the
        // file is interpreted rather than shown as text.
        label.setValue(RegisterEditor.readDescriptionFromFile(register).toString());
        label.setSizeFull();
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponent(label);
        verticalLayout.setMargin(true);
        window.setModal(true);
        window.center();
        window.setWidth(70, Sizeable.Unit.PERCENTAGE);
        window.setHeight(60, Sizeable.Unit.PERCENTAGE);
        window.setContent(verticalLayout);
        getUI().addWindow(window);
    }
    
    /**
     * Builds a modal window with one code row for the selected task, followed by a row for every
     * other task of its process. Each row uses the task's division name, so a task without a
     * division is rejected; tasks built by the register-controller path in getDivisionTask set
     * only a process.
     */
    private void clickOnCreateCode() {
        DivisionTask divisionTask = getDivisionTask();
        if (divisionTask == null) {
            Notification.show("Выберите элемент из таблицы");
            return;
        }
        if (divisionTask.getDivision() == null) {
            Notification.show("Невозможно сгенерировать маркировку для данного элемента");
            return;
        }
        // content must be set before addDivisionTask runs, because each row is appended to it.
        content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        Window window = new Window("Связанные с данным элементом коды", new Panel(content));
        addDivisionTask(divisionTask);
        if (divisionTask.getProcess() != null) {
            // Other tasks are compared with equals, so the selected task is not listed twice.
            divisionTask.getProcess().getTasks().stream().filter(di -> !di.equals(divisionTask)).forEach(this::addDivisionTask);
        }
        
        window.setModal(true);
        getUI().addWindow(window);
    }
    
    /**
     * The image and the print popup both use the dynamic code URL built from the task id; for task
     * 42 that is /dynamic/division_task_code/code42. The print button opens it in a resizable 400
     * by 200 browser window.
     */
    private void addDivisionTask(DivisionTask divisionTask) {
        Image image = new Image(divisionTask.getDivision().getName());
        image.setSource(new ExternalResource("/dynamic/division_task_code/code" + divisionTask.getId() + "."));
        Button print = new Button("Печать");
        
        String navigationState = "/dynamic/division_task_code/code" + divisionTask.getId() + ".";
        logger.debug(navigationState);
        
        BrowserWindowOpener opener = new BrowserWindowOpener(navigationState);
        opener.setFeatures("height=200,width=400,resizable");
        // Bind it to a button
        opener.extend(print);
        
        Button joinCodeButton = new Button("Привязать к коду");
        HorizontalLayout row = new HorizontalLayout(image, new VerticalLayout(print, joinCodeButton));
        
        // Binding looks up an existing generated code by the typed text; unknown text only shows a
        // notice and leaves the window open. A found code is assigned to this task, its resource
        // installation link is cleared, and it is saved before the window closes.
        joinCodeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            TextField enterCode = new TextField("Код");
            Button button = new Button("Привязать");
            Window codeWindow = new Window("Введите код", new HorizontalLayout(enterCode, button));
            getUI().addWindow(codeWindow);
            codeWindow.setModal(true);
            button.addClickListener((Button.ClickListener & Serializable) cl -> {
                GeneratedCode generatedCode = processManagementService.findByString(enterCode.getValue());
                if (generatedCode == null) {
                    Notification.show("Не найден код");
                    return;
                }
                generatedCode.setDivisionTask(divisionTask);
                generatedCode.setResourceInstallation(null);
                processManagementService.save(generatedCode);
                Notification.show("Успешно установлено");
                codeWindow.close();
            });
        });
        row.setSpacing(true);
        content.addComponent(row);
    }
    
    /**
     * Duplication runs only after confirmation, through the service with the current user passed
     * along, and the table is redrawn so the copy appears.
     */
    private void dublicate() {
        DivisionTask task = getDivisionTask();
        if (task == null) {
            Notification.show("Не выбран элемент из списка");
            return;
        }
        Button.ClickListener confirmClick = (Button.ClickListener & Serializable) clickEvent -> {
            processManagementService.dublicate(task, masterUser);
            redrawTable();
            Notification.show("Успешно продублировано");
        };
        String messageToConfirm = "Подтвердите дублирование записи";
        Window confirmWindow = new ConfirmWindow(messageToConfirm, confirmClick);
        getUI().addWindow(confirmWindow);
        
    }
    
    /**
     * Starts a process for the selected or predefined task. The task is rejected if it already has
     * a process or if any required point has no result.
     */
    private void startProcessButtonPress() {
        ProcessTemplate processTemplate1;
        if (preselectedProcessTemplate != null) {
            processTemplate1 = preselectedProcessTemplate;
        } else {
            processTemplate1 = pointSelectorLine.getProcessTemplate();
        }
        DivisionTask task = getDivisionTask();
        // predefinedTask is cleared right after the lookup, so later lookups use the table
        // selection again.
        predefinedTask = null;
        //проверки достоверности
        if (task == null) {
            Notification.show("Не выбран элемент из списка");
            return;
        }
        if (task.getProcess() != null) {
            Notification.show("Для данного элемента списка уже есть процесс");
            return;
        }
        //есть ли заполненные точки у элемента
        ArrayList<Point> obligatoryPoints = task.getDivision().getPoints().stream()
                .filter(point -> !point.getStashed())
                .filter(point -> !point.getOptionalToFill())
                .collect(Collectors.toCollection(ArrayList::new));
        for (DesktopSweepPointV2 desktopSweepPointV2 : task.getTaskResults()) {
            obligatoryPoints.remove(desktopSweepPointV2.getParentPoint());
        }
        if (!obligatoryPoints.isEmpty()) {
            Notification.show("Для записи не заполнены обязательные поля " + obligatoryPoints.stream().map(Point::getName).collect(Collectors.joining(", ")));
            return;
        }
        //инициируем процесс
        if(preselectedProcessTemplate==null){
            VerticalLayout verticalLayout = new VerticalLayout();
            Panel content = new Panel(verticalLayout);
            Window window = new Window("Уведомление о запуске нового процесса", content);
            verticalLayout.setMargin(true);
            verticalLayout.setSpacing(true);
            GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
            verticalLayout.addComponent(groupedPointSelectorLine);
            Button confirmationButton = new Button("Подтвердить создание процесса");
            verticalLayout.addComponent(confirmationButton);
            confirmationButton.addClickListener((Button.ClickListener & Serializable) clickEve -> {
                ProcessTemplate processTemplate = groupedPointSelectorLine.getProcessTemplate();
                if(processTemplate==null){
                    Notification.show("Выберите шаблон процесса");
                    return;
                }
                Label check = new Label("ДАННОЕ ДЕЙСТВИЕ НЕОБРАТИМО, ВНИМАТЕЛЬНО ПРОВЕРЬТЕ");
                check.setStyleName("backColorRed");
                VerticalLayout verticalLay = new VerticalLayout(
                        new Label(String.format("Вы хотите запустить процесс %s", processTemplate.getName())),
                        check);
                TextField hasControlPointField = new TextField("Для данного процесса необходим ввод контрольной точки");
                Boolean hasControlPoint = processTemplate.getHasControlPoint();
                if (hasControlPoint) {
                    verticalLay.addComponent(hasControlPointField);
                }
                if(processTemplate.getImportantNotes()!=null)
                    verticalLay.addComponent(new Label(processTemplate.getImportantNotes()));
                verticalLay.setMargin(true);
                verticalLay.setSpacing(true);
                Window confirmationWindow = new Window("Данное действие необратимо", new Panel(verticalLay));
                task.getDivision().getPoints().stream()
                        .filter(point -> !point.getStashed())
                        .sorted(Comparator.comparingInt(Point::getOrderInDivision))
                        .forEach(point -> verticalLay.addComponent(new Label(String.format("%s:%s", point.getName(), getPointResult(task, point, new ArrayList<>())))));
                Button accept = new Button("Подтвердить");
                Button decline = new Button("Отменить");
                HorizontalLayout horizontalLayout = new HorizontalLayout(accept, decline);
                horizontalLayout.setSpacing(true);
                verticalLay.addComponent(horizontalLayout);
                getUI().addWindow(confirmationWindow);
                confirmationWindow.setModal(true);
                //Отмена создания процесса
                decline.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> confirmationWindow.close());
                // Accept refuses an empty control point when one is required; both windows close
                // only when startProcessInstance succeeds, otherwise they stay open so the input
                // can be changed.
                accept.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> {
                    if(hasControlPoint && hasControlPointField.isEmpty()){
                        Notification.show("Ввод контрольной точки обязателен", Notification.Type.WARNING_MESSAGE);
                        return;
                    }
                    boolean sucsessfullycreated = startProcessInstance(processTemplate, task, hasControlPointField.getValue());
                    if(!sucsessfullycreated){
                        return;
                    }
                    confirmationWindow.close();
                    window.close();
                });
                decline.addStyleName("primary");
                accept.addStyleName("danger");
            });
            getUI().addWindow(window);
            window.setModal(true);
            //если закрылось окно, перерисовываем таблицу чтобы была реакция
            window.addCloseListener((Window.CloseListener & Serializable) clit -> redrawTable());
        }else{
            // With a preselected template the process is created at once, without dialogs or a
            // control point.
            startProcessInstance(processTemplate1, task);
        }
        // These run at once, before any dialog is answered; the redraw that reflects a dialog
        // result comes from the window's close listener.
        predefinedTask = null;
        redrawTable();
    }
    
    private boolean startProcessInstance(ProcessTemplate processTemplate1, DivisionTask task) {
        return startProcessInstance(processTemplate1, task, null);
    }
    
    /**
     * Creates and saves a process instance for the task and returns false when it is rejected,
     * true after saving. The batch number is the free parameter of any result whose point name, in
     * lower case, contains "серия"; otherwise it is the current date and time formatted by the
     * default service.
     */
    private boolean startProcessInstance(ProcessTemplate processTemplate1, DivisionTask task, String controlPoint) {
        ProcessInstance processInstance = new ProcessInstance();
        ProcessTemplate processTemplate = processManagementService.getProcessTemplateById(processTemplate1.getId());
        if (processTemplate == null) {
            Notification.show("Выберите шаблон процесса");
        }
        String batchNumber = task.getTaskResults().stream()
                .filter(taskResult -> taskResult.getParentPoint().getName().toLowerCase().contains("серия"))
                .map(DesktopSweepPointV2::getSelectedFreeParameter)
                .findAny().orElse(DefaultService.getDateTimeFormatClass().format(new Date()));
        List<ProcessInstance> byProcessTemplateAndSerialNumber = processManagementService.findByProcessTemplateAndSerialNumber(processTemplate, batchNumber);
        boolean hasSameBatch = byProcessTemplateAndSerialNumber.size() > 0;
        // Duplicates matter only when the template demands unique serial numbers and instances
        // with this template and batch exist. Without control points that alone rejects; with
        // control points it rejects only when an existing instance has an equal one. A null
        // control point never matches, because instances without one are filtered out and
        // equals(null) is false.
        if (hasSameBatch && processTemplate.getUniqueSerialNumber()) {
            if (!processTemplate.getHasControlPoint()) {
                Notification.show("Данный номер серии уже используется", Notification.Type.WARNING_MESSAGE);
                return false;
            }
            boolean hasSameControlPoint = byProcessTemplateAndSerialNumber.stream()
                    .filter(inst -> inst.getControlPoint() != null)
                    .anyMatch(inst -> inst.getControlPoint().equals(controlPoint));
            if (hasSameControlPoint) {
                Notification.show("Данная контрольная точка уже используется", Notification.Type.WARNING_MESSAGE);
                return false;
            }
        }
        // The creator and the first owner are the current user; the instance is saved before tasks
        // are attached to it.
        processInstance.setTemplate(processTemplate);
        processInstance.setControlPoint(controlPoint);
        processInstance.getOwners().add(masterUser);
        processInstance.setTemplate(processTemplate);
        processInstance.setBatchNumber(batchNumber);
        processInstance.setProcessCreator(masterUser);
        processManagementService.saveProcessInstance(processInstance, masterUser);
        // Each division of the template other than the task's own gets a new empty task; the
        // selected task is attached last, then the instance is updated with all assigned tasks.
        processInstance.getTemplate().getDivisions().stream().filter(division -> !task.getDivision().equals(division)).forEach(division -> {
            DivisionTask divisionTask = new DivisionTask();
            divisionTask.setDivision(division);
            appendDivisionTaskToProcess(processInstance, divisionTask);
        });
        appendDivisionTaskToProcess(processInstance, task);
        processManagementService.update(processInstance);
        Notification.show("Успешно сохранено");
        return true;
    }
    
    /**
     * The task is saved before being linked and again after its process is set and it is added to
     * the instance's assigned tasks.
     */
    private void appendDivisionTaskToProcess(ProcessInstance processInstance, DivisionTask divisionTask) {
        processManagementService.saveDivisionTask(divisionTask);
        divisionTask.setProcess(processInstance);
        processInstance.getAssignedUsers().add(divisionTask);
        processManagementService.saveDivisionTask(divisionTask);
    }
    
    public static String checkUrl(String url) {
        int length = url.length();
        if (length == 0) {
            return url;
        }
        if (url.charAt(length - 1) == '/') {
            url = url.substring(0, length - 1);
        }
        return url;
    }
    
    private void clickToGenerateList(DivisionTask divisionTask) {
        if (standardReportContainers.isEmpty()) {
            if (getUrl() == null) {
                Notification.show("Шаблоны отчетов не настроены");
                return;
            }
            if (divisionTask.getProcess() == null) {
                Notification.show("Не настроен процесс для данного элемента");
                
                return;
            }
            String path = "%s/dynamic/report/proc%d.";
            BrowserFrame browser
                    = new BrowserFrame("Browser",
                    new ExternalResource(String.format(path, checkUrl(getUrl()), divisionTask.getProcess().getId())));
            browser.setSizeFull();
            Window window = new Window("Отчет", browser);
            window.setWidth("80%");
            window.setHeight("80%");
            
            getUI().addWindow(window);
            window.setModal(true);
            return;
        }
        if (standardReportContainers.size() == 1) {
            generateReportAndShow(standardReportContainers.get(0), divisionTask.getProcess());
        } else {
            Notification.show("Не настроен приоритет выбора шаблона, будет выбран первый из списка");
            generateReportAndShow(standardReportContainers.get(0), divisionTask.getProcess());
        }
    }
    
    /**
     * Only disables; the download buttons are enabled again only after generateReportAndShow
     * finishes both exports.
     */
    private void blockDownloadButtons() {
        pdfDownload.setEnabled(false);
        xlsDownload.setEnabled(false);
    }
    
    /**
     * Добавляет функцию, которая при нажатии на кнопку выведет окно, на основе экземпляра процесса. Кнопка не выводится если не задано ни чего. Позволяет отображать сведения о процессе.
     */
    public void addShowInstanceButton(Function<ProcessInstance, Window> instanceVoidFunction) {
        // Must be called before attach, since attach reads the function to decide whether to add
        // the button.
        this.instanceVoidFunction = instanceVoidFunction;
    }
    
    
    /**
     * Compiles the newest template version, fills it over a new JDBC connection with the process
     * id and a running number, and writes a DOCX and an XLS under /tmp. Versions are sorted in
     * descending order, so versions 1, 3, 2 give 3. A missing process or version stops with a
     * notice before anything is compiled.
     */
    private void generateReportAndShow(JasperReportContainer jasperReportContainer, ProcessInstance process) {
        JasperReportVersion report = jasperReportContainer.getReportVersions().stream().sorted((first, second) ->
                second.getReportVersion() - first.getReportVersion()
        ).findFirst().orElse(null);
        
        if (process == null) {
            Notification.show("Для генерации отчета, проба должна быть привязана к процессу");
            return;
        }
        if (report == null) {
            Notification.show("Ошибка отсутствует версия шаблона");
            return;
        }
        
        Connection conn = null;
        try {
            // удаляем старые обработчики кнопки
            new ArrayList<>(pdfDownload.getListeners(Button.ClickListener.class)).forEach(listener -> pdfDownload.removeClickListener((Button.ClickListener) listener));
            
            // The template file is compiled on every call.
            JasperReport jasperReport = JasperCompileManager.compileReport(report.getReportPath());
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("process_instance_id", process.getId());
            // lastId is passed as current_number and then stored incremented: with lastId 5 the
            // report gets 5, the container saves 6, and the file names start with 6. The increment
            // is saved before the connection opens, so it is kept even if filling fails.
            Long lastId = jasperReportContainer.getLastId();
            parameters.put("current_number", lastId);
            jasperReportContainer.setLastId(++lastId);
            jasperReportManagementService.save(jasperReportContainer);
            try
            {
                // Uses HibernateUtil's URL and credentials; if opening fails the stack trace is
                // printed and the method returns with nothing exported.
                conn = DriverManager.getConnection(HibernateUtil.url, HibernateUtil.username, HibernateUtil.password);
            } catch (SQLException e)
            {
                e.printStackTrace();
            }
            if(conn == null){
                return;
            }
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, conn);
            //меняем кодировку
            final JRDesignStyle normalStyle = new JRDesignStyle();
            normalStyle.setDefault(true);
            normalStyle.setPdfEncoding("Cp1251");
            jasperPrint.setDefaultStyle(normalStyle);
            jasperPrint.getStylesList().forEach(jrStyle -> jrStyle.setPdfEncoding("Cp1251"));
            reportFileName = "" + lastId + "_" + new Date().getTime() + "report.docx";
            destFileName = "/tmp/" + reportFileName;
            JRDocxExporter exporter = new JRDocxExporter();
            exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
            
            exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(destFileName));
            exporter.exportReport();
            
            JRXlsExporter xlsExporter = new JRXlsExporter();
            xlsExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
            String fileName = "/tmp/" + lastId + "_" + new Date().getTime() + "report.xls";
            xlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(fileName));
            
            SimpleXlsReportConfiguration xlsReportConfiguration = new SimpleXlsReportConfiguration();
            // XLS output keeps all pages on one sheet, removes empty space between rows, leaves
            // cell types undetected and does not force a white page background.
            xlsReportConfiguration.setOnePagePerSheet(false);
            xlsReportConfiguration.setRemoveEmptySpaceBetweenRows(true);
            xlsReportConfiguration.setDetectCellType(false);
            xlsReportConfiguration.setWhitePageBackground(false);
            xlsExporter.setConfiguration(xlsReportConfiguration);
            
            xlsExporter.exportReport();
            
            Notification.show("Успешно сгенерировано");
            // The DOC button gets a downloader for the DOCX just written, both download buttons
            // are enabled, and the XLS window now shows the new spreadsheet.
            FileDownloader fileDownloader = new FileDownloader(createPdfResource());
            fileDownloader.extend(pdfDownload);
            pdfDownload.setEnabled(true);
            xlsDownload.setEnabled(true);
            spreadsheet = new Spreadsheet(new File(fileName));
            window.setContent(spreadsheet);
        }
        catch (JRException | IOException e) {
            // On JRException or IOException the trace is printed and the download buttons are not
            // enabled; the connection is still closed in finally.
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try
                {
                    conn.close();
                } catch (SQLException e)
                {
                    logger.error("error during connection close  ", e);
                }
            }
        }
    }
    
    /**
     * The stream is built at download time: it copies the file named by destFileName into memory
     * in 1024-byte chunks and serves it under the file name current when the resource was created.
     * If reading fails the error is printed and whatever was read so far, possibly nothing, is
     * served.
     */
    private Resource createPdfResource() {
        return new StreamResource((StreamResource.StreamSource & Serializable) () -> {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try (FileInputStream fileInputStream = new FileInputStream(destFileName)) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = fileInputStream.read(buffer)) > 0)
                    byteArrayOutputStream.write(buffer, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        }, reportFileName);
    }
    
    /**
     * Позволяет добавить шаблоны отчетов, которые будут отображаться на кнопке
     */
    public void addStandardReportContainers(Collection<JasperReportContainer> containers) {
        // Containers are appended, so repeated calls accumulate and duplicates are kept.
        standardReportContainers.addAll(containers);
    }
    
    private DivisionTask getDivisionTask() {
        // The selected table value is taken as a Long id; it is null when nothing is selected.
        Long divisionTaskId = (Long) mainTable.getValue();
        return getDivisionTask(divisionTaskId);
    }
    
    /**
     * A non-null predefinedTask always wins over the given id, so while it is set every lookup
     * (selection, item click, button) returns that task. It is cleared by
     * startProcessButtonPress as soon as the task has been read.
     */
    private DivisionTask getDivisionTask(Long divisionTaskId) {
        if (predefinedTask != null) {
            return predefinedTask;
        }
        if (divisionTaskId == null) {
            return null;
        }
        // With a register controller the id is a process instance id; the returned task is a new
        // object that holds only that process.
        if(getRegisterController()!=null){
            ProcessInstance processInstance = processManagementService.getById(divisionTaskId.intValue());
            DivisionTask divisionTask = new DivisionTask();
            divisionTask.setProcess(processInstance);
            return divisionTask;
        }
        if (predefinedTask == null) {
            return processManagementService.getDivisionTask(divisionTaskId);
        }
        return predefinedTask;
    }
    
    public void setPreselectedProcessTemplate(ProcessTemplate preselectedProcessTemplate) {
        this.preselectedProcessTemplate = preselectedProcessTemplate;
        // pointSelectorLine has to exist already; hiding it leaves the fixed template as the only
        // source.
        pointSelectorLine.setVisible(false);
    }
    
    public void enableDublicateButton() {
        // Works before or after attach: the flag is read in attach, and an existing button is
        // shown at once.
        dublicateButtonIsVisible = true;
        if (dublicateButton != null) {
            dublicateButton.setVisible(true);
        }
    }
    
    public void setRegister(Register register) {
        // Read in attach for the description button and in showRegisterDescription.
        this.register = register;
    }
}
