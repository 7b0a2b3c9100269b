/*
 * Shows a field user's open process tasks in a grid and opens the chosen task in FillingView by
 * storing its id in the session under currentTaskId and then navigating there. A task can also be
 * reached by typing a code into the fast navigation field and pressing Enter. While the view is
 * attached, it is registered as a task change listener. change() queues matching tasks and raises
 * a refresh flag, and a single-thread scheduler runs pollroutine every five seconds to show the
 * queued notifications and rebuild the grid inside UI.access. detach cancels polling, shuts the
 * executor down and unregisters the listener.
 */
package ru.selreria.odgassist.v3.view.mobile_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.ErrorHandler;
import com.vaadin.server.Page;
import com.vaadin.server.VaadinSession;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid.Column;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

@SpringView(name = UIMobileView.NAME)
@UIScope
@SpringComponent
public class UIMobileView extends MobileTaskView implements View, TaskChangeListener {
    public static final String NAME = "UIMV";
    private static final Logger logger = LoggerFactory.getLogger(UIMobileView.class);
    /**
     * Session key that holds the id of the task to open; FillingView reads the same key.
     */
    public static String currentTaskId = "current_task_id";
    /**
     * addNotification sets this flag and pollroutine clears it with getAndSet, so several new
     * tasks between two polls cause only one grid rebuild.
     */
    private final AtomicBoolean updateGrid = new AtomicBoolean(false);
    /**
     * Tasks announced through change() are held in a concurrent queue so they can be added outside
     * the UI lock and drained by pollroutine inside UI.access.
     */
    private final Queue<DivisionTask> notifyDivisionTasks = new ConcurrentLinkedQueue<>();
    private MasterUser currentUser;
    /**
     * Replaced in attach when an earlier detach has shut it down, because a shut-down executor
     * accepts no new tasks.
     */
    private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    public final ApplicationContext applicationContext;
    private ScheduledFuture<?> future;
    /**
     * Filtered open tasks built in attach. addNotification uses this list only to avoid flagging
     * the same task twice, while the grid is rebuilt from a fresh query.
     */
    private List<DivisionTask> userOpenedDivisionTasks;


    @Autowired
    public UIMobileView(ApplicationContext applicationContext) {
        header.setVisible(false);

        this.applicationContext = applicationContext;
        // The intersection cast with Serializable makes the lambda serializable, as Vaadin keeps
        // components in the HTTP session; the listeners below use the same pattern.
        this.setErrorHandler((ErrorHandler & Serializable) errorEvent -> {
            logger.error("No handled error", errorEvent.getThrowable());
        });
        setSizeFull();
        // Logout clears the user-related session attributes and sends the browser to the relative
        // path logout.
        logout.addClickListener((Button.ClickListener & Serializable) click -> {
            getSession().setAttribute("user", null);

            DefaultService.getViewService().findSessionsById((Long) getSession().getAttribute("id_sessionInfo"));

            getSession().setAttribute("user", null);
            getSession().setAttribute("user_id", null);
            getSession().setAttribute("dev_user", null);

            Page.getCurrent().setLocation("logout");
        });

        List<Component> comps = new ArrayList<>();
        for (Component component : rootLayout) {
            comps.add(component);
        }

        // The grid shows exactly these three DivisionTask properties in this order, and
        // fillGridContainer strips every other property from the container to match them.
        taskGrid.setColumns("pseudoname", "division", "process");
        Column division = taskGrid.getColumn("division");
        division.setHeaderCaption("Задача");

        Column process = taskGrid.getColumn("process");
        process.setHeaderCaption("Процесс");

        Column pseudoname = taskGrid.getColumn("pseudoname");
        pseudoname.setHeaderCaption("-");

        // With a BeanItemContainer the item id is the DivisionTask bean itself, which
        // clickOnGridElement casts back.
        taskGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            clickOnGridElement(itemClickEvent);
        });


        fastNavigation.setInputPrompt("Поле быстрого перехода");
        // EAGER mode sends text changes while typing, but the lookup itself runs only on Enter
        // through the shortcut below.
        fastNavigation.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        //При вводе данных в строку и нажатии клавиши ввод
        fastNavigation.addShortcutListener(new ShortcutListener("navigation_short", ShortcutAction.KeyCode.ENTER, null) {
            // Resolves the typed code in steps. A stored generated code may point to a division
            // task or a resource installation, and a suffix after ';' narrows tasks to a parameter
            // name. The text is then tried as a process instance and as a division task, and if
            // both are found, both are acted on. The field is cleared on each normal exit.
            @Override
            public void handleAction(Object sender, Object target) {
                String value = fastNavigation.getValue();
                //Ищем код
                ResourceInstallation resourceInstallation = null;
                DivisionTask divisionTask = null;
                ProcessInstance processInstance = null;
                GeneratedCode generatedVal = DefaultService.getProcessManagementService()
                        .findByString(value);

                //Для найденного кода определяем, обладает ли он каким то связями
                if (generatedVal != null) {
                    resourceInstallation = generatedVal.getResourceInstallation();
                    divisionTask = generatedVal.getDivisionTask();
                    // A code that exists but is bound to neither a task nor an installation stops
                    // here with a warning.
                    if (divisionTask == null && resourceInstallation == null) {
                        Notification.show("Для данного кода отсутствуют привязки", Notification.Type.WARNING_MESSAGE);

                        fastNavigation.setValue("");
                        return;
                    }
                }

                //если значение содержит точку с запятой, то после неё указан id параметра
                String pointName = "";
                // For example, 'abc;42' becomes value 'abc' and pointId 42, and pointName is then
                // the name of parameter 42, which is matched against task pseudonames later. Only
                // the first two pieces are used.
                if (value.contains(";")) {
                    String[] split = value.split(";");
                    String pointIDStr = split[1];
                    Long pointId = Long.parseLong(pointIDStr);
                    value = split[0];

                    pointName = DefaultService.getPointManagementService().findParameterStringParametersById(pointId).getName();
                }

                //из найденного или написанного id процесса, находим его
                processInstance = ProcessInstance.convertFromString(value);
                if (processInstance != null) {
                    processProcessInstance(processInstance, pointName);
                }

                // A task bound to the generated code takes precedence over parsing the text as a
                // task.
                if (divisionTask == null) {
                    divisionTask = DivisionTask.convertFromString(value);
                }

                //если найдено задание, переходим к нему
                if (divisionTask != null) {
                    processDivisionTaskNavigation(divisionTask);
                }

                //если все равно не обнаружен ни один из экземпляров
                if (divisionTask == null && resourceInstallation == null && processInstance == null) {
                    Notification.show("Для данного кода отсутствуют элементы", Notification.Type.WARNING_MESSAGE);

                    fastNavigation.setValue("");
                    return;
                }

                fastNavigation.setValue("");
            }

            /**
             * Перейти в переданный экземпляр процесса
             * @param processInstance - экземпляр процесса, куда нужно совершить переход
             */
            private void processProcessInstance(ProcessInstance processInstance, String pointName) {
                // Keeps the tasks that are runnable and incomplete, whose pseudoname contains
                // pointName when one was given, and that are assigned to the current field user.
                // Zero matches give a notice, and exactly one match opens directly. Two or more
                // matches replace the grid with just those tasks until it is next rebuilt.
                List<DivisionTask> divisionTask = processInstance.getTasks()
                        .stream()
                        .filter(d -> {
                            Boolean canBeRun = d.getCanBeRun();
                            return !d.isComplete() && canBeRun;
                        })
                        .filter(s -> pointName.isEmpty() || (s.getPseudoname() != null && s.getPseudoname().contains(pointName)))
                        .filter(s -> s.getAccessedUsers().contains(currentUser.getAccessedUser()))
                        .collect(Collectors.toList());

                if (divisionTask.isEmpty()) {
                    Notification.show("Активные задачи отсутствуют");
                } else {
                    if (divisionTask.size() == 1) {
                        clickOnGridElement(divisionTask.get(0));
                    } else {
                        fillGridContainer(divisionTask);
                    }
                }
            }

            /**
             * Произвести обработку экземпляра задания процесса
             * @param divisionTask - exemplar задания процесса
             */
            private void processDivisionTaskNavigation(DivisionTask divisionTask) {
                // Tasks not assigned to the current field user are refused before the
                // executability check in clickOnGridElement.
                if (!divisionTask.getAccessedUsers().contains(currentUser.getAccessedUser())) {
                    Notification.show("Ошибка доступа");
                    return;
                }
                clickOnGridElement(divisionTask);
            }
        });


    }

    @Override
    public void attach() {
        super.attach();

        // Focus goes to the fast navigation field so that a code can be typed right away.
        fastNavigation.focus();

        // The fast navigation filters and change() both need currentUser; change() reads it from
        // the session again on each call.
        this.currentUser = GroupedPointPickUpTree.getMasterUser(getSession());

        DefaultService.getProcessManagementService();

        final MasterUser masterUser = MainView.getMasterUser(getSession());
        userName.setValue(masterUser.getNickName());

        FieldUser currentAccessedUser = masterUser.getAccessedUser();

        if (currentAccessedUser == null) {
            Notification.show("Невозможно работать в режиме ввода. Для пользователя не назначен " +
                    "полевой пользователь", Notification.Type.ERROR_MESSAGE);
        }

        // Only tasks whose planned start has already passed, that are not complete and that can be
        // run are kept here.
        userOpenedDivisionTasks = DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(currentAccessedUser)
                .stream()
                .filter(u -> u.getPlanningStartDate().before(new Date()))
                .filter(divisionTask -> !divisionTask.isComplete())
                .filter(divisionTask -> divisionTask.getCanBeRun())
                .collect(Collectors.toList());

        fillTaskGrid();

        //если в сессии указано что нужно перейти в конкретную задачу процесса
        Long predefinedTask = (Long) getUI().getSession().getAttribute("predefined_division_task");

        // A pending redirect set by FillingView is consumed here. The flag is cleared so the next
        // attach does not redirect again, and the method returns before registering the listener
        // or starting polling.
        if (predefinedTask != null) {
            getUI().getSession().setAttribute(currentTaskId, predefinedTask);

            getUI().getSession().setAttribute("predefined_division_task", null);
            getUI().getNavigator().navigateTo(FillingView.NAME);

            return;
        }

        MessageObtainer messageObtainer = applicationContext.getBean(MessageObtainer.class);
        messageObtainer.addListener(this);

        if (scheduledExecutorService.isShutdown()) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The first poll runs after five seconds and then every five seconds; the future is kept
        // so that detach can cancel it.
        future = scheduledExecutorService.scheduleAtFixedRate(this::pollroutine, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Runs on the scheduler thread and moves all UI work into UI.access. Each queued task gets its
     * own tray notification, and then the grid is rebuilt once if the flag was set. For example,
     * two change() calls for different tasks between polls give two notifications and one rebuild.
     */
    public void pollroutine() {
        getUI().access(() -> {
            DivisionTask s;
            while ((s = notifyDivisionTasks.poll()) != null) {
                Notification.show("Новая задача доступна", String.format("Задача %s в процессе %s дата начала %s",
                        s.getDivision().getName(),
                        s.getProcess().getTemplate().getName(),
                        s.getProcess().getStartDate()), Notification.Type.TRAY_NOTIFICATION);
            }

            if (updateGrid.getAndSet(false)) {
                fillTaskGrid();
            }
        });
    }

    @Override
    public void detach() {
        super.detach();

        //опрос не запускается, если при подключении был выполнен переход к заданной задаче
        if (future != null) {
            // cancel(true) may interrupt a poll in progress; the executor is shut down and a new
            // one is created on a later attach.
            future.cancel(true);
        }
        // shutdownNow stops the single worker thread; attach checks isShutdown and creates a new
        // executor before scheduling again.
        scheduledExecutorService.shutdownNow();

        // Undoes the addListener call made in attach.
        MessageObtainer messageObtainer = applicationContext.getBean(MessageObtainer.class);
        messageObtainer.removeListener(this);
    }

    /**
     * All setup is done in attach, so entering the view does nothing more.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    //заполнить таблицу открытыми заданиями пользователя, не входящими в мультиблоки
    synchronized private void fillTaskGrid() {
        // Queries the field user's open tasks again instead of using the field. Unlike the list
        // built in attach, this one applies no start date, completion or run filter to the tasks
        // it shows. It is synchronized with addNotification on this view.
        List<DivisionTask> userOpenedDivisionTasks = DefaultService.getProcessManagementService()
                .getUserOpenedDivisionTasks(GroupedPointPickUpTree.getMasterUser(getSession()).getAccessedUser());

        //отфильтровали выполнимые и не выполненные мультиблоки
        List<DivisionTask> multiblocks = userOpenedDivisionTasks
                .stream()
                .filter(u -> u.getCanBeRun())
                .filter(u -> !u.isComplete())
                .filter(u -> u.getDivision().getDivisionType() == DivisionType.MULTIPLE_TASK_VIEW)
                .collect(Collectors.toList());

        // For example, a runnable, incomplete multiblock whose division is assigned divisions A
        // and B removes every open task of A or B. The multiblock task itself stays unless its own
        // division is among those assignments.
        List<Division> divisionsInMultiblocks = new ArrayList<>();

        //собираем отделения, входящие в мультиблоки
        multiblocks.forEach((divisionTask) ->
                divisionTask.getDivision().getDivisionUserAssignments()
                        .forEach((divisionUserAssignment) ->
                                divisionsInMultiblocks.add(divisionUserAssignment.getAssignmentDivision())));

        //убираем задания, входящие в мультиблоки
        userOpenedDivisionTasks = userOpenedDivisionTasks.stream()
                .filter(divisionTask -> !divisionsInMultiblocks.contains(divisionTask.getDivision()))
                .collect(Collectors.toList());

        fillGridContainer(userOpenedDivisionTasks);
    }

    private void fillGridContainer(List<DivisionTask> userOpenedDivisionTasks) {
        // A new container is built on every call, so the grid always shows exactly the list passed
        // in.
        BeanItemContainer container = new HibernateBeanItemContainer<>(DivisionTask.class, userOpenedDivisionTasks);

        // The ids are copied first because properties are removed during the iteration.
        List<Object> containerPropertyIds = new ArrayList<>(container.getContainerPropertyIds());

        containerPropertyIds.forEach(propertyId -> {
            if (!propertyId.toString().equals("division") &&
                    !propertyId.toString().equals("process") &&
                    !propertyId.toString().equals("pseudoname")) {
                container.removeContainerProperty(propertyId);
            }
        });
        taskGrid.setContainerDataSource(container);
    }

    private void clickOnGridElement(ItemClickEvent itemClickEvent) {
        DivisionTask divisionTask = (DivisionTask) itemClickEvent.getItemId();
        clickOnGridElement(divisionTask);
    }

    private void clickOnGridElement(DivisionTask divisionTask) {
        Division division = divisionTask.getDivision();
        ProcessInstance process = divisionTask.getProcess();
        // A task whose preparatory steps are not done, as checkDivisionExecutability decides, is
        // not opened.
        boolean executability = DefaultService.getProcessManagementService().checkDivisionExecutability(division, process);
        if (!executability) {
            Notification.show("Невозможно выполнить операцию, так как не были выполнены подготовительные операции.");
            return;
        }

        // FillingView.enter reads this id back from the session to load the task.
        getUI().getSession().setAttribute(currentTaskId, divisionTask.getId());
        getUI().getNavigator().navigateTo(FillingView.NAME);
    }

    @Override
    public void change(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {
        // getSession returns null while the view is detached, and currentUser then keeps its last
        // value.
        VaadinSession session = getSession();
        if (session != null) {
            currentUser = GroupedPointPickUpTree.getMasterUser(session);
        }
        if (divisionTask.isComplete() || !divisionTask.getCanBeRun()) return;

        // Ids are matched as whole ids by wrapping them in semicolons. With '3;17;', the text
        // ';3;17;' contains ';17;' for user 17 but not ';7;' for user 7. Each id, including the
        // last one, must be followed by a semicolon to match.
        if (currentUser != null && currentUser.getAccessedUser() != null &&
                (";" + usersIdsDividedBySemicolon).contains(";" + currentUser.getAccessedUser().getId() + ";")) {
            notifyDivisionTasks.add(divisionTask);
            addNotification(divisionTask);
        }
    }

    @Override
    public void needSecondCheck(DivisionTask divisionTask, String usersIdsDividedBySemicolon) {

    }

    /**
     * Puts the task at the front of the attach-time list only when it is not already there, and
     * then flags a grid rebuild. For example, the same task announced twice queues two
     * notifications in change() but raises the flag only once.
     */
    synchronized private void addNotification(DivisionTask divisionTask) {
        if (!userOpenedDivisionTasks.contains(divisionTask)) {
            userOpenedDivisionTasks.add(0, divisionTask);
            updateGrid.set(true);
        }
    }
}
