/*
 * A Vaadin panel that lists the action items (Capa) of one process instance in a grid and offers
 * menu commands to edit, cancel, download, link the plan to another plan and, for super users,
 * force a state. The constructor runs init, which builds columns, loads rows, wires click
 * listeners and assembles the layout; setters called afterwards take effect on the next reload,
 * which attach performs. createCapaList decides which rows and which CapaPlan are shown, and
 * fillGrid turns them into a container. Row clicks store the current item in a shared field that
 * the menu commands read, and also notify weakly held selection listeners. While attached, a
 * single-thread scheduler compares fresh data with a snapshot every ten seconds and redraws on
 * change; detach stops it.
 */
package ru.od.deviation_control.services.v2_clean_components;

import com.vaadin.annotations.Theme;
import com.vaadin.data.Item;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.downloader.GridDownloadButton;
import ru.od.deviation_control.services.downloader.PdfDownloadButton;
import ru.od.deviation_control.services.for_tab_view.GridDownloadButtonPreparator;
import ru.od.deviation_control.services.forms.CapaReportForm;
import ru.od.deviation_control.services.odg_components.CloseCapaObserver;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.utils.OdgDateRenderer;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaPlanRegisterReportView;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Spring-managed layout that also implements View; its enter method does nothing, so all loading
 * happens in the constructor and in attach.
 */
@SpringComponent
@Theme("mytheme")
public class CapaGrid extends VerticalLayout implements View {

    /**
     * Resource bundle used only for the "select a capa" message in downloadInvestigation.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final CapaService capaService;
    private final ApplicationContext applicationContext;
    private static final Logger logger = LoggerFactory.getLogger(CapaGrid.class);

    /**
     * Public hook: the multi-select accept handler checks only whether it is non-null, and then
     * also sets the surrogate's single selected capa.
     */
    public CapaElementSelectionListener additionalSelectionListener;
    private MenuBar.MenuItem mainItem;
    /**
     * Current selection. Item clicks set it when not in view-only mode, updateHandler clears it,
     * and the edit, cancel, download and state menu commands read it at click time.
     */
    private Capa selecetedCapa;
    private Grid capaGrid = new Grid();
    private UserForDev userForDev;
    private GridDownloadButton gridDownloadButton;
    private GridDownloadButtonPreparator gridDownloadButtonPreparator;
    private MenuBar menuBar;
    private String filePath;
    /**
     * Set by addMenuPoint; besides blocking a second "add" item it makes editCapa open the
     * full-size form window instead of the smaller edit window.
     */
    private boolean addMenuItemForFrapper;
    private com.vaadin.ui.Window window;
    private VerticalLayout mainLayout;
    /**
     * When true, capas created through addNewCapa start inactive.
     */
    private Boolean needToBeApproved = false;
    private List<Division> activatedByDivisions;
    private CloseCapaObserver closeCapaObserver;
    private ProcessInstance processInstance;
    private Division division;
    private CapaPlan capaPlan;
    private boolean viewOnlyMode;
    /**
     * Selection listeners keyed weakly so registration alone does not keep them reachable; the
     * Void values are always null, and every access is guarded by the static lock.
     */
    private WeakHashMap<CapaElementSelectionListener, Void> elementSelectionListenerVoidWeakHashMap = new WeakHashMap();
    /**
     * Adapter found for the current process instance; createCapaList overwrites it on every load
     * with the lookup result, null included.
     */
    private SurrogateCapaPlanAdapter surrogate;
    /**
     * Adapter edited by the multi-select window; it must be set through setMultiSurogate before
     * that window opens, because its selected capas are preselected there.
     */
    private SurrogateCapaPlanAdapter multiSurrogate;
    private boolean enableFieldsInCapaFor;
    private MenuBar.MenuItem addMenuItem;
    /**
     * When set, editCapa refuses any selected capa that is not equal to this one.
     */
    private Capa onlyOneCapaToEdit;
    private MasterUser masterUser;
    private Label infoLabel = new Label("");
    private SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapters;
    private DivisionTask divisionTask;
    /**
     * Static, so one monitor is shared by every CapaGrid instance for listener registration and
     * notification.
     */
    private static final Object lock = new Object();
    /**
     * Scheduler for the ten-second poll; detach shuts it down and attach creates a new one when it
     * finds it shut down.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the running poll, cancelled in detach.
     */
    private ScheduledFuture<?> future;

    private Button showMultipleSelectButton;
    private Button closeUI;
    /**
     * Layout handed in by addAbstractOrderedLayout; the close button expects its grandparent to be
     * a HorizontalSplitPanel.
     */
    private AbstractOrderedLayout target;
    private HorizontalLayout buttonAndMenuHorizontalLayout;
    private MenuBar menuBarForSuperAdmin;
    private Button showProcess;
    /**
     * Created by a field initializer, so it exists before the constructor body calls init and
     * setUpLayoutsForDeviationsView can add it to the button bar.
     */
    private final Button showReports = new Button(I18nSupport.i18n_str("отобразить.отчеты"));
    private List<Capa> capaList;
    /**
     * Snapshot of the last displayed list that the poll compares against; attach resets it and the
     * poll replaces it when a change is found.
     */
    private List<Capa> forCompareCapaList = new ArrayList<>();

    /**
     * The three dependencies are assigned before init because init loads data through capaService
     * and the adapter repository at once; the id is fixed before init as well.
     */
    @Autowired
    public CapaGrid(ApplicationContext applicationContext, CapaService capaService, SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapters) {
        this.surrogateCapaPlanAdapters = surrogateCapaPlanAdapters;
        this.setId(getCapaGridId());
        this.applicationContext = applicationContext;
        this.capaService = capaService;
        this.init();
    }

    /**
     * Fixed id shared by every instance, so a page that holds two of these grids gets the same id
     * twice.
     */
    @NotNull
    public static String getCapaGridId() {
        return "capa_grid_id";
    }

    /**
     * Adding the same listener twice leaves a single map key, so it is notified once per click.
     */
    public void addElementSelectionListener(CapaElementSelectionListener capaElementSelectionListener) {
        synchronized (lock) {
            elementSelectionListenerVoidWeakHashMap.put(capaElementSelectionListener, null);
        }
    }

    /**
     * Only changes the grid's selection; selecetedCapa is not updated, since only the item-click
     * listener sets it.
     */
    public void selectCapaElement(Capa capa) {
        capaGrid.select(capa);
    }

    /**
     * Columns are created before fillGrid because fillGrid hides columns by id. On a fresh
     * instance no setter has run yet, so this first load uses a null processInstance and attach
     * reloads later. filePath resolves against the working directory, e.g. "/srv/app" gives
     * "/srv/app/Action.pdf".
     */
    public void init() {
        setUpGridsForCapa();
        fillGrid(capaGrid);
        setUpButtonClickListeners();
        setUpLayoutsForDeviationsView();
        String filePaths = new File("").getAbsolutePath();
        filePath = filePaths + "/Action.pdf";
    }

    /**
     * Safe to call repeatedly: columns are added only when the grid has none, so later calls from
     * updateListForCapa change nothing.
     */
    private void setUpGridsForCapa() {
        capaGrid.setId("setUpGridsForCapaId");
        List<String> columns = Arrays.asList("responsibleUserForDev", "creationUserForDev", "dateOfEnding", "description", "comments", "deps", "reasonNonCompliance", "date", "capaState", "actionPriority");
        // Date columns are typed as Date so that OdgDateRenderer can be applied; the other columns
        // keep the default type.
        if (capaGrid.getColumns().isEmpty()) {
            columns.forEach(e -> {
                if (e.equals("date") | e.equals("dateOfEnding")) {
                    capaGrid.addColumn(e, Date.class);
                } else {
                    capaGrid.addColumn(e);
                }
            });
            // "deps" is not named in the order, so Vaadin keeps it after the ordered columns, at
            // the end.
            capaGrid.setColumnOrder("capaState", "responsibleUserForDev", "creationUserForDev", "dateOfEnding", "description", "comments", "reasonNonCompliance", "date", "actionPriority");
            capaGrid.getColumn("description").setHeaderCaption(I18nSupport.i18n_str("описание.деиствия"));
            capaGrid.getColumn("comments").setHeaderCaption(I18nSupport.i18n_str("причина.несоответствия"));
            Grid.Column date = capaGrid.getColumn("date");
            Grid.Column dateOfEnding = capaGrid.getColumn("dateOfEnding");
            date.setHeaderCaption(I18nSupport.i18n_str("дата.создания"));
            capaGrid.getColumn("responsibleUserForDev").setHeaderCaption(I18nSupport.i18n_str("ответственныи"));
            capaGrid.getColumn("creationUserForDev").setHeaderCaption(I18nSupport.i18n_str("автор"));
            dateOfEnding.setHeaderCaption(I18nSupport.i18n_str("дата.окончания"));
            capaGrid.getColumn("reasonNonCompliance").setHeaderCaption(I18nSupport.i18n_str("описание.несоответствия"));
            capaGrid.getColumn("capaState").setHeaderCaption(I18nSupport.i18n_str("статус"));
            // The HTML columns show stored markup as formatted text rather than escaped text.
            capaGrid.getColumn("comments").setRenderer(new HtmlRenderer());
            capaGrid.getColumn("reasonNonCompliance").setRenderer(new HtmlRenderer());
            capaGrid.getColumn("description").setRenderer(new HtmlRenderer());
            capaGrid.getColumn("deps").setRenderer(new HtmlRenderer());
            capaGrid.getColumn("deps").setHeaderCaption(I18nSupport.i18n_str("зависит.от"));
            capaGrid.getColumn("actionPriority").setHeaderCaption(I18nSupport.i18n_str("приоритет"));
            date.setRenderer(new OdgDateRenderer());
            dateOfEnding.setRenderer(new OdgDateRenderer());
        }
        // init calls this before setUpButtonClickListeners while viewOnlyMode is still false, so
        // the fan-out listener is registered on the first call; later calls see a listener present
        // and add nothing.
        if (capaGrid.getListeners(ItemClickEvent.ItemClickListener.class).isEmpty() && !viewOnlyMode) {
            capaGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnItem((Capa) itemClickEvent.getItemId()));
        }
    }

    /**
     * Holding the lock means a listener registered during a click waits until every current
     * listener has been called; listeners that have already been collected are no longer among the
     * keys.
     */
    private void clickOnItem(Capa itemId) {
        synchronized (lock) {
            elementSelectionListenerVoidWeakHashMap.keySet().forEach(key -> key.select(itemId));
        }
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * Picks the rows and sets capaPlan as a side effect. With an adapter for the process instance,
     * rows are the union of its selected capa, additionally created capas and selected capas, and
     * the plan is the adapter's selected plan. Without one, rows and plan come from the service by
     * process instance. If no plan is found a new one is created, and when the plan has a source
     * plan the source plan's elements replace the rows.
     */
    private List<Capa> createCapaList() {
        List<Capa> capas = new ArrayList<>();
        SurrogateCapaPlanAdapter surrogate = surrogateCapaPlanAdapters.findByTargetProcessInstance(processInstance).stream().findFirst().orElse(null);
        this.surrogate = surrogate;
        capas = capaService.findByProcessInstance(processInstance);
        if (surrogate != null) {
            capaPlan = surrogate.getSelectedCapaPlan();
            // A HashSet removes duplicates among the three adapter collections, so a capa that is
            // both selected and additionally created appears once; the set's iteration order is
            // then fixed by the sort below.
            Set<Capa> filteredCapa = new HashSet<>();
            filteredCapa.add(surrogate.getSelectedCapa());
            filteredCapa.addAll(surrogate.getAdditionallyCreatedCapa());
            filteredCapa.addAll(surrogate.getSelectedCapas());
            capas = new ArrayList<>(filteredCapa);
            // With no source process instance, the plan belonging to this process instance is
            // preferred; if that lookup throws, the adapter's selected plan stays in place.
            if (surrogate.getSourceProcessInstance() == null) {
                try {
                    capaPlan = capaService.findCapaPlanByProcessInstance(processInstance);
                } catch (Exception e) {
                }
            }
        } else {
            capaPlan = capaService.findCapaPlanByProcessInstance(processInstance);
        }
        // New plans start in PREPARING, the only state in which addNewCapa allows additions here,
        // and are marked externally activated, which makes later new capas inactive. The plan is
        // saved only when there is a process instance to attach it to.
        if (capaPlan == null) {
            capaPlan = new CapaPlan();
            capaPlan.setCapaPlanState(CapaPlanState.PREPARING);
            capaPlan.setCapaProcessInstance(processInstance);
            capaList = capaPlan.getCapaElements();
            capaPlan.setExternalActivated(true);
            if (processInstance != null) {
                capaService.saveCapaPlan(capaPlan);
            }
        }
        // A plan linked to a source plan shows the source plan's elements, whatever the previous
        // steps chose.
        if (capaPlan.getSourceCapaPlan() != null) {
            capas = capaPlan.getSourceCapaPlan().getCapaElements();
        }
        // Sorts by end date ascending. Any exception from the sort, such as a null end date
        // reaching the comparator, is logged and the list is returned as it stands.
        try {
            capas.sort(Comparator.comparing(Capa::getDateOfEnding));
        } catch (Exception e) {
            logger.error("Exception during grid sorting, no date of ending for capas in plan {} ", capaPlan);
        }
        return capas;
    }

    /**
     * Rebuilds the whole container on each call, so selection and scroll position are not carried
     * over; redrawGrid restores the selection itself.
     */
    private void fillGrid(Grid grid) {
        capaList = createCapaList();
        BeanItemContainer<Capa> container = new BeanItemContainer<>(Capa.class, capaList);
        GeneratedPropertyContainer gpc = new GeneratedPropertyContainer(container);
        // "deps" is computed per row from the capas that must finish first: the first 20
        // characters of each description, joined with no separator. For "Replace filter unit now"
        // and "Audit" it shows "Replace filter unit Audit".
        gpc.addGeneratedProperty("deps", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                Capa capa = (Capa) itemId;
                return capa.getShouldBeFinishedBefore().stream().map(a -> a.getDescription().substring(0, Math.min(a.getDescription().length(), 20))).collect(Collectors.joining());
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });
        grid.setContainerDataSource(gpc);
        // Height is counted in rows: an empty grid gets 1 row so the header stays visible, any
        // other grid a fixed 6 rows with scrolling.
        grid.setHeightMode(HeightMode.ROW);
        int size = grid.getContainerDataSource().getItemIds().size();
        if (size == 0) {
            grid.setHeightByRows(size+1);
        } else {
            grid.setHeightByRows(6);
        }
        if (grid != null) {
            // The plan's process template name decides column visibility: when the lowercased name
            // contains the fixed substring both reason columns are hidden, otherwise they are
            // shown, which also reverses setParametersForChangeMode whenever a name is present.
            ProcessInstance capaProcessInstance = capaPlan.getCapaProcessInstance();
            if (capaProcessInstance != null && capaProcessInstance.getTemplate() != null && capaProcessInstance.getTemplate().getName() != null) {
                String name = capaProcessInstance.getTemplate().getName().toLowerCase();
                boolean changes = name.contains("изменен");
                if (grid.getColumn("reasonNonCompliance") != null) {
                    grid.getColumn("reasonNonCompliance").setHidden(changes);
                }
                if (grid.getColumn("comments") != null) {
                    grid.getColumn("comments").setHidden(changes);
                }
            }
        }
    }

    /**
     * Added once by init in addition to the fan-out listener. A single click stores the selection;
     * a double click opens the form through setUpCapasWindow, a path that does not run editCapa's
     * state and single-capa checks.
     */
    public void setUpButtonClickListeners() {
        capaGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            if (!viewOnlyMode) {
                selecetedCapa = (Capa) e.getItemId();
                if (e.isDoubleClick()) {
                    setUpCapasWindow(selecetedCapa);
                }
            }

        });
    }

    /**
     * Refuses silently when checkState reports a locked state, and with a notification when
     * onlyOneCapaToEdit is set to a different capa. The modal window opens without blocking, so
     * updateCapa and both reloads run right after it appears, not after the user finishes editing.
     */
    private void editCapa() {
        if (selecetedCapa != null) {
            if (checkState()) return;
            if (onlyOneCapaToEdit != null) {
                if (!onlyOneCapaToEdit.equals(selecetedCapa)) {
                    Notification.show(I18nSupport.i18n_str("youcanonlyeditcapa"));
                    return;
                }
            }
            if (addMenuItemForFrapper) {
                setUpCapasWindow(selecetedCapa);
            } else {
                CapaReportForm capaReportForm = applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
                capaReportForm.setDivisionTask(divisionTask);
                if (viewOnlyMode) {
                    capaReportForm.setViewOnlyMode();
                }
                // Reason fields are enabled from the capa's own process template name, not from
                // the plan's as in fillGrid.
                if (selecetedCapa.getProcessInstance().getTemplate().getName().toLowerCase().contains("изменен")) {
                    capaReportForm.enableReasonsFields();
                }
                capaReportForm.editCapa(selecetedCapa);
                Window window = new Window("Действие");
                capaReportForm.setWindow(window);
                window.setContent(capaReportForm);
                window.setModal(true);
                this.getUI();
                UI.getCurrent().addWindow(window);
                capaService.updateCapa(selecetedCapa);
                updateHandler(capaReportForm);
                updateListForCapa();
            }
        } else {
            Notification.show(I18nSupport.i18n_str("выберите.деиствие.из.списка"));
        }
    }

    /**
     * True means the selected capa is locked for editing: CLOSED and WAITFORCOMPLETE are the two
     * blocking states. Callers must ensure a capa is selected first.
     */
    private boolean checkState() {
        CapaState capaState = selecetedCapa.getCapaState();
        return capaState == CapaState.CLOSED || capaState == CapaState.WAITFORCOMPLETE;
    }

    /**
     * Refused for plans linked to a source plan, and for plans outside PREPARING when no adapter
     * is present. The new capa belongs to the adapter's source process instance when there is one,
     * otherwise to this process instance; nothing is saved here, the capa only goes into the form.
     */
    private void addNewCapa() {
        if (checkForeighnCAPA()) {
            Notification.show(I18nSupport.i18n_str("невозможно.добавить"), I18nSupport.i18n_str("alreadybinded") + I18nSupport.i18n_str("ordejoin"), Notification.Type.WARNING_MESSAGE);
        } else {
            if (surrogate == null && capaPlan != null) {
                if (capaPlan.getCapaPlanState() != CapaPlanState.PREPARING) {
                    Notification.show(I18nSupport.i18n_str("добавлять.деиствия.можно.только.в.режиме.разработки.плана"), Notification.Type.WARNING_MESSAGE);
                    return;
                }
            }
            Capa capa = new Capa();
            ProcessInstance processInstance = this.processInstance;
            if (surrogate != null && surrogate.getSourceProcessInstance() != null) {
                processInstance = surrogate.getSourceProcessInstance();
            }
            capa.setProcessInstance(processInstance);
            // Either an externally activated plan or the needToBeApproved flag makes the new capa
            // inactive; neither sets it active.
            if (capaPlan != null) {
                if (capaPlan.getExternalActivated()) {
                    capa.setActive(false);
                }
            }
            if (needToBeApproved) {
                capa.setActive(false);
            }
            setUpCapasWindow(capa);
        }

    }

    /**
     * Opens a full-size modal form for a new or existing capa. A new capa (null id) while an
     * adapter is present is edited against the adapter's selected plan instead of capaPlan. The
     * form is fetched from the Spring context by name on each call, and closing the window reloads
     * the grid.
     */
    private void setUpCapasWindow(Capa capas) {
        window = new com.vaadin.ui.Window("Действие");
        window.setModal(true);
        window.setClosable(true);
        window.setSizeFull();
        CapaReportForm capaReportForm = applicationContext.getBean("capaReportFormProto", CapaReportForm.class);
        CapaPlan capaPlan = this.capaPlan;
        if (capas.getId() == null && surrogate != null) {
            capaReportForm.setSurrogate(surrogate);
            capaPlan = surrogate.getSelectedCapaPlan();
        }
        if (surrogate != null) {
            capaReportForm.setSurrogate(surrogate);
        }
        if (enableFieldsInCapaFor) {
            capaReportForm.enableReasonsFields();
        }
        capaReportForm.setDivisionTask(divisionTask);
        capaReportForm.setCapaPlan(capaPlan);
        capaReportForm.setActivatedByDivisions(activatedByDivisions);
        if (viewOnlyMode) {
            capaReportForm.setViewOnlyMode();
        }
        capaReportForm.editCapa(capas);
        // Clears the selection and reloads before the window appears, so the grid already reflects
        // the current data when the form opens.
        updateHandler(capaReportForm);
        capaReportForm.setWindow(window);
        window.addCloseListener((Window.CloseListener & Serializable) e -> updateListForCapa());
        window.setContent(capaReportForm);
        this.getUI();
        UI.getCurrent().addWindow(window);
    }

    /**
     * The form argument is not used; the method only clears the selection and reloads.
     */
    private void updateHandler(CapaReportForm capaReportForm) {
        selecetedCapa = null;
        updateListForCapa();
    }

    public void selectDeviation(Deviation deviation) {
    }

    /**
     * Builds the button bar and the menu. Link, edit and cancel are added only if the plan loaded
     * during init is not linked to a source plan; the menu is not rebuilt later, so a later change
     * of plan does not add or remove them. Download is always present.
     */
    private void setUpLayoutsForDeviationsView() {
        mainLayout = new VerticalLayout();
        menuBar = new MenuBar();
        menuBar.setId("CapaGridMenu");
        showMultipleSelectButton = new Button("Выбор");
        showMultipleSelectButton.setStyleName("primary");
        showMultipleSelectButton.setVisible(false);
        showMultipleSelectButton.setId("showMultipleSelectButtonId");
        // Hidden until enableCapasMultipleSelection turns the grid into a picker.
        showMultipleSelectButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> showWindowForMultipleCapaSelect());


        showProcess = new Button("Отобразить процесс");
        showProcess.setVisible(false);
        showProcess.addClickListener((Button.ClickListener & Serializable) clickEvent -> showProcess());

        closeUI = new Button("Закрыть");
        // Works only when target sits two levels inside a HorizontalSplitPanel: it hides the
        // parent of the panel's second component and widens the first to full width. Any
        // exception, such as a null target or a different layout, is caught and the click has no
        // effect.
        closeUI.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                HorizontalSplitPanel panel = (HorizontalSplitPanel) target.getParent().getParent();
                panel.getSecondComponent().getParent().setVisible(false);
                panel.getFirstComponent().setWidth("100%");
            } catch (Exception e) {

            }
        });
        menuBarForSuperAdmin = new MenuBar();
        menuBarForSuperAdmin.setVisible(false);
        buttonAndMenuHorizontalLayout = new HorizontalLayout(showMultipleSelectButton, menuBar, menuBarForSuperAdmin, showProcess, showReports);
        showReports.setId("showReportsCapaGrid");
        // Opens a report over all adapters whose selected plan is the current one, for the user
        // stored in the session; without a plan it only shows a message.
        showReports.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (capaPlan != null) {
                List<SurrogateCapaPlanAdapter> listSurrogate = DefaultService.getApplicationContext().getBean(SurrogateCapaPlanAdapterRepository.class).findBySelectedCapaPlan(capaPlan);
                TabSheet tabSheet = new TabSheet();
                tabSheet.setSizeFull();
                MasterUser currentUser = GroupedPointPickUpTree.getMasterUser(getSession());
                CapaPlanRegisterReportView capaPlanRegisterReportView = new CapaPlanRegisterReportView(listSurrogate, currentUser);
                Window window = new Window("Отчет", capaPlanRegisterReportView);
                window.setWidth("100%");
                window.setHeight("100%");
                getUI().addWindow(window);
                window.setModal(true);
            } else {
                Notification.show(I18nSupport.i18n_str("нет.данных.для.отображения"));
            }

        });
        mainItem = menuBar.addItem(I18nSupport.i18n_str("операции.с.деиствием"), null, null);
        if (!checkForeighnCAPA()) {
            mainItem.addItem(I18nSupport.i18n_str("привязать.к.другому.плану.деиствии"), FontAwesome.CONNECTDEVELOP, (MenuBar.Command & Serializable) i -> jointToAnotherCAPAPlan());
            // Two gates run before editCapa: a closed capa gives a message, and checkState stops
            // locked states without one.
            mainItem.addItem(I18nSupport.i18n_str("редактировать"), FontAwesome.EDIT, (MenuBar.Command & Serializable) i -> {
                if (selecetedCapa != null) {
                    boolean b = checkCloseCapa(selecetedCapa.isClosed(), I18nSupport.i18n_str("план.уже.закрыт"));
                    if (b) {
                        return;
                    }
                    if (checkState()) return;
                    editCapa();
                } else {
                    Notification.show(I18nSupport.i18n_str("выберите.деиствие.из.списка"));
                }
            });
            // After confirmation the state becomes REQUEST_NULL and the capa is saved through
            // addCapa; the cancel button of the dialog does nothing.
            mainItem.addItem(I18nSupport.i18n_str("отменить"), FontAwesome.STOP, (MenuBar.Command & Serializable) menuItem -> {
                if (selecetedCapa != null) {
                    Window confirmationWindow = new ConfirmWindow(I18nSupport.i18n_str("подтвердите.что.хотите.отменить.элемент.плана"),
                            (Button.ClickListener & Serializable) clickEvent1 -> {
                                selecetedCapa.setCapaState(CapaState.REQUEST_NULL);
                                capaService.addCapa(selecetedCapa);
                                updateListForCapa();
                            }, (Button.ClickListener & Serializable) cancelEvent -> {
                    });
                    this.getUI().addWindow(confirmationWindow);
                }
            });
        }
        mainItem.addItem(I18nSupport.i18n_str("скачать"), FontAwesome.DOWNLOAD, (MenuBar.Command & Serializable) i -> downloadInvestigation());
        // The preparator binds a download button to capaGrid; attach later hands that button the
        // current user.
        gridDownloadButtonPreparator = new GridDownloadButtonPreparator(gridDownloadButton, capaGrid);
        gridDownloadButtonPreparator.setUpGridDownloadButton();
        gridDownloadButtonPreparator.getGridDownloadButton().setCaption(I18nSupport.i18n_str("скачать.таблицу"));
        buttonAndMenuHorizontalLayout.addComponent(gridDownloadButtonPreparator.getGridDownloadButton());
        mainLayout.addComponents(buttonAndMenuHorizontalLayout, capaGrid);
        mainLayout.setSpacing(true);
        // The grid takes all spare height under the button bar.
        mainLayout.setExpandRatio(capaGrid, 1);
        capaGrid.setSizeFull();
        addComponent(mainLayout);
        this.setSizeFull();
    }

    /**
     * Does nothing unless the plan has a process instance. That instance is fetched again by id
     * before display, and the process view is editable only for absolute super users.
     */
    private void showProcess() {
        if (capaPlan != null) {
            if (capaPlan.getCapaProcessInstance() != null) {
                ProcessInstance processInstance = capaPlan.getCapaProcessInstance();
                UIRunningProcessView c = new UIRunningProcessView();
                c.setApplicationContext(applicationContext);
                MasterUser masterUser = MainView.getMasterUser(getSession());
                // The session must hold a master user here; a missing one makes this call throw.
                if (masterUser.getAbsoluteSuperUser()) {
                    c.setBlocked(false);
                } else {
                    c.setBlocked(true);
                }
                VerticalLayout c1 = new VerticalLayout(c);
                c1.setWidth("100%");
                c.setProcessInstance(DefaultService.getProcessManagementService().getById(processInstance.getId()), Executors.newSingleThreadExecutor());
                Window window = new Window();
                window.center();
                window.setModal(true);
                window.setContent(c1);
                this.getUI().addWindow(window);
            }
        }
    }

    public void dispayShowProceessButton() {
        showProcess.setVisible(true);
    }

    /**
     * Switches the panel into picker mode: both menus are hidden, the "select" button is shown and
     * the grid is read-only.
     */
    public void enableCapasMultipleSelection() {
        menuBar.setVisible(false);
        menuBarForSuperAdmin.setVisible(false);
        showMultipleSelectButton.setVisible(true);
        capaGrid.setReadOnly(true);
        capaGrid.setHeight("100%");
    }

    /**
     * Lets the user choose approved capas of this process instance and stores the choice in an
     * adapter built from multiSurrogate, which must not be null here. Non-approved rows are styled
     * "grayed" and make saving fail if ticked. After a save the adapter becomes multiSurrogate, so
     * reopening the window preselects the saved choice.
     */
    public void showWindowForMultipleCapaSelect() {
        List<Capa> capasByProcessInstance = capaService.findByProcessInstance(processInstance);
        SurrogateCapaPlanAdapter surrogate = new SurrogateCapaPlanAdapter(multiSurrogate);
        BeanItemContainer container = new BeanItemContainer<>(Capa.class, capasByProcessInstance);
        List<Capa> selectedCapas = new ArrayList<>();
        Window capasSelectWindow = new com.vaadin.ui.Window("Выбор действий");
        capasSelectWindow.setModal(true);
        capasSelectWindow.center();
        Grid gridForMultipleCapa = new Grid("");
        gridForMultipleCapa.setId("gridForMultipleCapaId");
        gridForMultipleCapa.setSizeFull();

        gridForMultipleCapa.setSelectionMode(Grid.SelectionMode.MULTI);
        gridForMultipleCapa.setContainerDataSource(container);
        gridForMultipleCapa.setRowStyleGenerator(new Grid.RowStyleGenerator() {
            @Override
            public String getStyle(Grid.RowReference rowReference) {
                Capa row = (Capa) rowReference.getItemId();
                if (row.getCapaState() != CapaState.APPROVED) {
                    return "grayed";
                }
                return null;
            }
        });
        Grid.MultiSelectionModel selection = (Grid.MultiSelectionModel) gridForMultipleCapa.getSelectionModel();
        selection.setSelected(multiSurrogate.getSelectedCapas());
        List<String> columns = Arrays.asList("responsibleUserForDev", "description", "date", "capaState", "actionPriority");
        if (gridForMultipleCapa.getColumns().isEmpty()) {
            columns.forEach(e -> {
                if (e.equals("date") | e.equals("dateOfEnding")) {
                    gridForMultipleCapa.addColumn(e, Date.class);
                } else {
                    gridForMultipleCapa.addColumn(e);
                }
            });
        }
        gridForMultipleCapa.getColumn("description").setHeaderCaption("Описание действия");
        gridForMultipleCapa.getColumn("description").setRenderer(new HtmlRenderer());
        gridForMultipleCapa.getColumn("responsibleUserForDev").setHeaderCaption("Ответственный ");
        gridForMultipleCapa.getColumn("actionPriority").setHeaderCaption(I18nSupport.i18n_str("приоритет"));
        gridForMultipleCapa.getColumn("capaState").setHeaderCaption("Статус");
        Grid.Column date = gridForMultipleCapa.getColumn("date");
        date.setHeaderCaption("Дата создания ");
        gridForMultipleCapa.setColumns("capaState", "responsibleUserForDev", "description", "date", "actionPriority");
        Button acceptButton = new Button("Добавить выделенные");
        acceptButton.setId("acceptButtonCapaSelectId");
        acceptButton.setWidth("100%");
        acceptButton.setStyleName("primary");
        // With no rows the button is disabled, so the accept handler never reads index 0 of an
        // empty container.
        if (gridForMultipleCapa.getContainerDataSource().getItemIds().isEmpty()) {
            acceptButton.setEnabled(false);
            acceptButton.setStyleName("danger");
            acceptButton.setCaption("Нет элементов для добавления");
        }
        // Saving needs every ticked row to be APPROVED; one other state stops the whole save with
        // a message. With nothing ticked the first row is used if approved, e.g. a single approved
        // row and no ticks saves that row.
        acceptButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            selectedCapas.clear();
            for (Object selectedRow : gridForMultipleCapa.getSelectedRows()) {
                if (!selectedCapas.contains(selectedRow)) selectedCapas.add((Capa) selectedRow);
            }
            if (!selectedCapas.stream().allMatch(approvedCapa -> approvedCapa.getCapaState() == CapaState.APPROVED)) {
                Notification.show(I18nSupport.i18n_str("невозможно.добавить.выбранные.элементы"), Notification.Type.HUMANIZED_MESSAGE);
            } else {
                if (selectedCapas.isEmpty()) {
                    Object idByIndex = gridForMultipleCapa.getContainerDataSource().getIdByIndex(0);
                    if (idByIndex != null && ((Capa) idByIndex).getCapaState() == CapaState.APPROVED) {
                        selectedCapas.add((Capa) idByIndex);
                    }
                }
                if (surrogate == null) {
                    logger.info("Surrogate is null, creating new surrogate with parent division task {} and target process instance {}", divisionTask, processInstance);
                    Notification.show("Отсутствует привязка, обратитесь к администратору системы", Notification.Type.WARNING_MESSAGE);

                } else {
                    // Adds newly ticked capas and sets the source process instance from each in
                    // turn, so the last ticked capa's process instance is kept.
                    for (Capa a : selectedCapas) {
                        if (!surrogate.getSelectedCapas().contains(a)) {
                            surrogate.getSelectedCapas().add(a);
                        }
                        surrogate.setSourceProcessInstance(a.getProcessInstance());
                    }
                    // Iterates over a copy so that unticked capas can be removed from the live
                    // collection; afterwards it holds exactly the ticked capas.
                    List<Capa> list = new ArrayList<>(surrogate.getSelectedCapas());
                    for (Capa capaInSurrogate : list) {
                        if (!selectedCapas.contains(capaInSurrogate)) {
                            surrogate.getSelectedCapas().remove(capaInSurrogate);
                        }
                    }
                    if (additionalSelectionListener != null) {
                        Capa capa = selectedCapas.stream().findFirst().orElse(null);
                        surrogate.setSelectedCapa(capa);
                    }
                    // The window closes before the save, so a failing save leaves it closed with
                    // nothing stored.
                    capasSelectWindow.close();
                    surrogateCapaPlanAdapters.save(surrogate);
                    multiSurrogate = surrogate;
                    logger.info("Saving surrogate: {} with selected selectedCapas: {}", surrogate, selectedCapas);
                    Notification.show("Успешно сохранено", Notification.Type.HUMANIZED_MESSAGE);
                }
            }
        });
        VerticalLayout windowLayoutVerticalLayout = new VerticalLayout();
        windowLayoutVerticalLayout.setSizeFull();
        windowLayoutVerticalLayout.setSpacing(true);
        windowLayoutVerticalLayout.setMargin(true);
        windowLayoutVerticalLayout.addComponents(gridForMultipleCapa, acceptButton);
        windowLayoutVerticalLayout.setExpandRatio(gridForMultipleCapa, 1);
        Panel panel = new Panel(windowLayoutVerticalLayout);
        panel.setSizeFull();
        capasSelectWindow.setContent(panel);
        capasSelectWindow.setWidth("70%");
        capasSelectWindow.setHeight("70%");
        this.getUI().addWindow(capasSelectWindow);
    }

    /**
     * Shows message s only when b is true and returns b unchanged, so callers can stop with one
     * test.
     */
    private boolean checkCloseCapa(boolean b, String s) {
        if (b) {
            Notification.show(s);
        }
        return b;
    }

    /**
     * Asks for confirmation only when the plan already has elements of its own and is not yet
     * linked; otherwise the link window opens directly. capaPlan must be set, which any completed
     * load guarantees.
     */
    private void jointToAnotherCAPAPlan() {
        if (!capaPlan.getCapaElements().isEmpty() && capaPlan.getSourceCapaPlan() == null) {
            ConfirmWindow confirmWindow = new ConfirmWindow(
                    I18nSupport.i18n_str("already_has_capa_eleents") + " " + I18nSupport.i18n_str("вы.уверены.что.хотите.продолжить"), (Button.ClickListener & Serializable) e -> showJoinWindow());
            this.getUI().addWindow(confirmWindow);
        } else {
            showJoinWindow();
        }

    }

    /**
     * Reloads on close only when the short view reports changes, so closing without linking costs
     * no reload.
     */
    private void showJoinWindow() {
        CapaPlanShortView capaPlanShortView = new CapaPlanShortView(capaPlan, capaService);
        Window window = new Window(I18nSupport.i18n_str("привязка.плана.деиствии"), new Panel(capaPlanShortView));
        capaPlanShortView.setWindowToClose(window);
        capaPlanShortView.setMargin(true);
        capaPlanShortView.setSpacing(true);
        window.setModal(true);
        window.addCloseListener((Window.CloseListener & Serializable) e -> {
            if (capaPlanShortView.hasChanges()) {
                updateListForCapa();
            }
        });
        window.setWidth("60%");
        window.setHeight("60%");
        this.getUI().addWindow(window);
    }

    /**
     * True when the plan takes its elements from a source plan; such a plan shows those elements
     * and gets no add, link, edit or cancel items.
     */
    private boolean checkForeighnCAPA() {
        return capaPlan != null && capaPlan.getSourceCapaPlan() != null;
    }

    /**
     * Needs a selected capa. A PdfDownloadButton is built for it with the Action.pdf path from
     * init and handed this component through hiddenDownloadCapa.
     */
    private void downloadInvestigation() {
        if (selecetedCapa == null) {
            Notification.show(messages.getString("str_select_capa_from_grid"), Notification.Type.HUMANIZED_MESSAGE);
        } else {
            PdfDownloadButton pdfDownloadButton = new PdfDownloadButton(I18nSupport.i18n_str("скачать.деиствие"), filePath, "CAPA");
            pdfDownloadButton.setIcon(FontAwesome.DOWNLOAD);
            pdfDownloadButton.setCapa(selecetedCapa);
            pdfDownloadButton.hiddenDownloadCapa(this);
        }
    }

    /**
     * Column set-up runs first so a grid whose columns are missing gets them back before data is
     * bound.
     */
    public void updateListForCapa() {
        setUpGridsForCapa();
        fillGrid(capaGrid);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {

    }

    /**
     * Reads the user from the "dev_user" session attribute and reloads, so data and setters
     * applied after construction show up on every attach.
     */
    @Override
    public void attach() {
        super.attach();
        this.userForDev = (UserForDev) getUI().getSession().getAttribute("dev_user");
        gridDownloadButtonPreparator.getGridDownloadButton().setUser(userForDev);
        updateListForCapa();
        // A second load supplies the baseline the poll compares against; comparing with this fresh
        // list rather than the grid's avoids an immediate redraw on the first tick.
        capaList = createCapaList();
        forCompareCapaList = new ArrayList<>(capaList);
        // Polls the capa list every 10 seconds and redraws the grid when it has changed. The
        // executor is shut down in detach and created again here on a later attach.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        future = executorService.scheduleAtFixedRate(this::updateGridSheduledAtFixedRate, 10, 10, TimeUnit.SECONDS);
        try {
            // masterUser comes only from setMasterUser; when it is null the resulting exception is
            // caught and logged, and no super-admin items are added.
            if (masterUser.getAbsoluteSuperUser()) {
                addSuperAdminMenuItems();
            }
        } catch (Exception exception) {
            logger.error("");
        }
    }

    /**
     * Runs on the scheduler thread and returns while detached. ui.access applies the session lock
     * before createCapaList touches the plan and adapter fields and the grid. The service decides
     * whether the lists differ; only then are the snapshot and grid replaced.
     */
    private void updateGridSheduledAtFixedRate() {
        UI ui = this.getUI();
        if (ui == null) {
            return;
        }
        ui.access(() -> {
            List<Capa> capaList = new ArrayList<>(createCapaList());
            boolean capaListChanged = capaService.capaListChanged(forCompareCapaList, capaList);
            if (capaListChanged) {
                forCompareCapaList = new ArrayList<>(capaList);
                redrawGrid();
            }
        });
    }

    /**
     * Nothing happens for a null capa. After confirmation the state is written and saved through
     * addCapa, then the grid reloads; cancelling leaves the capa untouched.
     */
    public void changeCapaState(Capa selecetedCapa, CapaState capaState) {
        if (selecetedCapa != null) {
            Window confirmationWindow = new ConfirmWindow("Вы собираетесь изменить статус на " + capaState,
                    (Button.ClickListener & Serializable) clickEvent1 -> {
                        selecetedCapa.setCapaState(capaState);
                        capaService.addCapa(selecetedCapa);
                        updateListForCapa();
                    }, (Button.ClickListener & Serializable) cancelEvent -> {
            });
            this.getUI().addWindow(confirmationWindow);
        }
    }


    /**
     * Adds one item per CapaState value; each command reads selecetedCapa when clicked, so it acts
     * on the row selected at that moment.
     */
    private void addSuperAdminMenuItems() {
        menuBarForSuperAdmin.setVisible(true);
        menuBarForSuperAdmin.setId("menuBarForSuperAdmin");
        MenuBar.MenuItem parent = menuBarForSuperAdmin.addItem(I18nSupport.i18n_str("изменить.статус"), FontAwesome.GEARS, null);
        buttonAndMenuHorizontalLayout.addComponent(menuBarForSuperAdmin);
        for (CapaState state : CapaState.values()) {
            parent.addItem(state.toString(), FontAwesome.EDIT, (MenuBar.Command & Serializable) i -> changeCapaState(selecetedCapa, state));
        }
    }


    /**
     * Reloads under the session lock and selects the previously selected capa object again, since
     * fillGrid replaces the container; in view-only mode the selection is not kept.
     */
    public void redrawGrid() {
        UI ui = this.getUI();
        if (ui != null) {
            ui.access(() -> {
                Capa lastSelected = null;
                if (capaGrid.getSelectedRow() != null) {
                    if (!viewOnlyMode) {
                        lastSelected = (Capa) capaGrid.getSelectedRow();
                    }
                }
                fillGrid(capaGrid);
                if (lastSelected != null) {
                    if (!viewOnlyMode) {
                        capaGrid.select(lastSelected);
                    }
                }
            });
        }
    }


    /**
     * Cancels the poll with interruption and shuts the scheduler down; attach creates a new
     * scheduler if the panel is attached again.
     */
    @Override
    public void detach() {
        super.detach();
        if (future != null) {
            future.cancel(true);
        }
        executorService.shutdown();
    }

    /**
     * Acts only on its first call. The flag is set even when the plan is linked and no "add" item
     * is created, and it also switches editCapa to the full form window.
     */
    public void addMenuPoint() {
        if (!addMenuItemForFrapper) {
            if (!checkForeighnCAPA()) {
                addMenuItem = mainItem.addItem(I18nSupport.i18n_str("добавить"), FontAwesome.PLUS, (MenuBar.Command & Serializable) i -> addNewCapa());
            }
            addMenuItemForFrapper = true;
        }
    }

    public VerticalLayout getMainLayout() {
        return mainLayout;
    }

    public Boolean getNeedToBeApproved() {
        return needToBeApproved;
    }

    public void setNeedToBeApproved(Boolean needToBeApproved) {
        this.needToBeApproved = needToBeApproved;
    }

    public List<Division> getActivatedByDivisions() {
        return activatedByDivisions;
    }

    public void setActivatedByDivisions(List<Division> activatedByDivisions) {
        this.activatedByDivisions = activatedByDivisions;
    }

    public void setCloseCapaObserver(CloseCapaObserver closeCapaObserver) {
        this.closeCapaObserver = closeCapaObserver;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    /**
     * Disables the menu bar; item clicks then stop updating the selection because the listeners
     * check this flag.
     */
    public void setViewOnlyMode(boolean viewOnlyMode) {
        this.viewOnlyMode = viewOnlyMode;
        if (viewOnlyMode) {
            menuBar.setEnabled(false);
        } else {
            menuBar.setEnabled(true);
        }
    }

    /**
     * Hides both reason columns and makes each form opened by setUpCapasWindow enable its reason
     * fields; a later fillGrid with a known template name decides the columns again.
     */
    public void setParametersForChangeMode() {
        capaGrid.getColumn("reasonNonCompliance").setHidden(true);
        capaGrid.getColumn("comments").setHidden(true);
        enableFieldsInCapaFor = true;
    }

    /**
     * Lasts only until the next load, since createCapaList overwrites the field with the
     * repository's result.
     */
    public void setSurogate(SurrogateCapaPlanAdapter surogate) {
        this.surrogate = surogate;
    }

    public void setMultiSurogate(SurrogateCapaPlanAdapter surogate) {
        this.multiSurrogate = surogate;
    }

    public void addAbstractOrderedLayout(AbstractOrderedLayout target) {
        this.target = target;
    }

    public AbstractOrderedLayout getTarget() {
        return target;
    }


    /**
     * Passing null removes the restriction; otherwise editCapa compares with equals.
     */
    public void setEnabledCapaElementToEdit(Capa capa) {
        this.onlyOneCapaToEdit = capa;
    }

    /**
     * Returns the item ids of the current container, i.e. the Capa beans currently shown.
     */
    public Collection<?> getItems() {
        return capaGrid.getContainerDataSource().getItemIds();
    }

    /**
     * Callback notified with the clicked capa on every row click, in whatever order the weak map
     * returns its keys.
     */
    public interface CapaElementSelectionListener {
        void select(Capa capa);
    }

    public Grid getCapaGrid() {
        return capaGrid;
    }
}
