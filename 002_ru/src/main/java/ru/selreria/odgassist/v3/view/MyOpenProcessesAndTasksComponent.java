/*
 * Shows a user's open work in a Vaadin tree on the left of a horizontal split panel and renders
 * the selected item's editor in workPanel on the right. refreshClick and drawTree rebuild the tree
 * from the services: approved CAPA actions, inventory tasks, corrections, reprint requests for
 * print super admins, and the user's processes with their open division tasks, which
 * groupTreeElements then places under their templates. A tree click goes through processClick,
 * which warns about tasks left unfinished, clears per-view state and dispatches by item class;
 * division tasks reach processClickedDivisionTaskElement, which picks a view by DivisionType and
 * resolves mirror blocks to the task they point at. attach starts a four-second poll that clicks
 * refresh once change or needSecondCheck has flagged the current user, and detach stops it. The
 * static addFinishButtonAndCaption overloads build the finish, delegate and print row that the
 * task views share.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.data.util.ItemSorter;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.FontAwesome;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import static ru.od.I18nSupport.i18n_str;
import ru.od.print_control.entity.User;
import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessPriority;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessStarterSettingsRepository;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.enums.ProcessViewEnum;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaFieldedGrid;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.optimaldrive.odg.deviation.domain.Capa;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.vaadin.teemu.VaadinIcons;
import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.resource.FormulaResult;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;
import ru.selreria.odgassist.v3.view.administrator.DivisionMetadataEditor;
import ru.selreria.odgassist.v3.view.administrator.FormulaView;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import static ru.selreria.odgassist.service.DefaultService.getDivisionManagementService;
import static ru.selreria.odgassist.service.DefaultService.getProcessManagementService;
import static ru.selreria.odgassist.service.DefaultService.getResourceManagementService;
import static ru.selreria.odgassist.service.DefaultService.getResultManagementService;
import com.vaadin.server.Page;
import ru.od.I18nSupport;
import ru.od.deviation_control.services.editors.CorrectionsEditor;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.od.print_control.entity.Request;
import ru.od.print_control.repository.RequestRepository;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.service.AuditTrailService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.inventory.InventoryTask.InventoryTaskEdit;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.optimaldrive.odg.deviation.domain.Correction;
import com.vaadin.ui.Alignment;
import java.util.concurrent.TimeUnit;
import ru.od.deviation_control.services.odg_components.BasicCloseCapaObserver;
import ru.od.deviation_control.services.odg_components.IndividualCapaWrapper;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.PrintControlService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.utils.ProcessInstanceDefaultTaskSetter;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import java.util.Comparator;
import ru.selreria.decision_core.view.DecisionToDivisionTask;
import ru.selreria.decision_core.view.FullPairMethodView;
import ru.selreria.decision_core.view.PairDecisionToDivisionTask;
import ru.selreria.decision_core.view.PreferenceMethodView;
import ru.selreria.decision_core.view.RankMethodView;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskFactory;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskWrapper;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionUserAssignmentView;
import ru.selreria.odgassist.v3.view.rnd_process_preparator.FreeComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import org.jetbrains.annotations.NotNull;
import ru.od.deviation_control.services.odg_components.CapaDivisionTaskWrapper;
import ru.od.deviation_control.services.odg_components.CorrectionDivisionTaskWrapper;
import ru.od.deviation_control.services.odg_components.FMECARatingDivisionTaskWrapper;
import ru.od.deviation_control.services.repositories.CapaListToProcessInstanceAssignmentRepository;
import ru.od.odg_assist.resource_type_process_ui.administrator.DivisionResourcesSetUpView;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.v3.components.AutoTranslateGrid;
import ru.selreria.odgassist.v3.components.DivisionTableView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.ReportsContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorGroupedPointPickUpTree;
import ru.selreria.odgassist.v3.view.administrator.DivisionEditorView;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.VisualProcessEditor;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;
import com.vaadin.ui.JavaScript;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.processHandling.BpmnDivisionTaskSorter;
import com.vaadin.data.Item;
import org.jetbrains.annotations.Nullable;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaProperties;

/**
 * View that lists a user's open processes and tasks in a tree and draws the details of a selected item.
 */
@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private ProcessStarterSettingsRepository processStarterSettingsRepository;

    /**
     * Holds a task in the confirmationWrappers set. equals and hashCode use only the wrapped task,
     * so reporting the same task again through needSecondCheck leaves a single entry in the set.
     */
    private static class DivisionConfirmationWrapper {
        private final DivisionTask divisionTask;

        private DivisionConfirmationWrapper(DivisionTask divisionTask) {
            this.divisionTask = divisionTask;
        }

        public DivisionTask getDivisionTask() {
            return divisionTask;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DivisionConfirmationWrapper that = (DivisionConfirmationWrapper) o;
            return Objects.equals(divisionTask, that.divisionTask);
        }

        @Override
        public int hashCode() {
            return Objects.hash(divisionTask);
        }
    }

    /**
     * Tree item for a task that waits for a check; the style generator paints it "finish" when
     * canBeCompleteBySelf is false and "urgent" when it is true, and a click opens it in
     * clickOnComplete. Equality ignores the flag, so two wrappers of one task with different flags
     * are the same tree item id.
     */
    static class DivisionForCheckWrapper {
        public final DivisionTask divisionTask;
        public final boolean canBeCompleteBySelf;

        DivisionForCheckWrapper(DivisionTask divisionTask, boolean canBeCompleteBySelf) {
            this.divisionTask = divisionTask;
            this.canBeCompleteBySelf = canBeCompleteBySelf;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DivisionForCheckWrapper that = (DivisionForCheckWrapper) o;
            return Objects.equals(divisionTask, that.divisionTask);
        }


        @Override
        public int hashCode() {
            return Objects.hash(divisionTask);
        }

        /**
         * The tree shows item ids through toString, so this node is captioned with the wrapped
         * task's own text; string concatenation also turns a null task into the text "null"
         * instead of throwing.
         */
        @Override
        public String toString() {
            return divisionTask + "";
        }
    }

    private final String waitForConfirmationLabel = i18n_str("ожидает.подтверждения");

    private static final Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);

    private final Panel panel = new Panel();
    private final Tree tree = new Tree();
    @Deprecated
    private final ProcessViewEnum behaviour;
    private final HorizontalLayout panelContainer = new HorizontalLayout();
    private final Panel workPanel = new Panel();
    private final ApplicationContext applicationContext;
    private final VerticalLayout workPanelLayout = new VerticalLayout();
    private final Panel reportPanel = new Panel();
    private final VerticalLayout treeVerticalLayout;
    private final HorizontalSplitPanel horizontalSplitPanel;

    private final Button refresh;

    /**
     * Decides how much drawProcesses shows: when checked, processes without an open task are
     * removed and no archive nodes are added; when unchecked, each process gets an archive node
     * for completed tasks. Changing it clicks refresh through the listener added in the
     * constructor.
     */
    private final CheckBox onlyActiveTasks = new CheckBox(i18n_str("только.активные.задачи"));


    /**
     * Processes drawn by attach when the component is not in single-process mode; the Spring
     * constructor passes an empty set, so on that path the tree content comes from refreshClick.
     */
    private Set<ProcessInstance> processes;
    private MessageObtainer messageObtainer;

    /**
     * Raised by processHeader and needSecondCheck, which are called from the message listener, and
     * cleared by updateUI on the polling thread. getAndSet(false) reads and clears in one atomic
     * step, so several notifications that arrive between two polls produce a single refresh.
     */
    private final AtomicBoolean needToRefresh = new AtomicBoolean(false);
    private FieldUserAssignmentView workerAssigmentView;
    private Container.Filterable filterable;
    /**
     * currentDivision and currentProcess are the division and process of the task last opened;
     * getAlreadyAddedUsers and setUsers read them, so they must be set before those
     * FieldUserAssignable calls are made.
     */
    private Division currentDivision;
    private ProcessInstance currentProcess;
    private final HorizontalLayout container = new HorizontalLayout();
    private FieldUser fieldUser;
    private MasterUser masterUser;
    /**
     * The tree object last clicked, kept as it came from the tree before the fresh reload;
     * addFinishButtonAndCaption completes it when the user confirms finishing. clearBeforeView and
     * resetClickFields set it back to null.
     */
    private DivisionTask lastClickedDivisionTask; // эти две не всегда равны
    /**
     * Task that a MIRROR or RESOURCE_SELECTION_BLOCK points at, found in the same process;
     * processClickedDivisionTaskElement and viewSetOfTasks fill it and then show this task instead
     * of the clicked one.
     */
    private DivisionTask mirroredDivisionTask;
    /**
     * Passed as the extra task to finish and as the originally clicked element to the delegate
     * window, and it decides which task's assignment and completion rule the access check and the
     * button disabling use.
     */
    private DivisionTask originalClickedMirrorDivisionTask; // если задана, то равна lastClickedDivisionTask (но не наоборот)

    /**
     * Print-control user matching masterUser; drawTree shows reprint requests only when this user
     * is a super admin, and finishPrintRequest records it as the approver.
     */
    private User printUser;

    private final String correctionsLabel = i18n_str("коррекции");
    /**
     * Set when a MULTIPLE_TASK_VIEW or ORDINARY_MULTIBLOCK is opened, then handed to the delegate
     * window and to each ordinary component of the list so they know the container they are shown
     * in.
     */
    private DivisionTask infoblockClickedOnThisTurn; // та задача, которую нажали на дереве
    private MasterUser predefinedMasterUser;
    @Autowired
    private SessionTimeController sessionTimeController;

    /**
     * Ordinary task forms in the current view. Before a new tree click is handled, any of them
     * that reports isTransient makes the click ask for confirmation first.
     */
    private final List<OrdinaryDivisionTaskComponent> divisionViewsToCheck = new ArrayList<>();
    /**
     * Tasks shown in the current list view; processClick reads them to warn about runnable tasks
     * that were left incomplete, then clearBeforeView empties the list.
     */
    private final List<DivisionTask> showedDivisionTask = new ArrayList<>();
    /**
     * Filled by needSecondCheck with tasks that need a second check for this user; the wrapper's
     * equality keeps one entry per task.
     */
    private final Set<DivisionConfirmationWrapper> confirmationWrappers = new HashSet<>();

    /**
     * Caption of the actions group node, assigned by drawTree; attach expands this node before
     * selecting a CAPA opened from the session.
     */
    private String actions;
    @Value("${ru.selreria.odgassist.v3.domain}")
    private String domain;

    /**
     * Read through Boolean.parseBoolean, so only the text "true" in any letter case turns on the
     * filtering of multi-instance divisions in the multiblock view; any other value, including
     * null, leaves it off.
     */
    @Value("${ru.selreria.odgassist.v3.multi_instance_tasks}")
    private String useMultiInstanceTasks; // режим нескольких экземпляров задач одного подразделения

    private CapaFieldedGrid capaFieldedGrid;
    /**
     * Set by selectConcreteProcessInstance. When present, attach opens this process directly and
     * hides the tree, and updateUI stops refreshing the tree.
     */
    private ProcessInstance concreteProcessInstance;
    private Panel treePanel;
    /**
     * Replaced by every list view built in viewSetOfTasks and maps each shown task to the
     * component drawn for it; focusOnElement uses it to scroll to a task.
     */
    private Map<DivisionTask, Component> divisionTaskToComponentMap = new HashMap<>();
    /**
     * Set by setUpByProcessInstance for single-process mode: refresh and the checkbox are hidden,
     * attach draws only this process and skips refreshClick, and the poll does not refresh the
     * tree.
     */
    private ProcessInstance upByProcessInstance;
    private final boolean enablePrintInformation = false;
    private TextField filterTextField;

    /**
     * One background thread runs updateUI. detach shuts it down and attach builds a new one,
     * because a shut-down executor does not accept new schedules.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;

    /**
     * Process whose content is currently in workPanel. notifyAboutNewTask adds to the view only
     * for tasks of this process, and processClick resets it at the start of every click.
     */
    private ProcessInstance lastProcessInstanceAffectedInClick;

    /**
     * Tasks already announced by notifyAboutNewTask, so a repeated notice for the same task is
     * dropped. A concurrent queue is used because notifications can come from outside the UI
     * thread; processClick clears it, so after navigating the same task can be announced again.
     */
    private final Queue<DivisionTask> showedAsyncByExternal = new ConcurrentLinkedQueue<>();

    /**
     * Layout of the last list view built by viewSetOfTasks.
     */
    private VerticalLayout verticalLayout;

    /**
     * Called from both the click and the expand listener. For an archive node it reloads the
     * user's completed tasks of that process and hangs them under the node, with a placeholder
     * when there are none; for a process node it moves completed direct children under that
     * process's archive node.
     */
    private void expandTree(Object wrapper, Collection list) {
        if (wrapper instanceof ArchiveDivisionTaskWrapper) {
            if (list != null) {

                // The earlier children are removed first so that each expand reloads the list from
                // the service instead of adding to stale entries.
                list.forEach(it -> tree.removeItem(it));
            }
            final List<DivisionTask> tasks = DefaultService.getProcessManagementService()
                    .findByFieldUserAndCompleteAndProcess(fieldUser, ((ArchiveDivisionTaskWrapper) wrapper).getProcessInstance());
            tree.addItems(tasks);

            // The placeholder is a plain string item id shared by all archive nodes, so the tree
            // holds one such item at a time and a later empty archive moves it under itself.
            String hasNoCompleteTasks = "Нет выполненных задач";
            if (tasks.isEmpty()) {
                //No completed tasks: show a placeholder item
                tree.addItem(hasNoCompleteTasks);
                tree.setParent(hasNoCompleteTasks, wrapper);
                tree.setChildrenAllowed(hasNoCompleteTasks, false);


            } else if (tree.getChildren(wrapper) != null && tree.getChildren(wrapper).contains(hasNoCompleteTasks)) {
                //Remove the placeholder once there are completed tasks
                tree.removeItem(hasNoCompleteTasks);
            }
            // Completed tasks are leaves; children are not allowed, so the tree draws no expand
            // arrow for them.
            tasks.forEach(task -> {
                tree.setParent(task, wrapper);
                tree.setChildrenAllowed(task, false);
            });


        } else if(wrapper instanceof ProcessInstance) {
            // A fresh wrapper is built only for the lookup; containsId finds the archive node
            // added by drawProcesses only through the wrapper's equals.
            ArchiveDivisionTaskWrapper newParentId = new ArchiveDivisionTaskWrapper((ProcessInstance) wrapper);
            final Collection<?> children = tree.getChildren(wrapper);
            if (children != null) {
                // The children are copied first because setParent changes the parent's child list
                // while the loop walks it, which would otherwise throw a
                // ConcurrentModificationException.
                for (final Object child : new ArrayList<>(children)) {
                    if (child instanceof DivisionTask) {
                        if (tree.containsId(newParentId)) {
                            // Completion is judged with taskIsCompleted, so a MULTIPLE_TASK_VIEW
                            // with no runnable incomplete work for the user is moved into the
                            // archive as well.
                            if (taskIsCompleted((DivisionTask) child)) {
                                tree.setParent(child, newParentId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Spring entry point: user processes mode, no user yet and an empty process set. The listener
     * registration and the messageObtainer assignment come after this(...) because the delegated
     * constructor sets messageObtainer to null.
     */
    @Autowired
    public MyOpenProcessesAndTasksComponent(ApplicationContext applicationContext, MessageObtainer messageObtainer) {
        this(new HashSet<>(), ProcessViewEnum.USER_PROCESSES, null, applicationContext);
        messageObtainer.addListener(this);
        this.messageObtainer = messageObtainer;


    }

    /**
     * Builds the whole layout and wires the tree: a lazy archive loader on click and expand, a
     * sorter, a style generator, the refresh and filter controls, and the click listeners that
     * lead to processClick.
     */
    public MyOpenProcessesAndTasksComponent(final Set<ProcessInstance> processes,
                                            final ProcessViewEnum behaviour,
                                            final MasterUser user, final ApplicationContext applicationContext) {
        // The value is set to false here and to true further down, both before the value-change
        // listener is added, so neither change triggers a refresh during construction.
        onlyActiveTasks.setValue(false);
        // Loads archive content when a node is clicked; the expand listener below does the same
        // when the expand arrow is used.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            tree.select(itemClickEvent);
            final Object wrapper = itemClickEvent.getItemId();
            Collection list = tree.getChildren(itemClickEvent);
            expandTree(wrapper, list);



        });
        tree.addExpandListener((Tree.ExpandListener & Serializable) expandEvent -> {

            tree.select(expandEvent);
            final Object wrapper = expandEvent.getItemId();
            final Collection list = tree.getChildren(expandEvent);
            expandTree(wrapper, list);


        });

        filterTextField = new TextField();
        // EAGER sends text changes at once, but the tree is only filtered when refreshClick runs,
        // through Ctrl+Enter or the refresh button.
        filterTextField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        filterTextField.setDescription("Для быстрого поиска нажмите комбинацию CTRL+ENTER");
        filterTextField.addShortcutListener(new ShortcutListener("refreshClick", KeyCode.ENTER, new int[]{ com.vaadin.event.ShortcutAction.ModifierKey.CTRL}) {
            @Override
            public void handleAction(Object sender, Object target) {
                refreshClick();
            }
        });

        this.applicationContext = applicationContext;
        this.processes = processes;
        this.messageObtainer = null;

        try {
            // Tree's default data source is a HierarchicalContainer; a failed cast or setup is
            // only logged, and the tree keeps its default order.
            final HierarchicalContainer hierarchicalContainer = (HierarchicalContainer) tree.getContainerDataSource();


            // setSortProperties is left empty, so only compare decides the order. Two division
            // tasks are ordered with compareByCompleteness; any other pair counts as equal, and an
            // exception while comparing is logged and also treated as equal.
            hierarchicalContainer.setItemSorter(new ItemSorter() {
                @Override
                public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {


                }

                @Override
                public int compare(Object one, Object two) {
                    try {
                        if(!(one instanceof DivisionTask) || !(two instanceof DivisionTask)) {
                            return 0;
                        }
                        DivisionTask divisionTaskOne = (DivisionTask) one;
                        DivisionTask divisionTaskTwo = (DivisionTask) two;

                        return compareByCompleteness(divisionTaskOne, divisionTaskTwo);

                    } catch (Exception e) {
                        logger.error("Sort error ", e);
                        return 0;
                    }

                }
            });

        } catch (Exception e) {
            logger.error("Error during container setup", e);
        }


        // Returns a CSS style name for each tree item. Division tasks: completed gives "finish",
        // then declined or past deadline gives "urgent", otherwise "clear". Check wrappers, CAPA
        // items and processes have their own rules, and every other item gets "clear".
        tree.setItemStyleGenerator((Tree.ItemStyleGenerator & Serializable) (tree, itemId) -> {
            tree.getItem(itemId);

            if (itemId instanceof DivisionTask) {
                final DivisionTask divisionTask =  (DivisionTask) itemId;


                // Completion is tested before the declined flag, so a declined task that is
                // completed is still painted "finish".
                if (taskIsCompleted(divisionTask)) {
                    return "finish";
                } else
                if(divisionTask.getBeenDeclined()) {
                    return "urgent";
                } else {
                    Calendar.getInstance();


                    // The deadline is compared with the time the style is generated, so a task
                    // turns urgent on the next repaint after its deadline without any data change.
                    if(divisionTask.getDeadLine()!= null && divisionTask.getDeadLine().before(new Date())) {

                        return "urgent";

                    }
                    return "clear";

                }
            } else if (itemId instanceof DivisionForCheckWrapper) {
                final DivisionForCheckWrapper divisionForCheckWrapper = (DivisionForCheckWrapper) itemId;

                if (!divisionForCheckWrapper.canBeCompleteBySelf) {
                    return  "finish";

                } else {
                    return "urgent";
                }

            } else if(itemId instanceof Capa) {
                final Capa current = (Capa) itemId;
                // A CAPA whose end date has passed is urgent; one without an end date stays
                // "clear".
                if( (current.getDateOfEnding() != null) && new Date().after(current.getDateOfEnding()) ) {
                    return "urgent";
                }
                return "clear";
            } else if(itemId instanceof ProcessInstance) {
                final ProcessInstance processInstance = (ProcessInstance) itemId;

                // Priority maps to extra1, high1 or medium1; a null priority or any other value
                // gives "clear".
                final ProcessPriority processPriority = processInstance.getProcessPriority();
                if(processPriority != null) {
                    if (processPriority == ProcessPriority.EXTRA) {
                        return "extra1";
                    } else if (processPriority == ProcessPriority.HIGH) {
                        return "high1";
                    } else if (processPriority == ProcessPriority.MEDIUM) {
                        return "medium1";
                    } else {
                        return "clear";
                    }
                } else {
                    return "clear";
                }

            } else return "clear";
        });


        // Layout tree: container holds horizontalSplitPanel, whose first part is treePanel;
        // drawAdditionalPanel later puts panelContainer, which holds workPanel, into the second
        // part.
        setCompositionRoot(container);
        container.setSizeFull();
        container.setSpacing(true);

        workPanelLayout.setSpacing(true);
        workPanelLayout.setMargin(true);

        this.behaviour = behaviour;

        panelContainer.addComponent(workPanel);
        workPanel.setSizeFull();

        panelContainer.setSizeFull();
        workPanelLayout.setSizeFull();
        workPanel.setContent(workPanelLayout);

        treeVerticalLayout = new VerticalLayout();
        treeVerticalLayout.setSizeFull();

        panel.setContent(tree);
        panel.setSizeFull();

        refresh = new Button(i18n_str("обновить"));
        refresh.setWidth("100%");
        refresh.setId("refreshMyOpenProcess");
        filterTextField.setId("filter_text_field_id");
        filterTextField.setInputPrompt(i18n_str("фильтр"));

        HorizontalLayout filterLayout = new HorizontalLayout(filterTextField, refresh);
        filterLayout.setSpacing(true);
        treeVerticalLayout.addComponent(filterLayout);

        onlyActiveTasks.setValue(true);
        treeVerticalLayout.addComponent(onlyActiveTasks);
        treeVerticalLayout.setSpacing(true);
        treeVerticalLayout.addComponent(panel);

        treeVerticalLayout.setExpandRatio(panel,1.0f);
        horizontalSplitPanel = new HorizontalSplitPanel();

        // The split starts at 100, in percent by default, so the tree takes the full width until
        // drawAdditionalPanel moves the split to 25 when something is opened.
        horizontalSplitPanel.setSplitPosition(100.0f);
        treePanel = new Panel(treeVerticalLayout);
        treePanel.setSizeFull();
        treeVerticalLayout.setMargin(true);
        treeVerticalLayout.setSpacing(true);
        horizontalSplitPanel.addComponent(treePanel);
        container.addComponent(horizontalSplitPanel);
        horizontalSplitPanel.setSizeFull();
        refresh.setIcon(FontAwesome.REFRESH);
        refresh.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            refreshClick();

        });

        onlyActiveTasks.setWidth("100%");
        treeVerticalLayout.setSpacing(true);
        panel.setSizeFull();
        tree.setSizeUndefined();



        // Each change of the checkbox clicks refresh, so the tree is rebuilt through the same
        // listener path as a manual refresh.
        onlyActiveTasks.addValueChangeListener((Property.ValueChangeListener & Serializable) v -> refresh.click());

        logger.debug("Start rounding");
        this.masterUser = user;
        // The print user is looked up at once when a user is given; attach looks it up again for
        // the user it resolves.
        if(masterUser != null) {
            printUser = DefaultService.getPrintControlService().findUserByMasterUser(masterUser);
        }
        // Selecting an item that has children also expands it, and each click counts as activity
        // for the session time controller when one is injected.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            final Object itemId = itemClickEvent.getItemId();

            final Collection<?> children = tree.getChildren(itemId);
            if (children != null && !children.isEmpty()) {
                tree.expandItem(itemId);
                tree.select(itemId);
            }
            if(sessionTimeController != null) {
                sessionTimeController.updateTime();
            }
        });
        // Logs the click, then checks the open ordinary forms. With no transient form the click is
        // handled at once; otherwise a modal window asks for confirmation, and continue runs
        // processClick and closes the window while cancel only closes it.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            ActionLogger.logger.info("Master user:' {} ' click on element in 'my open processes menu' ' {} '",
                    masterUser, itemClickEvent.getItemId());

            final List<OrdinaryDivisionTaskComponent> transientElements =
                    divisionViewsToCheck.stream().filter(OrdinaryDivisionTaskComponent::isTransient).
                            collect(Collectors.toList());


            if (transientElements.isEmpty()) {
                processClick(itemClickEvent);
            } else {
                final Button cancel = new Button(i18n_str("отменить"));
                final Button continueBtn = new Button(i18n_str("продолжить"), (Button.ClickListener & Serializable) clickEvent -> processClick(itemClickEvent));
                HorizontalLayout components = new HorizontalLayout(continueBtn, cancel);
                VerticalLayout content = new VerticalLayout(new Label(i18n_str("not_save_continue")), components);


                final Panel panel = new Panel(content);
                final Window window = new Window(i18n_str("подтвердите.деиствие"), panel);
                cancel.addClickListener((Button.ClickListener & Serializable) clickEvent -> window.close());
                continueBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> window.close());
                content.setSpacing(true);
                components.setSpacing(true);
                content.setMargin(true);
                window.setModal(true);
                window.center();
                // getUI() is used directly, so this path expects the component to be attached to a
                // UI.
                getUI().addWindow(window);
            }
        });
    }



    /**
     * Builds a formula editor with a finish row. For FORMULA_WEIGHT the formula lives in the task
     * of the mirrored division in the same process, so that task is edited, resource selection is
     * locked, and the weight buttons are enabled only while the weight task itself is incomplete.
     * A weight block without a mirrored division id shows a notice and returns an empty layout.
     */
    public static VerticalLayout createFormulaCreationView(DivisionTask idParam, UI ui, DivisionTask lastClickedDivisionTask, MasterUser masterUser, ApplicationContext applicationContext) {
        DivisionTask id = idParam;
        boolean weightBlock = false;
        if (idParam.getDivision().getDivisionType() == DivisionType.FORMULA_WEIGHT) {
            weightBlock = true;
            Long mirroredDivisionId = idParam.getDivision().getMirroredDivisionId();
            if (mirroredDivisionId != null) {
                // The first task found for the mirrored division is used; with none, id becomes
                // null.
                id = getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(getDivisionManagementService().getDivisionById(mirroredDivisionId), idParam.getProcess()).stream().findFirst().orElse(null);
            } else {
                //ошибка в настройке - такого не может быть
                Notification.show(i18n_str("не.настроен.блок.навески.рецепта"));
                return new VerticalLayout();
            }
        }
        FormulaView formulaView = new FormulaView();
        formulaView.setDivisionTask(id);
        List<FormulaResult> formulaResult = getResourceManagementService().findAllFormulaResultByDivisionTask(id);
        // Only the first formula result is loaded into the editor; with none, the editor starts
        // empty.
        if (!formulaResult.isEmpty()) {
            formulaView.edit(formulaResult.get(0));
        }
        if (weightBlock) {//запрещаем менять ресурс в навесках
            formulaView.blockResourceSelection();
            if (!idParam.isComplete()) {//разрешаем кнопки в неоконченной навеске
                formulaView.unblockWeightButtons();
            }
        }
        VerticalLayout components = new VerticalLayout(formulaView);
        if (weightBlock) {
            // For a weight block idParam is passed both as the clicked task and as the extra task,
            // so confirming the finish completes it and the extra-task branch also saves it.
            addFinishButtonAndCaption(components, id, 0, ui, idParam, idParam, masterUser, null, applicationContext);
        } else {
            addFinishButtonAndCaption(components, id, 0, ui, idParam, masterUser, applicationContext);
        }
        return components;
    }

    /**
     * Public form without an extra task to finish and without an infoblock; both are passed on as
     * null.
     */
    @SuppressWarnings("WeakerAccess")
    public static Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, UI ui, DivisionTask lastClickedDivisionTask, MasterUser masterUser, ApplicationContext applicationContext) {
        return addFinishButtonAndCaption(content, id, indexEx, ui, lastClickedDivisionTask, null, masterUser, null, applicationContext);
    }

    private static Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, UI ui, DivisionTask lastClickedDivisionTask, DivisionTask additionalDivisionTaskToFinish, MasterUser masterUser, DivisionTask infoblockClickedOnThisTurn, ApplicationContext applicationContext) {
        return addFinishButtonAndCaption(content, id, indexEx, ui, lastClickedDivisionTask,
                additionalDivisionTaskToFinish, masterUser, infoblockClickedOnThisTurn, new ArrayList<>(), applicationContext);
    }

    /**
     * Builds a row of finish, delegate and print buttons, inserts it at a computed index, adds a
     * caption label if the content has none, then the division's metadata panels and a rule.
     * Index: an explicit indexEx is used as given; when null it is 1, or 0 for empty content. With
     * indexEx 0 the row goes above everything already in content.
     */
    private static Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, UI ui, DivisionTask lastClickedDivisionTask, DivisionTask additionalDivisionTaskToFinish, MasterUser masterUser, DivisionTask infoblockClickedOnThisTurn, List<Component> createdButtons, ApplicationContext applicationContext) {
        Button button = new Button(i18n_str("завершить"));
        button.setIcon(FontAwesome.PLAY);
        button.setWidth("100%");
        Button backButton = new Button(i18n_str("назад"));
        backButton.setIcon(VaadinIcons.BACKWARDS);
        backButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> ui.getNavigator().navigateTo("UIMV"));
        Button delegate = new Button(i18n_str("делегировать"));
        delegate.setIcon(VaadinIcons.MALE);
        int index = 1;
        if (indexEx == null) {
            if (content.getComponentCount() == 0) index = 0;
        } else {
            index = indexEx;
        }
        // The print button downloads a Word document that createReportResource builds anew on each
        // download.
        Button printElement = new Button("", VaadinIcons.PRINT);
        FileDownloader fileDownloader = new FileDownloader(createReportResource(id));
        fileDownloader.extend(printElement);
        // On this row, setEnabled changes visibility instead. setAccessible and updateAllowedD
        // call setEnabled on each child of a layout directly, so on those paths the buttons are
        // hidden or shown rather than greyed out.
        HorizontalLayout horizontalButtons = new HorizontalLayout(button, delegate, printElement) {
            @Override
            public void setEnabled(boolean enabled) {
                setVisible(enabled);
            }
        };
        boolean mobileView;
        try {
            // A missing session attribute or a missing current UI throws inside the try, which
            // counts as the desktop view.
            mobileView = UI.getCurrent().getSession().getAttribute("mobile_view").equals(true);
        } catch (Exception exception) {
            mobileView = false;
        }
        if (mobileView) {
            // In the mobile view the back button goes right after the finish button.
            horizontalButtons.addComponent(backButton, 1);
        }
        horizontalButtons.setWidth("100%");
        // The row takes the full width and every button except print grows equally, so the print
        // button keeps its icon size.
        horizontalButtons.forEach(b -> {
            if (b != printElement) {
                b.setWidth("100%");
                horizontalButtons.setExpandRatio(b, 1.0f);
            }
        });
        horizontalButtons.setSpacing(true);
        content.addComponent(horizontalButtons, index);
        content.setSpacing(true);
        boolean hasLabel = false;
        // A caption is added only when no Label is found anywhere in content; createDivisionTable,
        // for example, already has one, so no second caption is added there.
        for (int i = 0; i < content.getComponentCount(); i++) {
            if (content.getComponent(i) instanceof Label) {
                hasLabel = true;
            }
        }
        if (!hasLabel) {
            String name = id.getDivision().getName();
            // Absolute super users see ids in the caption: task id, a dot, the division name, a
            // localized word and the process id; when the clicked task differs from id, a
            // localized mirror prefix with the clicked task's id goes in front. Example: task 12
            // of process 5 reached through clicked task 9 gives prefix, 9, a word, "12. ", name,
            // word, 5.
            if (masterUser.getAbsoluteSuperUser()) {
                try {
                    String s = i18n_str("процесс");
                    name = id.getId() + ". " + name + s + id.getProcess().getId();
                    if (lastClickedDivisionTask != null && !lastClickedDivisionTask.equals(id)) {
                        String s1 = i18n_str("зеркало.id");
                        String s2 = i18n_str("на");
                        name = s1 + lastClickedDivisionTask.getId() + s2 + name;
                    }
                } catch (Exception e) {
                    logger.warn("No user where it should be", e);
                }
            }
            Label c = new Label(name);
            c.setStyleName("h4");
            content.addComponent(c, index);
        }
        // Computed after the label is inserted, because a label added at the same index pushes the
        // row down. With index 0 the row is placed at 0 and then the label at 0, so the row ends
        // at 1 and metadata panels start at 2, followed by the rule.
        int buttonsIndex = content.getComponentIndex(horizontalButtons) + 1;
        for (DivisionMetadata divisionMetadata : id.getDivision().getDivisionMetadatas()) {
            DivisionMetadataEditor c = new DivisionMetadataEditor();
            c.setDivisionMetadata(divisionMetadata, id.getDivision());
            c.setViewOnly();
            content.addComponent(c.getPanel(), buttonsIndex++);
        }
        content.addComponent(new Label("<hr/>", ContentMode.HTML), buttonsIndex);
        boolean finalMobileView = mobileView;
        // For CAPA_SELECTION the finish is refused until a saved plan adapter with a selected CAPA
        // plan exists. Otherwise a confirmation window opens; its callback disables the content,
        // completes the clicked task and the extra task, saves the extra task, and returns to the
        // main view when a current task id is set in the session.
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (id.getDivision().getDivisionType() == DivisionType.CAPA_SELECTION && applicationContext != null) {
                SurrogateCapaPlanAdapter surrogateCapaPlanAdapter = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class).findByParentDivisionTask(id).stream().findFirst().orElse(null);
                if (surrogateCapaPlanAdapter == null || surrogateCapaPlanAdapter.getSelectedCapaPlan() == null) {
                    Notification.show(i18n_str("невозможно.завершить.необходимо.выбрать.элемент.плана.capa"));
                    return;
                }
            }
            // The two callback arguments are not used; the callback works only on the values
            // captured when the row was built.
            FinishDivisionTaskWindow finishDivisionTaskWindow = new FinishDivisionTaskWindow(id, (firstArg, secondArg) -> {
                content.setEnabled(false);
                if (lastClickedDivisionTask != null) {
                    getProcessManagementService().completeDivisionTaskWithOutPersist(lastClickedDivisionTask, masterUser);
                }
                if (additionalDivisionTaskToFinish != null) {
                    getProcessManagementService().completeDivisionTaskWithOutPersist(additionalDivisionTaskToFinish, masterUser);
                    getProcessManagementService().saveDivisionTask(additionalDivisionTaskToFinish);
                }
                if (ui.getSession().getAttribute("currentTaskId") != null) {
                    ui.getNavigator().navigateTo("UIMV");
                }
            });
            ui.addWindow(finishDivisionTaskWindow);
            if (finalMobileView) {
                finishDivisionTaskWindow.setMobileView(true);
            }
        });
        // Opens the delegate window with the infoblock and the originally clicked element; when
        // the window closes, the content is disabled.
        delegate.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            DelegateDivisionTaskWindow window = new DelegateDivisionTaskWindow(masterUser, id);
            window.setInfoBlock(infoblockClickedOnThisTurn);
            window.seOriginallyClickedElement(additionalDivisionTaskToFinish);
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                content.setEnabled(false);
                if (!id.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                    content.setEnabled(false);
                }
            });
            ui.addWindow(window);
        });
        // Only finish and delegate are reported to the caller, so a caller that disables the
        // reported buttons leaves the print button active.
        if (createdButtons != null) {
            createdButtons.add(button);
            createdButtons.add(delegate);
        }
        return button;
    }

    /**
     * Sets capaState on the CAPA chosen in the process's surrogate plan, unless it is
     * REQUEST_NULL, and on the list of selected CAPAs: every one when includeAllCapas is true,
     * otherwise only those with a non-null state other than REQUEST_NULL. Each one is saved on its
     * own. Any failure, such as a process without a surrogate plan, is logged, and saves already
     * done stay done.
     */
    public static void changeCapaStateInSurrogate(ProcessInstance processInstance, CapaState capaState, boolean includeAllCapas) {
        try {
            SurrogateCapaPlanAdapter surrogateCapaPlan = getProcessManagementService().findSurrogateCapaPlanByProcessInstance(processInstance);
            List<Capa> capaList;
            if (!includeAllCapas) {
                capaList = surrogateCapaPlan.getSelectedCapas().stream()
                        .filter(capa -> capa.getCapaState() != null)
                        .filter(capa -> capa.getCapaState() != CapaState.REQUEST_NULL).collect(Collectors.toList());
            } else {
                capaList = surrogateCapaPlan.getSelectedCapas();
            }

            if (surrogateCapaPlan.getSelectedCapa() != null) {
                Capa selectedCapa = surrogateCapaPlan.getSelectedCapa();
                if (selectedCapa.getCapaState() != CapaState.REQUEST_NULL) {
                    selectedCapa.setCapaState(capaState);
                    getProcessManagementService().save(selectedCapa);
                }
            }

            for (Capa capa : capaList) {
                capa.setCapaState(capaState);
                getProcessManagementService().save(capa);
            }
        } catch (Exception ex) {
            logger.error("Ошибка при изменении статуса САРА");
        }
    }

    /**
     * Produces the downloadable report. Every stream request loads the Word template from the
     * classpath, writes the process batch number as a first paragraph, reloads the task by id,
     * lets XDivisionBlockGenerator add its blocks, turns on read-only protection with a fixed
     * password and MD5 hashing, and writes the result into memory. On an IOException the stream
     * holds whatever was written before the failure, possibly nothing.
     */
    private static Resource createReportResource(DivisionTask id) {
        return new StreamResource(new StreamResource.StreamSource() {

            @Override
            public InputStream getStream() {
                // Create a Report
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
                createNewPDF(byteArrayOutputStream);
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }

            private void createNewPDF(ByteArrayOutputStream byteArrayOutputStream) {
                try {
                    XWPFDocument xwpfDocument = new XWPFDocument(Objects.requireNonNull(this.getClass().getClassLoader().getResourceAsStream("basic_template.docx")));
                    XWPFParagraph paragraph = xwpfDocument.createParagraph();
                    XWPFRun run = paragraph.createRun();
                    run.setText(id.getProcess().getBatchNumber());
                    DivisionTask divisionTask = getResultManagementService().findDivisionTaskById(id.getId());
                    ProcessInstance process = divisionTask.getProcess();
                    XDivisionBlockGenerator xDivisionBlockGenerator = new XDivisionBlockGenerator(xwpfDocument, divisionTask, process, getProcessManagementService());
                    xDivisionBlockGenerator.convert();
                    xwpfDocument.enforceReadonlyProtection("DocuGuard", HashAlgorithm.md5);
                    xwpfDocument.write(byteArrayOutputStream);
                } catch (IOException e) {
                    logger.warn("createReportResource error", e);
                }
            }
        }, "report.docx");
    }

    /**
     * When set, attach uses this user instead of reading the master user from the session.
     */
    public void setPredefinedMasterUser(MasterUser predefinedMasterUser) {
        this.predefinedMasterUser = predefinedMasterUser;
    }

    /**
     * Raises needToRefresh when the semicolon-separated user list names the current field user.
     * The leading ";" lets the first id match and each id needs a trailing ";". Example: "3;17;"
     * with user 17 gives ";3;17;", which contains ";17;"; "3;17" does not match, and user 7 does
     * not match "17;".
     */
    private void processHeader(String affected_users) {
        if (affected_users == null) return;
        if (fieldUser == null) return;
        if ((";" + affected_users).contains(";" + fieldUser.getId() + ";")) {
            needToRefresh.set(true);
        }
    }

    /**
     * A task counts as completed when its own flag is set. A MULTIPLE_TASK_VIEW also counts as
     * completed when none of its member tasks is incomplete, runnable, not a REGISTER_VIEW and
     * assigned to the current user; every other type counts only by its flag. masterUser must be
     * set for the multi-view case.
     */
    public boolean taskIsCompleted(DivisionTask divisionTask) {
        if (divisionTask.isComplete()) return true;
        if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW) {
            List<Division> childDivisionsList = divisionTask.getDivision().getDivisionUserAssignments().stream().map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision()).collect(Collectors.toList());
            // Keeps member tasks that are complete or runnable; the next stream narrows them to
            // incomplete runnable ones, so completed members never hold the container open.
            List<DivisionTask> tasksHere = divisionTask.getProcess().getTasks().stream()
                    .filter(dt -> childDivisionsList.contains(dt.getDivision()))
                    .filter(a -> a.isComplete() || (a.getCanBeRun()))
                    .collect(Collectors.toList());
            boolean haveRunnableIncompleteTasks = tasksHere.stream()
                    .filter(t -> t.getAccessedUsers().contains(masterUser.getAccessedUser()))
                    .filter(t -> t.getDivision().getDivisionType() != DivisionType.REGISTER_VIEW)
                    .filter(t -> !t.isComplete())
                    .anyMatch(DivisionTask::getCanBeRun);
            return !haveRunnableIncompleteTasks;
        }
        return false;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * Handles a tree click. It first warns about the last opened task if the service still reports
     * it incomplete, and about tasks of the last list view that are still open; then it clears
     * per-view state and opens a view by the item's class. Task names and process texts are
     * HTML-escaped because these notifications allow HTML.
     */
    private void processClick(ItemClickEvent clickEvent) {
        lastProcessInstanceAffectedInClick = null;
        showedAsyncByExternal.clear();
        String description = I18nSupport.i18n_str("probably_you_forget");
        // MULTIPLE_TASK_VIEW and REGISTER_VIEW are not warned about, and the task is reloaded from
        // the service so completion done in another view counts.
        if (lastClickedDivisionTask != null && lastClickedDivisionTask.getDivision().getDivisionType() != DivisionType.MULTIPLE_TASK_VIEW
                && lastClickedDivisionTask.getDivision().getDivisionType() != DivisionType.REGISTER_VIEW && !lastClickedDivisionTask.isComplete() && !DefaultService.getProcessManagementService()
                .getDivisionTask(lastClickedDivisionTask.getId()).isComplete()) {
            Notification notif = new Notification(I18nSupport.i18n_str("последняя.открытая.задача.не.была.завершена"),String.format(description,escapeHtml(lastClickedDivisionTask.getDivision().getName()),
                            escapeHtml(lastClickedDivisionTask.getProcess().toString())), Notification.Type.WARNING_MESSAGE);
            notif.setDelayMsec(2000);
            notif.setHtmlContentAllowed(true);
            notif.show(Page.getCurrent());
        }
        List<DivisionTask> showedNotComleteTasks = showedDivisionTask.stream().filter(divisionTask -> !divisionTask.isComplete()).
                filter(divisionTask -> divisionTask.getCanBeRun()).
                filter(divisionTask -> divisionTask.getDivision().getDivisionType() != DivisionType.REGISTER_VIEW).
                filter(divisionTask -> divisionTask.getDivision().getDivisionType() != DivisionType.MULTIPLE_TASK_VIEW).
                collect(Collectors.toList());
        // One open task gets a named warning; with several, the loop below shows a single general
        // warning for the first one the service still reports incomplete.
        if (showedNotComleteTasks.size() == 1) {
            DivisionTask divisionTask = showedNotComleteTasks.get(0);
            if (!DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId()).isComplete()) {
                Notification notification = new Notification(I18nSupport.i18n_str("задача.в.последнем.открытом.перечне.задач.не.была.завершена"),
                        String.format(description, escapeHtml(divisionTask.getDivision().getName()), escapeHtml(divisionTask.getProcess().toString())),
                        Notification.Type.HUMANIZED_MESSAGE);
                notification.setDelayMsec(2000);
                notification.setHtmlContentAllowed(true);
                notification.show(Page.getCurrent());
            }
        } else if (!showedNotComleteTasks.isEmpty()) {
            // one notification is enough as soon as any task is still open
            for (DivisionTask divisionTask : showedNotComleteTasks) {
                if (!DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId()).isComplete()) {
                    description = I18nSupport.i18n_str("probably_not_finish_description");
                    Notification notification = new Notification(I18nSupport.i18n_str("some_do_not_finish"),
                            description,
                            Notification.Type.HUMANIZED_MESSAGE);
                    notification.setHtmlContentAllowed(true);
                    notification.setDelayMsec(2000);
                    notification.show(Page.getCurrent());
                    break;
                }
            }


        }
        // Per-view state is cleared only after the warnings, since they read
        // lastClickedDivisionTask and showedDivisionTask.
        clearBeforeView();
        Object item = clickEvent.getItemId();
        if (item instanceof DivisionTask) {
            DivisionTask divisionTask = (DivisionTask) item;
            // The audit trail records the opening before the view is built, under the master
            // user's nickname.
            applicationContext.getBean(AuditTrailService.class).taskOpen(divisionTask, masterUser.getNickName());
            clickOnDivisionTask(divisionTask);
        } else if (item instanceof ProcessInstance) {
            ProcessInstance processInstance = (ProcessInstance) item;
            lastProcessInstanceAffectedInClick = processInstance;
            clickOnProcessInstance(processInstance);
        } else if (item instanceof Capa) {
            Capa capa = (Capa) item;
            clickOnCapa(capa);
        } else if (item instanceof Request) {
            Request request = (Request) item;
            clickOnRequest(request);
        } else if (item instanceof Correction) {
            Correction correction = (Correction) item;
            clickOnCorrection(correction);
        } else if (item instanceof DivisionForCheckWrapper) {
            DivisionForCheckWrapper divisionForCheckWrapper = (DivisionForCheckWrapper) item;
            clickOnComplete(divisionForCheckWrapper);
        } else if (item instanceof ActionsWrapper) {
            // An action node opens its process like a process click; a failure to read the process
            // is logged and the work area stays as it was.
            try {
                ProcessInstance processInstance = ((ActionsWrapper) item).getProcessInstance();
                lastProcessInstanceAffectedInClick = processInstance;
                clickOnProcessInstance(processInstance);
            } catch (Exception e) {
                logger.error("нет процесса", e);
            }
        } else if (item instanceof InventoryTask) {
            InventoryTask inventoryTask = (InventoryTask) item;
            clickOnInventoryTask(inventoryTask);
        }

    }

    public void setSessionTimeController(SessionTimeController sessionTimeController) {
        this.sessionTimeController = sessionTimeController;
    }

    /**
     * Ampersands are replaced first so that the entities made by the later replacements are not
     * escaped again. Example: "<a&b>" becomes "<a&amp;b>" and then "&lt;a&amp;b&gt;". A null text
     * stays null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Tree node under an actions template group that holds a process's CAPAs; equality is by
     * process, so adding a wrapper for the same process again finds the existing node, and a click
     * opens the process.
     */
    private static class ActionsWrapper {

        private ProcessInstance processInstance;

        public ActionsWrapper(ProcessInstance processInstance) {
            this.processInstance = processInstance;
        }

        public ProcessInstance getProcessInstance() {
            return processInstance;
        }

        @Override
        public String toString() {
            return "Действия по: " + processInstance;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ActionsWrapper that = (ActionsWrapper) o;
            return Objects.equals(processInstance, that.processInstance);
        }

        @Override
        public int hashCode() {
            return Objects.hash(processInstance);
        }
    }

    /**
     * Shows the waiting task in a modal window sized 80% wide and 350 pixels high for
     * confirmation.
     */
    private void clickOnComplete(DivisionForCheckWrapper divisionForCheckWrapper) {
        DivisionTaskView divisionViewForCompletion = new DivisionTaskView();
        divisionViewForCompletion.setDivisionTask(divisionForCheckWrapper.divisionTask, divisionForCheckWrapper.divisionTask.getProcess());
        Window window = new Window(I18nSupport.i18n_str("подтверждение"), divisionViewForCompletion);
        window.setModal(true);
        window.setWidth("80%");
        window.setHeight("350px");
        getUI().addWindow(window);

    }

    /**
     * Resets the state of the previous view so that the warnings of the next click look only at
     * what the new view shows.
     */
    private void clearBeforeView() {
        lastClickedDivisionTask = null;
        infoblockClickedOnThisTurn = null;
        divisionViewsToCheck.clear();
        showedDivisionTask.clear();
    }

    /**
     * Switches to the given user before rebuilding, so the tree is loaded for that user.
     */
    public void refreshClick(MasterUser masterUser) {
        this.masterUser = masterUser;
        refreshClick();
    }

    /**
     * Rebuilds the tree: remembers expanded items, clears everything, and logs out when no user is
     * set. After drawing it removes processes without children and expands the rest, groups
     * processes under templates, then either expands everything when fewer than 20 items exist or
     * applies the text filter and restores the earlier expansion. The filter therefore has no
     * effect on small trees.
     */
    public void refreshClick() {
        Set<?> expanede = tree.getItemIds().stream().filter(item->tree.isExpanded(item)).collect(Collectors.toSet());
        Object value = tree.getValue();
        tree.getParent(value);
        tree.removeAllItems();
        if (masterUser == null){
            logger.error("No user where it should be");
            logger.error("Stack is ");
            for (StackTraceElement stackTraceElement: Thread.currentThread().getStackTrace()){
                logger.error(stackTraceElement.toString());
            }
            MainView.makeLogout(getSession());
            return;
        }
        // Only the open process instances related to the user are drawn; the processes field is
        // not used on this path.
        Set<ProcessInstance> userRelatedOpenInstances = DefaultService.getProcessManagementService().getUserRelatedOpenInstances(masterUser);
        drawTree(userRelatedOpenInstances);
        // The item ids are copied because items are removed during the walk.
        new ArrayList<>(tree.getItemIds()).stream().filter(object->object instanceof ProcessInstance).forEach(element->{
            if (tree.getChildren(element)==null || tree.getChildren(element).isEmpty()){
                tree.removeItem(element);
            }else{
                tree.expandItem(element);
            }
        });
        groupTreeElements();
        if (tree.getItemIds().size()<20) {
            for (Object o: new ArrayList<>(tree.getItemIds())){
                tree.expandItem(o);
            }
        }else {
            for (Object o : new ArrayList<>(tree.getItemIds())) {
                // Case-insensitive match on trimmed text; an item is kept when its own text or its
                // direct parent's text contains the filter. Example: with filter "abc" and a
                // process "ABC-1", the process's tasks stay because their parent matches, even if
                // the task names do not.
                String filterString = filterTextField.getValue().trim().toLowerCase();
                if (!o.toString().toLowerCase().contains(filterString)) {
                    Object parent = tree.getParent(o);
                    if (parent!=null) {
                        if (!tree.getParent(o).toString().toLowerCase().contains(filterString)) {
                            tree.removeItem(o);
                        }
                    }else{
                        tree.removeItem(o);
                    }
                }
            }
            // Only items that survived the filter are expanded again.
            expanede.stream().filter(tree::containsId).forEach(tree::expandItem);
        }

    }

    /**
     * Sorts the process nodes by priority, highest getPriority first and null priority last, adds
     * each template as a node with an envelope icon, and moves every process under its template in
     * that order. Adding a template that is already present does not create a second node.
     */
    public void groupTreeElements() {
        List<ProcessInstance> treeElements = tree.getItemIds().stream().filter(element->element instanceof ProcessInstance).
                sorted(Comparator.comparing((Object o) -> ((ProcessInstance) o).getProcessPriority(),
                        Comparator.nullsLast(Comparator.comparingInt(ProcessPriority::getPriority).reversed()))).
                map(element->(ProcessInstance)element).
                collect(Collectors.toList());
        treeElements.stream().map(ProcessInstance::getTemplate).forEach(template->{
            tree.addItem(template);
            tree.setItemIcon(template, VaadinIcons.ENVELOPE);
        });

        for (ProcessInstance userRelatedOpenInstance : treeElements) {
            tree.setParent(userRelatedOpenInstance,userRelatedOpenInstance.getTemplate());
        }
    }

    /**
     * Shows the correction read-only from a prototype bean. The change action does nothing; finish
     * reloads the correction by id, marks it complete, saves it, removes it from the tree and
     * disables the editor.
     */
    public void clickOnCorrection(Correction id) {
        CorrectionsEditor correctionsEditor = applicationContext.getBean("correctionsEditorproto", CorrectionsEditor.class);
        correctionsEditor.setViewOnlyMode();
        VerticalLayout verticalLayout = new VerticalLayout(correctionsEditor);
        verticalLayout.setSizeUndefined();
        verticalLayout.setWidth("100%");
        correctionsEditor.setWidth("100%");
        correctionsEditor.editCorrection(id);
        drawCapaOrCorrectionView(verticalLayout, correctionsEditor, (Button.ClickListener & Serializable) clickEvent -> {
        }, (Button.ClickListener & Serializable) clickEvent -> {
            Correction correction = applicationContext.getBean(CorrectionService.class).findOne(id.getId());
            correction.setComplete(true);
            applicationContext.getBean(CorrectionService.class).saveCorrection(correction);
            tree.removeItem(id);
            correctionsEditor.setEnabled(false);
        });
    }


    /**
     * Clears the work area and shows the inventory task editor itself as the panel content.
     */
    private void clickOnInventoryTask(InventoryTask id) {
        drawAdditionalPanel(null);
        InventoryTaskEdit inventoryTaskEdit = new InventoryTaskEdit(id);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponent(inventoryTaskEdit);
        for (Component component : verticalLayout) {
            component.setWidth("100%");
        }
        verticalLayout.setWidth("100%");
        workPanel.setContent(inventoryTaskEdit);
    }

    /**
     * Shows a reprint request in read-only fields with accept and decline buttons. The values are
     * set before read-only is applied, because a Vaadin field in read-only state rejects setValue.
     * A request already reprinted is shown disabled.
     */
    private void clickOnRequest(Request id) {
        drawAdditionalPanel(null);
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        TextField textField = new TextField(I18nSupport.i18n_str("имя.документа"));
        verticalLayout.addComponent(textField);
        TextField textFieldBatch = new TextField(I18nSupport.i18n_str("серия"));
        verticalLayout.addComponent(textFieldBatch);
        TextField textFieldReason = new TextField(I18nSupport.i18n_str("причина.перепечати"));
        verticalLayout.addComponent(textFieldReason);
        TextField textFieldPages = new TextField(I18nSupport.i18n_str("страницы"));
        verticalLayout.addComponent(textFieldPages);
        TextField textFieldAuthorPrint = new TextField(I18nSupport.i18n_str("автор.запроса"));
        verticalLayout.addComponent(textFieldAuthorPrint);
        Button button = new Button(I18nSupport.i18n_str("подтвердить"));
        Button button1 = new Button(I18nSupport.i18n_str("отклонить"));
        verticalLayout.addComponent(new HorizontalLayout(button, button1));
        textField.setValue(id.getPrintedDoc().toString());
        textFieldBatch.setValue(id.getSerial());
        textFieldReason.setValue(id.getDescription());
        textFieldPages.setValue(id.getPagesToPrint());
        textFieldAuthorPrint.setValue(id.getCreatedBy().toString());
        verticalLayout.setReadOnly(true);
        for (Component component : verticalLayout) {
            component.setReadOnly(true);
            component.setWidth("100%");
        }
        verticalLayout.setWidth("100%");
        workPanel.setContent(verticalLayout);
        button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            boolean isAccepted = true;
            finishPrintRequest(id, verticalLayout, isAccepted);
        });
        button1.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            boolean isAccepted = false;
            finishPrintRequest(id, verticalLayout, isAccepted);
        });
        if (id.isReprinted()) {
            verticalLayout.setEnabled(false);
        }
    }

    /**
     * Both accept and decline set the reprinted flag, so the request leaves the list drawn by
     * drawTree; the accepted flag tells the two outcomes apart.
     */
    private void finishPrintRequest(Request id, VerticalLayout verticalLayout, boolean accepted) {
        id.setApprovedBy(printUser);
        id.setReprinted(true);
        id.setAccepted(accepted);
        DefaultService.getPrintControlService().save(id);
        verticalLayout.setEnabled(false);
    }

    /**
     * Shows a CAPA with change and finish actions. Finish is refused while any CAPA that must end
     * before it is neither CLOSED nor NULLED; then the stored CAPA is reloaded, and one in
     * CORRECTION state only shows who is editing it, while any other state, or none, is finished.
     */
    private void clickOnCapa(Capa id) {

        final VerticalLayout verticalLayout = new VerticalLayout();

        final Component content = new IndividualCapaWrapper(applicationContext, masterUser, getSession(), id, true);

        Button.ClickListener finishClick = (Serializable & Button.ClickListener) clickEvent -> {

            List<Capa> capaStream = id.getShouldBeFinishedBefore().stream()
                    .filter(capa -> capa.getCapaState() != CapaState.CLOSED)
                    .filter(capa -> capa.getCapaState() != CapaState.NULLED)
                    .collect(Collectors.toList());

            StringBuilder elements = new StringBuilder();

            for (Capa capa : capaStream) {
                elements.append(capa.toString()).append(", ");
            }

            // The names are joined with ", " and the last character is cut off, which drops the
            // final space and keeps the comma. Example: "A, B, " becomes "A, B,".
            if (capaStream.size() > 0) {
                String string = elements.toString();
                Notification.show(I18nSupport.i18n_str("невозможно.завершить.так.как.не.завершены.задачи.которые.должны.быть.завершены.до"), string.substring(0, string.length() - 1), Notification.Type.WARNING_MESSAGE);
                return;
            }

            Capa capaFromDataBase = DefaultService.getProcessManagementService().findCapaById(id.getId());

            if (capaFromDataBase.getCapaState() != null) {
                if (capaFromDataBase.getCapaState() == CapaState.CORRECTION) {
                    try {
                        // If building the detailed notice fails, a short fixed notice is shown
                        // instead.
                        Notification.show(this.generateCaptionOfNotificationForEditedCapa(capaFromDataBase), this.generateDescriptionOfNotificationForEditedCapa(capaFromDataBase), Notification.Type.HUMANIZED_MESSAGE);
                    } catch (Exception ex) {
                        Notification.show("Это действие редактируется");
                    }
                } else {
                    finishCAPA(id, verticalLayout);
                }
            } else {
                finishCAPA(id, verticalLayout);
            }
        };


        // Switches to editing by removing the read-only wrapper and appending an editable one to
        // the same layout.
        Button.ClickListener changeClick = (Serializable & Button.ClickListener) clickEvent -> {
            verticalLayout.removeComponent(content);
            IndividualCapaWrapper capaWrapper = new IndividualCapaWrapper(applicationContext, masterUser, getSession(), id, false);
            verticalLayout.addComponent(capaWrapper);
        };


        drawCapaOrCorrectionView(verticalLayout, content, changeClick, finishClick);
    }

    /**
     * Names the initiator of the target process of the CAPA's surrogate plan and lists, one per
     * line, the runnable incomplete CAPA tasks of that process with the users assigned to them.
     */
    public String generateDescriptionOfNotificationForEditedCapa(Capa capa) {
        ProcessInstance targetProcessInstance = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(capa.getProcessInstance()).getTargetProcessInstance();
        List<DivisionTask> tasksWhereCapaChanged = targetProcessInstance.getTasks().stream()
                .filter(DivisionTask::getCanBeRun)
                .filter(divisionTask -> !divisionTask.isComplete())
                .filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.CAPA)
                .collect(Collectors.toList());

        String ss = tasksWhereCapaChanged.stream()
                .map(divisionTask -> "Задача: " + divisionTask.getDivision().getName() + " назначена на: " + divisionTask.getAccessedUsers())
                .collect(Collectors.joining("\n"));
        return "Инициатор: " + targetProcessInstance.getProcessCreator() + "\n" + ss;
    }

    /**
     * Caption naming the target process where the CAPA is being edited.
     */
    public String generateCaptionOfNotificationForEditedCapa(Capa capa) {

        ProcessInstance targetProcessInstance = DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(capa.getProcessInstance()).getTargetProcessInstance();

        return "Это действие редактируется в процессе: " + targetProcessInstance;
    }

    /**
     * Puts a finish button, a hint and the content into the layout and shows it in the work area.
     * Finishing asks for confirmation first; the enabled check lets only the first acceptance run
     * finishClick, since the button is disabled right before.
     */
    public void drawCapaOrCorrectionView(VerticalLayout verticalLayout, Component content, Button.ClickListener changeClick, Button.ClickListener finishClick) {
        drawAdditionalPanel(null);

        content.setSizeUndefined();

        Button endTask = new Button(I18nSupport.i18n_str("завершить"));

        endTask.setId("endPlanElement");

        Label infoLabel = new Label("Нажмите на кнопку завершить для добавления информации по задаче.");

        HorizontalLayout horizontalLayout = new HorizontalLayout(endTask, infoLabel);
        horizontalLayout.setComponentAlignment(infoLabel, Alignment.BOTTOM_CENTER);
        horizontalLayout.setSpacing(true);


        endTask.addClickListener((Serializable & Button.ClickListener) clickEvent -> {
            Window confirmationWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.уверены.что.хотите.подтвердить.выполнение"), (Serializable & Button.ClickListener) acceptEvent -> {
                if (endTask.isEnabled()) {
                    endTask.setEnabled(false);
                    finishClick.buttonClick(clickEvent);
                }
            }, (Serializable & Button.ClickListener) cancelEvent -> {
            });

            getUI().addWindow(confirmationWindow);
        });

        horizontalLayout.setSpacing(true);

        verticalLayout.addComponent(horizontalLayout);
        verticalLayout.addComponent(content);

        verticalLayout.setSpacing(true);

        verticalLayout.setMargin(true);
        workPanel.setContent(verticalLayout);
    }

    /**
     * Marks the CAPA as waiting for completion and saves it before the close observer runs. If the
     * observer fails, the closed flag is set on the object in memory, and the layout is disabled
     * in both cases.
     */
    private void finishCAPA(Capa id, VerticalLayout verticalLayout) {
        id.setCapaState(CapaState.WAITFORCOMPLETE);
        DefaultService.getProcessManagementService().save(id);

        try {
            BasicCloseCapaObserver basicCloseCapaObserver = new BasicCloseCapaObserver(applicationContext, id, () -> {
                return getSession();
            });
            basicCloseCapaObserver.change(id);
        } catch (Exception e) {
            logger.error("Error during stop ", e);
            id.setClosed(true);
        }

        verticalLayout.setEnabled(false);
    }

    /**
     * Runs on the polling thread. When the flag was raised and the component is in plain tree
     * mode, the refresh button is clicked inside UI.access, which runs the click while holding the
     * session lock.
     */
    private void updateUI() {

        if (needToRefresh.getAndSet(false)) {
            if (concreteProcessInstance == null && upByProcessInstance == null) {
                if (getUI() != null)
                    getUI().access(() -> refresh.click());
            }
        }
    }

    /**
     * Starts polling, draws the initial tree, resolves the user from the predefined user or the
     * session, loads the print user and refreshes. Then it opens a task or CAPA id stored in the
     * session, opens a concrete process with the tree hidden, or expands all in single-process
     * mode. Without a user it logs the stack and logs out.
     */
    @Override
    public void attach() {

        super.attach();

        // Polls every 4 seconds. The executor is shut down in detach and created again here on a
        // later attach.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // First run at once and then every four seconds; the future is kept so detach can cancel
        // it.
        future = executorService.scheduleAtFixedRate(this::updateUI, 0, 4, TimeUnit.SECONDS);

        getUI();

        if (upByProcessInstance != null) {
            drawProcessInstanceOnTree(upByProcessInstance);
        } else if (processes != null){
            drawTree(this.processes);
        }

        if (this.predefinedMasterUser == null) {
            this.masterUser = MainView.getMasterUser(getSession());
        } else {
            this.masterUser = this.predefinedMasterUser;
        }

        if (this.masterUser != null) {

            this.fieldUser = this.masterUser.getAccessedUser();

            PrintControlService printControlService = DefaultService.getPrintControlService();

            if (printControlService != null) {
                this.printUser = printControlService.findUserByMasterUser(this.masterUser);
            }

            if (upByProcessInstance == null) {
                refreshClick();
            }

            // The stored id is tried first as a division task and then as a CAPA id; the attribute
            // is cleared on every path so the item opens only once.
            Long predefinedTask = (Long) getSession().getAttribute("predefined_division_task");

            if (predefinedTask != null) {

                DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(predefinedTask);

                if (divisionTask != null) {
                    this.setUpByDivisionTask(divisionTask);

                } else {
                    Capa capa = DefaultService.getProcessManagementService().findCapaById(predefinedTask);
                    UserForDev userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(this.masterUser);

                    // A CAPA is opened only for its responsible user; a closed one shows a notice
                    // and returns, which skips the concrete-process and single-process steps.
                    if (capa != null && capa.getResponsibleUserForDev().equals(userForDev)) {
                        if (capa.isClosed()) {
                            Notification.show(I18nSupport.i18n_str("задача.уже.завершена"));
                            getSession().setAttribute("predefined_division_task", null);
                            return;
                        } else {
                            tree.expandItem(actions);
                            tree.select(capa);
                            clickOnCapa(capa);
                            getSession().setAttribute("predefined_division_task", null);
                        }
                    }
                }
                getSession().setAttribute("predefined_division_task", null);
            }

            // A concrete process replaces the tree: the tree panel is hidden and the split moves
            // to 0.
            if (concreteProcessInstance != null) {
                this.clickOnProcessInstance(concreteProcessInstance);
                this.treePanel.setVisible(false);
                this.setSplitPositon(0);
            }

            if (upByProcessInstance != null) {
                for (Object o : this.tree.getItemIds()) {
                    this.tree.expandItem(o);
                }
            }

        } else {
            logger.error("No user where it should be");
            logger.error("Stack is ");
            for (StackTraceElement stackTraceElement : Thread.currentThread().getStackTrace()) {
                logger.error(stackTraceElement.toString());
            }

            MainView.makeLogout(getSession());
        }

    }

    /**
     * Opens a given task from outside the tree. The process node is added if missing; a task not
     * in the tree is looked up in the process's multiblock children, and when one of them assigns
     * the task's division, that container is opened instead. Otherwise the task is added under its
     * process. With several matching containers the last one found is used.
     */
    public void setUpByDivisionTask(DivisionTask divisionTask) {
        this.currentProcess = divisionTask.getProcess();
        this.currentDivision = divisionTask.getDivision();

        if (!tree.getItemIds().contains(currentProcess)) {
            tree.addItem(currentProcess);
        }

        Collection<?> children = tree.getChildren(currentProcess);

        List<DivisionTask> listOfInfoblocks = new ArrayList<>();

        if (children != null) {
            listOfInfoblocks = children.stream()
                    .filter(item -> item instanceof DivisionTask)
                    .map(item -> (DivisionTask) item)
                    .filter(item -> item.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW || item.getDivision().getDivisionType() == DivisionType.ORDINARY_MULTIBLOCK)
                    .collect(Collectors.toList());
        }

        DivisionTask infoblockTask = null;

        if (!tree.getItemIds().contains(divisionTask)) {
            for (DivisionTask listOfInfoblock : listOfInfoblocks) {
                for (DivisionUserAssignment divisionUserAssignment : listOfInfoblock.getDivision()
                        .getDivisionUserAssignments()) {
                    if (divisionUserAssignment.getAssignmentDivision().equals(currentDivision)) {
                        infoblockTask = listOfInfoblock;
                    }
                }
            }

            if (infoblockTask == null) {
                tree.addItem(divisionTask);
                tree.setParent(divisionTask, currentProcess);

            } else {
                divisionTask = infoblockTask;
            }
        }

        clearBeforeView();
        clickOnDivisionTask(divisionTask);
    }

    /**
     * Cancels the poll without interrupting a running update and shuts the executor down; attach
     * builds a new one on the next attach.
     */
    @Override
    public void detach() {
        future.cancel(false);
        executorService.shutdown();
        super.detach();
    }

    /**
     * Wraps the refresh caption in underscores on each call; two calls on "Refresh" give
     * "__Refresh__".
     */
    public void setSpecialRefresh() {
        this.refresh.setCaption("_" + this.refresh.getCaption() + "_");
    }

    /**
     * Looks up the component drawn for the task in the last list view and focuses it, or each
     * panel directly inside it; a task not shown there does nothing, and exceptions are printed.
     */
    public void focusOnElement(DivisionTask divisionTas){
        try {
            Component component = divisionTaskToComponentMap.get(divisionTas);
            if (component != null){
                if (component instanceof OrdinaryDivisionTaskComponent){
                    OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent = (OrdinaryDivisionTaskComponent) component;
                    ordinaryDivisionTaskComponent.focusOn();
                }
                if (component instanceof Panel){
                    Panel panel1 = (Panel) component;
                    panel1.focus();
                }
                if (component instanceof VerticalLayout){
                    VerticalLayout cos = (VerticalLayout) component;
                    for (Component co : cos) {
                        if (co instanceof Panel){
                            Panel panel1 = (Panel) co;
                            panel1.focus();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openBarcode(ResourceInstallation resourceInstallation) {
        Notification.show(I18nSupport.i18n_str("для.сканирования.кода.ресурса.внутри.методики.используйте.панель.ресурсов"), Notification.Type.WARNING_MESSAGE);
    }

    /**
     * Switches to single-process mode: hides refresh and the checkbox and draws the process with
     * the user's open tasks in it.
     */
    public void setUpByProcessInstance(ProcessInstance upByProcessInstance) {
        this.upByProcessInstance = upByProcessInstance;
        refresh.setVisible(false);
        onlyActiveTasks.setVisible(false);
        Set<ProcessInstance> set = new HashSet<>();
        set.add(upByProcessInstance);
        this.drawProcess(upByProcessInstance);
    }

    /**
     * Adds the group nodes before the processes. Actions: CAPAs of the user that are changed or
     * first saved, not in a list, and APPROVED, grouped by running process sorted by id under a
     * template caption ending in "*". Inventory tasks, incomplete corrections and reprint requests
     * follow, then drawProcesses.
     */
    private void drawTree(Set<ProcessInstance> processes) {
        CapaService capaService = applicationContext.getBean(CapaService.class);
        UserService userService = applicationContext.getBean(UserService.class);
        UserForDev deviationUser = userService.findByMasterUser(masterUser);
        {
            //actions on Capa
            List<Capa> capas = capaService.findByResponsibleUserForDev(deviationUser).stream().filter(s -> s.isChanged() || s.isFirstSave())
                    .filter(s -> s.isNotInList())
                    .filter(capa -> capa.getCapaState() == CapaState.APPROVED).collect(Collectors.toList());
            actions = "Действия";
            // The actions node is added whenever such CAPAs exist, even if none belongs to a
            // running process and the node stays empty.
            if(!capas.isEmpty()) {
                tree.addItem(actions);
                tree.setItemIcon(actions, VaadinIcons.TASKS);

                // A process is visited once per matching CAPA; for example two CAPAs in process 7
                // visit it twice, and the second pass finds the template caption, wrapper and
                // CAPAs already in the tree.
                capas.stream().filter(capa -> capa.getProcessInstance() != null).map(Capa::getProcessInstance)
                        .filter(a -> a.getState()==ProcessState.RUN)
                        .sorted((a, b) -> (int) (a.getId() - b.getId())).forEach(
                        processInstance -> {
                            String processTemplateItem = processInstance.getTemplate() + "*";
                            tree.addItem(processTemplateItem);
                            tree.setParent(processTemplateItem, actions);
                            ActionsWrapper wrapper = new ActionsWrapper(processInstance);
                            tree.addItem(wrapper);
                            tree.setParent(wrapper, processTemplateItem);
                            capas.forEach(capa -> {
                                if (processInstance.equals(capa.getProcessInstance())) {
                                    tree.addItem(capa);
                                    tree.setParent(capa, wrapper);
                                    tree.setChildrenAllowed(capa, false);
                                }
                            });
                        });
            }
        }
        {
            //add inventory tasks
            List<InventoryTask> inventoryTasks = DefaultService.getInventoryService().findByAccessedUsersAndComplete(masterUser, false);
            String inventoryTreeElement = "Инвентаризация";
            if(!inventoryTasks.isEmpty()) {
                tree.addItem(inventoryTreeElement);
                inventoryTasks.stream().forEach(inventoryTask -> {
                    tree.addItem(inventoryTask);
                    tree.setParent(inventoryTask, inventoryTreeElement);
                    tree.setChildrenAllowed(inventoryTask, false);
                });
            }
        }
        {
            //add corrections
            CorrectionService correctionService = applicationContext.getBean(CorrectionService.class);
            List<Correction> corrections = correctionService.findByResponsibleUser(deviationUser);
            // The corrections node is added when any correction exists, but only incomplete ones
            // are placed under it, so the node can stay empty.
            if(!corrections.isEmpty()) {
                tree.addItem(correctionsLabel);
            }
            corrections.forEach(correction -> {
                if(!correction.isComplete()) {
                    tree.addItem(correction);
                    tree.setChildrenAllowed(correction, false);
                    tree.setParent(correction, correctionsLabel);
                }

            });
        }
        {
            //add reprint requests awaiting a decision of a print control administrator
            String requestsLabel = "Запросы на перепечатку";
            // Only print users with the super admin flag see requests; the group node is added for
            // each request, which keeps one node.
            if (printUser != null && Boolean.TRUE.equals(printUser.getSuperAdmin())) {
                applicationContext.getBean(RequestRepository.class).findAll().stream()
                        .filter(MyOpenProcessesAndTasksComponent::isNotReprinted)
                        .filter(MyOpenProcessesAndTasksComponent::isNotAccepted)
                        .forEach(request -> {
                            tree.addItem(requestsLabel);
                            addRequestToTree(requestsLabel, request);
                        });
            }
        }
        drawProcesses(processes);
    }

    /**
     * Adds the process and keeps only the user's opened tasks that belong to it by id, then places
     * them and removes the process when only active tasks are wanted and none is open.
     */
    private void drawProcess(ProcessInstance processInstance) {
        tree.addItem(processInstance);
        Boolean onlyActiveTasksValue = onlyActiveTasks.getValue();
        //get users query:
        FieldUser user;
        // Uses the master user's field user, or fieldUser when no master user is set.
        if (masterUser != null)
            user = masterUser.getAccessedUser();
        else
            user = fieldUser;
        List<DivisionTask> userOpenedDivisionTasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(user);
        List<DivisionTask> tasks = userOpenedDivisionTasks.stream().filter(a -> a.getProcess().getId() == processInstance.getId()).collect(Collectors.toList());
        processTasks(tasks);
        removeDivisonTasksFromTree(tasks);
        Set<ProcessInstance> set = new HashSet<>();
        set.add(processInstance);
        showActiveTasksOnly(set, onlyActiveTasksValue, tasks);
    }

    /**
     * Adds processes newest start date first; with the checkbox off each gets an archive node for
     * completed tasks. Then the user's opened tasks are placed and processes without open tasks
     * are removed when the checkbox is on.
     */
    private void drawProcesses(Set<ProcessInstance> processes) {
        List<ProcessInstance> sortedInstanceList = processes.stream().sorted((a, b) -> b.getStartDate().compareTo(a.getStartDate())).collect(Collectors.toList());
        tree.addItems(sortedInstanceList);

        Boolean onlyActiveTasksValue = onlyActiveTasks.getValue();
        if(!onlyActiveTasksValue) {
            //show all also closed processes
            List<ArchiveDivisionTaskWrapper> wrapperList = processes.stream().map(ArchiveDivisionTaskWrapper::new).collect(Collectors.toList());
            wrapperList.forEach(wr->{//add all related tasks
                tree.addItem(wr);
                tree.setParent(wr, wr.getProcessInstance());
            });
        }
        FieldUser user;
        if (masterUser != null)
            user = masterUser.getAccessedUser();
        else
            user = fieldUser;
        List<DivisionTask> tasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(user);
        processTasks(tasks);
        removeDivisonTasksFromTree(tasks);
        showActiveTasksOnly(processes, onlyActiveTasksValue, tasks);
    }

    /**
     * With the checkbox on, every given process that owns none of the opened tasks is removed
     * together with its direct children; with it off nothing changes.
     */
    private void showActiveTasksOnly(Set<ProcessInstance> processes, Boolean onlyActiveTasksValue, List<DivisionTask> tasks) {
        if (onlyActiveTasksValue) {
            //just clean processes without tasks:
            Set<ProcessInstance> activeTasks = tasks.stream().map(DivisionTask::getProcess)
                    .collect(Collectors.toSet());
            ArrayList<ProcessInstance> processesToClean = new ArrayList<ProcessInstance>(processes);
            processesToClean.removeAll(activeTasks);
            for (ProcessInstance processInstance : processesToClean) {
                Collection<?> children = tree.getChildren(processInstance);
                if (children != null)
                    for (Object o : new ArrayList<>(children))
                        tree.removeItem(o);
                tree.removeItem(processInstance);
            }
        }
    }

    /**
     * Hangs each opened task under its process as a leaf and removes ordinary tasks whose division
     * is assigned into a container task (MULTIPLE_TASK_VIEW or ORDINARY_MULTIBLOCK) of the same
     * process, so those appear only inside the container view. The check runs again after each
     * task, so by the last task every pair has been checked whatever the order.
     */
    private void removeDivisonTasksFromTree(List<DivisionTask> tasks) {
        Multimap<ProcessInstance, DivisionTask> containerMultiMap = HashMultimap.create();
        Set<DivisionTask> elementsMultiMap = new HashSet<>(tasks.size());
        tasks.forEach(task -> {
            DivisionType divisionType = task.getDivision().getDivisionType();
            if (divisionType == DivisionType.MULTIPLE_TASK_VIEW || divisionType == DivisionType.ORDINARY_MULTIBLOCK)
                containerMultiMap.put(task.getProcess(), task);
            else
                elementsMultiMap.add(task);
            // For a container task that processTasks did not add, the tree has no such item, so
            // these two calls leave the tree unchanged.
            tree.setParent(task, task.getProcess());
            tree.setChildrenAllowed(task, false);
            for (DivisionTask divisionTask : elementsMultiMap) {
                for (DivisionTask containerTask : containerMultiMap.get(divisionTask.getProcess())) {
                    if (containerTask.getDivision().getDivisionUserAssignments().stream().anyMatch(a -> a.getAssignmentDivision().equals(divisionTask.getDivision()))) {
                        tree.removeItem(divisionTask);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Adds each opened task to the tree. A MULTIPLE_TASK_VIEW is added only when the user is
     * assigned to it and at least one of its member tasks is incomplete, runnable and assigned to
     * the user.
     */
    private void processTasks(List<DivisionTask> tasks) {
        for (DivisionTask divisionTask : tasks) {
            if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW) {
                if (divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                    Set<Division> inboundDivisions = divisionTask.getDivision().getDivisionUserAssignments().stream()
                            .map(DivisionUserAssignment::getAssignmentDivision).collect(Collectors.toSet());
                    Set<DivisionTask> divisionTaskSet = divisionTask.getProcess().getTasks();
                    Set<DivisionTask> tasksInMultiblock = divisionTaskSet.stream().filter(a -> inboundDivisions.contains(a.getDivision())).collect(Collectors.toSet());
                    boolean multiBlockHasNotCopleteTaskAssignedForCurrentUser = tasksInMultiblock.stream().filter(divisionTask1 -> !divisionTask1.isComplete())
                            .filter(DivisionTask::getCanBeRun)
                            .filter(divisionTask1 -> divisionTask1.getAccessedUsers().contains(masterUser.getAccessedUser())).count() != 0L;
                    if (multiBlockHasNotCopleteTaskAssignedForCurrentUser)
                        tree.addItem(divisionTask);
                }
            } else
                tree.addItem(divisionTask);
        }
    }

    /**
     * Same test as processTasks for a single container: true when the user is assigned to it and
     * owns at least one incomplete runnable member task.
     */
    public Boolean haveOwnActiveTasksInMultiBlock(DivisionTask multiBlockDivisionTask, MasterUser masterUser) {
        if (multiBlockDivisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
            Set<Division> inboundDivisions = multiBlockDivisionTask.getDivision().getDivisionUserAssignments().stream()
                    .map(DivisionUserAssignment::getAssignmentDivision).collect(Collectors.toSet());
            Set<DivisionTask> divisionTaskSet = multiBlockDivisionTask.getProcess().getTasks();
            Set<DivisionTask> tasksInMultiblock = divisionTaskSet.stream().filter(a -> inboundDivisions.contains(a.getDivision())).collect(Collectors.toSet());
            boolean multiBlockHasActiveTaskAssignedForCurrentUser = tasksInMultiblock.stream().filter(divisionTask1 -> !divisionTask1.isComplete())
                    .filter(DivisionTask::getCanBeRun)
                    .filter(divisionTask1 -> divisionTask1.getAccessedUsers().contains(masterUser.getAccessedUser())).count() != 0L;
            return multiBlockHasActiveTaskAssignedForCurrentUser;
        }
        return false;
    }

    /**
     * Adds the process node; when its preferred start time lies in the future it returns right
     * after.
     */
    private void drawProcessInstanceOnTree(ProcessInstance processInstance, Set<DivisionTask> tasks) {
        logger.debug("Look at process e" + processInstance.toString());
        tree.addItem(processInstance);
        if (processInstance.getPrefferableStartTime().after(new Date())) return;
        List<DivisionTask> filteredTasks = new ArrayList<>();
        filteredTasks = getFilteredTasks(tasks);
    }

    private void drawProcessInstanceOnTree(ProcessInstance processInstance) {
        drawProcessInstanceOnTree(processInstance, processInstance.getTasks());
    }

    /**
     * Draws each task with drawDivisionTaskOnTree, which applies its own skip rules.
     */
    private void processFileteredTasks(ProcessInstance processInstance, List<Division> multiblockedDivisions, List<DivisionTask> filteredTasks) {
        filteredTasks.forEach(divisionTask -> {
            drawDivisionTaskOnTree(processInstance, multiblockedDivisions, divisionTask);
        });
    }

    /**
     * Keeps runnable tasks that are not decision blocks, completed ones first as
     * compareByCompleteness orders them, then by division name.
     */
    private List<DivisionTask> getFilteredTasks(Set<DivisionTask> tasks) {
        return tasks.stream().filter(divisionTask -> divisionTask.getCanBeRun()).filter(divisionTask -> divisionTask.getDivision().getDivisionType() != DivisionType.DECISION_BLOCK).sorted((a, b) -> {
            int r = compareByCompleteness(a, b);
            if (r != 0) {
                return r;
            }
            return a.getDivision().getName().compareTo(b.getDivision().getName());
        }).collect(Collectors.toList());
    }

    /**
     * With the checkbox on, removes MULTIPLE_TASK_VIEW tasks of the field user that have no
     * incomplete runnable member among the given tasks, then removes every process left without
     * children.
     */
    private void processOnlyActiveProperty(Set<DivisionTask> tasks) {
        if (onlyActiveTasks.getValue()) {
            for (DivisionTask task : tasks) {
                if (task.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW && task.getAccessedUsers().contains(fieldUser)) {
                    Set<Division> tasksInMultiBlock = new HashSet<>();
                    task.getDivision().getDivisionUserAssignments().stream()
                            .map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision())
                            .forEach(division -> tasksInMultiBlock.add(division));
                    boolean need = tasks.stream().filter(a -> tasksInMultiBlock.contains(a.getDivision())).filter(a -> !a.isComplete())
                            .anyMatch(a -> a.getCanBeRun());
                    if (!need)
                        tree.removeItem(task);
                }
            }
        }
        if (onlyActiveTasks.getValue()) {
            new ArrayList<>(tree.getItemIds()).stream().filter(a -> a instanceof ProcessInstance).map(a -> (ProcessInstance) a)
                    .forEach(proc -> {
                        Collection<?> children = tree.getChildren(proc);
                        if (children == null || children.isEmpty()) {
                            tree.removeItem(proc);
                        }
                    });
        }
    }

    /**
     * Collects the member divisions of runnable containers assigned to the user into the list; a
     * division shared by two containers is added twice.
     */
    private void processMultiblockedDivisions(Set<DivisionTask> tasks, List<Division> multiblockedDivisions) {
        tasks.stream().filter(divisionTask -> divisionTask.getCanBeRun())
                .filter(task -> task.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW || task.getDivision().getDivisionType() == DivisionType.ORDINARY_MULTIBLOCK)
                .filter(task -> task.getAccessedUsers().contains(masterUser.getAccessedUser()))
                .map(divisionTask -> divisionTask.getDivision().getDivisionUserAssignments())
                .forEach(divisionUserAssignments -> divisionUserAssignments.stream()
                        .map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision())
                        .forEach(division -> multiblockedDivisions.add(division)));
    }

    /**
     * Skips tasks whose division sits inside a container, tasks planned for later, tasks that
     * cannot run and completed multi-views. For the user's own tasks with the checkbox on, it also
     * skips multi-views without an unfinished member and completed tasks; anything left becomes a
     * leaf under the process.
     */
    private void drawDivisionTaskOnTree(ProcessInstance processInstance, List<Division> multiblockedDivisions, DivisionTask divisionTask) {
        if (multiblockedDivisions.contains(divisionTask.getDivision()))
            return;
        if (divisionTask.getPlanningStartDate().after(new Date()))
            return;
        if (!divisionTask.getCanBeRun())
            return;
        if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW && divisionTask.isComplete())
            return;
        if (divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser()) && onlyActiveTasks.getValue() == true) {
            if (divisionTask.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW) {
                try {
                    // For each member division the first task of that division in the process is
                    // taken; divisions without a task are ignored. An exception here is logged and
                    // the task is still drawn.
                    boolean hasNotFinishedTasks = divisionTask.getDivision().getDivisionUserAssignments().stream()
                            .map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision())
                            .map(division -> processInstance.getTasks().stream()
                                    .filter(streamDivision -> streamDivision.getDivision().equals(division)).findFirst().orElse(null)).filter(n -> n != null)
                            .anyMatch(n -> !n.isComplete());
                    if (!hasNotFinishedTasks)
                        return;
                } catch (Exception e) {
                    logger.error("Filtering exception", e);
                }
            }
            if (divisionTask.isComplete())
                return;
        }
        tree.addItem(divisionTask);
        tree.setParent(divisionTask, processInstance);
        tree.setChildrenAllowed(divisionTask, false);
    }

    /**
     * Removes from the tree every given task that is not assigned to the current user.
     */
    private void removeNotMineTasks(Set<DivisionTask> tasks) {
        for (DivisionTask task : tasks) {
            task.getDivision().getDivisionType();
            if (!task.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                tree.removeItem(task);
            }
            if (!task.getAccessedUsers().contains(masterUser.getAccessedUser())) {
                tree.removeItem(task);
            }
        }
    }

    /**
     * Puts completed tasks first when used as a comparator. Example: a completed and b open gives
     * -1 + 0 = -1, so a sorts before b; both the same gives 0.
     */
    private int compareByCompleteness(DivisionTask a, DivisionTask b) {
        return -(taskIsCompleted(a) ? 1 : 0) + (taskIsCompleted(b) ? 1 : 0);
    }

    /**
     * Applies default task settings to the selected process with the users the session user
     * controls. A failure shows a notice and is thrown on; a selection that is not a process only
     * asks to pick one.
     */
    private void setDefaultForProcess() {
        Object value = tree.getValue();
        if (value instanceof ProcessInstance) {
            try {
                ProcessInstance processInstance = (ProcessInstance) value;

                ProcessInstanceDefaultTaskSetter processInstanceDefaultTaskSetter = new ProcessInstanceDefaultTaskSetter(processInstance,
                        DefaultService.getFieldUserManagementService().getControllableUsers(MainView.getMasterUser(getSession())));
                processInstanceDefaultTaskSetter.process();
                Notification.show(i18n_str("успешно.установлено"));
            } catch (Throwable throwable) {
                Notification.show(i18n_str("ошибка.невозможно.установить"));
                throw throwable;
            }
        } else {
            Notification.show(i18n_str("выберите.процесс"));
        }

    }

    public void setSplitPositon(float positon) {
        horizontalSplitPanel.setSplitPosition(positon);
    }


    /**
     * Opens a task from the tree. The parent process, or the process of the parent archive node,
     * becomes currentProcess and the work area is prepared; a task whose parent is neither keeps
     * the previous layout and currentProcess.
     */
    public void clickOnDivisionTask(DivisionTask id) {


        lastProcessInstanceAffectedInClick = id.getProcess();

        resetClickFields(); // сброс всех возможных залипших полей
        currentDivision = id.getDivision();

        if (tree.getParent(id) instanceof ProcessInstance) {
            currentProcess = (ProcessInstance) tree.getParent(id);
            drawAdditionalPanel((ProcessInstance) tree.getParent(id));
        } else if (tree.getParent(id) instanceof ArchiveDivisionTaskWrapper) {
            currentProcess = ((ArchiveDivisionTaskWrapper) tree.getParent(id)).getProcessInstance();
            drawAdditionalPanel(((ArchiveDivisionTaskWrapper) tree.getParent(id)).getProcessInstance());
        }

        processClickedDivisionTaskElement(id);

    }

    /**
     * Builds the view for one task. It stores the clicked task, reloads it, sets its real start
     * date, resolves mirror and resource selection blocks to their target, then fills workPanel by
     * the target's DivisionType and finally disables the panel when the user is not assigned.
     */
    public void processClickedDivisionTaskElement(DivisionTask id) {


        this.lastClickedDivisionTask = id; // сохраняем нажатую задачу
        mirroredDivisionTask = null;
        originalClickedMirrorDivisionTask = null;

        boolean unblock = false;

        // The reload gives current completion and assignment; lastClickedDivisionTask keeps the
        // object from the tree.
        id = DefaultService.getProcessManagementService().getDivisionTask(id.getId()); // перечитываем задачу из сервиса

        checkProcessTaskAndSetRealStartDate(id);

        Division division = id.getDivision();

        // A mirror with a mirrored division id shows that division's task in the same process.
        // Without it, the process's resource installation gives the division to show; a missing
        // resource, resource type or specified division shows a warning and returns, leaving the
        // empty work area.
        if (division.getDivisionType() == DivisionType.MIRROR || division.getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) { // если подразделение является блоком "зеркало", то показываем отражаемую задачу

            originalClickedMirrorDivisionTask = lastClickedDivisionTask;

            currentProcess = lastClickedDivisionTask.getProcess();

            if (division.getMirroredDivisionId() != null) {
                mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(division.getMirroredDivisionId()), currentProcess).stream().findAny().orElse(null);
            } else {

                ResourceInstallation childResource = DefaultService.getResourceManagementService().findByChildProcessInstance(currentProcess);

                if (childResource == null) {
                    Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
                    return;
                } else if (childResource.getResourceType() == null || childResource.getResourceType().getSpecifiedDivision() == null) {
                    Notification.show("У ресурса не настроен специфицированный элемент процесса", Notification.Type.WARNING_MESSAGE);
                    return;
                }

                mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(childResource.getResourceType().getSpecifiedDivision(), currentProcess).stream().findAny().orElse(null);
            }


            id = mirroredDivisionTask;

            // A missing target ends the click with an error notice naming the mirrored division
            // id.
            if (mirroredDivisionTask == null) {
                Notification.show(String.format(I18nSupport.i18n_str("некорректная.настроика.зеркала.отсутсвует.задача.для.id.d"), division.getMirroredDivisionId()), Notification.Type.ERROR_MESSAGE);
                return;
            }

            currentDivision = mirroredDivisionTask.getDivision();

            // An incomplete mirror unblocks the target view, so the mirror can still be worked on
            // when its target is already done.
            if (!originalClickedMirrorDivisionTask.isComplete())
                unblock = true;

        }

        if (workerAssigmentView != null)
            workPanelLayout.removeComponent(workerAssigmentView);

        // For mirrors currentDivision is the target's division, so the view is chosen by the
        // target's type.
        DivisionType divisionType = currentDivision.getDivisionType();

        if (divisionType == DivisionType.FREE_DRAWING) {
            FreeComponent freeComponent = new FreeComponent(id, applicationContext);
            VerticalLayout content = new VerticalLayout(freeComponent);

            workPanel.setContent(content);
            workPanel.setSizeFull();

            content.setSizeUndefined();
            content.setWidth("100%");
        } else if (divisionType == DivisionType.PROCESS_CREATION) {
            VerticalLayout content = createProcessCreationView(id);
            content.setMargin(true);
            content.setSpacing(true);

            // The finish row is added after the view is built; disabling this content only
            // disables its add button, through its overridden setEnabled.
            addFinishButtonAndCaption(content, id);
            if (id.isComplete())
                content.setEnabled(false);

            if (unblock)
                content.setEnabled(true);

            workPanel.setContent(content);
            workPanel.setSizeFull();
        } else if (divisionType == DivisionType.SUB_PROCESS_START) {
            workPanel.setContent(createSubProcessStartController(id));
            workPanel.setSizeFull();
        } else if (divisionType == DivisionType.TABLE) {

            Component divisionTable = createDivisionTable(id);
            if (id.isComplete())
                divisionTable.setEnabled(false);
            workPanel.setContent(divisionTable);
            workPanel.setSizeFull();

        } else if (divisionType == DivisionType.FORMULA || divisionType == DivisionType.FORMULA_WEIGHT) {
            VerticalLayout content = createFormulaCreationView(id);

            if (id.isComplete())
                content.setEnabled(false);

            content.setMargin(true);
            content.setSpacing(true);

            workPanel.setContent(content);
            workPanel.setSizeFull();
        } else if (divisionType == DivisionType.CAPA) {

            // Opening a CAPA task moves every selected CAPA of the process's surrogate plan to
            // CORRECTION before the editor is built.
            changeCapaStateInSurrogate(currentProcess, CapaState.CORRECTION, true);

            Component capaEditor = createCapaEditor(id, applicationContext);

            tuneDeviationComponent(capaEditor);

        } else if (divisionType == DivisionType.SHARED_DOC) { // документ

            DivisionTaskWrapper divisionTaskComponent = DivisionTaskFactory.getDivisionTaskComponent(applicationContext, id, null);

            if (divisionTaskComponent != null) {
                divisionTaskComponent.setSizeFull();
                workPanel.setContent(divisionTaskComponent);
            }

        } else if (divisionType == DivisionType.CORRECTION) {

            Component correctionComponent = createCorrectionComponent(id, applicationContext);

            tuneDeviationComponent(correctionComponent);

        } else if (divisionType == DivisionType.RISK) {

            Component riskComponent = createRiskComponent(id, applicationContext);

            tuneDeviationComponent(riskComponent);


        } else if (divisionType == DivisionType.USER_ASSIGMENT) {

            DivisionUserAssignmentView divisionUserAssignmentView = new DivisionUserAssignmentView(id, originalClickedMirrorDivisionTask);
            divisionUserAssignmentView.setApplicationContext(applicationContext);

            tuneDeviationComponent(divisionUserAssignmentView);

        } else if (divisionType == DivisionType.MULTIPLE_TASK_VIEW || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {

            // Opens a container as one long list: reloads the process, takes the member divisions
            // in the sorted order of their assignments, and keeps member tasks that are complete
            // or runnable; with double check obligatory only runnable ones remain.
            infoblockClickedOnThisTurn = id;

            ProcessInstance id9 = DefaultService.getProcessManagementService().getById(id.getProcess().getId());

            List<Division> divisionsToView = id.getDivision().getDivisionUserAssignments().stream().sorted().map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision()).collect(Collectors.toList());
            boolean onlyActive = id.getDivision().getDoubleCheckIsObligatory();

            List<DivisionTask> tasks = id9.getTasks().stream().filter(task -> divisionsToView.contains(task.getDivision())).filter(task -> task.isComplete() || task.getCanBeRun()).filter(task -> !onlyActive || task.getCanBeRun()).
                    collect(Collectors.toList());

            // Counts tasks per division; moreThanOneSet holds divisions with two or more tasks of
            // which at least one is running. Example: D has running tasks t1 for user A and t2 for
            // user B, so D is in the set, and with multi-instance mode on user A sees only t1.
            Multiset<Division> multiset = HashMultiset.create();

            Set<Division> runDivisions = new HashSet<>();

            for (DivisionTask task : tasks) {
                multiset.add(task.getDivision());
                if (!task.isComplete() && task.getCanBeRun())
                    runDivisions.add(task.getDivision());
            }


            Set<Division> moreThanOneSet = multiset.stream().filter(multiDivision -> multiset.count(multiDivision) > 1).filter(multiDivision -> runDivisions.contains(multiDivision)).collect(Collectors.toSet());

            if (Boolean.parseBoolean(useMultiInstanceTasks)) { // нужно отфильтровать те подразделения, по которым доступно больше одного задания, оставив только доступные текущему пользователю

                tasks = tasks.stream().filter(task -> !moreThanOneSet.contains(task.getDivision()) ||
                        task.getAccessedUsers().contains(masterUser.getAccessedUser())
                ).collect(Collectors.toList());
            }

            // Orders tasks by their division's position in divisionsToView; every task passed the
            // member filter, so each index is found.
            tasks.sort(Comparator.comparingInt(task -> divisionsToView.indexOf(task.getDivision()))); // сортировка в порядке divisionsToView

            // An ordinary multiblock shows its own form last, and its division type is changed to
            // ORDINARY on the loaded Division object; no save of that change happens here.
            if (divisionType == DivisionType.ORDINARY_MULTIBLOCK) {

                if (tasks.contains(id))
                    tasks.remove(id);

                tasks.add(id);

                id.getDivision().setDivisionType(DivisionType.ORDINARY);
            }


            // Passing the container as the task to end adds the hide button that can complete it.
            viewSetOfTasks(id9, tasks, id);


        } else if (divisionType == DivisionType.INFORMATION_BLOCK_SETUP) {

            InformatedUsersAssignmentDivisionView informatedUsersAssignmentDivisionView = new InformatedUsersAssignmentDivisionView(id);
            informatedUsersAssignmentDivisionView.setWidth("100%");

            VerticalLayout content = new VerticalLayout(informatedUsersAssignmentDivisionView);
            content.setWidth("100%");

            addFinishButtonAndCaption(content, id, 0);
            content.setMargin(true);

            workPanel.setContent(content);

        } else if (divisionType == DivisionType.CAPA_SELECTION) {

            VerticalLayout divisionUserAssignmentView = generateCapaSelectorForDivisionTask(id);
            divisionUserAssignmentView.setWidth("100%");
            workPanel.setContent(divisionUserAssignmentView);

        } else if (divisionType == DivisionType.PROCESS_ASSIGNMENT) {
            // Falls back to the master user stored in the session when none is set.
            if (masterUser == null)
                masterUser = GroupedPointPickUpTree.getMasterUser(getSession());

            workPanel.setContent(new ProcessInstanceAssignmentView(id, masterUser));
        } else if (divisionType == DivisionType.DECISION) {
            DecisionToDivisionTask decisionToDivisionTask = new DecisionToDivisionTask(id, applicationContext);
            decisionToDivisionTask.setMasterUser(masterUser);
            decisionToDivisionTask.prepareView();
            workPanel.setContent(decisionToDivisionTask);
        } else if (divisionType == DivisionType.RANK_METHOD) {

            // The first TABLE task returned by getAssignedUsers is the primary task of the method
            // view; without one, null is passed.
            DivisionTask dd = id.getProcess().getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE).findFirst().orElse(null);

            RankMethodView rankMethodView = new RankMethodView(applicationContext);
            rankMethodView.setProcessInstance(id.getProcess());
            rankMethodView.setPrimaryDivisionTask(dd);
            rankMethodView.initView();


            workPanel.setContent(rankMethodView);
        } else if (divisionType == DivisionType.PREFERENCE_METHOD) {

            DivisionTask dd = id.getProcess().getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE).findFirst().orElse(null);

            PreferenceMethodView preferenceMethodView = new PreferenceMethodView(applicationContext);
            preferenceMethodView.setProcessInstance(id.getProcess());
            preferenceMethodView.setPrimaryDivisionTask(dd);
            preferenceMethodView.initView();

            workPanel.setContent(preferenceMethodView);

        } else if (divisionType == DivisionType.FULL_PAIR_METHOD) {
            PairDecisionToDivisionTask preferenceMethodView = new PairDecisionToDivisionTask(id, applicationContext);
            preferenceMethodView.setMasterUser(masterUser);
            preferenceMethodView.prepareView();

            workPanel.setContent(preferenceMethodView);
        } else if (divisionType == DivisionType.FULL_PAIR_METHOD_RESULT) {

            DivisionTask dd = id.getProcess().getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE).findFirst().orElse(null);

            FullPairMethodView preferenceMethodView = new FullPairMethodView(applicationContext);
            preferenceMethodView.setProcessInstance(id.getProcess());
            preferenceMethodView.setPrimaryDivisionTask(dd);
            preferenceMethodView.initView();

            workPanel.setContent(preferenceMethodView);

        } else if (divisionType == DivisionType.BLOCK_REPORT_GENERATOR) {

            VerticalLayout divisionUserAssignmentView = reportsContainerForDivisionTask(id, applicationContext);
            divisionUserAssignmentView.setWidth("100%");
            workPanel.setContent(divisionUserAssignmentView);

        } else if (divisionType == DivisionType.PLANNING) {

            VerticalLayout components = getPlanningComponent(id);
            workPanel.setContent(components);

        } else if (divisionType == DivisionType.FIVE_WHY ||
                divisionType == DivisionType.ISIKAWA || divisionType == DivisionType.DOCUMENT_REGISTER || divisionType == DivisionType.WORD365_LINK || divisionType == DivisionType.DOCUMENT_VERSION_SETUP ||
                divisionType == DivisionType.DOCUMENT_SETUP || divisionType == DivisionType.REGISTER_VIEW || divisionType== DivisionType.EDUCATION) {

            workPanel.setContent(DivisionTaskFactory.getDivisionTaskComponent(applicationContext, id, null));

        } else {
            OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent;

            // When the mirror target's division differs from the task's, the form is built from
            // division and process; otherwise from the task itself.
            if (!id.getDivision().equals(currentDivision)) { // форма строится по подразделению и процессу
                ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(currentDivision, currentProcess, unblock);
            } else {
                ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(id, unblock);
            }
            ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);
            ordinaryDivisionTaskComponent.setSizeFull();
            ordinaryDivisionTaskComponent.setWidth("100%");

            if (unblock)
                ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);

            // A completed task is read-only unless an incomplete mirror unblocked it.
            if (id.isComplete() && !unblock)
                ordinaryDivisionTaskComponent.setEnabled(false);

            try {

                VerticalLayout content = new VerticalLayout(ordinaryDivisionTaskComponent);
                workPanel.setContent(content);
                workPanel.setSizeFull();

                content.setSizeUndefined();
                content.setWidth("100%");

                // Registered so the next tree click can warn about unsaved changes in this form.
                divisionViewsToCheck.add(ordinaryDivisionTaskComponent);

            } catch (Exception ex) {
                logger.error("", ex);
            }

        }

        // For an incomplete mirror, every nested layout is enabled again after the view was built
        // with completed parts disabled.
        if (unblock)
            updateAllowed(workPanel);

        // For mirrors the mirror task's assignment decides; otherwise the task's own. A
        // MULTIPLE_TASK_VIEW is not checked, and an unassigned user gets a notice and a disabled
        // work panel, even after the unblock step above.
        if (originalClickedMirrorDivisionTask != null) {

            if (!originalClickedMirrorDivisionTask.getAccessedUsers().contains(masterUser.getAccessedUser()) && divisionType != DivisionType.MULTIPLE_TASK_VIEW) {
                Notification.show(I18nSupport.i18n_str("вы.не.назначены.на.данную.задачу"));
                workPanel.setEnabled(false);
            }
        } else {
            if (!id.getAccessedUsers().contains(masterUser.getAccessedUser()) && divisionType != DivisionType.MULTIPLE_TASK_VIEW) { // для MULTIPLE_TASK_VIEW проверка здесь не выполняется
                Notification.show(I18nSupport.i18n_str("вы.не.назначены.на.данную.задачу"));
                workPanel.setEnabled(false);
            }
        }

    }

    /**
     * Records the first opening of a runnable, incomplete task by one of its assigned users and
     * saves it at once; later openings keep the first date.
     */
    public void checkProcessTaskAndSetRealStartDate(DivisionTask id) {
        if (id.getRealStartDate() == null && id.getCanBeRun() && !id.isComplete() && id.getAccessedUsers().contains(fieldUser)) {
            id.setRealStartDate(new Date());
            DefaultService.getProcessManagementService().saveDivisionTask(id);
        }
    }

    /**
     * Gantt setup for the task's process. The finish row goes at index 1 after the chart, and the
     * caption label is inserted at the same index, so the order is chart, label, row, metadata,
     * rule.
     */
    @NotNull
    public VerticalLayout getPlanningComponent(DivisionTask id) {
        ProcessInstance process = id.getProcess();
        ProcessGanttSetUpWrapper content = new ProcessGanttSetUpWrapper(process.getTemplate(), process);
        VerticalLayout layout = new VerticalLayout(content);
        addFinishButtonAndCaption(layout, id);
        return layout;
    }

    /**
     * SQL register view with the finish row at the top and the usual access rules.
     * tuneDeviationComponent also sets a margin layout with this view as the work panel content.
     */
    private VerticalLayout registerForDivisionTask(DivisionTask id, ApplicationContext applicationContext, Register register) {
        VerticalLayout divisionUserAssignmentView = new VerticalLayout(MainView.generateViewForSqlRegister(register, applicationContext));
        tuneDeviationComponent(divisionUserAssignmentView);
        addFinishButtonAndCaption(divisionUserAssignmentView, id, 0);
        setAccessible(divisionUserAssignmentView, id, false);
        return divisionUserAssignmentView;
    }

    /**
     * Report container for the task with the finish row at the top; like registerForDivisionTask
     * it also places the view in workPanel through tuneDeviationComponent before returning it.
     */
    private VerticalLayout reportsContainerForDivisionTask(DivisionTask id, ApplicationContext applicationContext) {
        VerticalLayout divisionUserAssignmentView = new VerticalLayout(new ReportsContainer(id, applicationContext));
        tuneDeviationComponent(divisionUserAssignmentView);
        addFinishButtonAndCaption(divisionUserAssignmentView, id, 0);
        setAccessible(divisionUserAssignmentView, id, false);
        return divisionUserAssignmentView;
    }

    /**
     * Clears the click fields that later views read, so values from the previous task do not leak
     * into the next one.
     */
    private void resetClickFields() {
        lastClickedDivisionTask = null;
        originalClickedMirrorDivisionTask = null;
        infoblockClickedOnThisTurn = null;
    }

    /**
     * Re-enables the work panel, its content and the direct children of ordered layouts two levels
     * deep, then recurses through all ordered layouts. The walk stops at components that are not
     * ordered layouts, such as a Panel, whose inner components keep their flags.
     */
    private void updateAllowed(Panel workPanel) {
        workPanel.setEnabled(true);
        Component content = workPanel.getContent();
        content.setEnabled(true);
        if (content instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout layout = (AbstractOrderedLayout) content;
            layout.forEach(component -> {
                if (component instanceof AbstractOrderedLayout) {
                    AbstractOrderedLayout childComponent = (AbstractOrderedLayout) component;
                    childComponent.setEnabled(true);
                    childComponent.forEach(c -> c.setEnabled(true));
                }
            });
        }
        updateAllowedD(content);
    }

    // Recursively enables every component nested in ordered layouts.
    private void updateAllowedD(Component el) {
        if (el instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout abstractOrderedLayout = (AbstractOrderedLayout) el;
            ((AbstractOrderedLayout) el).forEach(child -> {
                child.setEnabled(true);
                updateAllowedD(child);
            });
        }
    }

    /**
     * Risk rating view for the task, wrapped with the finish row.
     */
    private Component createRiskComponent(DivisionTask id, ApplicationContext applicationContext) {
        FMECARatingDivisionTaskWrapper riskWrapper = new FMECARatingDivisionTaskWrapper(applicationContext, id, masterUser, getSession());
        return wrapDeviationComponentWithFilishButton(id, riskWrapper);
    }

    @NotNull
    private VerticalLayout wrapDeviationComponentWithFilishButton(DivisionTask id, Component components) {
        return wrapDeviationComponentWithFilishButton(id, components, false);
    }

    /**
     * Puts the component under a finish row at index 0 with the current click context. The
     * component is disabled when the task is complete, unless doNotDisable. Finish and delegate
     * are disabled when no mirror is involved and the task is complete, or when the mirror is
     * complete; for example an incomplete mirror over a completed target keeps them enabled.
     */
    @NotNull
    private VerticalLayout wrapDeviationComponentWithFilishButton(DivisionTask id, Component components, boolean doNotDisable) {
        VerticalLayout verticalLayout = new VerticalLayout(components);
        ArrayList<Component> createdButtons = new ArrayList<>();
        Button finishButton = addFinishButtonAndCaption(verticalLayout, id, 0, getUI(), lastClickedDivisionTask, originalClickedMirrorDivisionTask, masterUser, infoblockClickedOnThisTurn, createdButtons, applicationContext);
        finishButton.setId("complete_button_id");
        if (!doNotDisable && id.isComplete()) {
            components.setEnabled(false);
        }
        if ((id.isComplete() && originalClickedMirrorDivisionTask == null) || (originalClickedMirrorDivisionTask != null && originalClickedMirrorDivisionTask.isComplete())) {
            for (Component createdButton : createdButtons) {
                createdButton.setEnabled(false);
            }
        }
        return verticalLayout;
    }

    private VerticalLayout createCorrectionComponent(DivisionTask id, ApplicationContext applicationContext) {
        return wrapDeviationComponentWithFilishButton(id, new CorrectionDivisionTaskWrapper(applicationContext, id, masterUser, getSession()));
    }

    /**
     * CAPA editor for the task. The originally clicked task is the mirror if there is one, else
     * the task; the divisions assigned to this division activate it, and the wrapping layout is
     * what the editor disables.
     */
    private VerticalLayout createCapaEditor(DivisionTask id, ApplicationContext applicationContext) {
        CapaDivisionTaskWrapper capaWrapper = new CapaDivisionTaskWrapper(applicationContext, id, masterUser, getSession(), null, applicationContext.getBean(CapaListToProcessInstanceAssignmentRepository.class));
        if (originalClickedMirrorDivisionTask != null) {
            capaWrapper.setOriginallyClickedDivisionTask(originalClickedMirrorDivisionTask);
        } else {
            capaWrapper.setOriginallyClickedDivisionTask(id);
        }
        capaWrapper.setActivatedByDivisions((List) id.getDivision().getDivisionUserAssignments().stream().map(assignment -> assignment.getAssignmentDivision()).collect(Collectors.toList()));
        VerticalLayout verticalLayout = wrapDeviationComponentWithFilishButton(id, capaWrapper);
        capaWrapper.setDisablingLayout(verticalLayout);
        return verticalLayout;
    }

    /**
     * Wraps the component in a new margin layout and makes that the work panel content; callers
     * that place the component elsewhere afterwards take it out of this wrapper.
     */
    private void tuneDeviationComponent(Component deviationEditor) {
        VerticalLayout content = new VerticalLayout();
        content.addComponent(deviationEditor);
        content.setMargin(true);
        workPanel.setContent(content);
        workPanel.setSizeFull();
    }

    /**
     * Sets originalClickedMirrorDivisionTask to the task before delegating, so later finish rows
     * and button checks in this view treat it as the clicked element.
     */
    public VerticalLayout createFormulaCreationView(DivisionTask idParam) {
        originalClickedMirrorDivisionTask = idParam;
        return createFormulaCreationView(idParam, getUI(), lastClickedDivisionTask, masterUser, applicationContext);
    }

    private Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id) {
        return addFinishButtonAndCaption(content, id, null);
    }

    /**
     * Uses the current UI, clicked task and user, without an extra task to finish or an infoblock.
     */
    private Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx) {
        return addFinishButtonAndCaption(content, id, indexEx, getUI(), lastClickedDivisionTask, masterUser, applicationContext);
    }

    /**
     * Also passes the mirror task, so finishing completes it together with the clicked task.
     */
    private Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, DivisionTask infoblockClickedOnThisTurn) {
        return addFinishButtonAndCaption(content, id, indexEx, getUI(), lastClickedDivisionTask, originalClickedMirrorDivisionTask, masterUser, infoblockClickedOnThisTurn, applicationContext);
    }

    /**
     * Table view with the division name as caption and the finish row right after it. The wrapping
     * panel's setEnabled passes the value to each child of the layout instead of changing itself,
     * so disabling it hides the finish row through the row's own override. The table is disabled
     * when the task is complete or cannot run.
     */
    private Component createDivisionTable(DivisionTask id) {
        Label label = new Label(id.getDivision().getName());
        label.setStyleName("h4");
        DivisionTableView divisionTable = new DivisionTableView(id.getDivision(), DefaultService.getResultManagementService(), id);
        divisionTable.showPlotButtons();
        VerticalLayout tableLayout = new VerticalLayout(label, divisionTable);
        addFinishButtonAndCaption(tableLayout, id, 1, getUI(), lastClickedDivisionTask, originalClickedMirrorDivisionTask, masterUser, infoblockClickedOnThisTurn, applicationContext);
        tableLayout.setWidth("100%");
        divisionTable.setWidth("100%");
        label.setWidth("100%");
        tableLayout.setMargin(true);
        Panel tablePanel = new Panel(tableLayout) {
            @Override
            public void setEnabled(boolean enabled) {
                tableLayout.forEach(component -> component.setEnabled(enabled));
            }
        };
        if (id.isComplete() || !id.getCanBeRun()) {
            divisionTable.setEnabled(false);
        }
        tablePanel.setWidth("100%");
        return tablePanel;
    }

    /**
     * Lets the user start processes from templates created in any task of this process and lists
     * the child instances already started. Disabling the layout for a completed task also covers
     * the grid added after it.
     */
    private Component createSubProcessStartController(DivisionTask id) {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setWidth("100%");
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        addFinishButtonAndCaption(verticalLayout, id);
        Button startProcess = new Button(I18nSupport.i18n_str("запустить"));
        ComboBox processTemplateComboBox = new ComboBox(I18nSupport.i18n_str("процессы.созданные.в.данном.процессе"));
        for (DivisionTask divisionTask : id.getProcess().getTasks()) {
            for (ProcessTemplate processTemplate : divisionTask.getCreatedProcessTemplates()) {
                processTemplateComboBox.addItem(processTemplate);
            }
        }
        processTemplateComboBox.setWidth("100%");
        HorizontalLayout comboRow = new HorizontalLayout(processTemplateComboBox, startProcess);
        comboRow.setSpacing(true);
        comboRow.setWidth("100%");
        comboRow.setExpandRatio(processTemplateComboBox, 1);
        verticalLayout.addComponent(comboRow);
        if (id.isComplete()) {
            verticalLayout.setEnabled(false);
        }
        Grid grid = new Grid();
        grid.setColumns("startDate", "template");
        grid.getColumn("startDate").setHeaderCaption(I18nSupport.i18n_str("начало"));
        grid.getColumn("template").setHeaderCaption(I18nSupport.i18n_str("шаблон"));
        grid.setWidth("100%");
        verticalLayout.addComponent(grid);
        // currentProcess is set here because fillCreatedInstancesGrid and the start action read
        // this shared field.
        currentProcess = id.getProcess();
        fillCreatedInstancesGrid(grid);
        startProcess.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ProcessTemplate processTemplate = (ProcessTemplate) processTemplateComboBox.getValue();
            if (processTemplate == null) {
                Notification.show(I18nSupport.i18n_str("выберите.шаблон.процесса"));
                return;
            }
            // The new process is named with the current date and time in the service's format,
            // then added to the parent's children and the parent is updated before the grid is
            // reloaded.
            ProcessInstance startedProcessInstance = DefaultService.getProcessManagementService().startNewProcess(processTemplate, DefaultService.getDateTimeFormatClass().format(new Date()), masterUser, true);
            currentProcess.getChildInstances().add(startedProcessInstance);
            DefaultService.getProcessManagementService().update(currentProcess);
            fillCreatedInstancesGrid(grid);
        });
        return verticalLayout;
    }

    /**
     * Reloads currentProcess so the grid shows child instances saved by other actions.
     */
    private void fillCreatedInstancesGrid(Grid grid) {
        currentProcess = DefaultService.getProcessManagementService().getById(currentProcess.getId());
        grid.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessInstance.class, currentProcess.getChildInstances()));
    }

    /**
     * Lists the process templates created in this task, with buttons to add one and to view the
     * selected one. The layout's setEnabled toggles only the add button, so a completed task still
     * allows viewing.
     */
    @NotNull
    private VerticalLayout createProcessCreationView(DivisionTask id) {
        Button addButton = new Button(I18nSupport.i18n_str("добавить"));
        VerticalLayout content = new VerticalLayout() {
            @Override
            public void setEnabled(boolean enabled) {
                addButton.setEnabled(enabled);
            }
        };
        Label divisionLabel = new Label(id.getDivision().getName());
        divisionLabel.setStyleName("h4");
        content.addComponent(divisionLabel);
        content.setSizeUndefined();
        content.setWidth("100%");
        AutoTranslateGrid createdTemplates = new AutoTranslateGrid();
        createdTemplates.setWidth("100%");
        createdTemplates.setColumns("name");
        createdTemplates.getColumn("name").setHeaderCaption(I18nSupport.i18n_str("str_name"));
        createdTemplates.setCaption(I18nSupport.i18n_str("список.созданных.шаблонов"));
        createdTemplates.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessTemplate.class, DefaultService.getProcessManagementService().getDivisionTask(id.getId()).getCreatedProcessTemplates()));
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> generateTemplateCreationWindow(id, createdTemplates));
        Button view = new Button(I18nSupport.i18n_str("просмотреть"));
        view.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ProcessTemplate selectedRow = (ProcessTemplate) createdTemplates.getSelectedRow();
            viewProcessTemplate(selectedRow == null ? null : DefaultService.getProcessManagementService().getProcessTemplateById(selectedRow.getId()));
        });
        content.addComponents(createdTemplates, new HorizontalLayout(addButton, view));
        return content;
    }

    /**
     * Opens the template in a large modal visual editor, switched to view-only after the window is
     * added.
     */
    private void viewProcessTemplate(ProcessTemplate selectedRow) {
        if (selectedRow == null) {
            Notification.show(I18nSupport.i18n_str("выберите.шаблон.процесса"));
            return;
        }
        VisualProcessEditor visualProcessEditor = new VisualProcessEditor();
        visualProcessEditor.setProcessTemplate(selectedRow);
        Window window = new Window(I18nSupport.i18n_str("просмотр.процесса"), visualProcessEditor);
        window.setWidth("90%");
        window.setHeight("90%");
        window.setModal(true);
        getUI().addWindow(window);
        visualProcessEditor.setViewOnlyMode();
    }

    /**
     * Opens the template editor tree in a large modal window. A template added there is linked to
     * a reloaded copy of the task, the task is saved and the grid refreshed, and the template is
     * marked as not usable and saved.
     */
    private void generateTemplateCreationWindow(DivisionTask id, AutoTranslateGrid createdTemplates) {
        Window window = new Window(I18nSupport.i18n_str("создание.шаблона.процесса"));
        EditorGroupedPointPickUpTree editorGroupedPointPickUpTree = new EditorGroupedPointPickUpTree(null, division -> {
            DivisionEditorView editorView = new DivisionEditorView();
            editorView.setDivision(division);
            return editorView;
        }, division -> {
            DivisionResourcesSetUpView divisionResourcesSetUpView = new DivisionResourcesSetUpView();
            divisionResourcesSetUpView.externalClick(division);
            return divisionResourcesSetUpView;
        }, masterUser);
        editorGroupedPointPickUpTree.addProcessTemplateAddListener(processTemplate -> {
            DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(id.getId());
            divisionTask.getCreatedProcessTemplates().add(DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId()));
            DefaultService.getResultManagementService().save(divisionTask);
            createdTemplates.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessTemplate.class, divisionTask.getCreatedProcessTemplates()));
            processTemplate.setCanBeUsed(false);
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        });
        editorGroupedPointPickUpTree.setApplicationContext(applicationContext);
        window.setContent(editorGroupedPointPickUpTree);
        window.setWidth("90%");
        window.setHeight("90%");
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Shows the running process view, editable only for absolute super users, with a freshly
     * loaded instance and a new single-thread executor, plus a button that switches to the long
     * list of all tasks.
     */
    private void clickOnProcessInstance(ProcessInstance processInstance) {
        drawAdditionalPanel(processInstance);
        UIRunningProcessView runningProcessView = new UIRunningProcessView();
        runningProcessView.setApplicationContext(applicationContext);
        if (masterUser.getAbsoluteSuperUser()) {
            runningProcessView.setBlocked(false);
        } else {
            runningProcessView.setBlocked(true);
        }
        VerticalLayout runningLayout = new VerticalLayout(runningProcessView);
        runningLayout.setWidth("100%");
        runningProcessView.setProcessInstance(DefaultService.getProcessManagementService().getById(processInstance.getId()), Executors.newSingleThreadExecutor());
        workPanel.setContent(runningLayout);
        Button showElementsButton = new Button(I18nSupport.i18n_str("показать.элементы.процесса.в.виде.длинного.списка"), (Button.ClickListener & Serializable) clickEvent -> confirmShowData(processInstance));
        showElementsButton.setWidth("100%");
        runningLayout.addComponent(showElementsButton);
    }

    /**
     * Shows all tasks of the process as one long list.
     */
    private void confirmShowData(ProcessInstance id1) {
        drawAdditionalPanel(id1);
        // reload the process instance so that its tasks are available
        ProcessInstance id = DefaultService.getProcessManagementService().getById(id1.getId());
        Set<DivisionTask> tasks = id.getTasks();
        viewSetOfTasks(id, tasks);
    }

    /**
     * Orders the tasks by the BPMN sorter; a sorter failure is logged and the order may be
     * partial. When report properties list default divisions, only tasks of those divisions
     * remain, ordered by that list instead. Example: defaults [B, A] keep only tasks of B and A, B
     * first.
     */
    private VerticalLayout viewSetOfTasks(ProcessInstance id, Collection<DivisionTask> tasks) {
        List<DivisionTask> taskList = new ArrayList<>(tasks);
        ProcessTemplateReportProperties processTemplateReportProperties = DefaultService.
                getProcessManagementService().
                findProcessTemplateReportPropertiesByProcessTemplate(id.getTemplate());
        //sort and cut list
        BpmnDivisionTaskSorter bpmnDivisionTaskSorter=new BpmnDivisionTaskSorter(id.getTemplate(),id);
        try {
            bpmnDivisionTaskSorter.initializeSelf();
            taskList.sort(bpmnDivisionTaskSorter);
        } catch (Exception e) {
            logger.error("Exception during sorting ",e);
        }
        //sort and cut list
        if (processTemplateReportProperties != null && !processTemplateReportProperties.getDivisionsToShowByDefault().isEmpty())
            taskList = taskList.
                    stream().
                    filter(a -> processTemplateReportProperties.getDivisionsToShowByDefault().contains(a.getDivision())).
                    sorted(Comparator.comparingInt(a -> processTemplateReportProperties.getDivisionsToShowByDefault().
                            indexOf(a.getDivision()))).
                    collect(Collectors.toList());
        return viewSetOfTasks(id, taskList, null);
    }
    /**
     * Builds one long layout with a section per task and shows it in the work panel, then scrolls
     * to the active task after 1300 ms. A Collection that is not a List is sorted by division
     * number; a List keeps the caller's order.
     */
    private VerticalLayout viewSetOfTasks(ProcessInstance id, Collection<DivisionTask> tasks, DivisionTask divisionTaskToEnd) {
        verticalLayout = new VerticalLayout();
        lastProcessInstanceAffectedInClick = id;
        if (divisionTaskToEnd != null) {
            Button hide = new Button(I18nSupport.i18n_str("скрыть"));
            hide.setVisible(false);
            hide.setWidth("100%");
            verticalLayout.addComponent(hide);
            hide.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                    clickOnHide(tasks, divisionTaskToEnd, verticalLayout, hide));
        }
        List<DivisionTask> listToShow = tasks.stream().sorted(Comparator.comparingInt(a -> a.getDivision().getDivisionNumber())).collect(Collectors.toList());
        if (tasks instanceof List) {
            listToShow = (List<DivisionTask>) tasks;
        }
        divisionTaskToComponentMap = new HashMap<>(showedDivisionTask.size());
        // Shown tasks are added to those already listed; processClick uses them to warn about open
        // ones.
        showedDivisionTask.addAll(listToShow);
        listToShow.forEach(a -> {
            originalClickedMirrorDivisionTask = null;
            applicationContext.getBean(AuditTrailService.class).taskOpen(a, masterUser.getNickName());
            currentDivision = a.getDivision();
            currentProcess = a.getProcess();
            Division division = currentDivision;
            boolean unblock = false;
            // Only MIRROR blocks are resolved here, not RESOURCE_SELECTION_BLOCK. The target
            // replaces the task in this section, and the section is unblocked when the mirror is
            // incomplete and runnable.
            if (currentDivision.getDivisionType() == DivisionType.MIRROR) {
                originalClickedMirrorDivisionTask = null;
                originalClickedMirrorDivisionTask = a;
                //miror block part start
                if (division.getMirroredDivisionId() != null) {
                    mirroredDivisionTask = DefaultService.getProcessManagementService().
                            findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().
                                            getDivisionById(division.getMirroredDivisionId()), currentProcess).
                            stream().findAny().orElse(null);
                    a = mirroredDivisionTask;
                    if (mirroredDivisionTask != null)
                        currentDivision = mirroredDivisionTask.getDivision();
                }
                if (!originalClickedMirrorDivisionTask.isComplete() && originalClickedMirrorDivisionTask.getCanBeRun())
                    unblock = true; // разблокировать ?
                //miror block part end
            }
            // A mirror without a target, or a task without a division, gets no section; the return
            // only skips this task.
            if(a==null)
                return;
            if(a.getDivision()==null)
                return;
            checkProcessTaskAndSetRealStartDate(a);
            DivisionType divisionType = a.getDivision().getDivisionType();
            if (divisionType == DivisionType.ORDINARY || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {
                OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(a);
                ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);

                // The form is disabled for a completed task, for a user not assigned, or for a
                // task that cannot run; otherwise it gets the active background style.
                if (a.isComplete()) //Множественная защита от отображения
                    ordinaryDivisionTaskComponent.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    ordinaryDivisionTaskComponent.setEnabled(false);
                else if (!a.getCanBeRun())
                    ordinaryDivisionTaskComponent.setEnabled(false);
                else
                    ordinaryDivisionTaskComponent.setStyleName("backColorActiveTask");
                if (unblock) {
                    ordinaryDivisionTaskComponent.setEnabled(true);
                    ordinaryDivisionTaskComponent.setStyleName("backColorActiveTask");
                    ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);
                }
                ordinaryDivisionTaskComponent.setInfoblock(infoblockClickedOnThisTurn);
                verticalLayout.addComponent(ordinaryDivisionTaskComponent);
                ordinaryDivisionTaskComponent.setSizeFull();
                verticalLayout.setExpandRatio(ordinaryDivisionTaskComponent, 1); //авторастягивание компонента диалога

                divisionViewsToCheck.add(ordinaryDivisionTaskComponent);
            } else if (divisionType == DivisionType.FIVE_WHY ||
                    divisionType == DivisionType.ISIKAWA ||
                    divisionType == DivisionType.DOCUMENT_REGISTER ||
                    divisionType == DivisionType.SHARED_DOC ||
                    divisionType == DivisionType.WORD365_LINK ||
                    divisionType == DivisionType.DOCUMENT_VERSION_SETUP ||
                    divisionType == DivisionType.DOCUMENT_SETUP ||
                    divisionType == DivisionType.REGISTER_VIEW ||
                    divisionType == DivisionType.EDUCATION) {
                verticalLayout.addComponent(DivisionTaskFactory.getDivisionTaskComponent(applicationContext, a, null));
            } else if (divisionType == DivisionType.FREE_DRAWING) {
                verticalLayout.addComponent(new Label(a.getDivision().getName()));
                verticalLayout.addComponent(new Label(I18nSupport.i18n_str("данныи.блок.недоступен.для.отображения.единым.документом")));
                verticalLayout.addComponent(new Label(I18nSupport.i18n_str("переидите.в.поблочное.отображение.для.его.просмотра")));
            } else if (divisionType == DivisionType.SUB_PROCESS_START) {
                VerticalLayout processCreationView = (VerticalLayout) createSubProcessStartController(a);
                verticalLayout.addComponent(new Panel(processCreationView));
                verticalLayout.setSpacing(true);
                if (a.isComplete()) //Множественная защита от отображения
                    processCreationView.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    processCreationView.setEnabled(false);
                else if (!a.getCanBeRun())
                    processCreationView.setEnabled(false);

            } else if (divisionType == DivisionType.PROCESS_CREATION) {
                VerticalLayout processCreationView = createProcessCreationView(a);
                addFinishButtonAndCaption(processCreationView, a);
                verticalLayout.addComponent(processCreationView);
                verticalLayout.setMargin(true);
                verticalLayout.setSpacing(true);
                if (a.isComplete()) //Множественная защита от отображения
                    processCreationView.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    processCreationView.setEnabled(false);
                else if (!a.getCanBeRun())
                    processCreationView.setEnabled(false);
            } else if (divisionType == DivisionType.TABLE) {
                Component divisionTable = createDivisionTable(a);
                divisionTable.setWidth("100%");
                verticalLayout.addComponent(divisionTable);
                if (a.isComplete()) //Множественная защита от отображения
                    divisionTable.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    divisionTable.setEnabled(false);
                else if (!a.getCanBeRun())
                    divisionTable.setEnabled(false);
                if (unblock)
                    divisionTable.setEnabled(true);
            } else if (divisionType == DivisionType.PLANNING) {
                verticalLayout.addComponent(getPlanningComponent(a));
            } else if (divisionType == DivisionType.FORMULA) {
                Component divisionTable = createFormulaCreationView(a);
                divisionTable.setWidth("100%");
                verticalLayout.addComponent(divisionTable);
                if (a.isComplete()) //Множественная защита от отображения
                    divisionTable.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    divisionTable.setEnabled(false);
                else if (!a.getCanBeRun())
                    divisionTable.setEnabled(false);
            } else if (divisionType == DivisionType.CAPA) {
                // Only a runnable incomplete CAPA task moves the selected CAPAs to CORRECTION; the
                // single-task view does it on every opening.
                VerticalLayout capaEditor = createCapaEditor(a, applicationContext);
                capaEditor.setMargin(true);
                verticalLayout.addComponent(new Panel(capaEditor));
                if (!a.isComplete() && a.getCanBeRun()) {
                    changeCapaStateInSurrogate(this.currentProcess, CapaState.CORRECTION, true);
                }
                //антизащита от юзера
                setAccessible(capaEditor, a, unblock);
            } else if (divisionType == DivisionType.CORRECTION) {
                VerticalLayout correctionComponent = createCorrectionComponent(a, applicationContext);
                correctionComponent.setMargin(true);
                verticalLayout.addComponent(new Panel(correctionComponent));
                //антизащита от юзера
                setAccessible(correctionComponent, a, unblock);
            } else if (divisionType == DivisionType.RISK) {
                Component riskComponent = createRiskComponent(a, applicationContext);
                verticalLayout.addComponent(riskComponent);
                setAccessible(riskComponent, a, unblock);
            } else if (divisionType == DivisionType.USER_ASSIGMENT) {
                DivisionUserAssignmentView divisionUserAssignmentView = new DivisionUserAssignmentView(a, null);
                divisionUserAssignmentView.setApplicationContext(applicationContext);
                divisionUserAssignmentView.setWidth("100%");
                divisionUserAssignmentView.setMargin(true);
                Panel panel = new Panel(divisionUserAssignmentView);
                panel.setWidth("100%");
                verticalLayout.addComponent(panel);
                //антизащита от юзера
                setAccessible(panel, a, unblock);
            } else if (divisionType == DivisionType.CAPA_SELECTION) {
                VerticalLayout divisionUserAssignmentView = generateCapaSelectorForDivisionTask(a);
                verticalLayout.addComponent(divisionUserAssignmentView);

            } else if (divisionType == DivisionType.PROCESS_ASSIGNMENT) {
                if (masterUser == null)
                    masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
                ProcessInstanceAssignmentView processInstanceAssignmentView = new ProcessInstanceAssignmentView(a, masterUser);
                processInstanceAssignmentView.setWidth("100%");
                verticalLayout.addComponent(processInstanceAssignmentView);
            } else if (divisionType == DivisionType.DECISION) {
            } else if (divisionType == DivisionType.EVALUATION) {
            } else if (divisionType == DivisionType.BLOCK_REPORT_GENERATOR) {
                workPanel.setContent(new ReportsContainer(a, applicationContext));
            }

            // After each section: a runnable incomplete task styles the last component as active
            // and adds an anchor layout that gets the border; other tasks get a border and an
            // empty spacer. The map stores the component that was last before these additions; for
            // types that add nothing, such as DECISION, that is the previous section's spacer.
            int componentCount = verticalLayout.getComponentCount();
            if (componentCount > 0) {
                Component lastComponent = verticalLayout.getComponent(componentCount - 1);
                if (a.getCanBeRun() && !a.isComplete() ) {
                    showAsActiveStype(verticalLayout);
                    HorizontalLayout c = new HorizontalLayout();
                    // Each active task adds an element with this id; the script scrolls to the one
                    // the browser's getElementById returns, which is the first in the document.
                    c.setId("active_point_anchor_id");
                    verticalLayout.addComponent(c);
                    addBorder(verticalLayout);
                } else {
                    addBorder(verticalLayout);
                    verticalLayout.addComponent(new HorizontalLayout());
                }
                divisionTaskToComponentMap.put(a, lastComponent);
            }
        });
        workPanel.setContent(verticalLayout);
        JavaScript.getCurrent().
                execute(" setTimeout(\n" +
                        "    function() {document.getElementById(\"active_point_anchor_id\").scrollIntoView({ \n" +
                        "  behavior: 'smooth' \n" +
                        "});} , 1300);"
                );
        return verticalLayout;
    }

    /**
     * setStyleName replaces all style names of the last component with the active one.
     */
    private void showAsActiveStype(VerticalLayout verticalLayout) {
        if (verticalLayout.getComponentCount() > 0) {
            Component component = verticalLayout.getComponent(verticalLayout.getComponentCount() - 1);
            component.setStyleName("backColorActiveTask");
        }
    }

    /**
     * Adds the border class to the last component unless it carries the active style.
     */
    private void addBorder(VerticalLayout verticalLayout) {
        if (verticalLayout.getComponentCount() > 0) {
            Component component = verticalLayout.getComponent(verticalLayout.getComponentCount() - 1);
            if (!component.getStyleName().contains("backColorActiveTask"))
                component.addStyleName("backBorderTask");
        }
    }

    /**
     * Refuses to hide the container while any of its tasks is runnable and incomplete. After
     * confirmation the container task is completed and saved, and the hide button is removed.
     */
    private void clickOnHide(Collection<DivisionTask> tasks, DivisionTask divisionTaskToEnd, VerticalLayout verticalLayout, Button hide) {
        boolean hasNotCompleteElements = tasks.stream().filter(t -> !t.isComplete()).anyMatch(DivisionTask::getCanBeRun);
        if (hasNotCompleteElements) {
            Notification.show(I18nSupport.i18n_str("unable_to_hide"));
            return;
        }

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        Button yes = new Button(I18nSupport.i18n_str("да"));
        Button no = new Button(I18nSupport.i18n_str("нет"));
        HorizontalLayout horizontalLayout = new HorizontalLayout(yes, no);
        horizontalLayout.setSpacing(true);
        content.addComponents(new Label(I18nSupport.i18n_str("вы.уверены.что.хотите.скрыть.суперблок")), horizontalLayout);
        Window approval = new Window(I18nSupport.i18n_str("подтверждение"), new Panel(content));
        approval.setModal(true); //разрешает только диалог данного окна открыт
        approval.center();
        no.addClickListener((Button.ClickListener & Serializable) c -> approval.close());
        yes.addClickListener((Button.ClickListener & Serializable) c -> {
            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTaskToEnd, masterUser);
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTaskToEnd);
            verticalLayout.removeComponent(hide);
            approval.close();

        });
        getUI().addWindow(approval);

    }

    /**
     * Finds the CAPA plan adapter for the task, or creates and saves a new one bound to the task
     * and its process. Then it picks starter settings, builds the CAPA grid whose callbacks update
     * the adapter, and wraps it with the finish row and access rules.
     */
    @NotNull
    private VerticalLayout generateCapaSelectorForDivisionTask(DivisionTask divisionTask) {
        final SurrogateCapaPlanAdapter surrogateCapaPlanAdapter;
        SurrogateCapaPlanAdapterRepository surrogateCapaPlanAdapterRepository = applicationContext.getBean(SurrogateCapaPlanAdapterRepository.class);
        if (surrogateCapaPlanAdapterRepository != null) {
            surrogateCapaPlanAdapter = surrogateCapaPlanAdapterRepository.findByParentDivisionTask(divisionTask).stream().findFirst().orElse(null);
        } else {
            surrogateCapaPlanAdapter = null;
        }

        final SurrogateCapaPlanAdapter capaPlanAdapter;
        if (surrogateCapaPlanAdapter == null) {
            capaPlanAdapter = new SurrogateCapaPlanAdapter();
            capaPlanAdapter.setParentDivisionTask(divisionTask);
            capaPlanAdapter.setTargetProcessInstance(divisionTask.getProcess());
            if (surrogateCapaPlanAdapterRepository != null) {
                surrogateCapaPlanAdapterRepository.save(capaPlanAdapter);
            }
        } else {
            capaPlanAdapter = surrogateCapaPlanAdapter;
        }

        // Starter settings: with surrogate properties, the CAPA_STARTER setting of the source
        // template is used, or a new one for that template if none exists; without properties,
        // this process's template. When properties exist but have no source template, the initial
        // empty settings stay and no template is set.
        ProcessStarterSettings processStarterSettings = new ProcessStarterSettings();
        final SurrogateCapaProperties surrogatePropertiesByDivision = DefaultService.getDivisionManagementService().findSurrogatePropertiesByDivision(divisionTask.getDivision());
        if (surrogatePropertiesByDivision != null) {
            if (surrogatePropertiesByDivision.getSourceProcessTemplate() != null) {
                final List<ProcessStarterSettings> processStarterSettingsByProcessTemplate = DefaultService.getViewService().findProcessStarterSettingsByProcessTemplate(surrogatePropertiesByDivision.getSourceProcessTemplate());
                processStarterSettings = processStarterSettingsByProcessTemplate.stream().filter(it -> it.getStarterType() == StarterType.CAPA_STARTER).findFirst().orElse(null);
            }
            if (processStarterSettings == null) {
                processStarterSettings = new ProcessStarterSettings();
                processStarterSettings.setProcessTemplateToStart(surrogatePropertiesByDivision.getSourceProcessTemplate());
            }
        } else {
            processStarterSettings.setProcessTemplateToStart(divisionTask.getProcess().getTemplate());
        }

        capaFieldedGrid = new CapaFieldedGrid(
                applicationContext.getBean(CapaService.class),
                processStarterSettings,
                applicationContext,
                capaElement -> {
                    // Only an APPROVED CAPA becomes the selected one, while any chosen CAPA sets
                    // the source process; none of these adapter changes is saved here.
                    if (capaElement.getCapaState() == CapaState.APPROVED) {
                        capaPlanAdapter.setSelectedCapa(capaElement);
                    }
                    if (capaElement != null) {
                        capaPlanAdapter.setSourceProcessInstance(capaElement.getProcessInstance());
                    }
                    if (capaFieldedGrid != null) {
                        capaFieldedGrid.setSurogate(capaPlanAdapter);
                    }
                },
                capaPlan -> {
                    // Choosing a different plan clears the CAPAs selected under the previous one.
                    if (capaPlanAdapter.getSelectedCapaPlan() != null && !capaPlanAdapter.getSelectedCapaPlan().equals(capaPlan)) {
                        capaPlanAdapter.getSelectedCapas().clear();
                    }
                    capaPlanAdapter.setSelectedCapaPlan(capaPlan);
                    capaPlanAdapter.setSourceProcessInstance(capaPlan.getCapaProcessInstance());
                },
                capaPlanAdapter,
                true,
                true
        );
        capaFieldedGrid.setApplicationContext(applicationContext);
        capaFieldedGrid.setMasterUser(masterUser);
        capaFieldedGrid.setSurogate(capaPlanAdapter);
        capaFieldedGrid.showMultipleSelectButton();
        final CapaPlan selectedCapaPlan = capaPlanAdapter.getSelectedCapaPlan();
        // A plan that has already ended makes the grid read-only and shows an error.
        if (selectedCapaPlan != null && selectedCapaPlan.getCapaPlanState() == CapaPlanState.END) {
            capaFieldedGrid.setEnabled(false);
            Notification.show(I18nSupport.i18n_str("выбранныи.план.уже.был.завершен"), Notification.Type.ERROR_MESSAGE);
        }
        capaFieldedGrid.setSizeFull();
        final VerticalLayout divisionUserAssignmentView = new VerticalLayout(capaFieldedGrid);
        tuneDeviationComponent(divisionUserAssignmentView);


        addFinishButtonAndCaption(divisionUserAssignmentView, divisionTask, 0);
        setAccessible(divisionUserAssignmentView, divisionTask, false);

        return divisionUserAssignmentView;
    }


    /***
	 * Очищает workPanel и ставит panelContainer второй частью сплит-панели
	 */
	private void drawAdditionalPanel(@Nullable ProcessInstance processInstance) {

		// Removes what occupies the second part of the split, empties the work panel, puts
		// panelContainer there and moves the split to 25 percent, so the tree and the work area
		// are both visible.
		final Component secondComponent = horizontalSplitPanel.getSecondComponent();
		if (secondComponent != null) {
			horizontalSplitPanel.removeComponent(secondComponent);
		}
		workPanel.setContent(new VerticalLayout());
		horizontalSplitPanel.removeComponent(panelContainer);
		horizontalSplitPanel.setSecondComponent(panelContainer);
		panelContainer.setSizeFull();
		horizontalSplitPanel.setSplitPosition(25);
	}


	/**
	 * Users already bound to the current process and division; both fields must be set by a
	 * preceding task click.
	 */
	@Override
	public Set<FieldUser> getAlreadyAddedUsers() {
		return DefaultService.getProcessManagementService().getUsersRelatedToProcessPart(currentProcess, currentDivision);
	}

	@Override
	public Set<FieldUser> getAllPotentialUsers() {
		// All users the session's master user controls, as a new set.
		return new HashSet<>(DefaultService.getFieldUserManagementService().getControllableUsers(MainView.getMasterUser(getSession())));
	}

	@Override
	public void setUsers(Set<FieldUser> users) {
		// Saves the given users for the current process and division.
		DefaultService.getProcessManagementService().saveUsersForProcess(currentProcess, currentDivision, users);
	}

    @Override
    public void addContainerFilter(Object propertyId, String filterString, boolean ignoreCase, boolean onlyMatchPrefix) {

    }

    @Override
    public void removeAllContainerFilters() {

    }

    @Override
    public void removeContainerFilters(Object propertyId) {

    }

    @Override
    public Item getItem(Object itemId) {
        return null;
    }

    @Override
    public Collection<?> getContainerPropertyIds() {
        return null;
    }

    @Override
    public Collection<?> getItemIds() {
        return null;
    }

    @Override
    public Property getContainerProperty(Object itemId, Object propertyId) {
        return null;
    }

    @Override
    public Class<?> getType(Object propertyId) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean containsId(Object itemId) {
        return false;
    }

    @Override
    public Item addItem(Object itemId) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public Object addItem() throws UnsupportedOperationException {
        return null;
    }

    @Override
    public boolean removeItem(Object itemId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean addContainerProperty(Object propertyId, Class<?> type, Object defaultValue) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeContainerProperty(Object propertyId) throws UnsupportedOperationException {
        return false;
    }

    @Override
    public boolean removeAllItems() throws UnsupportedOperationException {
        return false;
    }
	@Override
	public void templateAdded(ProcessTemplate processTemplate) {

	}

		/**
		 * For a layout, disables each non-label child when the task is complete, the field user is
		 * not assigned or the task cannot run; for any other root, disables the root by the same
		 * rules. accessible set to true enables again every child, labels included, or the root. A
		 * finish row disabled here becomes hidden through its override.
		 */
		private void setAccessible (Component root, DivisionTask divisionTask, boolean accessible) {

		if (root instanceof AbstractOrderedLayout) {
			for (Component component : ((AbstractOrderedLayout) root)) {
				if (!(component instanceof Label)) {
				    if (component instanceof CapaDivisionTaskWrapper) {
				        final CapaDivisionTaskWrapper capaDivisionTaskWrapper = (CapaDivisionTaskWrapper) component;
				        if (divisionTask.isComplete()) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getAccessedUsers().contains(fieldUser)) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getCanBeRun()) {
                            component.setEnabled(false);
                        }
                    } else {
                        if (divisionTask.isComplete()) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getAccessedUsers().contains(fieldUser)) {
                            component.setEnabled(false);
                        } else if (!divisionTask.getCanBeRun()) {
                            component.setEnabled(false);
                        }
                    }
				}
				if (accessible) {
				    component.setEnabled(true);
                }
			}
		} else {
			if (divisionTask.isComplete()) {
                root.setEnabled(false);
			} else if (!divisionTask.getAccessedUsers().contains(fieldUser)) {
                root.setEnabled(false);
			} else if (!divisionTask.getCanBeRun()) {
                root.setEnabled(false);
			}
            if (accessible) {
                root.setEnabled(true);
            }
		}
	}
	/**
	 * Stored for attach, which opens this process with the tree hidden; it also stops the poll
	 * from refreshing the tree.
	 */
	public void selectConcreteProcessInstance(ProcessInstance concreteProcessInstance) {
		this.concreteProcessInstance = concreteProcessInstance;
        setSizeFull();
	}

	/**
	 * Only the affected user list is used; the changed task is not inspected.
	 */
	@Override
	public void change(DivisionTask changedDivisionTask, String affected_users) {
		processHeader(affected_users);
	}

	/**
	 * When the list names the field user, the task is recorded for a second check and the tree is
	 * refreshed on the next poll. Example: "4;9;" with user 9 gives ";4;9;", which contains ";9;".
	 */
	@Override
	public void needSecondCheck(DivisionTask changedDivisionTask, String usersIdsDividedBySemicolon) {
		if ((";" + usersIdsDividedBySemicolon).contains(";" + fieldUser.getId() + ";")) {
            confirmationWrappers.add(new DivisionConfirmationWrapper(changedDivisionTask));
            needToRefresh.set(true);
        }
	}

	/**
	 * Reduced mode hides the tree by moving the split to 0 percent; otherwise 20 percent.
	 */
	public void changeReducedSplitPosition(boolean reduced) {
		float position;
		if (reduced) {
			position = 0f;
		} else {
			position = 20f;
		}
		horizontalSplitPanel.setSplitPosition(position, Unit.PERCENTAGE);
	}

	/**
	 * Announces a newly active task once per click. Inside UI.access it adds to the current view
	 * only when the work area holds a vertical layout or an ordinary form and the task belongs to
	 * the process last shown: an ordinary task of this user is appended as a fresh form, another
	 * type of this user's task gets a message, and a task of other users gets a message listing
	 * them.
	 */
	public void notifyAboutNewTask(DivisionTask divisionTask) {
		if (showedAsyncByExternal.contains(divisionTask)) {
			return;
		}
		final DivisionType divisionType = divisionTask.getDivision().getDivisionType();
		showedAsyncByExternal.add(divisionTask);
		UI ui = getUI();
		if (ui != null) {
			ui.access(() -> {
				// Read inside the access block, so the process compared is the one shown when the
				// UI lock is held, not when the notice arrived.
				final ProcessInstance lastProcessInstanceAffectedInClick = this.lastProcessInstanceAffectedInClick;
				Component content = workPanel.getContent();
				final VerticalLayout verticalLayout;
				if (content instanceof VerticalLayout) {
					verticalLayout = (VerticalLayout) content;
				} else if (content instanceof OrdinaryDivisionTaskComponent) {
					verticalLayout = ((OrdinaryDivisionTaskComponent) content).getRoot();
				} else verticalLayout = null;
				if (verticalLayout != null && lastProcessInstanceAffectedInClick != null) {
					if (divisionTask.getProcess().equals(lastProcessInstanceAffectedInClick)) {
						String message = null;
						if (divisionTask.getAccessedUsers().contains(fieldUser)) {
							if (divisionType == DivisionType.ORDINARY || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {
								verticalLayout.addComponent(new OrdinaryDivisionTaskComponent(DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId())));
							} else {
								message = "У вас новая задача " + divisionTask.getDivision().getName() + " откройте новую задачу вручную";
							}
						} else {
							message = "Следующая задача " + divisionTask.getDivision().getName() + " стала активной и назначена на ";
							message += divisionTask.getAccessedUsers().stream().map(FieldUser::getName).collect(Collectors.joining(", "));
						}
						if (message != null) {
							final Label label = new Label(message);
							label.setStyleName("h2");
							verticalLayout.addComponent(label);
						}
					}
				}
			});
		}
	}


    /**
     * Requests are leaves under the given group node.
     */
    private void addRequestToTree(String parent, Request request) {
        tree.addItem(request);
        tree.setParent(request, parent);
        tree.setChildrenAllowed(request, false);
    }

    /**
     * Predicate used by drawTree to keep requests not yet reprinted.
     */
    private static boolean isNotReprinted(Request request) {
        return !request.isReprinted();
    }

    /**
     * Predicate used by drawTree to keep requests not yet accepted.
     */
    private static boolean isNotAccepted(Request request) {
        return !request.isAccepted();
    }
}
