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

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private ProcessStarterSettingsRepository processStarterSettingsRepository;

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
            // Two wrappers are equal when they wrap equal tasks, so the confirmation set holds at
            // most one wrapper per task.
            if (o == null || getClass() != o.getClass()) return false;
            DivisionConfirmationWrapper that = (DivisionConfirmationWrapper) o;
            return Objects.equals(divisionTask, that.divisionTask);
        }

        @Override
        public int hashCode() {
            return Objects.hash(divisionTask);
        }
    }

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
            // Equality and hashing ignore canBeCompleteBySelf. Two wrappers of the same task with
            // different flags count as the same tree item id.
            DivisionForCheckWrapper that = (DivisionForCheckWrapper) o;
            return Objects.equals(divisionTask, that.divisionTask);
        }


        @Override
        public int hashCode() {
            return Objects.hash(divisionTask);
        }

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

    private final CheckBox onlyActiveTasks = new CheckBox(i18n_str("только.активные.задачи"));


    private Set<ProcessInstance> processes;
    private MessageObtainer messageObtainer;

    private final AtomicBoolean needToRefresh = new AtomicBoolean(false);
    private FieldUserAssignmentView workerAssigmentView;
    private Container.Filterable filterable;
    private Division currentDivision;
    private ProcessInstance currentProcess;
    private final HorizontalLayout container = new HorizontalLayout();
    private FieldUser fieldUser;
    private MasterUser masterUser;
    private DivisionTask lastClickedDivisionTask;
    private DivisionTask mirroredDivisionTask;
    private DivisionTask originalClickedMirrorDivisionTask;

    private User printUser;

    private final String correctionsLabel = i18n_str("коррекции");
    private DivisionTask infoblockClickedOnThisTurn;
    private MasterUser predefinedMasterUser;
    @Autowired
    private SessionTimeController sessionTimeController;

    private final List<OrdinaryDivisionTaskComponent> divisionViewsToCheck = new ArrayList<>();
    private final List<DivisionTask> showedDivisionTask = new ArrayList<>();
    private final Set<DivisionConfirmationWrapper> confirmationWrappers = new HashSet<>();

    private String actions;
    @Value("${ru.selreria.odgassist.v3.domain}")
    private String domain;

    @Value("${ru.selreria.odgassist.v3.multi_instance_tasks}")
    private String useMultiInstanceTasks;

    private CapaFieldedGrid capaFieldedGrid;
    private ProcessInstance concreteProcessInstance;
    private Panel treePanel;
    private Map<DivisionTask, Component> divisionTaskToComponentMap = new HashMap<>();
    private ProcessInstance upByProcessInstance;
    private final boolean enablePrintInformation = false;
    private TextField filterTextField;

    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;

    private ProcessInstance lastProcessInstanceAffectedInClick;

    private final Queue<DivisionTask> showedAsyncByExternal = new ConcurrentLinkedQueue<>();

    private VerticalLayout verticalLayout;

    /**
     * Handles both a tree click and an expand event. For an archive wrapper it reloads the
     * completed tasks of its process under that wrapper. For a process it moves already completed
     * child tasks under that process's archive wrapper, but only if that wrapper is already in the
     * tree.
     */
    private void expandTree(Object wrapper, Collection list) {
        if (wrapper instanceof ArchiveDivisionTaskWrapper) {
            // The list holds the wrapper's current children, which are removed so a repeated click
            // or expand does not add duplicates. It is null when the wrapper has no children yet.
            if (list != null) {

                list.forEach(it -> tree.removeItem(it));
            }
            final List<DivisionTask> tasks = DefaultService.getProcessManagementService()
                    .findByFieldUserAndCompleteAndProcess(fieldUser, ((ArchiveDivisionTaskWrapper) wrapper).getProcessInstance());
            tree.addItems(tasks);

            // The placeholder string itself is the tree item id, so only one such item can exist
            // in the tree at a time. The removal below matches it by string equality.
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
            // Completed tasks are leaves: every task is re-parented under the archive wrapper and
            // cannot be expanded.
            tasks.forEach(task -> {
                tree.setParent(task, wrapper);
                tree.setChildrenAllowed(task, false);
            });


        } else if(wrapper instanceof ProcessInstance) {
            ArchiveDivisionTaskWrapper newParentId = new ArchiveDivisionTaskWrapper((ProcessInstance) wrapper);
            final Collection<?> children = tree.getChildren(wrapper);
            if (children != null) {
                // Iterates over a copy because setParent moves children out of the live collection
                // being looped over; iterating the live collection directly would risk a
                // ConcurrentModificationException.
                for (final Object child : new ArrayList<>(children)) {
                    if (child instanceof DivisionTask) {
                        // Without this check, setParent would point to an id that is not in the
                        // container. The archive wrapper has to be added elsewhere before
                        // completed tasks can move under it.
                        if (tree.containsId(newParentId)) {
                            if (taskIsCompleted((DivisionTask) child)) {
                                tree.setParent(child, newParentId);
                            }
                        }
                    }
                }
            }
        }
    }

    @Autowired
    public MyOpenProcessesAndTasksComponent(ApplicationContext applicationContext, MessageObtainer messageObtainer) {
        // Starts with an empty, mutable process set, a null master user, and the USER_PROCESSES
        // behaviour.
        this(new HashSet<>(), ProcessViewEnum.USER_PROCESSES, null, applicationContext);
        // Registration happens after the delegated constructor has run. That constructor sets
        // messageObtainer to null, so the field is assigned again here.
        messageObtainer.addListener(this);
        this.messageObtainer = messageObtainer;


    }

    public MyOpenProcessesAndTasksComponent(final Set<ProcessInstance> processes,
                                            final ProcessViewEnum behaviour,
                                            final MasterUser user, final ApplicationContext applicationContext) {
        // The checkbox is first set to false with no listener attached. It is switched to true
        // further down, before the value change listener that clicks refresh is added, so
        // construction never triggers a refresh.
        onlyActiveTasks.setValue(false);
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // The click and expand events themselves are passed as item ids to select and
            // getChildren. Only getItemId() is used as the wrapper.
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
        filterTextField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        filterTextField.setDescription("Для быстрого поиска нажмите комбинацию CTRL+ENTER");
        // Ctrl+Enter in the filter field runs the same refresh as the button. Eager text-change
        // mode sends every keystroke to the server.
        filterTextField.addShortcutListener(new ShortcutListener("refreshClick", KeyCode.ENTER, new int[]{ KeyCode.CTRL}) {
            @Override
            public void handleAction(Object sender, Object target) {
                refreshClick();
            }
        });

        this.applicationContext = applicationContext;
        this.processes = processes;
        this.messageObtainer = null;

        try {
            // The cast assumes the tree's default container is hierarchical. If it is not, the
            // sorter is skipped and the failure is only logged.
            final HierarchicalContainer hierarchicalContainer = (HierarchicalContainer) tree.getContainerDataSource();


            hierarchicalContainer.setItemSorter(new ItemSorter() {
                @Override
                public void setSortProperties(Container.Sortable container, Object[] propertyId, boolean[] ascending) {


                }

                @Override
                public int compare(Object one, Object two) {
                    try {
                        // Non-task items, such as wrappers, placeholders and processes, compare as
                        // equal to everything. They keep their relative order, and only task pairs
                        // are ordered by completeness.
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


        // Returns a CSS style name for each item. Completed beats declined, and declined beats
        // overdue. A task whose deadline is already in the past, compared with the current time,
        // is styled "urgent".
        tree.setItemStyleGenerator((Tree.ItemStyleGenerator & Serializable) (tree, itemId) -> {
            tree.getItem(itemId);

            if (itemId instanceof DivisionTask) {
                final DivisionTask divisionTask =  (DivisionTask) itemId;


                if (taskIsCompleted(divisionTask)) {
                    return "finish";
                } else
                if(divisionTask.getBeenDeclined()) {
                    return "urgent";
                } else {
                    Calendar.getInstance();


                    if(divisionTask.getDeadLine()!= null && divisionTask.getDeadLine().before(new Date())) {

                        return "urgent";

                    }
                    return "clear";

                }
            } else if (itemId instanceof DivisionForCheckWrapper) {
                final DivisionForCheckWrapper divisionForCheckWrapper = (DivisionForCheckWrapper) itemId;

                // A check wrapper the user cannot complete alone is shown as finished, and one
                // they can complete is shown as urgent.
                if (!divisionForCheckWrapper.canBeCompleteBySelf) {
                    return  "finish";

                } else {
                    return "urgent";
                }

            } else if(itemId instanceof Capa) {
                final Capa current = (Capa) itemId;
                // A Capa with no ending date is never styled urgent.
                if( (current.getDateOfEnding() != null) && new Date().after(current.getDateOfEnding()) ) {
                    return "urgent";
                }
                return "clear";
            } else if(itemId instanceof ProcessInstance) {
                final ProcessInstance processInstance = (ProcessInstance) itemId;

                final ProcessPriority processPriority = processInstance.getProcessPriority();
                // Only EXTRA, HIGH and MEDIUM get their own styles. A null or any other priority
                // falls back to "clear".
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

        // Set to true here, before the listener below is attached, so this change does not click
        // refresh.
        onlyActiveTasks.setValue(true);
        treeVerticalLayout.addComponent(onlyActiveTasks);
        treeVerticalLayout.setSpacing(true);
        treeVerticalLayout.addComponent(panel);

        treeVerticalLayout.setExpandRatio(panel,1.0f);
        horizontalSplitPanel = new HorizontalSplitPanel();

        // With the position at 100, the tree panel takes the full width until another component is
        // shown in the second half of the split.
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



        // Toggling the checkbox reuses the refresh button's click handler.
        onlyActiveTasks.addValueChangeListener((Property.ValueChangeListener & Serializable) v -> refresh.click());

        logger.debug("Start rounding");
        this.masterUser = user;
        if(masterUser != null) {
            // The print user is looked up only when a master user is given, so through the
            // autowired constructor it stays null.
            printUser = DefaultService.getPrintControlService().findUserByMasterUser(masterUser);
        }
        // Tree item click listeners run in the order they were registered: the expand and select
        // listener first, then this one, and finally the unsaved-changes guard.
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            final Object itemId = itemClickEvent.getItemId();

            final Collection<?> children = tree.getChildren(itemId);
            // Only items that already have children are expanded and selected. Leaves are left to
            // the guard listener below.
            if (children != null && !children.isEmpty()) {
                tree.expandItem(itemId);
                tree.select(itemId);
            }
            // The session controller is injected after construction, so it is null for any click
            // handled before injection and always null for instances created outside Spring.
            if(sessionTimeController != null) {
                sessionTimeController.updateTime();
            }
        });
        tree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            ActionLogger.logger.info("Master user:' {} ' click on element in 'my open processes menu' ' {} '",
                    masterUser, itemClickEvent.getItemId());

            // Transient task views count as unsaved edits. If any exist, the click is processed
            // only after the user confirms in a modal window.
            final List<OrdinaryDivisionTaskComponent> transientElements =
                    divisionViewsToCheck.stream().filter(OrdinaryDivisionTaskComponent::isTransient).
                            collect(Collectors.toList());


            if (transientElements.isEmpty()) {
                processClick(itemClickEvent);
            } else {
                final Button cancel = new Button(i18n_str("отменить"));
                // Continue runs the click first, then closes the window through the listener added
                // below. Cancel only closes the window, so the pending item click is dropped.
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
                // Needs the component to be attached to a UI, because getUI() is null before
                // attachment.
                getUI().addWindow(window);
            }
        });
    }

}
