package ru.selreria.odgassist.v3;

import com.vaadin.annotations.Theme;
import com.vaadin.data.Item;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.assist.process_tester.view.ProcessTemplateTrialPropertiesGrid;
import ru.od.deviation_control.services.odg_components.AutomateRegisterView;
import ru.od.deviation_control.services.odg_components.RegistersViewForAdmin;
import ru.od.deviation_control.services.odg_components.RoleCleanerViewForAdmin;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.deviation_control.services.services_Interface.FMECARatingService;
import ru.od.jsmenu.firjs.JsTreeMenu;
import ru.od.odg_assist.resource_type_process_ui.administrator.DivisionResourcesSetUpView;
import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.LoginActionType;
import ru.selreria.odgassist.model.MenuGroupProperty;
import ru.selreria.odgassist.model.SessionLoginInfo;
import ru.selreria.odgassist.model.VaadinSessionInformation;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.register.AutomateRegister;
import ru.selreria.odgassist.model.register.AutomateRegisterController;
import ru.selreria.odgassist.model.register.DirectSQLRegisterController;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterController;
import ru.selreria.odgassist.model.register.RegisterControllerInterface;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.role_navigation_settings.CustomViewMenuItemFromGroup;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.ui.Dashboard;
import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.SessionInformation;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.model.ui.TableElementSettings;
import ru.selreria.odgassist.model.ui_elements.consolidate_results.ResultSetUp;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.service.ResultSetUpService;
import ru.selreria.odgassist.service.ViewService;
import ru.selreria.odgassist.service.spring_implementation.SpringAuditTrailService;
import ru.selreria.odgassist.service.spring_implementation.repository.DashboardRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.RoleViewCleanerRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SessionInformationRepository;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.DivisionForSampleTableView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.gantt.ProcessInstanceGanttChart;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorGroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupPointPickUpTreeOpenType;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.DivisionEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.GroupEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.Word365HotseatEditor;
import ru.selreria.odgassist.v3.components.inventory.InventoryTask.InventoryTaskBrowse;
import ru.selreria.odgassist.v3.components.specification_components.MixtureView;
import ru.selreria.odgassist.v3.components.specification_components.SpecificationControlPanel;
import ru.selreria.odgassist.v3.components.study.AcademicPerformanceView;
import ru.selreria.odgassist.v3.components.study.StudyControlImpl;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.selreria.odgassist.v3.support.SupportView;
import ru.selreria.odgassist.v3.view.AuditTrailComponent;
import ru.selreria.odgassist.v3.view.DelegateDivisionTaskWindow;
import ru.selreria.odgassist.v3.view.FastPointDeviationsView;
import ru.selreria.odgassist.v3.view.FastPointHistoryView;
import ru.selreria.odgassist.v3.view.MnemoStaticView;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.ProcessGanttSetUpWrapper;
import ru.selreria.odgassist.v3.view.ProcessInstanceStopView;
import ru.selreria.odgassist.v3.view.administrator.AutoRegisterGeneratorView;
import ru.selreria.odgassist.v3.view.administrator.DivisionEditorView;
import ru.selreria.odgassist.v3.view.administrator.FormulaView;
import ru.selreria.odgassist.v3.view.administrator.MasterUserRoleAssignmentWindow;
import ru.selreria.odgassist.v3.view.administrator.MasterUserView;
import ru.selreria.odgassist.v3.view.administrator.MenuGroupPropertyEditor;
import ru.selreria.odgassist.v3.view.administrator.MenuGroupPropertyView;
import ru.selreria.odgassist.v3.view.administrator.ProcessStarterViewAdministration;
import ru.selreria.odgassist.v3.view.administrator.SpreadSheetTester;
import ru.selreria.odgassist.v3.view.administrator.TableViewSettings;
import ru.selreria.odgassist.v3.view.administrator.custom_notification.CustomNotificationBrowse;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.VisualProcessTemplatesList;
import ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation.VJEditorView;
import ru.selreria.odgassist.v3.view.codes_and_track.CodeGeneratorComponent;
import ru.selreria.odgassist.v3.view.codes_and_track.TrackView;
import ru.selreria.odgassist.v3.view.division_tasks_components.DivisionTaskBrowse;
import ru.selreria.odgassist.v3.view.division_tasks_components.DivisionTaskCheckTreeTable;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.documentation.implementation.PrintControlDocumentsRegister;
import ru.selreria.odgassist.v3.view.enums.ProcessViewEnum;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaFieldedGrid;
import ru.selreria.odgassist.v3.view.fomalized_register.CorrectionsFieldedGrid;
import ru.selreria.odgassist.v3.view.fomalized_register.RiskFieldedGrid;
import ru.selreria.odgassist.v3.view.plots.BlocksSetUp;
import ru.selreria.odgassist.v3.view.process_control.editable.AllProcessView;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.selreria.odgassist.v3.view.process_control.editable.ProcessControllDashBoard;
import ru.selreria.odgassist.v3.view.process_control.editable.UserLoadListView;
import ru.selreria.odgassist.v3.view.resource_view.ConsolidateResourceView;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;
import ru.selreria.odgassist.v3.view.resource_view.ResourceToPointSetUp;
import ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationsToRemoveBrowse;
import ru.selreria.odgassist.v3.view.resource_view.purity.PurityBrowse;
import ru.selreria.odgassist.v3.view.resource_view.storage_condition.StorageConditionBrowse;
import ru.selreria.odgassist.v3.view.sticker.ResourceStickerBrowse;
import ru.selreria.odgassist.v3.view.sticker.sticker_line.StickerLinesSettingsBrowse;
import ru.selreria.shewhart_chart.StewhartChartUI;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Spring keeps one instance per Vaadin UI because of UIScope, so the tree, tab sheet, task queues
 * and poll executor here belong to a single UI and are not shared between browser tabs.
 */
@SpringView(name = MainView.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class MainView extends CustomComponent implements View, TaskChangeListener {

    /**
     * The empty view name makes this the navigator's default view, shown when the URL has no view
     * fragment.
     */
    public static final String NAME = "";
    private static final Logger logger = LoggerFactory.getLogger(MainView.class);
    /**
     * These translated labels double as tree item ids: clickOnItemId compares the clicked id with
     * the same strings, so each label must differ from every other menu label, or one entry would
     * open another's screen.
     */
    private static final String settingsName = I18nSupport.i18n_str("control_panel");
    private static final String basicHierarchyName = I18nSupport.i18n_str("basic.hierarchy");
    private static final String customNotificationMenu = I18nSupport.i18n_str("настройка.оповещения");
    public static final String ADD_PARAMETER = I18nSupport.i18n_str("добавление.параметров");
    public static final String BASIC_ROLE = I18nSupport.i18n_str("базовая.роль");
    /**
     * These three static fields are shared by every instance in the JVM and are written only
     * through the static setters below, so a value set from one user's UI is seen by all of them.
     */
    public static String capaEndProcessId;
    public static String capaChangeDueDateProcessId;
    public static String capaPlanEndProcessId;
    private final Button helpButton = new Button(I18nSupport.i18n_str("video.help"));
    private final Button notifySupport = new Button(I18nSupport.i18n_str("связаться.с.поддержкой"));
    private String myProcesses = I18nSupport.i18n_str("my.open.processes");
    /**
     * Menu entries that are MenuWrapper objects rather than strings; processRoleViewCleaner and
     * clickOnItemId match them by getName, because their toString can include a count that changes
     * after attach.
     */
    MenuWrapper myProcessesWrapper = new MenuWrapper();
    MenuWrapper myTasks = new MenuWrapper();
    private final String divisionTasksCheckMenuName = I18nSupport.i18n_str("ожидает.подтверждения");
    MenuWrapper divisionTasksCheck = new MenuWrapper();
    private final String allUserDivisionTasksMenuName = I18nSupport.i18n_str("все.задачи");
    MenuWrapper allUserDivisionTasks = new MenuWrapper();
    private final String processStop = I18nSupport.i18n_str("process.stop");
    private final String processesMenuElement = I18nSupport.i18n_str("processes");
    private final String processList = I18nSupport.i18n_str("process.list");
    private final String processControlDashBoard = I18nSupport.i18n_str("my.process.control");
    private final String processStart = I18nSupport.i18n_str("process.start");
    private final String printControl = I18nSupport.i18n_str("print.control");
    private final String automaticallyCollectedLabel = I18nSupport.i18n_str("raw.hard.data");
    private final String mnemoLabel = I18nSupport.i18n_str("mnemoschematics");
    private final String usersLabel = I18nSupport.i18n_str("users");
    private final String fastPointDeviationsViewLabel = I18nSupport.i18n_str("machine.data.deviations");
    private final String valuesAndPlotsLabel = I18nSupport.i18n_str("значения.и.графики");
    private final String resourceDashBoard = I18nSupport.i18n_str("управление.ресурсами");
    private final String resourceStatistics = I18nSupport.i18n_str("статистика.ресурсов");
    private final String productionCards = I18nSupport.i18n_str("карты.приготовления");
    private final String methodology = I18nSupport.i18n_str("методики");
    private final String inventory = I18nSupport.i18n_str("инвентаризация");
    private final String resourceUtilization = "Утилизация ресурсов";
    private final String purityBrowse = I18nSupport.i18n_str("степени.чистоты");
    private final String storageCondition = I18nSupport.i18n_str("условия.хранения");
    private final String stickerBrowse = I18nSupport.i18n_str("настройка.этикеток");
    private final String stickerLinesSettingsEdit = "Настройка текста этикеток";
    private final String resourceTuning = I18nSupport.i18n_str("настроика.ресурсов");
    public final String analysis = I18nSupport.i18n_str("аналитика");
    private final String blockSetup = I18nSupport.i18n_str("параметры.аналитики");
    private final String stewhartMaps = I18nSupport.i18n_str("карты.шухарта");
    private final String excel = "Excel";
    private final String blockReportsEdit = I18nSupport.i18n_str("блочные.отчеты");
    private final String reportSerUpLabel = I18nSupport.i18n_str("настроика.отчетов");
    private final VJEditorView vjEditorView = new VJEditorView();
    private final String reportAdministrating = I18nSupport.i18n_str("настроика.js.отчетов");
    private final String study = I18nSupport.i18n_str("обучение");
    private final String academicPerformance = I18nSupport.i18n_str("обучение.статистика");
    private final String trendMaps = I18nSupport.i18n_str("карты.трендов");
    private final String sampleRegistration = I18nSupport.i18n_str("регистрация.образцов");
    private final ApplicationContext applicationContext;
    /**
     * The notification grid under the menu; fillTaskGrid replaces its data source on every call
     * rather than editing rows in place.
     */
    private final Grid taskGrid = new Grid();
    private final MasterUserRepository masterUserRepository;
    private final DashboardRepository dashboardRepository;
    private final RegistersViewForAdmin registerEditorsView;
    private final AutomateRegisterView automateRegisterView;
    private final RoleCleanerViewForAdmin roleCleanerViewForAdmin;
    private final MenuGroupPropertyView menuGroupPropertyView;
    private final String processTemplateTrialing = I18nSupport.i18n_str("тестирование.шаблонов");
    private final String formulaSetupLabel = I18nSupport.i18n_str("настроика.рецептов");
    private final String registrSetUpLabel = I18nSupport.i18n_str("настроика.реестров");
    private final String automateRegistrSetUpLabel = I18nSupport.i18n_str("настроика.авт.реестров");
    private final String roleViewCleanerLabel = I18nSupport.i18n_str("настроика.ролеи");
    private final String viewSetUpLabel = I18nSupport.i18n_str("настроики.быстрого.запуска.процессов");
    private final String takeSetUpLabel = I18nSupport.i18n_str("настроика.таблиц.меню");
    private final String menuPropertyLabel = I18nSupport.i18n_str("настроика.групп.меню");
    /**
     * Filled by the change callbacks, which can run outside the UI lock, and drained by
     * pollRoutine inside UI access; the concurrent queue lets both sides work without extra
     * locking.
     */
    private final Queue<DivisionTask> notifyDivisionTasks = new ConcurrentLinkedQueue<>();
    private final Queue<InventoryTask> notifyInventoryTasks = new ConcurrentLinkedQueue<>();
    /**
     * A concurrent set relying on DivisionTask equality, so listener threads and the UI thread
     * can use it without locking.
     */
    private final Set<DivisionTask> doubleCheckDivisionTasks = ConcurrentHashMap.newKeySet();
    /**
     * Set by addNotification when the notification list changes; pollRoutine clears it with
     * getAndSet, so the grid is rebuilt once per poll however many tasks arrived in between.
     */
    private final AtomicBoolean updateGrid = new AtomicBoolean(false);
    private final String specification = I18nSupport.i18n_str("спецификации");
    private final String mixtures = I18nSupport.i18n_str("препараты");
    private final String importLabel = I18nSupport.i18n_str("импортирование");
    private final String mySlaves = I18nSupport.i18n_str("мои.подчиненные");
    private final String createCodes = I18nSupport.i18n_str("создание.маркировки");
    private final String trackAndTrace = I18nSupport.i18n_str("tracktrace");
    private final String markirs = I18nSupport.i18n_str("маркировки");
    private final String autoRegisteGenerator = "Автоматическое создание реестра";
    /**
     * True while the left menu pane is shown at 20 percent; setReducedView flips it on every call.
     */
    private boolean fullView;
    /**
     * Tasks listed in the notification grid, most recent first. addNotification and
     * navigateToTaskAndRemoveFromClick modify it while holding this object's monitor, and
     * fillTaskGrid takes its snapshot under the same monitor; attach replaces the whole list.
     */
    List<DivisionTask> viewTaskList = new ArrayList<>();
    /**
     * Injected by field after construction, so it is still null while the constructor and instance
     * initializers run; the lambdas that use it read it only when a click or poll happens.
     */
    @Autowired
    private SessionTimeController sessionTimeController;
    private Label text = new Label();
    private TextField fastNavigation = new TextField();
    /**
     * The menu tree. Its item ids are of mixed types (label strings, MenuWrapper, domain objects,
     * beans), and each caption comes from the id's toString.
     */
    private Tree tree = new Tree();
    /**
     * Alias of the layout that holds the image; cleanView and the logout button empty it.
     */
    private HorizontalLayout hl2;
    /**
     * Null until attach resolves the user; setHeader and clickOnItemId dereference it, so they
     * must not run before attach.
     */
    private MasterUser currentUser;
    private String reports = I18nSupport.i18n_str("табличные.результаты");
    private HorizontalSplitPanel horizontalSplitPanel;
    /**
     * Count of new tasks shown in the header; setNewTaskNumber raises it and resetNewTaskNumber
     * sets it back to zero when My tasks is opened.
     */
    private int currentNumber = 0;
    /**
     * Each of these view fields holds the last instance opened from the menu; most are replaced by
     * a new instance on every click.
     */
    private FastPointHistoryView fastPointHistoryView;
    private MnemoStaticView mnemoStaticView;
    private FastPointDeviationsView fastPointDeviationsView;
    private HorizontalLayout nameAndLogout = null;
    private MasterUserView masterUserEditView;
    private ProcessControllDashBoard processControlDashboardComponent;
    private MainResourceBoard mainResourceBoard;
    private ConsolidateResourceView consolidateResourceView;
    private VJEditorView editorView;
    private ResourceToPointSetUp resourceToPointSetUp;
    private ProcessInstanceStopView processInstanceStopView;
    private ArrayList<Component> rootComponents = new ArrayList<>();
    /**
     * Dashboards are listed in the menu only when this property is neither null nor "false" and
     * contains "true".
     */
    @Value("${ru.selreria.odgassist.v3.show_dashboard}")
    private String showDashboard;
    @Value("${ru.selreria.odgassist.v3.dev_trace}")
    private String devTrace;
    /**
     * Base address for the print-control page; an empty or missing value keeps the print-control
     * entry out of the menu.
     */
    @Value("${ru.selreria.odgassist.v3.print_control_path}")
    private String printControlPath;
    private Panel resourcePanel;
    private boolean surelyClose;
    private RoleViewCleanerRepository roleViewCleanerRepository;
    /**
     * Password rule and its error text, passed unchanged to every PasswordChangeWindow opened from
     * this view.
     */
    @Value("${odg.password.regex}")
    private String pattern;
    @Value("${odg.password.error.message}")
    private String patternErrorMessage;
    @Value("${ru.selreria.odgassist.v3.multi_instance_tasks}")
    private String useMultiInstanceTasks;
    /**
     * Read with Boolean.parseBoolean in attach, so only "true" in any letter case adds the
     * delegation button.
     */
    @Value("${ru.selreria.odgassist.v3.delegate_button}")
    private String delegateButton;
    /**
     * One background thread per view for the ten-second poll; detach shuts it down and attach
     * creates a fresh one when it finds it shut down.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Clears the image layout, then records the logout and redirects the page through makeLogout.
     */
    private Button logout = new Button(I18nSupport.i18n_str("выход"), (Button.ClickListener & Serializable)event -> {
        hl2.removeAllComponents();
        makeLogout(getSession());
    });
    /**
     * Left pane of the split panel; with the modern menu enabled, attach replaces its content with
     * a JsTreeMenu built from the finished tree.
     */
    public Panel firstComponent;

    private TextField activeTasksCount = new TextField();
    private final HorizontalLayout topLayout = new HorizontalLayout();

    /**
     * Chooses between the plain tree and the JsTreeMenu wrapper at the end of attach.
     */
    @Value("${ru.odg.use_modern_menu}")
    private boolean modernMenu;

    public boolean isModernMenu() {
        return modernMenu;
    }

    /**
     * Right pane where clickOnItemId opens screens; addTabWithComponent refuses a new tab once it
     * holds five components.
     */
    private final TabSheet tabSheet = new TabSheet();

    /**
     * Records a LOGOUT entry with the session's user name and the current time, appends it to the
     * session-information record found by the "id_sessionInfo" attribute when that record exists,
     * and then redirects the browser to the relative path "logout". The redirect happens even for
     * a null session, but it needs a current Page.
     */
    public static void makeLogout(VaadinSession vaadinSession) {
        if (vaadinSession != null) {
            ViewService viewService = DefaultService.getViewService();
            // A missing "user" attribute becomes the text "null" here, and that text is what the
            // logout entry stores.
            String username = String.valueOf(vaadinSession.getAttribute("user"));
            // The attribute must hold a Long; any other type throws ClassCastException before
            // anything is saved.
            VaadinSessionInformation sessionInformation = DefaultService.getViewService().findSessionsById((Long) vaadinSession.getAttribute("id_sessionInfo"));
            SessionLoginInfo sessionLoginInfo = new SessionLoginInfo(LoginActionType.LOGOUT, username, new Date());
            viewService.save(sessionLoginInfo);
            if (sessionInformation != null) {
                // The entry was already saved on its own; here it is linked to the session record,
                // which is saved again.
                sessionInformation.getSessions().add(sessionLoginInfo);
                viewService.save(sessionInformation);
            }
        }

        Page.getCurrent().setLocation("logout");
    }

    /**
     * The window is added to the UI, so this button only works once the view is attached.
     */
    private Button passwordChange = new Button(I18nSupport.i18n_str("смена.пароля"), (Button.ClickListener & Serializable)clickEvent -> getUI().addWindow(new PasswordChangeWindow(pattern, patternErrorMessage)));
    private Button navigateToMobileView = new Button("", (Button.ClickListener & Serializable)clickEvent -> getUI().getNavigator().navigateTo("mobileView"));
    private MyOpenProcessesAndTasksComponent myOpenProcessesAndTasksComponent;
    private VisualProcessTemplatesList pcv;
    private Image imageView = new Image();

    {
        // Instance initializers run in source order before the constructor body; this lambda is
        // only stored here, so currentUser and applicationContext are read when it is called,
        // after attach. The field is declared further down without an initializer, so this
        // assignment is kept.
        processInstanceWindowFunction = processInstance -> {
            HashSet<ProcessInstance> processes = new HashSet<>();
            processes.add(processInstance);
            // Opens a window showing just the one process for the current user, with that instance
            // already selected; the table and register views get this function for their
            // show-instance button.
            MyOpenProcessesAndTasksComponent processesContent = new MyOpenProcessesAndTasksComponent(processes, ProcessViewEnum.USER_PROCESSES,
                    currentUser, MainView.this.applicationContext);
            processesContent.setMasterUser(currentUser);
            processesContent.selectConcreteProcessInstance(processInstance);
            Window window = new Window(I18nSupport.i18n_str("просмотр"), processesContent);
            return window;
        };
    }

    private boolean isProfViewAdd = false;
    private boolean isSpecialViewAdd = false;
    private Function<ProcessInstance, Window> processInstanceWindowFunction;
    /**
     * Routes every tree click to clickOnItemId through clickOnTreeItem; it is registered in the
     * constructor after the fixed menu items are added.
     */
    private ItemClickEvent.ItemClickListener treeclick = (ItemClickEvent.ItemClickListener & Serializable) event -> clickOnTreeItem(event);

    {
        // The quick-navigation field takes a scanned or typed code and acts on Enter through the
        // shortcut listener below; the id fixes the field's DOM id.
        fastNavigation.setInputPrompt(I18nSupport.i18n_str("поле.быстрого.перехода"));
        fastNavigation.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        fastNavigation.setId("fast_navigation_field");

        // Resolves the value on Enter in this order: a "menuclick" command, then a generated code,
        // then process-instance, resource-installation and division-task conversions. Each kind
        // that matches opens its own view, so one value can open several. On the normal paths the
        // field is cleared afterwards; a blank value is left as it is.
        fastNavigation.addShortcutListener(new ShortcutListener("navigation_short", ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {

                String value = fastNavigation.getValue();
                // Blank or whitespace-only input does nothing.
                if (value == null || value.trim().isEmpty()) {
                    return;
                }


                // A value made of "menuclick" and a caption clicks the tree item whose toString
                // equals the rest; for example "menuclickX" selects the item captioned "X". A
                // wrapper that shows a count must be given with it, as in "menuclickname: 3".
                if (value.startsWith("menuclick")) {
                    Object object = tree.getItemIds().stream().filter(a -> a.toString().equals(value.replace("menuclick", ""))).findFirst().orElse(null);
                    clickOnItemId(object);
                    fastNavigation.setValue("");
                    return;

                }
                ResourceInstallation resourceInstallation = null;
                DivisionTask divisionTask = null;
                ProcessInstance processInstance = null;
                // Looks the whole value up as a generated code; a hit supplies the resource
                // installation and division task directly, so the conversions below run only for
                // the parts it leaves null.
                GeneratedCode generatedVal = DefaultService.getProcessManagementService().findByString(value);
                {
                    if (generatedVal != null) {
                        resourceInstallation = generatedVal.getResourceInstallation();
                        divisionTask = generatedVal.getDivisionTask();
                        // The code exists but is linked to neither a task nor a resource: warn,
                        // clear and stop.
                        if (divisionTask == null && resourceInstallation == null) {
                            Notification.show(I18nSupport.i18n_str("nojoiningforcode"), Notification.Type.WARNING_MESSAGE);
                            fastNavigation.setValue("");
                            return;
                        }

                    }

                    // All whitespace is removed for the process-instance conversion only; for
                    // example "a b\tc" becomes "abc". The resource and task conversions below get
                    // the value as typed.
                    String trim = value.replaceAll("\\s+", "").trim();

                    try {

                        processInstance = ProcessInstance.convertFromString(trim);


                        // A matching process instance opens in its own tab after the image layout
                        // is emptied.
                        if (processInstance != null) {
                            processProcessInstance(processInstance);
                        }
                        if (resourceInstallation == null) {
                            resourceInstallation = ResourceInstallation.convertFromString(value);

                        }

                        if (resourceInstallation != null) {
                            // When the my-tasks component sits in the image layout it opens the
                            // barcode itself; otherwise the resource board tab is opened and the
                            // installation selected there.
                            if (hl2.getComponentIndex(myOpenProcessesAndTasksComponent) >= 0) {
                                myOpenProcessesAndTasksComponent.openBarcode(resourceInstallation);
                            }
                            else
                            {
                                processResourceInstallationNavigation(resourceInstallation);
                            }
                        }
                        // The task conversion runs only when the generated code did not already
                        // supply a task.
                        if (divisionTask == null) {
                            divisionTask = DivisionTask.convertFromString(value);
                        }
                        if (divisionTask != null) {
                            processDivisionTaskNavigation(divisionTask);
                        }
                        // Nothing matched any of the three kinds: warn, clear and stop.
                        if (divisionTask == null && resourceInstallation == null && processInstance == null) {
                            Notification.show(I18nSupport.i18n_str("noelementsforcode"), Notification.Type.WARNING_MESSAGE);
                            fastNavigation.setValue("");
                            return;
                        }
                    } catch (Exception ex) {
                        // Any failure in conversion or navigation shows the same warning as no
                        // match; execution then continues to the line that clears the field.
                        Notification.show(I18nSupport.i18n_str("noelementsforcode"), Notification.Type.WARNING_MESSAGE);
                    }


                    fastNavigation.setValue("");
                }
            }


            // Empties the image layout and opens a tab for the one process, captioned by the
            // instance's toString; scanning the same process again selects the existing tab
            // through the caption check in addTabWithComponent.
            private void processProcessInstance(ProcessInstance processInstance) {
                cleanView();
                HashSet<ProcessInstance> processes = new HashSet<>();
                processes.add(processInstance);
                MyOpenProcessesAndTasksComponent ops = new MyOpenProcessesAndTasksComponent(processes, ProcessViewEnum.USER_PROCESSES, getMasterUser(getSession()), applicationContext);
                ops.setUpByProcessInstance(processInstance);
                addTabWithComponent(ops, processInstance.toString());
                ops.setSizeFull();
            }

            // Opening My tasks first is what assigns myOpenProcessesAndTasksComponent, which the
            // next line needs.
            private void processDivisionTaskNavigation(DivisionTask divisionTask) {

                clickOnItemId(myTasks);
                myOpenProcessesAndTasksComponent.setUpByDivisionTask(divisionTask);
            }

            // Clicking the resource board label creates mainResourceBoard when it is still null,
            // so the selection call below has a board to work on.
            private void processResourceInstallationNavigation(ResourceInstallation resourceInstallation) {
                clickOnItemId(resourceDashBoard);
                mainResourceBoard.selectResourceInstallation(resourceInstallation);
            }
        });
    }
    /**
     * Item returned when the super-user branch of attach adds the basic hierarchy entry; it stays
     * null for other users.
     */
    private Item basicHierarchyItem;

    {

        // Every tree click also calls updateTime on the session-time controller, the same call the
        // continue-session window makes. The controller is read at click time, after field
        // injection has set it.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> sessionTimeController.updateTime());

    }
    private final Button flipMenuButton = new Button();

    {
        flipMenuButton.setId("flip_menu_button_id");
    }

    /**
     * Receives the Spring beans the menu needs and builds everything that does not depend on the
     * logged-in user: the fixed menu groups, the top bar, the notification panel and the split
     * layout. User-, role- and configuration-dependent entries are added later in attach, when a
     * session exists.
     */
    @Autowired
    public MainView(MasterUserRepository masterUserRepository, ApplicationContext applicationContext, RegistersViewForAdmin registerEditorsView,
                    DashboardRepository dashboardRepository, AutomateRegisterView automateRegisterView,
                    RoleCleanerViewForAdmin roleCleanerViewForAdmin, MenuGroupPropertyView menuGroupPropertyView) {

        this.automateRegisterView = automateRegisterView;
        this.menuGroupPropertyView = menuGroupPropertyView;


        this.applicationContext = applicationContext;
        this.masterUserRepository = masterUserRepository;
        this.dashboardRepository = dashboardRepository;
        this.registerEditorsView = registerEditorsView;
        this.roleCleanerViewForAdmin = roleCleanerViewForAdmin;

        setSizeFull();

        imageView.setSizeFull();
        logout.setIcon(VaadinIcons.EXIT_O);
        logout.setStyleName(ValoTheme.BUTTON_DANGER);
        // DefaultService is initialised with the "spring" target here, before this view calls any
        // of its getters.
        DefaultService.initByTarget("spring");
        passwordChange.setId("openChangePswdWindow");
        try {


            // The My processes entry hides its count; My tasks keeps the default enableCount of
            // true, so its caption becomes "name: count" once attach sets the count.
            myProcessesWrapper.setName(myProcesses);
            myProcessesWrapper.setEnableCount(false);
            myTasks.setName(I18nSupport.i18n_str("my.tasks"));

            // Each row is one menu group: the first entry becomes a root item and the rest become
            // its leaf children. For example the last row puts createCodes and trackAndTrace under
            // markirs.
            Object[][] menuItems = {
                    new Object[]{processesMenuElement, processControlDashBoard, mySlaves, processStart, processList, processStop},
                    new Object[]{"Обучение сотрудников", academicPerformance, study},
                    new Object[]{I18nSupport.i18n_str("ресурсы"), resourceDashBoard, resourceStatistics, purityBrowse, storageCondition, stickerBrowse, stickerLinesSettingsEdit, productionCards, methodology, inventory, resourceUtilization},
                    new Object[]{markirs, createCodes, trackAndTrace},

            };
            for (int i = 0; i < menuItems.length; i++) {

                String planet = (String) menuItems[i][0];

                tree.addItem(planet);
                // The Processes group gets the four MenuWrapper entries before its label children,
                // so they are added to the tree ahead of them.
                if (processesMenuElement.equals(planet)) {
                    tree.setItemIcon(planet, VaadinIcons.CALENDAR_O);

                    tree.addItem(myProcessesWrapper);
                    tree.setItemIcon(myProcessesWrapper, VaadinIcons.USER);
                    tree.setChildrenAllowed(myProcessesWrapper, false);
                    tree.setParent(myProcessesWrapper, processesMenuElement);


                    tree.addItem(myTasks);
                    tree.setItemIcon(myTasks, VaadinIcons.TASKS);
                    tree.setChildrenAllowed(myTasks, false);
                    tree.setParent(myTasks, processesMenuElement);

                    // This entry shows its count, which attach sets from the number of tasks
                    // waiting for the user's check.
                    divisionTasksCheck.setName(divisionTasksCheckMenuName);
                    divisionTasksCheck.setEnableCount(true);
                    tree.addItem(divisionTasksCheck);
                    tree.setItemIcon(divisionTasksCheck, VaadinIcons.CHECK_CIRCLE);
                    tree.setChildrenAllowed(divisionTasksCheck, false);
                    tree.setParent(divisionTasksCheck, processesMenuElement);

                    allUserDivisionTasks.setName(allUserDivisionTasksMenuName);
                    allUserDivisionTasks.setEnableCount(false);
                    tree.addItem(allUserDivisionTasks);
                    tree.setChildrenAllowed(allUserDivisionTasks, false);
                    tree.setParent(allUserDivisionTasks, processesMenuElement);

                } else if (I18nSupport.i18n_str("ресурсы").equals(planet)) {
                    tree.setItemIcon(planet, VaadinIcons.FACTORY);
                }
                // A row with only its root entry becomes a leaf item.
                if (menuItems[i].length == 1) {
                    tree.setChildrenAllowed(planet, false);
                } else {
                    for (int j = 1; j < menuItems[i].length; j++) {
                        String menuElement = (String) menuItems[i][j];
                        tree.addItem(menuElement);
                        if (processStop.equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.CHEVRON_DOWN);
                        } else if (ADD_PARAMETER.equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.ADD_DOCK);
                        } else if (processControlDashBoard.equals(menuElement)) {
                            tree.setItemIcon(processControlDashBoard, VaadinIcons.MAP_MARKER);
                        } else if (mySlaves.equals(menuElement)) {
                            // The second icon call targets the same item and replaces the first,
                            // so the entry ends with the user icon.
                            tree.setItemIcon(mySlaves, FontAwesome.USER_SECRET);
                            tree.setItemIcon(menuElement, VaadinIcons.USER);
                        } else if (myProcessesWrapper.getName().equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.USER);
                        } else if (myTasks.getName().equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.TASKS);
                        } else if (processStart.equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.START_COG);
                        } else if (processList.equals(menuElement)) {
                            tree.setItemIcon(processList, VaadinIcons.LIST_SELECT);
                        } else if (
                                I18nSupport.i18n_str("управление.ресурсами").equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.RANDOM);
                        } else if (
                                I18nSupport.i18n_str("статистика.ресурсов").equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.CHART);
                        } else if (
                                I18nSupport.i18n_str("степени.чистоты").equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.CHECK_CIRCLE);
                        } else if (productionCards.equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.FILE_TEXT);
                        } else if (methodology.equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.FILE);
                        } else if (inventory.equals(menuElement)) {
                            tree.setItemIcon(menuElement, VaadinIcons.INSTITUTION);
                        } else if (study.equals(menuElement)) {
                            tree.setItemIcon(study, VaadinIcons.BOOK);
                        } else if (academicPerformance.equals(menuElement)) {
                            tree.setItemIcon(study, VaadinIcons.OPEN_BOOK);

                        }
                        tree.setParent(menuElement, planet);
                        tree.setChildrenAllowed(menuElement, false);

                    }
                    // Expands the group so its children are visible from the start.
                    tree.expandItemsRecursively(planet);
                }


            }
            // Places both training entries under the training root, whose caption is literal text
            // here and in menuItems rather than a translated label.
            tree.setItemIcon(sampleRegistration, FontAwesome.PRODUCT_HUNT);
            tree.setItemIcon(study, VaadinIcons.BOOK);
            tree.addItem(academicPerformance);
            tree.setChildrenAllowed("Обучение сотрудников", true);
            tree.setParent(study, "Обучение сотрудников");
            tree.setParent(academicPerformance, "Обучение сотрудников");

            // Root for machine-collected data with two leaf children; clicking the root or the
            // values-and-plots child opens the same history view.
            tree.addItem(automaticallyCollectedLabel);

            tree.setItemIcon(automaticallyCollectedLabel, VaadinIcons.UPLOAD);
            tree.setChildrenAllowed(automaticallyCollectedLabel, true);

            {
                tree.addItem(fastPointDeviationsViewLabel);
                tree.setItemIcon(fastPointDeviationsViewLabel, VaadinIcons.ANCHOR);

                tree.addItem(valuesAndPlotsLabel);
                tree.setItemIcon(valuesAndPlotsLabel, VaadinIcons.CALC);

                tree.setChildrenAllowed(fastPointDeviationsViewLabel, false);
                tree.setChildrenAllowed(valuesAndPlotsLabel, false);

                tree.setParent(fastPointDeviationsViewLabel, automaticallyCollectedLabel);
                tree.setParent(valuesAndPlotsLabel, automaticallyCollectedLabel);


            }
            // One listener on the tree covers the fixed items and everything attach adds later.
            tree.addItemClickListener(treeclick);
            // The bean object itself becomes the item id, so its toString gives the caption and
            // clickOnItemId routes it by its type.
            PrintControlDocumentsRegister bean = applicationContext.getBean(PrintControlDocumentsRegister.class);

            tree.addItem(bean);
            tree.setItemIcon(bean, FontAwesome.LIST_UL);
            tree.setChildrenAllowed(bean, false);
            navigateToMobileView.setIcon(VaadinIcons.AIRPLANE);

            // Component order matters: attach inserts the delegation button at index 5, which
            // places it between helpButton and notifySupport.
            topLayout.addComponents(flipMenuButton, navigateToMobileView, text, fastNavigation, helpButton, notifySupport, passwordChange);
            topLayout.setSpacing(true);
            topLayout.setComponentAlignment(text, Alignment.MIDDLE_CENTER);


            Panel topLayoutPanel = new Panel();
            topLayoutPanel.setWidth("100%");
            topLayoutPanel.setContent(topLayout);
            // The top bar stretches to fill the width and the logout button stays at the right
            // edge.
            nameAndLogout = new HorizontalLayout(new Component[]{topLayout, logout});
            nameAndLogout.setExpandRatio(topLayout, 1.0F);
            nameAndLogout.setComponentAlignment(topLayout, Alignment.MIDDLE_LEFT);
            nameAndLogout.setComponentAlignment(logout, Alignment.MIDDLE_RIGHT);
            nameAndLogout.setWidth("100%");
            nameAndLogout.addStyleName("backColorGrey");
            nameAndLogout.setSpacing(true);



            // Hidden unless the environment property equals "true" exactly; a lookup failure
            // leaves the button hidden and only logs.
            notifySupport.setVisible(false);
            try{
                Environment env = DefaultService.getApplicationContext().getEnvironment();
                String hasOnlineSupport = env.getProperty("ru.selreria.odgassist.has_online_support");
                if(Boolean.TRUE.toString().equals(hasOnlineSupport)){
                    notifySupport.setVisible(true);
                }
            }catch (Exception exception){
                logger.error("TEST");
            }

            notifySupport.setStyleName(ValoTheme.BUTTON_FRIENDLY );
            // Opens a modal support form for the user resolved from the session; the form receives
            // its own window.
            notifySupport.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
                Window window = new Window("Форма обратной связи");
                SupportView supportView = new SupportView(getMasterUser(getSession()));
                supportView.setWindow(window);
                window.setContent(supportView);
                window.center();
                window.setModal(true);
                getUI().addWindow(window);

            });

            helpButton.setStyleName(ValoTheme.BUTTON_FRIENDLY);
            helpButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
                getUI().addWindow(new VideoHelperView());
            });

            Panel treePanel = new Panel(I18nSupport.i18n_str("меню"));
            treePanel.setIcon(VaadinIcons.MENU);

            VerticalLayout verticalLayout = new VerticalLayout(new Component[]{tree});

            treePanel.setContent(verticalLayout);
            verticalLayout.setWidth("100%");
            treePanel.setSizeFull();
            HorizontalLayout treeLayout = new HorizontalLayout(new Component[]{imageView});
            treeLayout.setHeight("100%");

            // Fixed 4 cm high panel holding the notification grid below the menu.
            Panel notifications = new Panel(I18nSupport.i18n_str("уведомления"), taskGrid);
            notifications.setIcon(VaadinIcons.MAILBOX);
            notifications.setWidth("100%");
            notifications.setHeight(4, Sizeable.Unit.CM);

            VerticalLayout content = new VerticalLayout(new Component[]{treePanel, notifications});
            content.setMargin(true);
            content.setSpacing(true);
            content.setSizeFull();
            // The menu panel takes all spare height; the notification panel keeps its fixed
            // height.
            content.setExpandRatio(treePanel, 1.0F);
            firstComponent = new Panel(content);
            firstComponent.setSizeFull();
            // Menu pane on the left, tab sheet on the right; setReducedView and clickOnItemId move
            // the divider.
            horizontalSplitPanel = new HorizontalSplitPanel(firstComponent, tabSheet);
            horizontalSplitPanel.setSizeFull();
            treePanel.setSizeFull();
            treeLayout.setSizeFull();


            taskGrid.setSizeFull();
            taskGrid.setHeaderVisible(false);
            // Shows one column, the task's division property.
            taskGrid.setColumns("division");
            // Clicking a notification opens the task and removes it from the list.
            taskGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                navigateToTaskAndRemoveFromClick(itemClickEvent);
            });

            horizontalSplitPanel.setSplitPosition(20.0F, Sizeable.Unit.PERCENTAGE);
            treeLayout.setSpacing(true);
            treeLayout.setSizeFull();
            tree.setSizeUndefined();
            treePanel.setSizeFull();
            treePanel.getContent().setSizeUndefined();
            VerticalLayout main = new VerticalLayout(new Component[]{nameAndLogout, horizontalSplitPanel});
            main.setExpandRatio(horizontalSplitPanel, 1.0F);
            main.setSizeFull();
            setCompositionRoot(main);
            // Keeps a reference to the image layout for cleanView and the logout button.
            hl2 = treeLayout;
            tabSheet.setSizeFull();
            // Starting from false, the setReducedView call below flips it to true, so the view
            // opens with the menu at 20 percent and the eye-slash icon.
            fullView = false;

            setReducedView();
            // Each click toggles between the 20 percent menu and a hidden menu at 0 percent.
            flipMenuButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                setReducedView();
            });

        } catch (RuntimeException ex) {
            // A runtime failure while building is logged and swallowed, so the bean is still
            // created, possibly with a partly built layout.
            logger.error("RuntmeEx in cinstructor of mainview - {}", ex);
        }
    }


    /**
     * Flips fullView and applies it: true gives the eye-slash icon and a 20 percent menu, false
     * gives the eye icon and 0 percent. The open my-tasks component, if any, is told to use its
     * reduced layout when the menu is hidden.
     */
    public void setReducedView() {
        fullView = !fullView;
        FontAwesome eyeSlash;
        int pos;
        if (fullView) {
            eyeSlash = FontAwesome.EYE_SLASH;
            pos = 20;
        }
        else {
            eyeSlash = FontAwesome.EYE;
            pos = 0;
        }
        flipMenuButton.setIcon(eyeSlash);
        horizontalSplitPanel.setSplitPosition(pos, Sizeable.Unit.PERCENTAGE);
        if(myOpenProcessesAndTasksComponent!=null) {
            myOpenProcessesAndTasksComponent.changeReducedSplitPosition(!fullView);
        }
    }

    /**
     * Resolves the session's user, caching the database id in the "user_id" attribute so later
     * calls load by id. Without a cached id it loads by the name in "user" and, on a miss, logs
     * the current stack and disables the session's first UI; with a cached id, a miss logs the
     * stack and logs the user out. Either miss returns null, so callers must handle that.
     */
    public static MasterUser getMasterUser(VaadinSession session) {
        String username = String.valueOf(session.getAttribute("user"));
        Long id = (Long) session.getAttribute("user_id");
        if (id == null) {
            MasterUser username1 = DefaultService.getMasterUserManagementService().getMasterUser(username);
            if(username1!=null){
                session.setAttribute("user_id",username1.getId());

            }
            else
            {
                logger.error("No user where it should be");
                logger.error("Stack is ");
                for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                    logger.error(stackTraceElement.toString());
                }
                // Expects the session to hold at least one UI; with none, get() throws
                // NoSuchElementException.
                session.getUIs().stream().findFirst().get().setEnabled(false);
            }
            return username1;
        } else {
            MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(id);
            if(masterUser==null)
            {
                logger.error("No user where it should be");
                logger.error("Stack is ");
                for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                    logger.error(stackTraceElement.toString());
                }
                makeLogout(session);

            }
            return masterUser;

        }
    }

    /**
     * Builds a table view for a SQL register: with no columns defined the register runs through
     * DirectSQLRegisterController, otherwise through RegisterController. The controller runs on a
     * connection from the "dataSourceForReport" bean, which try-with-resources closes afterwards,
     * and a SQLException is logged while the view is still built from the controller as it stands.
     */
    public static DivisionForSampleTableView generateViewForSqlRegister(Register register, ApplicationContext applicationContext) {

        RegisterControllerInterface controller;
        if (register.getRegisterColumns().isEmpty())
            controller = new DirectSQLRegisterController(register);
        else
            controller = new RegisterController(register);
        try (Connection jDBCConnection = applicationContext.getBean("dataSourceForReport", DataSource.class).getConnection()) {

            controller.run(jDBCConnection, applicationContext);

        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
        DivisionForSampleTableView divisionForSampleTableView = new DivisionForSampleTableView(controller, DefaultService.getResultManagementService());
        divisionForSampleTableView.addDrawHistogrammButton();
        divisionForSampleTableView.setRegister(register);
        return divisionForSampleTableView;
    }

    /**
     * Same as the SQL variant, but AutomateRegisterController runs with a null connection and a
     * SQLException is only printed; the view gets the histogram button but no register is set on
     * it.
     */
    public static DivisionForSampleTableView generateViewForAutomateRegister(AutomateRegister register, ApplicationContext applicationContext) {
        RegisterControllerInterface registerController = new AutomateRegisterController(register);
        try {
            registerController.run(null, applicationContext);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        DivisionForSampleTableView divisionForSampleTableView = new DivisionForSampleTableView(registerController, DefaultService.getResultManagementService());
        divisionForSampleTableView.addDrawHistogrammButton();
        return divisionForSampleTableView;
    }

    /**
     * Static setter: the value is shared by every instance of the view.
     */
    public static void setCapaEndProcessId(String capaEndProcessId) {
        MainView.capaEndProcessId = capaEndProcessId;
    }

    public static void setCapaChangeDueDateProcessId(String capaChangeDueDateProcessId) {
        MainView.capaChangeDueDateProcessId = capaChangeDueDateProcessId;
    }

    public static void setCapaPlanEndProcessId(String capaPlanEndProcessId) {
        MainView.capaPlanEndProcessId = capaPlanEndProcessId;
    }

    public void setSessionTimeController(SessionTimeController sessionTimeController) {
        this.sessionTimeController = sessionTimeController;
    }


    public String getPrintControlPath() {
        return printControlPath;
    }

    public void setPrintControlPath(String printControlPath) {
        this.printControlPath = printControlPath;
    }

    /**
     * Handles a click on a notification row. A task in doubleCheckDivisionTasks opens the check
     * window and leaves the set; any other task is stored in the session as
     * "predefined_division_task" and My tasks is opened. Either way the task leaves the list and
     * the grid is rebuilt. Synchronized on this, the same monitor addNotification uses for
     * viewTaskList.
     */
    synchronized private void navigateToTaskAndRemoveFromClick(ItemClickEvent itemClickEvent) {
        try {
            DivisionTask itemId = (DivisionTask) itemClickEvent.getItemId();
            if (doubleCheckDivisionTasks.contains(itemId)) {
                drawDivisionTaskEditorWindow(itemId);
                doubleCheckDivisionTasks.remove(itemId);
            } else {
                getSession().setAttribute("predefined_division_task", itemId.getId());
                // Builds a click event on the My tasks wrapper, so the same path as a real menu
                // click creates the component; only the item id of the event is read.
                clickOnTreeItem(new ItemClickEvent(this, null, myTasks, myTasks, null));

            }
            viewTaskList.remove(itemId);
            fillTaskGrid();
        } catch (Exception e) {
            // Any failure is printed and the click is otherwise ignored.
            e.printStackTrace();
        }
    }

    /**
     * Shows the task in a modal window 300 px high and 80 percent wide, titled with the task's
     * division name; used for tasks that wait for a second check.
     */
    private void drawDivisionTaskEditorWindow(DivisionTask itemId) {
        DivisionTaskView divisionTaskView = new DivisionTaskView();
        divisionTaskView.setApplicationContext(applicationContext);
        divisionTaskView.setDivisionTask(itemId, itemId.getProcess());
        Panel content = new Panel(divisionTaskView);
        content.setSizeFull();
        divisionTaskView.setWidth("100%");
        divisionTaskView.setMargin(true);
        Window window = new Window(itemId.getDivision().getName(), content);

        window.setHeight("300px");
        window.setWidth("80%");
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Copies viewTaskList under the monitor, keeps only tasks that can run and whose division type
     * is not MULTIPLE_TASK_VIEW, and shows at most the first 40 in list order. For example 55
     * qualifying tasks show the first 40 and hide the last 15. The grid gets a new container on
     * each call.
     */
    public void fillTaskGrid() {
        List<DivisionTask> viewTaskListLocal;
        synchronized (this) {
            viewTaskListLocal = viewTaskList.stream().filter(divisionTask -> divisionTask.getCanBeRun())
                    .filter(divisionTask -> !divisionTask.getDivision().getDivisionType().equals(DivisionType.MULTIPLE_TASK_VIEW)).collect(Collectors.toList());
        }
        // Math.min keeps subList in range when fewer than 40 tasks remain, including an empty
        // list.
        viewTaskListLocal = viewTaskListLocal.subList(0, Math.min(40, viewTaskListLocal.size()));
        changeActiveTasksLabelValue();
        taskGrid.setContainerDataSource(new HibernateBeanItemContainer<>(DivisionTask.class, viewTaskListLocal));
    }

    /**
     * Counts one more new task and rewrites the header text.
     */
    public void setNewTaskNumber() {

        this.currentNumber++;
        setHeader();
    }

    public void resetNewTaskNumber() {
        currentNumber = 0;
        setHeader();
    }

    /**
     * The header is the translated current-user prefix plus the nickname, followed by the new-task
     * text and count only when the count is not zero. It needs currentUser, so it cannot run
     * before attach.
     */
    public void setHeader() {
        String s = I18nSupport.i18n_str("текущии.пользователь");

        String setStr = s + this.currentUser.getNickName();

        if (currentNumber != 0) {
            String s1 = I18nSupport.i18n_str("новых.задач");

            setStr = setStr + s1 + currentNumber;
        }
        this.text.setValue(setStr);

    }

    /**
     * Runs when the view joins a UI and does the per-user setup in order: delegation button and
     * counts, tasks waiting for check, listener registration, resolving currentUser, role
     * defaults, role- and configuration-dependent menu entries, role-based pruning and grouping,
     * optional auto-open of My tasks or a predefined task, the ten-second poll and the first fill
     * of the notification grid. detach undoes the listener and the poll.
     */
    @Override
    public void attach() {

        getUI().setTheme("mytheme");

        logger.debug("Begin attach");
        super.attach();
        // Mobile browsers start with the menu pane collapsed.
        if (MainUIController.isMobileAgent(getSession())) {

            hideLeftTab();
        }
        // The user is resolved from the session first so the delegation block and the check count
        // have a user to work with.
        MasterUser user = getMasterUser(getSession());
        if(Boolean.parseBoolean(delegateButton))
        {
            Button delegate = new Button(I18nSupport.i18n_str("долгосрочное.делегирование"));
            MasterUser masterUser = user;
            // Index 5 puts the button between the help and support buttons in the top bar.
            topLayout.addComponent(delegate,5);
            delegate.addClickListener((Button.ClickListener & Serializable) clickEvent -> getUI().addWindow(new DelegateDivisionTaskWindow(masterUser)));
            // Open tasks counted here skip MULTIPLE_TASK_VIEW divisions; the same count goes to
            // both wrappers, but only My tasks shows it because My processes has its count hidden.
            FieldUser accessedUser = masterUser.getAccessedUser();
            List<DivisionTask> userOpenedDivisionTasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(accessedUser).stream().
                    filter(divisionTask -> divisionTask.getDivision().getDivisionType()!= DivisionType.MULTIPLE_TASK_VIEW).collect(Collectors.toList());
            Long count = (long) userOpenedDivisionTasks.size();
            this.myProcessesWrapper.setCount(count);
            this.myTasks.setCount(count);

            // When long-term delegates are set, the user is asked on every attach whether to clear
            // them; confirming empties the delegate list and saves the user, cancelling keeps it.
            if(!accessedUser.getDelegates().isEmpty()) {

                VerticalLayout additionLayout = new VerticalLayout();
                // The delegate list's toString with the square brackets removed, for example "[a,
                // b]" becomes "a, b".
                String s = accessedUser.getDelegates().toString().replace("[","").replace("]","");
                additionLayout.addComponent(new Label("Делегировано на: "+s));
                ConfirmWindow window = new ConfirmWindow("Хотите отключить долгосрочное делегирование?",additionLayout,confirm->{
                    accessedUser.getDelegates().clear();
                    DefaultService.getFieldUserManagementService().saveUser(accessedUser);
                    Notification.show(I18nSupport.i18n_str("настроики.долгосрочного.делегирования.сброшены"), Notification.Type.WARNING_MESSAGE);
                }, cancel->{
                });
                getUI().addWindow(window);



            }
        }

        // Tasks waiting for this user's check: counted for the menu entry here, and later put at
        // the front of the notification list and marked in doubleCheckDivisionTasks.
        List<DivisionTask> tasksWaitingForCheck = DefaultService.getProcessManagementService().findTaskWaitingForCheck(user);
        this.divisionTasksCheck.setCount((long) tasksWaitingForCheck.size());
        logger.debug("Super attach complete");
        getUI().setTheme("mytheme");
        // Registers this view for task events; detach removes it again, so each attach is paired
        // with one detach.
        applicationContext.getBean(MessageObtainer.class).addListener(this);
        logger.debug("Add self as listener to message obtainer");
        String username = String.valueOf(getSession().getAttribute("user"));
        if (username == null) {
            getUI().getNavigator().navigateTo("login");
            return;
        }
        // Looks the user up by nickname; no match sends the browser to the login view and stops
        // the setup.
        currentUser = masterUserRepository.findByNickName(username).stream().findAny().orElse(null);
        if (currentUser == null) {
            getUI().getNavigator().navigateTo("login");
            return;
        }
        changeActiveTasksLabelValue();

        logger.debug("User is {} ",currentUser);
        // A non-super user without a role gets the role named BASIC_ROLE, taking the one with the
        // lowest id when several share that name and creating and saving it when none exists. The
        // role is set on this user object.
        if(currentUser.getRole()==null&&!currentUser.isSuperUser()){
     MasterUserRole role = null;
            String roleName = BASIC_ROLE;
            role = DefaultService.getMasterUserManagementService().getMasterUserRoles().stream().sorted((a,b)->(int)(a.getId()-b.getId())).filter(rl->rl.getName().equals(roleName)).findFirst().orElse(null);
            if(role==null){

                role = new MasterUserRole();

                role.setName(roleName);

                DefaultService.getMasterUserManagementService().save(role);
            }
            currentUser.setRole(role);

        }
        // Reloads the current user from the session; the menu entries below are built for this
        // instance.
        this.currentUser = GroupedPointPickUpTree.getMasterUser(getSession());
        // Adds the quick-start entries configured for the user's role as leaves; the icon follows
        // the starter type: start cog for process starters, dashboard for shared links, table for
        // the rest.
        DefaultService.getViewService().findProcessStarterSettingsByMasterUserRole(currentUser.getRole()).stream().forEach(rr -> {
            tree.addItem(rr);
            tree.setChildrenAllowed(rr, false);
            if (rr.getStarterType() == StarterType.PROCESS_STARTER) {
                tree.setItemIcon(rr, VaadinIcons.START_COG);
            } else if (rr.getStarterType() == StarterType.SHARED_LINK) {
                tree.setItemIcon(rr, VaadinIcons.DASHBOARD);
            } else {
                tree.setItemIcon(rr, VaadinIcons.TABLE);
            }
        });
        // Adds every dashboard as a leaf when the showDashboard property allows it; the property
        // is checked inside the loop, once per dashboard.
        dashboardRepository.findAll().forEach(dashboard -> {
            if (showDashboard != null && !showDashboard.equals("false")) {
                if (showDashboard.contains("true")) {
                    tree.addItem(dashboard);
                    tree.setChildrenAllowed(dashboard, false);
                    tree.setItemIcon(dashboard, VaadinIcons.DASHBOARD);
                }
            }
        });

        // Analysis and block setup entries are added for every user; role cleaners may remove them
        // later.
        tree.addItem(this.analysis);
        tree.setChildrenAllowed(this.analysis, false);
        tree.addItem(this.blockSetup);
        tree.setChildrenAllowed(this.blockSetup, false);
        tree.setItemIcon(this.analysis, VaadinIcons.PIE_CHART);
        tree.setItemIcon(this.blockSetup, VaadinIcons.TOOLBOX);
        tree.setItemIcon(this.printControl, VaadinIcons.PRINT);

        tree.setItemIcon(this.stewhartMaps, VaadinIcons.CHART_LINE);
        tree.setItemIcon(this.trendMaps, VaadinIcons.CHART_LINE);
        ViewService viewService = DefaultService.getViewService();
        try {
            // Custom menu groups for the user, added in name order, each with its groups as
            // children through addItems; a failure is printed and the rest of attach continues.
            Set<CustomViewMenuItemFromGroup> customViewByMasterUser = viewService.getCustomViewByMasterUser(this.currentUser);
            if (customViewByMasterUser != null) {
                customViewByMasterUser.stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(e -> addItems(e));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The reports label gathers the user's history tables, which are placed under it further
        // down.
        tree.setChildrenAllowed(reports, true);
        tree.setItemIcon(reports, VaadinIcons.TABLE);
        tree.setItemIcon(trackAndTrace, VaadinIcons.ARROW_RIGHT);
        tree.setItemIcon(createCodes, FontAwesome.BARCODE);
        tree.setItemIcon(markirs, FontAwesome.QRCODE);
        tree.setItemIcon(storageCondition, FontAwesome.ARCHIVE);
        // Table views configured for the user, added as leaves in caption order.
        DefaultService.getViewService().findTableElementSettings(this.currentUser).stream().sorted(Comparator.comparing(TableElementSettings::getCaption)).forEach(e -> {
            tree.addItem(e);
            tree.setChildrenAllowed(e, false);
            tree.setItemIcon(e, VaadinIcons.TABLE);
        });
        if (printControlPath != null && !printControlPath.isEmpty()) {
            tree.addItem(this.printControl);
            tree.setChildrenAllowed(this.printControl, false);
        }

        // Every SQL register and automated register from RegisterService is added as a leaf for
        // every user; role cleaners may prune them afterwards.
        RegisterService registerService = applicationContext.getBean(RegisterService.class);
        registerService.findAll().forEach(register -> {
            tree.addItem(register);
            tree.setChildrenAllowed(register, false);
            tree.setItemIcon(register, VaadinIcons.TABLE);
        });
        registerService.findAllAutomateRegisters().forEach(register -> {
            tree.addItem(register);
            tree.setChildrenAllowed(register, false);
            tree.setItemIcon(register, VaadinIcons.TABLE);
        });
        DefaultService.getViewService().getHistoryTableWithResults(this.currentUser).stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(e -> {
            tree.addItem(e);
            tree.setParent(e, reports);
            tree.setChildrenAllowed(e, false);

        });

        // IT-role users get only the users and role-cleaner screens under the settings root.
        // Because of the else-if, a user with the IT role gets this short list even when also a
        // super user; only a super user without the IT role gets the full settings list.
        boolean superUser = this.currentUser.isSuperUser();
        boolean departmentIt = DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(this.currentUser, RoleType.IT);
        if (departmentIt) {
            tree.addItem(settingsName);
            tree.setItemIcon(settingsName, VaadinIcons.AUTOMATION);

            tree.expandItem(settingsName);
            tree.addItem(usersLabel);
            tree.setItemIcon(this.usersLabel, VaadinIcons.USER);
            tree.setParent(this.usersLabel, settingsName);
            tree.setChildrenAllowed(this.usersLabel, false);

            tree.addItem(roleViewCleanerLabel);
            tree.setParent(roleViewCleanerLabel, settingsName);
            tree.setChildrenAllowed(roleViewCleanerLabel, false);
            tree.setItemIcon(roleViewCleanerLabel, VaadinIcons.TABLE);
        } else if (superUser) {


            tree.addItem(settingsName);
            tree.setItemIcon(settingsName, VaadinIcons.AUTOMATION);
            tree.expandItem(settingsName);

            // The returned Item is kept in basicHierarchyItem.
            this.basicHierarchyItem = tree.addItem(basicHierarchyName);
            tree.setParent(basicHierarchyName, settingsName);
            tree.setChildrenAllowed(basicHierarchyName, false);
            tree.setItemIcon(basicHierarchyName, VaadinIcons.AUTOMATION);

            tree.addItem(specification);
            tree.setParent(specification, settingsName);
            tree.setChildrenAllowed(specification, false);

            tree.addItem(this.mixtures);
            tree.setParent(mixtures, settingsName);
            tree.setChildrenAllowed(mixtures, false);

            tree.addItem(this.importLabel);
            tree.setParent(this.importLabel, settingsName);
            tree.setChildrenAllowed(importLabel, false);


            tree.addItem(this.formulaSetupLabel);
            tree.setParent(this.formulaSetupLabel, settingsName);
            tree.setItemIcon(this.formulaSetupLabel, VaadinIcons.CALC);
            tree.setChildrenAllowed(this.formulaSetupLabel, false);


            tree.addItem(this.usersLabel);
            tree.setItemIcon(this.usersLabel, VaadinIcons.USER);
            tree.setParent(this.usersLabel, settingsName);
            tree.setChildrenAllowed(this.usersLabel, false);


            tree.setItemIcon(this.blockReportsEdit, VaadinIcons.SWORD);
            tree.setParent(this.blockReportsEdit, settingsName);
            tree.setChildrenAllowed(this.blockReportsEdit, false);

            tree.addItem(this.reportSerUpLabel);
            tree.setItemIcon(this.reportSerUpLabel, VaadinIcons.PACKAGE);
            tree.setParent(this.reportSerUpLabel, settingsName);
            tree.setChildrenAllowed(this.reportSerUpLabel, false);

            tree.addItem(this.excel);
            tree.setItemIcon(this.excel, VaadinIcons.EXCHANGE);
            tree.setParent(this.excel, settingsName);
            tree.setChildrenAllowed(this.excel, false);

            tree.addItem(reportAdministrating);
            tree.setItemIcon(reportAdministrating, VaadinIcons.PAPERCLIP);
            tree.setParent(reportAdministrating, settingsName);
            tree.setChildrenAllowed(reportAdministrating, false);

            tree.addItem(this.resourceTuning);
            tree.setItemIcon(this.resourceTuning, VaadinIcons.RECYCLE);
            tree.setParent(this.resourceTuning, settingsName);
            tree.setChildrenAllowed(this.resourceTuning, false);

            tree.setItemIcon(this.printControl, FontAwesome.PRINT);

            tree.addItem(this.registrSetUpLabel);
            tree.setParent(this.registrSetUpLabel, settingsName);
            tree.setChildrenAllowed(this.registrSetUpLabel, false);
            tree.setItemIcon(this.registrSetUpLabel, VaadinIcons.TABLE);

            tree.addItem(this.automateRegistrSetUpLabel);
            tree.setParent(this.automateRegistrSetUpLabel, settingsName);
            tree.setChildrenAllowed(this.automateRegistrSetUpLabel, false);
            tree.setItemIcon(this.automateRegistrSetUpLabel, VaadinIcons.TABLE);

            tree.addItem(roleViewCleanerLabel);
            tree.setParent(roleViewCleanerLabel, settingsName);
            tree.setChildrenAllowed(roleViewCleanerLabel, false);
            tree.setItemIcon(roleViewCleanerLabel, VaadinIcons.TABLE);

            tree.addItem(viewSetUpLabel);
            tree.setParent(viewSetUpLabel, settingsName);
            tree.setChildrenAllowed(viewSetUpLabel, false);
            tree.setItemIcon(viewSetUpLabel, VaadinIcons.VIEWPORT);

            tree.addItem(takeSetUpLabel);
            tree.setParent(takeSetUpLabel, settingsName);
            tree.setChildrenAllowed(takeSetUpLabel, false);
            tree.setItemIcon(takeSetUpLabel, VaadinIcons.TABLE);

            tree.addItem(menuPropertyLabel);
            tree.setParent(menuPropertyLabel, settingsName);
            tree.setChildrenAllowed(menuPropertyLabel, false);
            tree.setItemIcon(menuPropertyLabel, VaadinIcons.TABLE);

            tree.addItem(processTemplateTrialing);
            tree.setParent(processTemplateTrialing, settingsName);
            tree.setChildrenAllowed(processTemplateTrialing, false);
            tree.setItemIcon(processTemplateTrialing, FontAwesome.TELEVISION);

            // The audit trail bean is itself the item id; clickOnItemId tests for its type before
            // the generic component branch.
            AuditTrailComponent auditTrailComponent = applicationContext.getBean(AuditTrailComponent.class);
            tree.addItem(auditTrailComponent);
            tree.setParent(auditTrailComponent, settingsName);
            tree.setChildrenAllowed(auditTrailComponent, false);




            // The bean becomes the item id, so clicking it is routed by its type in clickOnItemId.
            Word365HotseatEditor bean = applicationContext.getBean(Word365HotseatEditor.class);

            tree.addItem(bean);
            tree.setParent(bean, settingsName);
            tree.setChildrenAllowed(bean, false);

            tree.addItem(autoRegisteGenerator);
            tree.setParent(autoRegisteGenerator, settingsName);
            tree.setChildrenAllowed(autoRegisteGenerator, false);
            tree.setItemIcon(autoRegisteGenerator, FontAwesome.COPY);



            tree.addItem(customNotificationMenu);
            tree.setParent(customNotificationMenu, settingsName);
            tree.setChildrenAllowed(customNotificationMenu, false);
            tree.setItemIcon(customNotificationMenu, FontAwesome.MAIL_FORWARD);

        }

        if (currentUser != null) {

            // Cleaners of the main role and of each sub-role are combined before pruning, so
            // accepted and removed labels from all of them apply together.
            MasterUserRole role = currentUser.getRole();
            if (role != null) {
                this.roleViewCleanerRepository = applicationContext.getBean(RoleViewCleanerRepository.class);
                List<RoleViewCleaner> cleaners = roleViewCleanerRepository.findByRole(role);
                currentUser.getUserSubRolesList().forEach(subrole ->
                        cleaners.addAll(roleViewCleanerRepository.findByRole(subrole))
                );
                processRoleViewCleaner(cleaners);
            }
            try {
                // Grouping runs after pruning and flattening, so groups are built from what
                // survived; a failure is logged and leaves the flat sorted menu.
                this.groupMenuElement();
            } catch (Exception exp) {
                logger.info("Ошибка при сортировки дерева по группам, ошибка - {}", exp);
            }
        }
        logger.debug("attach before clean view");
        // Empties the image layout before any screen opens.
        cleanView();
        logger.debug("attach after clean view");
        // With the "ru.selreria.showTasksNow" property set to "true" in any letter case, My tasks
        // opens at once; a missing property or a lookup failure leaves it false.
        Boolean showTasksNow = false;
        try {
            Environment env = DefaultService.getApplicationContext().getEnvironment();
            String property = env.getProperty("ru.selreria.showTasksNow");
            showTasksNow = Boolean.valueOf(property);
        } catch (Exception e) {

        }
        if (showTasksNow)
            clickOnTreeItem(new ItemClickEvent(tree, tree.getItem(myTasks), myTasks, myTasks, null));
        // Set by navigateToTaskAndRemoveFromClick; on attach it reopens that task. A completed
        // task whose division requires a second check opens the check window when the user created
        // or owns the process; any other task opens My tasks.
        Long predefinedTask = (Long) getSession().getAttribute("predefined_division_task");
        if (predefinedTask != null) {
            DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(predefinedTask);
            if (divisionTask != null) {
                ProcessInstance process = divisionTask.getProcess();
                if (currentUser != null && divisionTask.isComplete() && divisionTask.getDivision().getDoubleCheckIsObligatory() &&
                        (process.getProcessCreator().equals(this.currentUser) || process.getOwners().contains(currentUser))) {

                    drawDivisionTaskEditorWindow(divisionTask);
                } else {
                    clickOnTreeItem(new ItemClickEvent(this, null, myTasks, myTasks, null));
                }
            } else {
                // No task has that id, so the same number is tried as a CAPA id; My tasks opens
                // when that CAPA is not closed and its responsible person matches the user's
                // UserForDev record.
                Capa capa = DefaultService.getProcessManagementService().findCapaById(predefinedTask);
                UserForDev userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(currentUser);
                if (capa != null && capa.getResponsibleUserForDev().equals(userForDev) && !capa.isClosed())
                    clickOnTreeItem(new ItemClickEvent(this, null, myTasks, myTasks, null));
            }


        }
        logger.debug("Init poll listener");

        // Polls every 10 seconds, with the first run 10 seconds after attach. The task runs on the
        // executor's thread, not a request thread, so pollRoutine must wrap every UI change in
        // access(). detach() cancels this future and shuts the executor down; a later attach
        // creates a new executor.
        if (scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        future = scheduledExecutorService.scheduleAtFixedRate(() -> pollRoutine(), 10, 10, TimeUnit.SECONDS);

        // Builds the initial notification list: open tasks sorted by id, highest first, keeping
        // only runnable tasks of running processes. Tasks waiting for check are then put in front
        // one by one, so with open tasks 7 and 3 and waiting tasks A then B the list becomes B, A,
        // 7, 3; every waiting task is also marked for the check window.
        List<DivisionTask> tasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(this.currentUser.getAccessedUser());
        tasks.sort((a, b) -> (int) (b.getId() - a.getId()));
        tasks = tasks.stream().filter(t -> t.getCanBeRun()).filter(t -> t.getProcess().getState() == ProcessState.RUN).collect(Collectors.toList());

        List<DivisionTask> resultTasks = tasks;
        for (DivisionTask divisionTask : tasksWaitingForCheck) {
            if (!resultTasks.contains(divisionTask)) {
                resultTasks.add(0, divisionTask);
            }
            doubleCheckDivisionTasks.add(divisionTask);
        }
        viewTaskList = resultTasks;
        logger.debug("Fill task grid");
        fillTaskGrid();
        // The modern menu wraps the fully built tree, so this must come after all items are added
        // and grouped.
        if(modernMenu) {
            firstComponent.setContent(new JsTreeMenu(tree));
        }
    }


    /**
     * Handle of the running poll; detach cancels it.
     */
    private ScheduledFuture<?> future;
    /**
     * The open continue-session window; kept so only one is shown at a time and so it can be
     * closed when the session ends.
     */
    private Window sessionWindow;

    /**
     * Runs on the executor thread every ten seconds and does nothing while the view has no UI. It
     * drains the task queue into tray notices, labelling tasks marked for check differently and
     * skipping tasks that can no longer run, shows each inventory task as a notice, and rebuilds
     * the grid once if updateGrid was set. It then asks the session-time controller whether to
     * offer a session extension or end the session.
     */
    public void pollRoutine() {
        if (getUI() != null) {
            getUI().access(() -> {
                DivisionTask elementToShow;
                while ((elementToShow = notifyDivisionTasks.poll()) != null) {
                    String newTaskEnabled = I18nSupport.i18n_str("новая.задача.доступна");

                    // The label is chosen before the runnable test, but a task that cannot run is
                    // skipped whatever its label.
                    if (doubleCheckDivisionTasks.contains(elementToShow)) {
                        newTaskEnabled = I18nSupport.i18n_str("необходима.проверка.задачи");

                    }
                    if (!elementToShow.getCanBeRun()) {
                        continue;
                    }
                    String format = I18nSupport.i18n_str("задача.s.в.процессе.s.дата.начала.s");

                    // The message fills the translated format with the division name, the process
                    // template name and the process start date.
                    Notification.show(newTaskEnabled, String.format(format, elementToShow.getDivision().getName(), elementToShow.getProcess().getTemplate().getName(),elementToShow.getProcess().getStartDate()), Notification.Type.TRAY_NOTIFICATION);
                }

                InventoryTask inventoryTasktoShow;
                while ((inventoryTasktoShow = notifyInventoryTasks.poll()) != null) {

                    Notification notification = new Notification("Новая инвентаризация", Notification.Type.TRAY_NOTIFICATION);
                    // A delay of -1 keeps the notice up until the user clicks it.
                    notification.setDelayMsec(-1);
                    notification.setDescription(inventoryTasktoShow.toString());
                    notification.show(Page.getCurrent());

                }
                // getAndSet clears the flag in the same step it is read, so a task added during
                // the rebuild sets it again for the next poll.
                if (updateGrid.getAndSet(false)) {
                    fillTaskGrid();
                }
            });
            // The controller checks run on the executor thread; only the UI changes go through
            // access.
            if (sessionTimeController.isTimeToNotification()) {
                getUI().access(() -> {
                    // A new confirm window opens only when none is open; confirming restarts the
                    // session timer.
                    if (sessionWindow == null || sessionWindow.getParent() == null) {
                        sessionWindow = new ConfirmWindow(I18nSupport.i18n_str("continue_session"), cc -> {
                            sessionTimeController.updateTime();
                        }
                        );
                        getUI().addWindow(sessionWindow);
                    }
                });
            }
            // Time is up: close any continue window, warn, then log out through the logout
            // button's own listener.
            if (sessionTimeController.isTimeToStopSession()) {
                getUI().access(() -> {
                    if (sessionWindow != null)
                        sessionWindow.close();

                    Notification.show(I18nSupport.i18n_str("session.ends"), Notification.Type.WARNING_MESSAGE);
                    logout.click();
                });

            }
        }
    }

    /**
     * Moves menu items into groups defined by MenuGroupProperty. It maps each item's toString to
     * the item, adds a root for each group name not yet in the tree, and then for each group
     * re-parents the items named in its list. Names are sorted with
     * MenuGroupPropertyEditor.prefixIndex and lose everything up to the first underscore, so
     * "2_Users" is matched as "Users".
     */
    private void groupMenuElement() {

        List<MenuGroupProperty> groups = DefaultService.getViewService().findAllMenuProperty();


        List treeItemIds = (List) tree.getItemIds();
        Map<String, Object> map = new HashMap<>();
        treeItemIds.stream().forEach(e -> map.put(e.toString(), e));

        groups.stream().forEach(e -> {
            if (!map.containsKey(e.getName())) {
                tree.addItem(e.getName());
                tree.setItemIcon(e.getName(), e.getVaadinIcons());
                tree.setChildrenAllowed(e.getName(), true);
                map.put(e.getName(), e);
            }
        });
        groups.stream().forEach(e -> {

            List<String> list = e.getNamesForGroups().stream().sorted(Comparator.comparingInt(MenuGroupPropertyEditor::prefixIndex)).collect(Collectors.toList());
            List<String> stringList = new ArrayList<>();
            if (!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    String nameOfGroup = list.get(i);
                    if (nameOfGroup.contains("_")) {
                        // split with limit 2 cuts at the first underscore only, so "a_b_c" becomes
                        // "b_c"; names without an underscore are used as they are.
                        String[] arrOfStr = nameOfGroup.split("_", 2);
                        nameOfGroup = arrOfStr[1];
                    }
                    stringList.add(nameOfGroup);

                }
            }

            for (String name : stringList) {
                // Only names that exist as item captions are moved; unknown names are skipped.
                if (map.keySet().contains(name)) {
                    Object object = treeItemIds.stream().filter(a -> a.equals(name)).findFirst().orElse(null);
                    if (object instanceof String) {
                        tree.addItem(name);
                    }
                    tree.setChildrenAllowed(name, false);
                    tree.setParent(map.get(name), e.getName());
                }
            }

        });
    }

    /**
     * Prunes the menu by label and then rebuilds it flat. Accepted labels from all cleaners, minus
     * every removed label, decide what stays: when that list is not empty, each item whose caption
     * is not in it is removed, a MenuWrapper being judged by its name, with My tasks kept
     * regardless. An empty accepted list removes nothing. All remaining items are then re-added as
     * root leaves sorted by getViewClass and caption, which drops earlier parent links;
     * groupMenuElement nests them again afterwards.
     */
    private void processRoleViewCleaner(List<RoleViewCleaner> rwc) {


        List<String> acceptedLabels = new ArrayList<>();
        List<String> removedLabels = new ArrayList<>();
        rwc.forEach(roleViewCleaner -> {
            acceptedLabels.addAll(roleViewCleaner.getAcceptedLabels());
            removedLabels.addAll(roleViewCleaner.getRemovedLabels());
        });

        // A label removed by any cleaner wins over the same label accepted by another.
        acceptedLabels.removeAll(removedLabels);

        AtomicBoolean cleanProcessed = new AtomicBoolean(false);
        if (!acceptedLabels.isEmpty()) {
            cleanProcessed.set(true);
            acceptedLabels.forEach(label -> {
                // Iterates over a copy because items are removed from the tree during the loop.
                List<?> elClean = new ArrayList<>(tree.getItemIds());
                elClean.forEach(el -> {
                    if (el instanceof MenuWrapper) {

                        MenuWrapper menuWrapper = (MenuWrapper) el;
                        // My tasks stays even when not accepted, because notification clicks and
                        // fast navigation open it.
                        if (!acceptedLabels.contains(menuWrapper.getName()) && !menuWrapper.getName().equals(myTasks.getName())) {

                            tree.removeItem(el);
                        }
                    } else {
                        if (!acceptedLabels.contains((el.toString()))) {
                            tree.removeItem(el);
                        }

                    }
                });
            });
        }
        // The copy is taken before removeAllItems empties the container.
        List itemIds = new ArrayList<>(tree.getItemIds());
        tree.removeAllItems();
        itemIds.stream().sorted(Comparator.comparingInt(this::getViewClass).thenComparing(Object::toString)).forEach(item -> {
            tree.addItem(item);
            tree.setChildrenAllowed(item, false);
        });


    }

    /**
     * Sort rank for the flattened menu: process-start settings of type PROCESS_STARTER rank 1 and
     * come first; every other item ranks 900 and follows in caption order.
     */
    private int getViewClass(Object a) {
        if (a instanceof ProcessStarterSettings) {
            ProcessStarterSettings processStarterSettings = (ProcessStarterSettings) a;

            if (processStarterSettings.getStarterType() == StarterType.PROCESS_STARTER) {
                return 1;
            } else if (a instanceof String) {
                return 2;
            }
        }
        return 900;
    }


    /**
     * Removes the task listener, cancels the poll with interruption and shuts the executor down; a
     * later attach builds a new executor and poll.
     */
    @Override
    public void detach() {
        super.detach();
        applicationContext.getBean(MessageObtainer.class).removeListener(this);
        if (future != null) {
            future.cancel(true);
        }
        scheduledExecutorService.shutdownNow();
    }

    /**
     * Adds a custom menu group with its groups as leaf children.
     */
    private void addItems(CustomViewMenuItemFromGroup set) {
        this.tree.addItem(set);
        set.getGroups().stream().forEach(e -> {
            this.tree.addItem(e);
            this.tree.setChildrenAllowed(e, false);
            this.tree.setParent(e, set);
        });
    }

    /**
     * Adds group-report and mnemo-schematic entries for the user, each under its own root, created
     * only when there is at least one entry. A null ResultSetUpService returns early, so the mnemo
     * entries are skipped as well.
     */
    private void addDatabaseElements(MasterUser masterUser) {
        DefaultService.initByTarget("spring");
        ResultSetUpService resultSetUpService = DefaultService.getResultSetUpService();
        if (resultSetUpService == null) {
            return;
        }
        List<ResultSetUp> resultSetUps = resultSetUpService.getResultSetUps();
        if (!resultSetUps.isEmpty()) {
            String itemId = I18nSupport.i18n_str("групповые.отчеты");
            tree.addItem(itemId);
            tree.setItemIcon(itemId, VaadinIcons.GROUP);
            resultSetUps.stream().forEach(resultSetUp -> {
                tree.addItem(resultSetUp);
                tree.setParent(resultSetUp, itemId);
                tree.setChildrenAllowed(resultSetUp, false);
            });
        }
        List<MnemoSchematicContainer> mnemoSchematicContainers = DefaultService.getViewService().getMnemoSchematic(masterUser);
        if (!mnemoSchematicContainers.isEmpty()) {
            tree.addItem(mnemoLabel);
            tree.setItemIcon(mnemoLabel, VaadinIcons.SPLIT);
            mnemoSchematicContainers.forEach(mnemoSchematicContainer -> {
                tree.addItem(mnemoSchematicContainer);
                tree.setChildrenAllowed(mnemoSchematicContainer, false);
                tree.setParent(mnemoSchematicContainer, mnemoLabel);
            });
        }
    }

    /**
     * Navigator entry point. Without a session or a "user" attribute the browser goes back to the
     * login view; otherwise the header shows the user name, an unknown user is logged out, and a
     * known one gets database-driven entries, a forced password-change window when required, and a
     * fresh session timer.
     */
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        logger.debug("Starts entering to main view");
        if (getSession() == null) {
            event.getNavigator().navigateTo("login");
            logger.debug("Navigate back to login with null session");
            return;
        }
        Object user = getSession().getAttribute("user");
        if (user == null) {
            getUI().getNavigator().navigateTo("login");
            logger.debug("Navigate back to login with null user");
            return;
        }
        String username = String.valueOf(user);
        this.text.setValue(I18nSupport.i18n_str("текущии.пользователь").concat(username));
        MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(username);
        if (masterUser == null) {
            logout.click();
        } else {
            logger.debug("get user value {} ",masterUser);
            addDatabaseElements(masterUser);
            if (masterUser.isSuperUser()) {
            }

            if ((masterUser.getForcePasswordChange() != null) && masterUser.getForcePasswordChange())
                getUI().addWindow(new PasswordChangeWindow(pattern, patternErrorMessage));

            logger.debug("Start time controller updation");
            this.sessionTimeController.updateTime();
            logger.debug("Finish time controller updation");
        }
    }

    /**
     * Tree listener entry; only the item id of the event is used.
     */
    public void clickOnTreeItem(ItemClickEvent event) {
        Object itemId = event.getItemId();
        clickOnItemId(itemId);
    }

    /**
     * Opens a component as a closable, selected tab, with two guards. With five or more tabs open
     * it only shows a notice. When the same component is already a tab nothing changes; when
     * another tab has the same caption that tab is selected instead of adding a new one, so
     * clicking a menu label twice shows its first tab. Dashboard items all use the caption
     * "DashBoard", so a second dashboard selects the first one's tab.
     */
    private void addTabWithComponent(Component component, String caption) {
// The limit counts every open tab; closing one lets a new one open.
if(tabSheet.getComponentCount()>=5)
{
    Notification.show("Одновременно может быть открыто только 5 вкладок");
}
else {
    if (tabSheet.getTab(component) == null) {
        Iterator<Component> componentIterator = tabSheet.getComponentIterator();
        boolean alreadyExists = false;
        while (componentIterator.hasNext()) {
            Component next = componentIterator.next();
            TabSheet.Tab tab = tabSheet.getTab(next);
            // The caption must not be null; callers pass labels, toString results or register
            // names.
            if (caption.equals(tab.getCaption())) {

                alreadyExists = true;
                tabSheet.setSelectedTab(tab);

            }
        }
        if (!alreadyExists) {
            TabSheet.Tab tab = tabSheet.addTab(component, caption);
            tab.setClosable(true);

            tabSheet.setSelectedTab(tab);
        }

    }
}
    }



    /**
     * Dispatches a menu item id to its screen. It first shows the menu at 20 percent, logs the
     * click and records it in the audit trail with the user's nickname, so itemId and currentUser
     * must not be null. Label strings are matched against the label fields, then domain types are
     * checked in order. Most branches build a new component each time, while the resource board,
     * resource statistics view, report editor and injected admin views are reused, so a second
     * click on those finds the existing tab.
     */
    public void clickOnItemId(Object itemId) {

        // Every menu click shows the menu pane at 20 percent again, undoing a collapsed menu.
        this.horizontalSplitPanel.setSplitPosition(20.0F, Sizeable.Unit.PERCENTAGE);
        ActionLogger.logger.info("User {} click on menu element {}",currentUser,itemId);
        SpringAuditTrailService auditTrailWrapper = applicationContext.getBean(SpringAuditTrailService.class);
        // The audit record uses toString, which for a wrapper with counting on includes the count.
        auditTrailWrapper.menuClick(itemId.toString(), currentUser.getNickName());
        if (itemId instanceof String) {
            String s = itemId.toString();



            if (this.study.equals(s)) {
               StudyControlImpl content = new StudyControlImpl();
                content.setSizeFull();
                addTabWithComponent(content,s);



            }
            else if (this.academicPerformance.equals(s)) {
                Panel panel = new Panel();
               AcademicPerformanceView academicPerformanceView = new AcademicPerformanceView();
               academicPerformanceView.setSizeFull();
               academicPerformanceView.setMargin(true);
                panel.setContent(academicPerformanceView);
                addTabWithComponent(panel,s);
            }
            else if (this.processStart.equals(s)) {
                this.pcv = new VisualProcessTemplatesList();
                    this.pcv.setNonToAdd();
                this.pcv.setSizeFull();
                addTabWithComponent(this.pcv,s);

            } else if (this.processList.equals(s)) {
                AllProcessView allProcessView = new AllProcessView(applicationContext);
                allProcessView.setSizeFull();
                Panel panel = new Panel(allProcessView);
                panel.setSizeFull();
                allProcessView.setMargin(true);

                addTabWithComponent(panel,s);

            } else if (this.formulaSetupLabel.equals(s)) {
                FormulaView formulaView = new FormulaView();
                formulaView.setSizeFull();
                formulaView.unableToTakeMode();
                addTabWithComponent(formulaView,s);
            } else if (this.basicHierarchyName.equals(s)) {
                // Builds the editor's side panel for a division group: three buttons open the user
                // pickers for view, run and change rights, each clearing the group's stored list
                // for that right before applying the chosen users.
                GroupEditorImplementation.DivGroupComponentCreator divGroupComponentCreator = a -> {

                    HorizontalLayout buttonsLayout = new HorizontalLayout();
                    VerticalLayout rootLayout = new VerticalLayout(buttonsLayout);
                    rootLayout.setSizeFull();
                    buttonsLayout.setSizeFull();
                    buttonsLayout.addComponent(getButtonForRoleAccessment(I18nSupport.i18n_str("роль.просмотра"), masterUser -> a.setViewAccess(masterUser, true), dg1 -> dg1.setViewUsersJson(null), a.getViewers(), a));
                    buttonsLayout.addComponent(getButtonForRoleAccessment(I18nSupport.i18n_str("роль.запуска"), masterUser -> a.setExecuteAccessibility(masterUser, true), dg -> dg.setExecuteUsersJson(null), a.getExecutors(), a));
                    buttonsLayout.addComponent(getButtonForRoleAccessment(I18nSupport.i18n_str("роль.изменения"), masterUser -> a.setWriteAccessibility(masterUser, true), dg -> dg.setWriteUsersJson(null), a.getWriters(), a));
                    buttonsLayout.forEach(component1 -> component1.setWidth("100%"));
                    return rootLayout;
                };
                DivisionEditorImplementation.DivisionComponentGenerator divisionComponentGenerator = a -> {
                    DivisionEditorView divisionEditorView = new DivisionEditorView();
                    divisionEditorView.setDivision(a);
                    return divisionEditorView;
                };
                DivisionEditorImplementation.DivisionComponentGenerator divisionComponentGenerator1 = a -> {
                    DivisionResourcesSetUpView divisionResourcesSetUpView = new DivisionResourcesSetUpView();
                    divisionResourcesSetUpView.externalClick(a);
                    return divisionResourcesSetUpView;
                };


                // The editor gets two division panels, one for division settings and one for
                // division resources, plus the current user.
                EditorGroupedPointPickUpTree editorGroupedPointPickUpTree = new EditorGroupedPointPickUpTree(divGroupComponentCreator, divisionComponentGenerator, divisionComponentGenerator1, this.currentUser);



                editorGroupedPointPickUpTree.setApplicationContext(applicationContext);

             addTabWithComponent(editorGroupedPointPickUpTree,s);
            } else if (this.specification.equals(s)) {

                SpecificationControlPanel specificationControlPanel = new SpecificationControlPanel();

                specificationControlPanel.setSizeFull();
                addTabWithComponent(specificationControlPanel,s);


            } else if (this.mixtures.equals(s)) {
               MixtureView mixtureView = new MixtureView();
                mixtureView.setSizeFull();
                addTabWithComponent(mixtureView,s);
            } else if (this.importLabel.equals(s)) {
                // Switches the session timer into its print-control mode and leaves this view for
                // the converter view.
                this.sessionTimeController.printControlMode();
                getUI().getNavigator().navigateTo("xlsx_converter");
            } else if (this.processControlDashBoard.equals(s))

            {
                this.processControlDashboardComponent = new ProcessControllDashBoard();
                this.processControlDashboardComponent.setApplicationContext(applicationContext);
                this.processControlDashboardComponent.setSizeFull();
                addTabWithComponent(this.processControlDashboardComponent,s);

            }
            else if (this.mySlaves.equals(s)) {
                UserLoadListView userLoadListView = new UserLoadListView();
                userLoadListView.setApplicationContext(applicationContext);
                Panel userLoadPanel = new Panel(userLoadListView);
                userLoadPanel.setSizeFull();
                userLoadListView.setWidth("100%");
                addTabWithComponent(userLoadPanel,s);

            }
            else if (this.resourceTuning.equals(s)) {

                this.resourceToPointSetUp = new ResourceToPointSetUp();
                this.resourceToPointSetUp.setSizeFull();
                addTabWithComponent(this.resourceToPointSetUp,s);            }
            else if (this.resourceDashBoard.equals(s)) {
                // Created once and kept, since fast navigation selects resource installations on
                // this same board.
                if(mainResourceBoard==null){
                    mainResourceBoard = new MainResourceBoard(applicationContext);
                }
                mainResourceBoard.setSizeFull();
                addTabWithComponent(mainResourceBoard,s);

            }
            else if(resourceUtilization.equals(s))
            {
                ResourceInstallationsToRemoveBrowse browse = new ResourceInstallationsToRemoveBrowse();
                browse.setSizeFull();
                addTabWithComponent(browse,s);            }
            else if (this.resourceStatistics.equals(s)) {
                // The view and its panel are created once and reused; the panel is the tab, so
                // later clicks find it already open.
                if(consolidateResourceView==null){
                    this.consolidateResourceView = new ConsolidateResourceView();
                    resourcePanel = new Panel(this.consolidateResourceView);
                }
                this.consolidateResourceView.setSizeFull();
                resourcePanel.setSizeFull();
                // Production cards and methodology share one editor set-up and differ only in the
                // open type passed to the editor.
                addTabWithComponent(resourcePanel,s);            } else if (this.productionCards.equals(s) || this.methodology.equals(s)) {
                GroupEditorImplementation.DivGroupComponentCreator divGroupComponentCreator = a -> {

                    HorizontalLayout buttonsLayout = new HorizontalLayout();
                    VerticalLayout rootLayout = new VerticalLayout(buttonsLayout);
                    rootLayout.setSizeFull();
                    buttonsLayout.setSizeFull();
                    buttonsLayout.addComponent(getButtonForRoleAccessment(I18nSupport.i18n_str("роль.просмотра"), masterUser -> a.setViewAccess(masterUser, true), dg1 -> dg1.setViewUsersJson(null), a.getViewers(), a));
                    buttonsLayout.addComponent(getButtonForRoleAccessment(I18nSupport.i18n_str("роль.запуска"), masterUser -> a.setExecuteAccessibility(masterUser, true), dg -> dg.setExecuteUsersJson(null), a.getExecutors(), a));
                    buttonsLayout.addComponent(getButtonForRoleAccessment(I18nSupport.i18n_str("роль.изменения"), masterUser -> a.setWriteAccessibility(masterUser, true), dg -> dg.setWriteUsersJson(null), a.getWriters(), a));
                    buttonsLayout.forEach(component1 -> component1.setWidth("100%"));
                    return rootLayout;
                };
                DivisionEditorImplementation.DivisionComponentGenerator divisionComponentGenerator = a -> {
                    DivisionEditorView divisionEditorView = new DivisionEditorView();
                    divisionEditorView.setDivision(a);
                    return divisionEditorView;
                };
                DivisionEditorImplementation.DivisionComponentGenerator divisionComponentGenerator1 = a -> {
                    DivisionResourcesSetUpView divisionResourcesSetUpView = new DivisionResourcesSetUpView();
                    divisionResourcesSetUpView.externalClick(a);
                    return divisionResourcesSetUpView;
                };


                EditorGroupedPointPickUpTree editorGroupedPointPickUpTree = null;
                if (s.equals(this.productionCards)) {
                    editorGroupedPointPickUpTree = new EditorGroupedPointPickUpTree(divGroupComponentCreator, divisionComponentGenerator, divisionComponentGenerator1, this.currentUser, GroupPointPickUpTreeOpenType.PRODUCTION_CARDS);

                } else if(s.equals(this.methodology)) {
                    editorGroupedPointPickUpTree = new EditorGroupedPointPickUpTree(divGroupComponentCreator, divisionComponentGenerator, divisionComponentGenerator1, this.currentUser, GroupPointPickUpTreeOpenType.METHODOLOGY);

                }
                else
                {
                    editorGroupedPointPickUpTree = new EditorGroupedPointPickUpTree(divGroupComponentCreator, divisionComponentGenerator, divisionComponentGenerator1, this.currentUser,null);

                }


                editorGroupedPointPickUpTree.setApplicationContext(applicationContext);

              addTabWithComponent(editorGroupedPointPickUpTree,s);
            }

            else if (this.inventory.equals(s)) {
                InventoryTaskBrowse inventoryTaskBrowse = new InventoryTaskBrowse();

                addTabWithComponent(inventoryTaskBrowse,s);
            }
            else if (this.processStop.equals(s)) {
                this.processInstanceStopView = new ProcessInstanceStopView();
                VerticalLayout verticalLayout = new VerticalLayout(this.processInstanceStopView);
                verticalLayout.setMargin(true);
                verticalLayout.setSizeFull();
                Panel processStopPanel= new Panel(verticalLayout);
                processStopPanel.setSizeFull();
                this.processInstanceStopView.setSizeFull();
                addTabWithComponent(processStopPanel,s);
            }
            else if (this.automaticallyCollectedLabel.equals(s) || this.valuesAndPlotsLabel.equals(s)) {
                // The raw-data root and its values-and-plots child both open a new history view.
                this.fastPointHistoryView = new FastPointHistoryView();
                this.fastPointHistoryView.setSizeFull();
                addTabWithComponent(this.fastPointHistoryView,s);
            } else if (this.reportSerUpLabel.equals(s)) {
                // Shared editor created with the view, unlike the JS report administration entry
                // below, which creates a new editor per click.
                addTabWithComponent(vjEditorView,s);
            } else if (this.usersLabel.equals(s)) {
                this.masterUserEditView = applicationContext.getBean(MasterUserView.class);
                addTabWithComponent(this.masterUserEditView,s);
            } else if (this.fastPointDeviationsViewLabel.equals(s)) {
                this.fastPointDeviationsView = new FastPointDeviationsView();
                addTabWithComponent(this.fastPointDeviationsView,s);
            } else if (this.reportAdministrating.equals(s)) {
                this.editorView = new VJEditorView();
                addTabWithComponent(this.editorView,s);
            }else if (this.stewhartMaps.equals(s)) {
                Notification.show("Отсутствуют настроенные карты Шухарта");
            }else if (this.trendMaps.equals(s)) {
                Notification.show("Отсутствуют настроенные карты Трендов");
            }
            else if (this.analysis.equals(s)) {
                StewhartChartUI stewhartChartUI = new StewhartChartUI();
                stewhartChartUI.setSizeFull();
                addTabWithComponent(stewhartChartUI,s);
            } else if (this.blockSetup.equals(s)) {
                BlocksSetUp blocksSetUp = new BlocksSetUp();
                blocksSetUp.setSizeFull();
                addTabWithComponent(blocksSetUp,s);
            } else if (createCodes.equals(s)) {

                CodeGeneratorComponent codeGeneratorComponent  = new CodeGeneratorComponent();
                codeGeneratorComponent.setSizeFull();
                addTabWithComponent(codeGeneratorComponent,s);
            } else if (trackAndTrace.equals(s)) {
                TrackView trackView = new TrackView();
                trackView.setSizeFull();
                addTabWithComponent(trackView,s);
            }
            else if ("Excel".equals(s)) {
                // Opens a full-size window, not a tab; the literal here matches the excel label
                // field.
                Window window = new Window("Проверка шаблона");
                window.setSizeFull();
                SpreadSheetTester content = new SpreadSheetTester();
                content.setSizeFull();
                window.setContent(content);
                getUI().addWindow(window);
            }
            else if (this.registrSetUpLabel.equals(s)) {

                // Injected admin views are reused, so while their tab is open a second click
                // changes nothing.
                addTabWithComponent(this.registerEditorsView,s);
            }
            else if (this.automateRegistrSetUpLabel.equals(s)) {

                addTabWithComponent(this.automateRegisterView,s);
            }
            else if (this.roleViewCleanerLabel.equals(s)) {

                addTabWithComponent(this.roleCleanerViewForAdmin,s);
            }
            else if (this.viewSetUpLabel.equals(s)) {

                ProcessStarterViewAdministration processStarterViewAdministration = new ProcessStarterViewAdministration();
                processStarterViewAdministration.setSizeFull();
                addTabWithComponent(processStarterViewAdministration,s);
            }
            else if (this.takeSetUpLabel.equals(s)) {

                TableViewSettings tableViewSettings = applicationContext.getBean(TableViewSettings.class);
                tableViewSettings.setSizeFull();
                addTabWithComponent(tableViewSettings,s);
            }
            else if (this.menuPropertyLabel.equals(s)) {

                this.menuGroupPropertyView.setSizeFull();
                addTabWithComponent(this.menuGroupPropertyView,s);
            }
            else if (this.processTemplateTrialing.equals(s)) {

                ProcessTemplateTrialPropertiesGrid processTemplateTrialPropertiesGrid = applicationContext.getBean(ProcessTemplateTrialPropertiesGrid.class);
                processTemplateTrialPropertiesGrid.setSizeFull();
                addTabWithComponent(processTemplateTrialPropertiesGrid,s);
            }
            else if (this.printControl.equals(s)) {


                // Print control switches the session timer mode, saves a new SessionInformation
                // for the user, and embeds the print page at printControlPath plus "/" plus the
                // record's secret number; for example base "/print" and number N give "/print/N".
                sessionTimeController.printControlMode();

                SessionInformation sessionInformation = new SessionInformation();
                sessionInformation.setMasterUser(getMasterUser(getSession()));
                // Saved before the address is built, and the number is read from the saved record.
                applicationContext.getBean(SessionInformationRepository.class).save(sessionInformation);
                BrowserFrame embedded = new BrowserFrame("", new ExternalResource(printControlPath+"/"+sessionInformation.getSecretNumber()));
                embedded.setSizeFull();
                addTabWithComponent(embedded,s);
            }
            else if (this.autoRegisteGenerator.equals(s))
            {
                Window registerGeneratorWindow = new Window("Экспорт реестра из XLSX");
                AutoRegisterGeneratorView autoRegisterGeneratorView = new AutoRegisterGeneratorView(registerGeneratorWindow);
                autoRegisterGeneratorView.setSpacing(true);
                autoRegisterGeneratorView.setMargin(true);
                registerGeneratorWindow.setContent(autoRegisterGeneratorView);
                registerGeneratorWindow.setModal(true);
                registerGeneratorWindow.setResizable(false);
                registerGeneratorWindow.center();
                getUI().addWindow(registerGeneratorWindow);
            }
            else if (this.purityBrowse.equals(s))
            {
                Panel purityPanel = new Panel();
                purityPanel.setSizeFull();
                PurityBrowse purityBrowse = new PurityBrowse();
                purityBrowse.setSizeFull();
                purityPanel.setContent(purityBrowse);

                purityPanel.setSizeFull();
                addTabWithComponent(purityPanel,s);
            }
            else if (this.storageCondition.equals(s))
            {
                Panel storageConditionPanel = new Panel();
                storageConditionPanel.setSizeFull();
                StorageConditionBrowse storageConditionBrowse = new StorageConditionBrowse();
                storageConditionBrowse.setSizeFull();
                storageConditionPanel.setContent(storageConditionBrowse);

                storageConditionPanel.setSizeFull();
                addTabWithComponent(storageConditionPanel,s);
            }
            else if (this.stickerBrowse.equals(s))
            {
                Panel resourceStickerPanel = new Panel();
                resourceStickerPanel.setSizeFull();
                ResourceStickerBrowse resourceStickerBrowse = new ResourceStickerBrowse();
                resourceStickerBrowse.setSizeFull();
                resourceStickerPanel.setContent(resourceStickerBrowse);

                resourceStickerPanel.setSizeFull();
                addTabWithComponent(resourceStickerPanel,s);
            }
            else if (this.stickerLinesSettingsEdit.equals(s))
            {
                Panel stickerLinesSettingsBrowsePanel = new Panel();
                stickerLinesSettingsBrowsePanel.setSizeFull();
                StickerLinesSettingsBrowse stickerLinesSettingsBrowse = new StickerLinesSettingsBrowse();
                stickerLinesSettingsBrowse.setSizeFull();
                stickerLinesSettingsBrowsePanel.setContent(stickerLinesSettingsBrowse);

                stickerLinesSettingsBrowsePanel.setSizeFull();
                addTabWithComponent(stickerLinesSettingsBrowsePanel,s);
            }
            else if(customNotificationMenu.equals(s)) {
                Panel customNotificationPanel = new Panel();
                customNotificationPanel.setSizeFull();
                CustomNotificationBrowse customNotificationBrowse = new CustomNotificationBrowse();
                customNotificationBrowse.setSizeFull();
                customNotificationPanel.setContent(customNotificationBrowse);
                    addTabWithComponent(customNotificationPanel,s);
            }
        } else if (itemId instanceof Dashboard) {
            // Dashboards empty the image layout and open the dashboard URL in an embedded frame.
            cleanView();
            Dashboard dashboard = (Dashboard) itemId;
            BrowserFrame embedded = new BrowserFrame();
            embedded.setSource(new ExternalResource(dashboard.getUrl()));
            embedded.setSizeFull();
            addTabWithComponent(embedded,"DashBoard");
        } else if (itemId instanceof ResultSetUp) {
            // nothing is opened for group report items
        } else if (itemId instanceof MnemoSchematicContainer) {
            if (((MnemoSchematicContainer) itemId).getDynamicImage()) {
                // Dynamic mnemo schematics open in a separate browser window keyed by container
                // id, from this application's /mnemo page. Static ones open in a tab.
                Page.getCurrent().open("/mnemo?id=" + ((MnemoSchematicContainer) itemId).getId(), ((MnemoSchematicContainer) itemId).getTitle());

            } else {
                this.mnemoStaticView = new MnemoStaticView((MnemoSchematicContainer) itemId);
                this.mnemoStaticView.draw();
                this.mnemoStaticView.setSizeFull();
                addTabWithComponent(this.mnemoStaticView,"MnemoSchematicContainer");
            }

        } else if (itemId instanceof TableElementSettings) {
            // Table views without a default start template have no start option; with one they
            // also get a button that opens a process in the window from
            // processInstanceWindowFunction. The standard report containers are copied inside a
            // transaction after the settings are attached to it.
            TableElementSettings tableElementSettings = (TableElementSettings) itemId;
            DivisionForSampleTableView divisionTableView;
            if (tableElementSettings.getDefaultStartedProcessTemplate() == null) {

                divisionTableView = new DivisionForSampleTableView(tableElementSettings.getTemplate(), DefaultService.getResultManagementService());
                divisionTableView.setUrl(ApplicationOdgAssist.getStaticHost());
            } else {

                divisionTableView = new DivisionForSampleTableView(tableElementSettings.getTemplate(), DefaultService.getResultManagementService(), tableElementSettings.getDefaultStartedProcessTemplate());
                divisionTableView.addShowInstanceButton(processInstanceWindowFunction);
                divisionTableView.setUrl(ApplicationOdgAssist.getStaticHost());
            }
            divisionTableView.enableDublicateButton();
            DefaultService.getTransactionService().wrapWithTransaction(transaction -> {
                DefaultService.getTransactionService().attachObject(tableElementSettings);
                ArrayList<JasperReportContainer> list = new ArrayList<>(tableElementSettings.getStandardReports());
                divisionTableView.addStandardReportContainers(list);
            });
            // The tab caption is the template's toString, so two settings with the same template
            // share a tab.
            addTabWithComponent(divisionTableView,tableElementSettings.getTemplate().toString());
            divisionTableView.setSizeFull();
        } else if (itemId instanceof Register) {
            showRegister((Register) itemId);
        } else if(itemId instanceof AutomateRegister) {
            showAutomateRegister((AutomateRegister)itemId);
        } else if (itemId instanceof ProcessStarterSettings) {
            // Process-starter items branch on their starter type; a type with no branch here does
            // nothing.
            ProcessStarterSettings processStarterSettings = (ProcessStarterSettings) itemId;
            ProcessTemplate processTemplate = processStarterSettings.getProcessTemplateToStart();
            StarterType starterType = processStarterSettings.getStarterType();
            if (starterType == StarterType.PROCESS_STARTER) {
                startProcessStarterProcess(processStarterSettings, processTemplate);

            } else if (starterType == StarterType.CAPA_STARTER) {

                CapaFieldedGrid capaGrid = new CapaFieldedGrid(applicationContext.getBean(CapaService.class), processStarterSettings, applicationContext, false);
                capaGrid.setApplicationContext(applicationContext);
                capaGrid.setWidth("99%");
                addTabWithComponent(capaGrid,itemId.toString());
            } else if (starterType == StarterType.RISK_STARTER) {
                RiskFieldedGrid riskGrid = new RiskFieldedGrid(applicationContext.getBean(FMECARatingService.class), processStarterSettings, applicationContext);
                addTabWithComponent(riskGrid,itemId.toString());
            } else if (starterType == StarterType.CORRECTION_STARTER) {
                CorrectionsFieldedGrid correctionsGrid = new CorrectionsFieldedGrid(applicationContext.getBean(CorrectionService.class), processStarterSettings, applicationContext);
                addTabWithComponent(correctionsGrid,itemId.toString());
            } else if(starterType == StarterType.PDF_GENERATION)
            {
                // PDF generation opens the generator's window for the session's user rather than a
                // tab.
                ReportGeneratorWindow generatorWindow = new ReportGeneratorWindow(applicationContext,processStarterSettings);

                generatorWindow.setMasterUser(getMasterUser(getSession()));

                Window window = generatorWindow.getWindow();
                getUI().addWindow(window);


            }
            else if(starterType==StarterType.EDIT_PROCESS_PLAN|| starterType == StarterType.VIEW_PROCESS_PLAN) {

                // Plan entries open a Gantt view limited to processes; the view-only type also
                // makes the chart read-only.
                ProcessGanttSetUpWrapper processGanttSetUpWrapper = new ProcessGanttSetUpWrapper(processStarterSettings.getProcessTemplateToStart());
                processGanttSetUpWrapper.setMode(ProcessInstanceGanttChart.ViewMode.ONLY_PROCESSES);
                ProcessInstanceGanttChart processInstanceGanttChart = processGanttSetUpWrapper.getProcessInstanceGanttChart();
                processGanttSetUpWrapper.setMode(ProcessInstanceGanttChart.ViewMode.ONLY_PROCESSES);
                if (starterType == StarterType.VIEW_PROCESS_PLAN) {

                    processInstanceGanttChart.setReadOnlyMode(true);
                }
                addTabWithComponent(processGanttSetUpWrapper,itemId.toString());
                processGanttSetUpWrapper.setSizeFull();
            }
            else if( Objects.equals(starterType,StarterType.SHARED_LINK))
            {
                // Shared links embed the configured URL in a tab.
                BrowserFrame browserFrame = new BrowserFrame("",new ExternalResource(processStarterSettings.getUrl()));
                browserFrame.setSizeFull();
                addTabWithComponent(browserFrame,itemId.toString());
            }


        } else if (itemId instanceof MenuWrapper) {
            MenuWrapper clickedWrapper = (MenuWrapper) itemId;

            // Both wrappers open the same component, under the My processes caption, and reset the
            // header's new-task count. The component comes from the application context and is
            // kept in myOpenProcessesAndTasksComponent for fast navigation and task set-up.
            if (clickedWrapper.getName().equals(myProcessesWrapper.getName()) || clickedWrapper.getName().equals(myTasks.getName())) {
                DefaultService.getProcessManagementService();
                myOpenProcessesAndTasksComponent = applicationContext.getBean(MyOpenProcessesAndTasksComponent.class);
                myOpenProcessesAndTasksComponent.setMasterUser(this.currentUser);
                addTabWithComponent(myOpenProcessesAndTasksComponent,myProcessesWrapper.getName());
                myOpenProcessesAndTasksComponent.setSizeFull();
                this.resetNewTaskNumber();
            } else if (clickedWrapper.getName().equals(divisionTasksCheck.getName())) {
                DivisionTaskCheckTreeTable browse = new DivisionTaskCheckTreeTable();
                browse.setSizeFull();
                addTabWithComponent(browse,clickedWrapper.getName());
            } else if (clickedWrapper.getName().equals(allUserDivisionTasks.getName())) {

                DivisionTaskBrowse browse = new DivisionTaskBrowse();
                browse.setSizeFull();
                addTabWithComponent(browse,clickedWrapper.getName());
            }

        } else if (itemId instanceof AuditTrailComponent) {
            AuditTrailComponent auditTrailComponent = applicationContext.getBean(AuditTrailComponent.class);
            auditTrailComponent.setSizeFull();

            addTabWithComponent(auditTrailComponent,itemId.toString());
        }
        else if(itemId instanceof com.vaadin.ui.Component)
        {
            // Any other component used as an item id, such as a bean added to the tree, opens as
            // its own tab captioned by its toString.
            Component component = (Component)itemId;
            component.setSizeFull();
            addTabWithComponent(component,itemId.toString());
        }


    }


    /**
     * Asks for confirmation and an optional batch name, then starts a process from the template.
     * With no start division that is all; with one, a background thread waits for that division's
     * task to start and then hands it to processCompleteness. While waiting, a modal status window
     * shows a countdown and the whole UI is disabled.
     */
    private void startProcessStarterProcess(ProcessStarterSettings processStarterSettings, ProcessTemplate processTemplate) {
        Division division = processStarterSettings.getStartDivision();
        if (currentUser == null) {
            Notification.show(I18nSupport.i18n_str("relogin"), I18nSupport.i18n_str("howtorelogin"), Notification.Type.ERROR_MESSAGE);
            return;
        }
        Window window = new Window(I18nSupport.i18n_str("подтверждение"));
        window.center();
        window.setModal(true);
        TextField batchNumber = new TextField();
        // Batch name is limited to 250 characters; the field is removed when the starter says a
        // name is not required.
        batchNumber.setMaxLength(250);
        batchNumber.setInputPrompt(I18nSupport.i18n_str("enterserial"));
        batchNumber.setWidth("100%");
        HorizontalLayout buttons = new HorizontalLayout(
                new Button(I18nSupport.i18n_str("да"), (Button.ClickListener & Serializable)clickEvent -> {
                    // Without a typed name the caption is the current date and time in the
                    // application's format.
                    String processCaption = DefaultService.getDateTimeFormatClass().format(new Date());
                    String value = batchNumber.getValue();
                    if (value != null && !value.isEmpty()) {
                        processCaption = value;
                    }
                    ProcessInstance processInstance = DefaultService.getProcessManagementService().startNewProcess(processTemplate, processCaption, currentUser);

                    if (division != null) {
                        Notification waitForStart = new Notification(I18nSupport.i18n_str("ожидаите.запуска"), I18nSupport.i18n_str("clickonnotification"), Notification.Type.WARNING_MESSAGE);
                        waitForStart.show(getUI().getPage());
                        Runnable runnable = () -> {
                            surelyClose = false;
                            // Picks the first task found for the start division in the new
                            // process.
                            DivisionTask divisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(division, processInstance).stream().findFirst().orElse(null);
                            if (divisionTask.getBpmnStartDate() == null) {
                                if (divisionTask != null) {
                                    Label progress = new Label();
                                    getUI().access(() -> {
                                        VerticalLayout verticalLayout = new VerticalLayout();
                                        Panel windowContent = new Panel(verticalLayout);
                                        windowContent.setWidth("100%");

                                        verticalLayout.setWidth("100%");
                                        verticalLayout.setMargin(true);
                                        verticalLayout.setSpacing(true);
                                        Window processState = new Window(I18nSupport.i18n_str("статус.процесса"), windowContent);

                                        processState.setModal(true);
                                        getUI().addWindow(processState);
                                        verticalLayout.addComponent(new Label(I18nSupport.i18n_str("не.закрываите.это.окно.ожидаем.запуска.процесса")));
                                        verticalLayout.addComponent(progress);
                                        processState.setWidth("50%");
                                        processState.setHeight("30%");
                                        getUI().setEnabled(false);

                                    });
                                    // 120 polls of 500 ms each give about 60 seconds; the
                                    // countdown shows 119 down to 0 because count drops before
                                    // each wait.
                                    int count = 120;
                                    try {
                                        // poll every 500 ms until the task has started or the countdown runs out
                                        while (count > 0 && divisionTask.getBpmnStartDate() == null) {
                                            divisionTask = DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId());
                                            count--;
                                            Thread.sleep(500);
                                            int localcount = count;
                                            // Computed before access so the UI lambda sees fixed
                                            // values; when the loop is about to stop, the result
                                            // is handled and the UI enabled inside that same
                                            // access call.
                                            boolean continueC = count > 0 && divisionTask.getBpmnStartDate() == null;
                                            DivisionTask local = divisionTask;
                                            UI currentUi = getUI();
                                            if (currentUi != null)
                                                try {
                                                    // Each update goes through access because this is a
                                                    // plain thread, not a request thread.
                                                    currentUi.access(() -> {

                                                        progress.setValue(String.format(I18nSupport.i18n_str("обратныи.отсчет.d"), localcount));

                                                        if (!continueC) {

                                                            try {
                                                                processCompleteness(processStarterSettings, local);

                                                            } catch (Exception ex1) {
                                                                logger.error("Ошибка обработки статуса выполнения " + processStarterSettings);
                                                            }
                                                            currentUi.setEnabled(true);
                                                        }
                                                    });
                                                } catch (Exception ex) {

                                                    logger.error("Конкурентное обращение к UI " + processStarterSettings, ex);

                                                }
                                        }
                                    } catch (InterruptedException e) {
                                        logger.error("Ошибка быстрого запуска процесса из левого меню " + processStarterSettings, e);

                                    } finally {
                                        // Whatever happens, every window is closed and the UI
                                        // enabled again, so the user is not left with a disabled
                                        // screen.
                                        try {
                                            getUI().access(() -> {
                                                getUI().setEnabled(true);
                                                // Iterates over a copy because closing a window
                                                // removes it from the UI's collection.
                                                for (Window window3 : new ArrayList<>(getUI().getWindows())) {
                                                    window3.close();

                                                }
                                            });
                                        } catch (Exception exception) {
                                            logger.error("Ошибка доступа к UI при запуске процесс из левого меню", exception);
                                        }
                                    }


                                }
                            } else {
                                // The task had started before the thread looked: handle the result
                                // at once and enable the UI.
                                DivisionTask local = divisionTask;
                                getUI().access(() -> {
                                    processCompleteness(processStarterSettings, local);
                                    getUI().setEnabled(true);
                                    Notification.show(I18nSupport.i18n_str("продолжаите.работу"), I18nSupport.i18n_str("процесс.запуска.был.успешно.запущен.вы.можете.приступать.к.выполенению.задачи"), Notification.Type.WARNING_MESSAGE);

                                });

                            }
                        };
                        // A new thread is created for each confirmed start that has a start
                        // division.
                        new Thread(runnable).start();
                    }





                    window.close();



                }), new Button(I18nSupport.i18n_str("нет"), (Button.ClickListener & Serializable)clickEvent -> {

                    window.close();
                })
        );

        VerticalLayout content = new VerticalLayout(
                new Label(I18nSupport.i18n_str("вы.уверены.что.хотите.запустить.новыи.процесс")),
                batchNumber,
                buttons
        );

        // The name field is removed only when nameRequired is explicitly false; null keeps it.
        if (processStarterSettings.getNameRequired() != null && !processStarterSettings.getNameRequired())
            content.removeComponent(batchNumber);
        buttons.setSpacing(true);
        content.setSpacing(true);
        content.setMargin(true);
        window.setContent(new Panel(content));
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Closes every window, then reports the outcome. A started task with accessible users opens in
     * My tasks. A started task with no accessible users is reported as a failed start and its
     * process is stopped with the "system" user as closer. A task that never started within the
     * wait is reported with the starter's caption.
     */
    private void processCompleteness(ProcessStarterSettings processStarterSettings, DivisionTask local) {
        // Iterates over a copy because closing removes windows from the UI's collection.
        for (Window window2 : new ArrayList<>(getUI().getWindows())) window2.close();
        if (local.getBpmnStartDate() != null) {
            if (!local.getAccessedUsers().isEmpty()) {
                clickOnItemId(myTasks);
                this.myOpenProcessesAndTasksComponent.setUpByDivisionTask(local);
                Notification.show(I18nSupport.i18n_str("продолжаите.работу"), I18nSupport.i18n_str("successfully_start"), Notification.Type.WARNING_MESSAGE);
            } else {
                String s = I18nSupport.i18n_str("if_again");

                Notification.show(I18nSupport.i18n_str("запуск.прошел.неудачно.повторите.попытку.снова"), s + local.getProcess().getTemplate().getName(), Notification.Type.ERROR_MESSAGE);
                ProcessInstance process = local.getProcess();
                process.setCloseUser(DefaultService.getMasterUserManagementService().getMasterUser("system"));
                DefaultService.getProcessManagementService().stopProcessInstance(process);

            }
        } else {
            String caption = I18nSupport.i18n_str("message_to_admin_task");
            String s = I18nSupport.i18n_str("startername");

            Notification.show(caption, s + processStarterSettings.getCaption(), Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Reloads the task by id so the stored state is completed, completes it for the current user
     * without saving, then saves it in a separate call.
     */
    private void setDivisionTaskToComplete(OrdinaryDivisionTaskComponent taskComponent) {
        DivisionTask ditask = DefaultService.getProcessManagementService().getDivisionTask(taskComponent.getDivisionTask().getId());
        DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(ditask, currentUser);
        DefaultService.getProcessManagementService().saveDivisionTask(ditask);
    }

    /**
     * Opens a SQL register as a tab captioned by the register name, with a show-instance button
     * and the static host passed to setUrl.
     */
    private void showRegister(Register register) {
        DivisionForSampleTableView divisionForSampleTableView = generateViewForSqlRegister(register, applicationContext);
        divisionForSampleTableView.setSizeFull();
        divisionForSampleTableView.addShowInstanceButton(processInstanceWindowFunction);
        divisionForSampleTableView.setUrl(ApplicationOdgAssist.getStaticHost());
        addTabWithComponent(divisionForSampleTableView,register.getRegisterName());
    }
    /**
     * Same for an automated register, captioned by its caption.
     */
    private void showAutomateRegister(AutomateRegister automateRegister) {
        DivisionForSampleTableView divisionForSampleTableView = generateViewForAutomateRegister(automateRegister, applicationContext);
        divisionForSampleTableView.addShowInstanceButton(processInstanceWindowFunction);
        divisionForSampleTableView.setUrl(ApplicationOdgAssist.getStaticHost());
        addTabWithComponent(divisionForSampleTableView,automateRegister.getCaption());
    }

    /**
     * Empties the image layout; called before opening process instances and dashboards and once in
     * attach.
     */
    private void cleanView() {

        this.hl2.removeAllComponents();

    }

    /**
     * Makes a button that shows a user picker for one kind of group right. The button sits in
     * buttonsLayout inside rootLayout, so its grandparent is rootLayout; a click replaces
     * rootLayout's second component, if any, with the new picker, so only one picker shows below
     * the buttons. Saving in the picker clears the group's stored users for that right and applies
     * the chosen users within one transaction.
     */
    private Button getButtonForRoleAccessment(String caption, Consumer<MasterUser> masterUserConsumer, Consumer<DivGroup> divGroupRoleCleaner, List<MasterUser> viewers, DivGroup divGroup) {
        Button button = new Button(caption);
        Button.ClickListener clickListener = (Button.ClickListener & Serializable)clickEvent -> {
            MasterUserRoleAssignmentWindow masterUserRoleAssignmentWindow = MasterUserRoleAssignmentWindow.create(viewers, users ->
                    DefaultService.getTransactionService().
                            wrapWithTransaction(t -> {
                                divGroupRoleCleaner.accept(divGroup);
                                setDivGroupAccessors(masterUserConsumer, users, divGroup);
                                Notification.show(I18nSupport.i18n_str("успешно.установлено"));
                            })
            );
            masterUserRoleAssignmentWindow.setSizeFull();
            Window window = new Window(caption, masterUserRoleAssignmentWindow);
            window.setWidth("50%");
            window.setHeight("50%");
            window.center();

            AbstractOrderedLayout abstractOrderedLayout = (AbstractOrderedLayout) button.getParent().getParent();
            // Index 0 is the button row and index 1 the picker shown by an earlier click.
            if (abstractOrderedLayout.getComponentCount() > 1) {
                abstractOrderedLayout.removeComponent(abstractOrderedLayout.getComponent(1));
            }
            abstractOrderedLayout.addComponent(masterUserRoleAssignmentWindow);
            abstractOrderedLayout.setExpandRatio(masterUserRoleAssignmentWindow, 1);
        };
        button.addClickListener(clickListener);
        return button;
    }

    /**
     * Applies the right to each chosen user and attaches the group to the running transaction.
     */
    private void setDivGroupAccessors(Consumer<MasterUser> masterUserConsumer, List<MasterUser> users, DivGroup divGroup) {
        users.forEach(masterUserConsumer);
        DefaultService.getTransactionService().attachObject(divGroup);
    }

    public void setShowDashboard(String showDashboard) {
        this.showDashboard = showDashboard;
    }

    public void setDevTrace(String devTrace) {
        this.devTrace = devTrace;
    }

    /**
     * Inventory events are queued only when the task's accessed users include the current user;
     * pollRoutine shows them.
     */
    @Override
    public void change(InventoryTask inventoryTask) {
        if (!inventoryTask.getAccessedUsers().isEmpty() && inventoryTask.getAccessedUsers().contains(this.currentUser)) {

            notifyInventoryTasks.add(inventoryTask);
        }
    }

    /**
     * Task event from the listener. Completed, non-runnable and decision-block tasks are ignored.
     * When the current user is in the id list, the task is queued for a tray notice, unmarked for
     * check, and put at the front of the notification list. The open my-tasks component, if any,
     * is told about every task that passes the first filters, whoever it is for.
     */
    @Override
    public void change(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {

        if (divisionTask.isComplete() || !divisionTask.getCanBeRun()) {
            return;
        }

        if (divisionTask.getDivision().getDivisionType() == DivisionType.DECISION_BLOCK)
            return;

        // The id must be a whole ';'-terminated entry of the list. For example, "12;45;" matches
        // the user whose accessed-user id is 45.
        if (
                this.currentUser != null &&
                        this.currentUser.getAccessedUser() != null &&
                        (";" + usersIdsDividedBySemicolon).contains(";" + this.currentUser.getAccessedUser().getId() + ";")
        ) {
            notifyDivisionTasks.add(divisionTask);
            // Removing it from the check set makes a task that was waiting for check show as an
            // ordinary new task from now on.
            doubleCheckDivisionTasks.remove(divisionTask);
            addNotification(divisionTask);
            changeActiveTasksLabelValue();
        }

        if (this.myOpenProcessesAndTasksComponent != null) {
            myOpenProcessesAndTasksComponent.notifyAboutNewTask(divisionTask);
        }


    }

    public void changeActiveTasksLabelValue() {
    }

    /**
     * Same user match as change, but the task is marked for check, so its notice reads as a check
     * request and a click on it opens the check window. No completion, runnability or
     * division-type filter applies here; addNotification still drops tasks that cannot run.
     */
    @Override
    public void needSecondCheck(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {
        if (
                this.currentUser != null &&
                        this.currentUser.getAccessedUser() != null &&
                        (";" + usersIdsDividedBySemicolon).contains(";" + this.currentUser.getAccessedUser().getId() + ";")
        ) {
            notifyDivisionTasks.add(divisionTask);
            doubleCheckDivisionTasks.add(divisionTask);
            addNotification(divisionTask);
        }
    }

    /**
     * Moves the task to the front of viewTaskList, or adds it there, and sets updateGrid. Tasks
     * that cannot run are ignored, and MULTIPLE_TASK_VIEW and REGISTER_VIEW tasks are only
     * removed, never added, without setting the flag. Synchronized with the other users of
     * viewTaskList.
     */
    synchronized private void addNotification(DivisionTask divisionTask) {
        if (!divisionTask.getCanBeRun()) {
            return;
        }
        // contains and remove rely on DivisionTask equality, like the check set.
        boolean contains = viewTaskList.contains(divisionTask);
        if (contains) {
            viewTaskList.remove(divisionTask);
        }
        if (!(divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW)) {
            if (!(divisionTask.getDivision().getDivisionType() == DivisionType.REGISTER_VIEW)) {
                viewTaskList.add(0, divisionTask);
                updateGrid.set(true);
            }
        }

    }


    /**
     * Collapses the menu to 0.01 in the unit last set on the split panel, which is percent here;
     * used for mobile browsers.
     */
    public void hideLeftTab() {
        this.horizontalSplitPanel.setSplitPosition(0.01F);
    }

    /**
     * Fills the session from Spring Security's authenticated name when "user" is not yet set: a
     * user matches by nickname, or by email ignoring case. The loop does not stop at a match, so
     * when several users match, the last one in iteration order is stored. No match leaves the
     * session unchanged.
     */
    public static void setUpUserSession(VaadinSession session) {
        if (session.getAttribute("user") == null) {
            String username = SecurityContextHolder.getContext().getAuthentication().getName();
            MasterUser masterUser = null;
            for (MasterUser mu : DefaultService.getMasterUserManagementService().getMasterUsers()) {
                if (mu != null)
                    if ((mu.getNickName() != null && mu.getNickName().equals(username)) || (mu.getEmail() != null && mu.getEmail().toLowerCase().equals(username.toLowerCase()))) {
                        masterUser = mu;
                        UserForDev userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);
                        session.setAttribute("userForDev", userForDev);
                        session.setAttribute("user", mu.getNickName());
                        session.setAttribute("mobile_view", false);

                    }
            }

        }

    }

    /**
     * Tree item for the task and process entries; its caption is its toString.
     */
    private class MenuWrapper {
        private String name = "";
        private Long count = 0L;
        /**
         * enableCount defaults to true, so a wrapper shows its count unless setEnableCount(false)
         * is called, as for My processes and All tasks.
         */
        private boolean enableCount = true;

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getCount() {
            return this.count;
        }

        public void setCount(Long count) {
            this.count = count;
        }

        public boolean isEnableCount() {
            return this.enableCount;
        }

        public void setEnableCount(boolean enableCount) {
            this.enableCount = enableCount;
        }

        /**
         * With counting on, the caption is the name plus the count, for example name "X" and count
         * 3 give "X: 3"; with counting off it is the name alone.
         */
        @Override
        public String toString() {
            if (enableCount) {
                return this.name + ": " + this.count.toString();
            } else {
                return this.name;
            }
        }
    }
}
