/*
 * Vaadin view that shows one process instance and lets a user with enough rights manage it:
 * delegate ownership, assign tasks, browse and filter its tasks, open diagrams, the Gantt chart,
 * linked documents and the CAPA plan, stop it, reopen it or re-run it to a chosen element. The
 * constructor wires each toolbar button and a matching item in a drop-down menu to the same
 * private handler. setProcessInstance fills the fields, builds one nested tab per child process
 * and removes controls that do not fit the current state. attach resolves the acting master user,
 * applies role-based blocking and visibility, adds the priority selector and draws the active-task
 * grid. setApplicationContext must be called before any handler that reads beans or the
 * confirmation channel, and drawTasks depends on masterUser, which attach sets.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.od.deviation_control.services.v2_clean_components.CapaGrid;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessPriority;
import ru.selreria.odgassist.model.process.ProcessSourceInformationInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.utils.ProcessInstanceDefaultTaskSetter;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.ProcessInstanceReportButton;
import ru.selreria.odgassist.v3.entity_wrapper.CapaAndDivisionTaskWrapper;
import ru.selreria.odgassist.v3.servlets_and_controllers.RunToPointRestServlet;
import ru.selreria.odgassist.v3.view.MultipleTaskAssignmentView;
import ru.selreria.odgassist.v3.view.ProcessGanttSetUpWrapper;
import ru.selreria.odgassist.v3.view.process_control.RunningProcessView;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;

/**
 * Окно с информацией и управлением процессом
 */
@Component
public class UIRunningProcessView extends RunningProcessView {
    /**
     * Used only to record failures when re-running a process and when loading CAPA entries into
     * the active-task grid.
     */
    private static final Logger logger = LoggerFactory.getLogger(UIRunningProcessView.class);

    /**
     * Root item of mainMenuBar. Every menu command below is added under it.
     */
    private final MenuBar.MenuItem mainElement;

    /**
     * Menu items that repeat the toolbar buttons. setBlocked enables or disables
     * menuMultipleAssignment, menuDelegate and menuGantt, and attach hides menuCamunda for users
     * without rights.
     */
    private final MenuBar.MenuItem menuProcessTasks;
    private final MenuBar.MenuItem menuMultipleAssignment;
    private final MenuBar.MenuItem menuDelegate;
    private final MenuBar.MenuItem menuConnectedDocs;
    private final MenuBar.MenuItem menuGantt;
    private final MenuBar.MenuItem menuProcessDiagramm;
    private final MenuBar.MenuItem menuClose;
    private final MenuBar.MenuItem menuCamunda;
    /**
     * Passed to toLowerCase in the task-name filter, so the comparison that ignores case follows
     * Russian case rules.
     */
    private final Locale russianLocale = new Locale("ru", "RU");
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss", russianLocale);
    /**
     * The process shown. clickOnDefaultSetUp and processIntanceToRestart replace it with a copy
     * loaded again by id.
     */
    private ProcessInstance processInstance;
    /**
     * Set in attach, either to externalMasterUser or to the session user. drawTasks and
     * drawDivisionTaskInWindow read it, so they need attach to have run first.
     */
    private MasterUser masterUser;
    /**
     * Written only by setBlocked. drawDivisionTaskInWindow reads it to lock task views, and
     * setProcessInstance passes it on to child views.
     */
    private boolean blocked;
    private Button reopen;
    private ApplicationContext applicationContext;

    /**
     * Looked up in setApplicationContext. While it is null, sendInformationDivisionTask returns
     * without sending anything.
     */
    private MessageChannel taskNeedYourConfirmationChannel;
    /**
     * Stored by setProcessInstance and passed unchanged to each nested child view.
     */
    private ExecutorService service;

    private Label superAdminInfoLabel;

    /**
     * When set before attach, it replaces the session user as the acting masterUser. The priority
     * permission check in attach still uses the session user.
     */
    private MasterUser externalMasterUser;

    public MasterUser getExternalMasterUser() {
        return externalMasterUser;
    }

    public void setExternalMasterUser(MasterUser externalMasterUser) {
        this.externalMasterUser = externalMasterUser;
    }

    /**
     * Each listener lambda is cast to an intersection with Serializable, so the Vaadin session
     * that holds it can be serialized. defaultUserSetUp starts hidden, so its handler can only be
     * reached if other code shows the button again.
     */
    public UIRunningProcessView() {

        defaultUserSetUp.setVisible(false);
        processTasks.addClickListener((Button.ClickListener & Serializable) contextClickEvent -> clickOnGetElements());
        processTasks.setId("process_Tasks");
        openCapaPlan.setId("openCapaPlan");
        totalSetUpButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> totalSetUpClick());

        totalSetUpButton.setId("total_setup_button");
        reportPrintButton.setId("report_print_button_id");


        defaultUserSetUp.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnDefaultSetUp());
        addDelegate.addClickListener((Button.ClickListener & Serializable) clickEvent -> delegateToUser());
        connectedDocs.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnConnectedDocs());
        ganntt.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnGannttShow());
        diagramm.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnShowDiargamm());
        close.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnCloseButton());

        openCapaPlan.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnOpenCapaPlanButton());

        // Empty caption with only the menu icon. The entries added below make up the drop-down.
        mainElement = mainMenuBar.addItem("", VaadinIcons.MENU, null);

        // Each menu item reuses the icon of its matching button and calls the same handler, so
        // both paths behave the same and are enabled or disabled together by setBlocked.
        menuProcessTasks = mainElement.addItem(I18nSupport.i18n_str("задачи.процесса"), processTasks.getIcon(), (MenuBar.Command & Serializable) command -> clickOnGetElements());
        menuMultipleAssignment = mainElement.addItem(I18nSupport.i18n_str("множественное.назначение"), totalSetUpButton.getIcon(), (MenuBar.Command & Serializable) command -> totalSetUpClick());
        menuDelegate = mainElement.addItem(I18nSupport.i18n_str("делегировать"), addDelegate.getIcon(), (MenuBar.Command & Serializable) command -> delegateToUser());
        menuConnectedDocs = mainElement.addItem(I18nSupport.i18n_str("связанные.документы"), connectedDocs.getIcon(), (MenuBar.Command & Serializable) command -> clickOnConnectedDocs());
        menuGantt = mainElement.addItem(I18nSupport.i18n_str("диаграмма.гантта"), ganntt.getIcon(), (MenuBar.Command & Serializable) command -> clickOnGannttShow());
        menuProcessDiagramm = mainElement.addItem(I18nSupport.i18n_str("диаграмма.процесса"), diagramm.getIcon(), (MenuBar.Command & Serializable) command -> clickOnShowDiargamm());
        menuClose = mainElement.addItem(I18nSupport.i18n_str("закрыть"), close.getIcon(), (MenuBar.Command & Serializable) command -> clickOnCloseButton());
        // The BPMN entry has no toolbar button. attach shows it only to absolute super users and
        // IT-role users.
        menuCamunda = mainElement.addItem(I18nSupport.i18n_str("управление.bpmn"), FontAwesome.GEARS, (MenuBar.Command & Serializable) command -> bpmnButton());

        setId("ui_running_process_view_element");
    }

    /**
     * Opens the CAPA plan of this process in a full-screen modal window. CapaGrid is taken from
     * the application context as a bean, so setApplicationContext must have been called, and it is
     * given the current user and process before it is shown.
     */
    private void clickOnOpenCapaPlanButton() {
        Window window = new Window("План действий");
        window.setWidth("100%");
        window.setHeight("100%");
        window.center();
        window.setModal(true);
        CapaGrid capaGrid = applicationContext.getBean(CapaGrid.class);
        capaGrid.setSizeFull();
        capaGrid.setMasterUser(masterUser);
        capaGrid.setProcessInstance(processInstance);
        window.setContent(capaGrid);
        getUI().addWindow(window);
    }

    /**
     * Opens the BPMN control window for the current process as a modal dialog.
     */
    private void bpmnButton() {
        BpmnControlComponent window = new BpmnControlComponent(processInstance);
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Stopping is allowed only for absolute super users, and only after they confirm; the stop
     * call runs inside the confirm callback. Other users get a notice. When masterUser is null,
     * nothing happens.
     */
    private void clickOnCloseButton() {
        if (masterUser != null) {
            if (masterUser.getAbsoluteSuperUser()) {
                ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.уверены.что.хотите.выполнить.операцию"), (Button.ClickListener & Serializable) clickEvent -> DefaultService.getProcessManagementService().stopProcessInstance(processInstance));
                getUI().addWindow(confirmWindow);
            } else {
                Notification.show(I18nSupport.i18n_str("доступно.только.привелигерованному.пользоватлею"));
            }
        }
    }

    /**
     * Loads the process diagram page with the instance id as a query parameter. The frame is made
     * very large and the layout is left without a fixed size, so the full-screen window scrolls
     * over a large diagram instead of shrinking it.
     */
    private void clickOnShowDiargamm() {
        ExternalResource source = new ExternalResource("html/index.html?id=" + processInstance.getId());
        VerticalLayout layout = new VerticalLayout();
        BrowserFrame editor = new BrowserFrame(I18nSupport.i18n_str("отображение"), source);
        editor.setWidth("15000");
        editor.setHeight("15000");
        layout.addComponent(editor);
        layout.setSizeUndefined();
        Window window = new Window(I18nSupport.i18n_str("отображение.процесса"), layout);
        window.setWidth("100%");
        window.setHeight("100%");
        window.center();
        window.setModal(true);
        getUI().addWindow(window);
    }

    private void clickOnGannttShow() {
        // The Gantt wrapper takes a list of processes, so the single instance is put into a
        // one-element list.
        List<ProcessInstance> processInstanceList = new ArrayList<>();
        processInstanceList.add(processInstance);

        Window window = new Window(I18nSupport.i18n_str("диаграмма.гантта"),
                new ProcessGanttSetUpWrapper(processInstanceList));

        window.setWidth("90%");
        window.setHeight("90%");

        getUI().addWindow(window);
    }

    /**
     * Shows a notice when the process has no source documents. Otherwise their information
     * instances are collected into a HashSet, which drops duplicates by equals, and shown in a
     * modal list window.
     */
    private void clickOnConnectedDocs() {
        List<ProcessSourceInformationInstance> sourceDocs = DefaultService.getProcessManagementService().getSourceDocuments(processInstance);
        if (sourceDocs.isEmpty()) {
            Notification.show(I18nSupport.i18n_str("у.данного.процесса.нет.вложении"));
        } else {
            ProcessListView processListView = new ProcessListView();
            processListView.setInstances(sourceDocs.stream().map(ProcessSourceInformationInstance::getInformationInstance).collect(Collectors.toCollection(HashSet::new)));
            Window window = new Window(I18nSupport.i18n_str("исходные"), processListView);
            window.setWidth("95%");
            window.setHeight("95%");
            window.setModal(true);
            getUI().addWindow(window);
        }
    }

    /**
     * Builds a multi-select grid of all master users and, on confirm, makes the selection the new
     * owner set of the process. Owners that are not selected are removed first, then every
     * selected user is added. After the update is saved, owners are told about completed tasks
     * that still wait for an obligatory second check.
     */
    private void delegateToUser() {
        Grid masterUsersGrid = new Grid();
        HibernateBeanItemContainer<MasterUser> container = new HibernateBeanItemContainer<>(MasterUser.class,
                DefaultService.getMasterUserManagementService().getMasterUsers());
        // The role property is removed from the container, so the grid never gets a role column.
        container.removeContainerProperty("role");
        masterUsersGrid.setContainerDataSource(container);
        masterUsersGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        Map<String, String> translate = new HashMap<>();
        translate.put("nickName", I18nSupport.i18n_str("логин"));
        translate.put("firstName", I18nSupport.i18n_str("str_name"));
        translate.put("secondName", I18nSupport.i18n_str("отчество"));
        translate.put("surname", I18nSupport.i18n_str("фамилия"));
        translate.put("email", "email");

        // Only the five properties that have a translated caption stay visible. Every other bean
        // property column is hidden.
        masterUsersGrid.getColumns().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.keySet().contains(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });

        masterUsersGrid.setColumnOrder("nickName", "firstName", "secondName", "surname", "email");
        Button accept = new Button(I18nSupport.i18n_str("подтвердить"));
        accept.setWidth("100%");
        CheckBox onlySelected = new CheckBox(I18nSupport.i18n_str("оставить.только.выбранных"));
        HorizontalLayout components = new HorizontalLayout(onlySelected, accept);
        for (com.vaadin.ui.Component component : components) {
            components.setComponentAlignment(component, Alignment.MIDDLE_LEFT);
        }
        components.setSpacing(true);
        VerticalLayout content = new VerticalLayout(masterUsersGrid, components);
        content.setSpacing(true);
        masterUsersGrid.setSizeFull();
        // An expand ratio of 1 gives the grid all the height left over, while the checkbox and
        // button row keeps its natural size.
        content.setExpandRatio(masterUsersGrid, 1);
        content.setMargin(true);
        Panel panel = new Panel(content);
        Window window = new Window(I18nSupport.i18n_str("делегировать.пользователям.управление.процессом"), panel);
        window.setModal(true);
        window.setWidth("80%");
        window.setHeight("80%");
        content.setSizeFull();
        panel.setSizeFull();
        getUI().addWindow(window);

        // The listener is added after the window is open. It reads the grid selection at click
        // time, not when the window is built.
        accept.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Collection<Object> selectedRows = masterUsersGrid.getSelectedRows();
            // The loop runs over a copy of the owners, so removing entries from the live
            // collection does not disturb the iteration.
            for (MasterUser masterUser : new ArrayList<>(processInstance.getOwners())) {
                if (!selectedRows.contains(masterUser)) {
                    processInstance.getOwners().remove(masterUser);
                }
            }
            selectedRows.forEach(element -> processInstance.getOwners().add((MasterUser) element));

            // With the checkbox ticked, the first selected user becomes the process creator.
            MasterUser user = (MasterUser) selectedRows.stream().findFirst().orElse(null);
            // The checkbox value is cast to boolean. Without a selected user, the process creator
            // stays unchanged even when the box is ticked.
            if (user != null && (boolean) onlySelected.getValue()) {
                processInstance.setProcessCreator(user);
            }

            // The owner change is saved before the notifications below are sent, so each message
            // reads the new owners.
            DefaultService.getProcessManagementService().update(processInstance);
            Notification.show(I18nSupport.i18n_str("управление.процессом.успешно.делегировано"));
            window.close();

            //Уведомляем владельцев процесса о выполненных задачах, требующих обязательной повторной проверки
            processInstance.getAssignedUsers()
                    .stream()
                    .filter(DivisionTask::isComplete)
                    .filter(divisionTask -> !divisionTask.isFullyChecked())
                    .filter(divisionTask -> divisionTask.getDivision().getDoubleCheckIsObligatory())
                    .forEach(this::sendInformationDivisionTask);
        });
    }

    /**
     * Sends the task to the confirmation channel with an affected_users header and then calls the
     * notification service. The header lists the accessed-user id of each owner and then of the
     * creator, each followed by ";". For example, owners with ids 5 and 7 and a creator with id 5
     * give "5;7;5;".
     */
    private void sendInformationDivisionTask(DivisionTask divisionTask) {
        // When no channel was resolved, the notification-service call is skipped as well.
        if (taskNeedYourConfirmationChannel == null) {
            return;
        }
        HashMap<String, Object> headers = new HashMap<>();
        StringBuilder affectedUsers = new StringBuilder();
        ProcessInstance process = divisionTask.getProcess();
        process.getOwners().forEach(user -> affectedUsers.append(user.getAccessedUser().getId()).append(";"));
        affectedUsers.append(process.getProcessCreator().getAccessedUser().getId()).append(";");

        headers.put("affected_users", affectedUsers.toString());
        taskNeedYourConfirmationChannel.send(MessageBuilder.createMessage(divisionTask,
                new MessageHeaders(headers)));
        DefaultService.getNotificationService().taskNeedSecondCheck(divisionTask);
    }

    /**
     * Запускаем автоматическое заполнение задач для деления где это необходимо
     */
    private void clickOnDefaultSetUp() {
        // Reloads the process by id so the task setter works on current data. The controllable
        // field users come from the session's master user, not from the masterUser field.
        try {
            this.processInstance = DefaultService.getProcessManagementService().getById(processInstance.getId());

            ProcessInstanceDefaultTaskSetter processInstanceDefaultTaskSetter = new ProcessInstanceDefaultTaskSetter(processInstance,
                    new ArrayList<>(DefaultService.getFieldUserManagementService().getControllableUsers(MainView.getMasterUser(getSession()))));
            processInstanceDefaultTaskSetter.process();

            Notification.show(I18nSupport.i18n_str("успешно.установлено"));
        } catch (Exception ex) {
            Notification.show(I18nSupport.i18n_str("ошибка.невозможно.установить"));
            throw ex;
        }
    }

    /**
     * Открывает окно множественного назначения задач процесса
     */
    private void totalSetUpClick() {
        // The application context is handed over before clickOnProcessInstance, so the view has it
        // when it loads the process.
        Window window = new Window(I18nSupport.i18n_str("множественное.назначение"));
        MultipleTaskAssignmentView content = new MultipleTaskAssignmentView();
        content.setApplicationContext(applicationContext);
        content.clickOnProcessInstance(this.processInstance);
        window.setContent(content);
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Открывает окно со списком задач процесса и фильтром по названию деления
     */
    private void clickOnGetElements() {
        // Draws one DivisionTaskView per task in a modal window, ordered by getLambdaComparator,
        // and adds a text field at the top that hides tasks whose division name does not contain
        // the typed text.
        Window window = new Window(I18nSupport.i18n_str("задачи.процесса"));
        window.setWidth("80%");
        window.setHeight("50%");
        window.setModal(true);

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);

        window.setContent(verticalLayout);

        Comparator<DivisionTask> lambdaComparator = getLambdaComparator();

        try {
            processInstance.getAssignedUsers().stream().sorted(lambdaComparator).forEach(divisionTask ->
                    drawDivisionTaskInWindow(divisionTask, verticalLayout, applicationContext));
        } catch (Exception ex) {
            processInstance.getAssignedUsers().stream().sorted().forEach(divisionTask ->
                    drawDivisionTaskInWindow(divisionTask, verticalLayout, applicationContext));
        }

        getUI().addWindow(window);

        TextField textField = new TextField();
        textField.setInputPrompt(I18nSupport.i18n_str("фильтр1"));
        // The filter field is added after the task views, so addComponentAsFirst is needed to put
        // it above them.
        verticalLayout.addComponentAsFirst(textField);

        textField.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // The input is trimmed, so text made only of spaces counts as empty and shows every
            // task.
            String s = valueChangeEvent.getProperty().getValue().toString().trim();

            //всем делаем видимость
            for (com.vaadin.ui.Component component : verticalLayout) {
                if (component instanceof DivisionTaskView) {
                    DivisionTaskView divisionTaskView = (DivisionTaskView) component;
                    divisionTaskView.setVisible(true);
                }
            }
            //если у нас заполнено делаем невидимость что не содержит
            if (!s.isEmpty()) {
                for (com.vaadin.ui.Component filteredComponents : verticalLayout) {
                    if (filteredComponents instanceof DivisionTaskView) {
                        DivisionTaskView divisionTaskView = (DivisionTaskView) filteredComponents;
                        if (!divisionTaskView.getDivisionTask().getDivision().getName().toLowerCase(russianLocale).contains(s.toLowerCase(russianLocale))) {
                            divisionTaskView.setVisible(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Orders tasks by rank, then by close time, then by division name. Tasks that are not of type
     * MULTIPLE_TASK_VIEW rank 0 when runnable and not complete, 1 when runnable and complete, and
     * 2 when not runnable, whether complete or not. Tasks of type MULTIPLE_TASK_VIEW rank 4.
     * Different ranks compare as one minus two, so a running task (0) comes before a finished one
     * (1), giving -1.
     */
    @NotNull
    public Comparator<DivisionTask> getLambdaComparator() {
        return (o1, o2) -> {
            int one = DivisionType.MULTIPLE_TASK_VIEW != o1.getDivision().getDivisionType() ?
                    !o1.getCanBeRun() || o1.isComplete()
                            ? (o1.getCanBeRun() && o1.isComplete() ? 1 : 2) :
                            0
                    : 4;

            int two = DivisionType.MULTIPLE_TASK_VIEW != o2.getDivision().getDivisionType()
                    ? !o2.getCanBeRun() || o2.isComplete() ? (o2.getCanBeRun()
                    && o2.isComplete()
                    ? 1
                    : 2)
                    : 0 : 4;
            int result;
            // Within the same rank, close times are compared only when both are set. Otherwise
            // division names are compared when both are set, and if either name is null the two
            // tasks count as equal.
            if (one == two) {
                if ((o1.getCloseTime() != null) && (o2.getCloseTime() != null)) {
                    result = o1.getCloseTime().compareTo(o2.getCloseTime());
                } else {
                    if ((o1.getDivision().getName() != null) && (o2.getDivision().getName() != null)) {
                        result = o1.getDivision().getName().compareTo(o2.getDivision().getName());
                    } else {
                        result = 0;
                    }
                }
            } else {
                result = one - two;
            }


            return result;
        };
    }

    /**
     * Absolute super users get an unlocked view. IT-role users get the IT lock. Any other user
     * gets a blocked view when this view is blocked or when they are not an owner of the process.
     */
    private void drawDivisionTaskInWindow(DivisionTask divisionTask, VerticalLayout verticalLayout, ApplicationContext applicationContext) {
        DivisionTaskView taskView = new DivisionTaskView();
        if (!masterUser.getAbsoluteSuperUser()) {
            boolean hasItRole = DefaultService.getMasterUserManagementService().
                    masterUserHasRoleWithType(masterUser, RoleType.IT);
            if (hasItRole) {
                taskView.lockForITDepartment();
            } else {
                if (blocked) {
                    taskView.setBlocked();
                }
                if (!processInstance.getOwners().contains(masterUser)) {
                    taskView.setBlocked();
                }
            }
        }

        // The context and task are set after the lock calls, so the view already knows its lock
        // state when it receives the task.
        taskView.setApplicationContext(applicationContext);
        taskView.setDivisionTask(divisionTask, processInstance);
        verticalLayout.addComponent(taskView);
    }

    /**
     * The three fields are made writable only to set their values and are made read-only again at
     * the end. Child processes get their own nested views recursively, with the same executor and
     * blocked flag.
     */
    public void setProcessInstance(ProcessInstance processInstance, ExecutorService service) {
        this.service = service;
        innerElement.setId("ui_running_process_view_element_" + processInstance.getId());
        startTime.setReadOnly(false);
        endTime.setReadOnly(false);
        processName.setReadOnly(false);
        processTasks.setCaption("");

        this.processInstance = processInstance;
        processName.setValue(processInstance.toString());
        startTime.setValue(processInstance.getStartDate());
        endTime.setValue(processInstance.getStopDate());

        // A stopped process shows its progress as complete (1f).
        if (processInstance.getState() == ProcessState.STOP) {
            completeProgress.setValue(1f);
        }

        // The state is captured in a final local, so the reopen dialog uses the state from when
        // the view was built: a paused process is restored to its last state, while a stopped one
        // starts over.
        final ProcessState state = this.processInstance.getState();
        if (state == ProcessState.PAUSE || state == ProcessState.STOP) {
            reopen = new Button(I18nSupport.i18n_str("переоткрыть"));
            timeLimits.addComponent(reopen);
            timeLimits.setComponentAlignment(reopen, com.vaadin.ui.Alignment.BOTTOM_RIGHT);
            reopen.addClickListener((Button.ClickListener & Serializable) event -> {
                ConfirmWindow confirmWindow = new ConfirmWindow(state == ProcessState.PAUSE ? I18nSupport.i18n_str("процесс.будет.восстановлен.до.последнего.состояния") +
                        I18nSupport.i18n_str("все.пользователи.получат.уведомления.данныи.процесс.происходит.в.фоновом.режиме.и.обычно.занимает.10.минут") :
                        I18nSupport.i18n_str("процесс.будет.запущен.с.начала"),
                        (Button.ClickListener & Serializable) clickEvent ->
                                processIntanceToRestart());
                getUI().addWindow(confirmWindow);
            });
        }
        // Sandbox processes get the yellow style on the parent and the grandparent of the name
        // field.
        if (processInstance.getSandboxParameter()) {
            setStyle(this.processName.getParent());
            setStyle(this.processName.getParent().getParent());
            this.completeProgress.setVisible(false);
        } else {
            this.completeProgress.setVisible(false);
        }
        extendPrintButton();

        // Earlier tabs are removed first, so calling this again does not stack child tabs. With no
        // children, the tab sheet is shrunk to 1px so it takes up no space.
        tabSheet.removeAllComponents();
        List<ProcessInstance> childInstances = processInstance.getChildInstances();
        if (!childInstances.isEmpty()) {
            childInstances.forEach(childInstance -> {
                System.out.println("child=" + childInstance.getBatchNumber());

                UIRunningProcessView childView = new UIRunningProcessView();
                childView.setProcessInstance(childInstance, service);
                childView.setWidth("100%");
                childView.setBlocked(blocked);
                tabSheet.addTab(childView, childInstance.toString());
            });
        } else {
            tabSheet.setHeight("1px");
        }

        //если процесс не запущен, скрываем инструменты управления,
        //иначе скрываем дату окончания
        if (processInstance.getState() != ProcessState.RUN) {
            removeComponent(addDelegate);
            removeComponent(defaultUserSetUp);
            removeComponent(totalSetUpButton);
        } else {
            removeComponent(endTime);
        }
        startTime.setReadOnly(true);
        endTime.setReadOnly(true);
        processName.setReadOnly(true);

        // Tasks are drawn here only when the view is already attached. Otherwise attach draws them
        // once masterUser is known.
        if (getUI() != null) {
            drawTasks();
        }
    }

    /**
     * Reloads the process and requires at least one task with a real start date. The task started
     * most recently is picked through a descending sort: with tasks started at 10:00 and 12:00,
     * the 12:00 one wins. The process is reset to RUN with no stop date, close user or close
     * reason, saved, and reported to the BPMN engine before the user picks where to re-run to.
     */
    public void processIntanceToRestart() {
        processInstance = DefaultService.getProcessManagementService().getById(processInstance.getId());

        if (processInstance.getTasks().stream().anyMatch(task -> task.getRealStartDate() != null)) {

            DivisionTask divisionTask = processInstance.getTasks().stream()
                    .filter(task -> task.getRealStartDate() != null)
                    .sorted((first, second) -> second.getRealStartDate().compareTo(first.getRealStartDate()))
                    .findFirst()
                    .orElse(null);

            processInstance.setStopDate(null);
            processInstance.setState(ProcessState.RUN);
            processInstance.setCloseUser(null);
            processInstance.setCloseReason(null);
            ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
            processManagementService.update(processInstance);
            processManagementService.notifyBpmnAboutNewInstance(processInstance);
            // Absolute super users pick any target element from a list of tasks that have a named
            // division, sorted by name. Everyone else only confirms a re-run to the division of
            // the last started task.
            if (masterUser != null && masterUser.isSuperUser() && masterUser.getAbsoluteSuperUser()) {
                ComboBox comboBox = new ComboBox("Элемент до которого пытаться довести процесс");

                List<DivisionTask> divisionTasks = processInstance.getTasks().stream()
                        .filter(task -> task.getDivision() != null)
                        .filter(task -> task.getDivision().getName() != null)
                        .sorted(Comparator.comparing(task -> task.getDivision().getName()))
                        .collect(Collectors.toList());

                comboBox.addItems(divisionTasks);
                comboBox.setNullSelectionAllowed(false);

                Button button = new Button("Подтвердить");

                Window popup = new Window("Выбор элемента",
                        new VerticalLayout(comboBox, button));

                // Two listeners run on one click: the first closes the popup, the second starts
                // the re-run for the value chosen in the combo box.
                button.addClickListener((Button.ClickListener & Serializable) event -> popup.close());

                button.addClickListener((Button.ClickListener & Serializable) event -> proceedToElement(processInstance, (DivisionTask) comboBox.getValue()));

                popup.setModal(true);
                getUI().addWindow(popup);

            } else {
                ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("восстановить.процесс.до.состояния.в.котором.он.был.при.остановке") +
                        ": " + divisionTask.getDivision(),
                        (Button.ClickListener & Serializable) clickEvent -> proceedToElement(processInstance, divisionTask));

                getUI().addWindow(confirmWindow);
            }
        } else {
            Notification.show("Невозможно восстановить процесс у него нет параметра realStartDate в базе данных в таблице DivisionTask",
                    Notification.Type.ERROR_MESSAGE);
        }
    }

    /**
     * Runs the run-to-point procedure on the "taskScheduler" executor, so the UI request returns
     * at once. It receives the process id and the division id of the target task, not the task id,
     * both as strings. An InterruptedException is only logged.
     */
    public void proceedToElement(ProcessInstance processInstance, DivisionTask divisionTask) {
        TaskExecutor taskExecutor = applicationContext.getBean("taskScheduler", TaskExecutor.class);
        RunToPointRestServlet runToPointRestServlet = new RunToPointRestServlet(
                applicationContext.getBean(ProcessInstanceRepository.class),
                applicationContext.getBean(DivisionTaskRepository.class),
                applicationContext.getBean(ProcessTemplateRepository.class),
                applicationContext,
                taskExecutor
        );

        taskExecutor.execute(() -> {
            try {
                runToPointRestServlet.run(Long.toString(processInstance.getId()), Long.toString(divisionTask.getDivision().getId()));
            } catch (InterruptedException e) {
                logger.error("Error during rerun", e);
            }
        });
    }

    /**
     * setStyleName replaces all user styles, so after these two calls the component carries only
     * "backColorYellow".
     */
    private void setStyle(com.vaadin.ui.Component component) {
        component.addStyleName("backColorYellow");
        component.setStyleName("backColorYellow");
    }

    @Override
    public void attach() {
        // The acting user is resolved here and not in the constructor, because the session is only
        // reachable once the view is attached.
        super.attach();
        if (externalMasterUser == null) {
            masterUser = MainView.getMasterUser(getSession());
        } else {
            masterUser = externalMasterUser;
        }
        if (masterUser != null) {
            boolean hasItRole = DefaultService.getMasterUserManagementService().
                    masterUserHasRoleWithType(masterUser, RoleType.IT);
            // Users who are neither absolute super users nor IT-role users lose the BPMN menu and
            // the CAPA button, and the whole view is blocked.
            if (!masterUser.getAbsoluteSuperUser() && !hasItRole) {
                menuCamunda.setVisible(false);
                openCapaPlan.setVisible(false);
                setBlocked(true);
            } else {
                setBlocked(false);

                // Absolute super users also see a label with the process id and the process
                // definition id of the first BPMN engine instance found for it. If the lookup
                // throws, for example on an empty list, the label shows fallback text instead.
                if (masterUser.getAbsoluteSuperUser()) {
                    String camundaProcessId;
                    try{
                        List<org.camunda.bpm.engine.runtime.ProcessInstance> list = BpmnOdgProcessEngine.getInstance().getInstances(processInstance.getId());
                        camundaProcessId = list.get(0).getProcessDefinitionId();
                    }catch (Exception ex){
                        camundaProcessId = "не найден процесс";
                    }

                    final String superAdminLabelValue = String.format("processInstance_Id: %s || camunda_Id: %s",
                            processInstance.getId(), camundaProcessId);
                    this.superAdminInfoLabel = new Label(superAdminLabelValue);
                    this.superAdminInfoLabel.setId("processInstanceSuperAdminInfoLabel");
                    this.mainVerticalLayout.addComponent(superAdminInfoLabel, 0);
                    this.totalSetUpButton.setEnabled(true);
                    // For a stopped process, assignment, delegation and close are disabled even
                    // for an absolute super user.
                    if (processInstance.getState() == ProcessState.STOP) {
                        this.totalSetUpButton.setEnabled(false);
                        this.addDelegate.setEnabled(false);
                        this.close.setEnabled(false);
                    }
                } else {
                    this.totalSetUpButton.setEnabled(false);
                }
                menuCamunda.setVisible(true);
            }
        }

        // The priority permission is checked against the session user, regardless of
        // externalMasterUser.
        MasterUser currentUser = MainView.getMasterUser(getSession());
        boolean userCanChangeProcessPriority = currentUser.getAbsoluteSuperUser() ||
                DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(currentUser, RoleType.PROCESS_PRIORITY);

        ComboBox priorityComboBox = new ComboBox();
        priorityComboBox.setCaption("Приоритет процесса");
        priorityComboBox.addItems(ProcessPriority.values());
        priorityComboBox.setEnabled(userCanChangeProcessPriority);

        // The initial value is set before the change listener is added, so showing the current
        // priority does not trigger a save.
        if (processInstance != null && processInstance.getProcessPriority() != null) {
            priorityComboBox.setValue(processInstance.getProcessPriority());
        }

        priorityComboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                    ProcessPriority value = (ProcessPriority) valueChangeEvent.getProperty().getValue();
                    // A cleared selection (null) is ignored, so the stored priority is never set
                    // back to null from here.
                    if (value != null) {
                        processInstance.setProcessPriority(value);
                        DefaultService.getProcessManagementService().update(processInstance);
                    }
                }
        );

        buttonsLayout.addComponent(priorityComboBox);
        drawTasks();
    }

    /**
     * Fills the active-task grid with tasks that are runnable, not complete and not of type
     * MULTIPLE_TASK_VIEW, each shown with its division name and the comma-joined names of its
     * accessed users. CAPA entries in state APPROVED or WAITFORCOMPLETE are appended to the same
     * list. For absolute super users it also shows or hides the CAPA button.
     */
    public void drawTasks() {
        if (processInstance != null) {
            if (masterUser.getAbsoluteSuperUser()) {
                boolean noCapas = DefaultService.getProcessManagementService().findCapaByProcessInstance(processInstance)
                        .stream()
                        .filter(capa -> capa.getProcessInstance() != null)
                        .collect(Collectors.toList())
                        .isEmpty();
                if (noCapas) {
                    this.openCapaPlan.setVisible(false);
                } else {
                    this.openCapaPlan.setVisible(true);
                }
            }
            List<CapaAndDivisionTaskWrapper> taskList =
                    processInstance.getTasks().stream()
                            .filter(DivisionTask::getCanBeRun)
                            .filter(task -> !task.isComplete()) //убираем которые выполнены
                            .filter(task -> task.getDivision().getDivisionType() != DivisionType.MULTIPLE_TASK_VIEW)//убираем которые задачи просмотра
                            .map(task -> new CapaAndDivisionTaskWrapper(task.getDivision().getName(),
                                    task, task.getAccessedUsers().stream()
                                    .map(FieldUser::getName)
                                    .collect(Collectors.joining(", "))))
                            .collect(Collectors.toList());

            // CAPA rows pass through a Set, so wrappers equal by their own equals are added once.
            // If loading them fails, the error is logged and the grid shows only the division
            // tasks.
            try {
                taskList.addAll(
                        getCapaListByProcessInstance(processInstance).stream()
                                .map(capa -> new CapaAndDivisionTaskWrapper(capa.getDescription(),
                                        capa, capa.getResponsibleUserForDev().toString()))
                                .collect(Collectors.toSet()));
            } catch (Exception ex) {

                logger.error("Ошибка при отображении действий в списке активных задач", ex);
            }

            if (processInstance.getState() == ProcessState.STOP) {
                currentUsersGrid.setVisible(false);
            }
            currentUsersGrid.setHeaderVisible(true);
            // Old columns are removed before the new container is set, so drawing again does not
            // keep stale columns.
            currentUsersGrid.removeAllColumns();
            BeanItemContainer<CapaAndDivisionTaskWrapper> container = new BeanItemContainer<>(CapaAndDivisionTaskWrapper.class, taskList);
            currentUsersGrid.setContainerDataSource(container);

            currentUsersGrid.setColumns("description", "users", "assignationDate", "realStartDate");

            currentUsersGrid.getColumn("description").setHeaderCaption("Задача");
            currentUsersGrid.getColumn("users").setHeaderCaption("Пользователи");
            currentUsersGrid.getColumn("realStartDate").setHeaderCaption("Дата открытия пользователем задачи");
            currentUsersGrid.getColumn("assignationDate").setHeaderCaption("Дата активации задачи");

            currentUsersGrid.setColumnOrder("description", "users", "assignationDate", "realStartDate");

            // Each row is given 60px, plus half a row of extra space: 3 rows give 60 × 3.5 =
            // 210px, and an empty grid gets 30px.
            currentUsersGrid.setHeight((50 + 10f) * (taskList.size() + 0.5f), Sizeable.Unit.PIXELS);

            currentUsersGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
                if (event.isDoubleClick()) {
                }
            });
        }
    }

    /**
     * Loads the CAPA entries linked to the process and keeps only APPROVED or WAITFORCOMPLETE
     * ones, with duplicates removed by equals.
     */
    public List<Capa> getCapaListByProcessInstance(ProcessInstance processInstance) {
        List<Capa> capaList = DefaultService.getProcessManagementService()
                .findCapaByProcessInstance(processInstance);
        capaList = capaList.stream()
                .filter(capa -> capa.getCapaState() != null)
                .filter(capa -> capa.getCapaState() == CapaState.APPROVED ||
                        capa.getCapaState() == CapaState.WAITFORCOMPLETE)
                .distinct()
                .collect(Collectors.toList());

        return capaList;
    }

    /**
     * The click handler reads this.processInstance and this.masterUser when it runs, so it uses
     * the current values rather than those at registration.
     */
    private void extendPrintButton() {
        this.reportPrintButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ProcessInstanceReportButton r = new ProcessInstanceReportButton(this.processInstance, this.masterUser);
            r.showReportsWindow();
        });
    }

    /**
     * Sets the flag that drawDivisionTaskInWindow reads later and switches the assignment,
     * delegate and Gantt controls on or off, together with their menu items. Diagram, linked
     * documents and close are not affected here.
     */
    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
        this.totalSetUpButton.setEnabled(!blocked);
        this.defaultUserSetUp.setEnabled(!blocked);
        this.addDelegate.setEnabled(!blocked);
        this.menuMultipleAssignment.setEnabled(!blocked);
        this.menuDelegate.setEnabled(!blocked);
        this.ganntt.setEnabled(!blocked);
        this.menuGantt.setEnabled(!blocked);
    }



    /**
     * The confirmation channel is looked up by bean name. A null context leaves the previous
     * channel unchanged.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        if (applicationContext != null) {
            taskNeedYourConfirmationChannel =
                    applicationContext.getBean("taskNeedYourConfirmationChannel",
                            MessageChannel.class);
        }
    }

    /**
     * Holds a report, either a String or a JasperReportContainer, together with its runtime class.
     * Equality and hashing use only the report's toString, so the type field plays no part in
     * them.
     */
    public static class RepWrapper {
        public final Object report;
        public final Class type;

        private RepWrapper(Object report, Class type) {
            this.report = report;
            this.type = type;
        }

        public RepWrapper(String report) {
            this(report, report.getClass());
        }

        public RepWrapper(JasperReportContainer jasperReportContainer) {
            this(jasperReportContainer, jasperReportContainer.getClass());
        }

        @Override
        public String toString() {
            return report.toString();
        }


        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RepWrapper that = (RepWrapper) o;

            // Two wrappers whose reports print the same text are equal, even when one wraps a
            // String and the other a report container.
            return Objects.equals(report.toString(), that.report.toString());
        }
    }

}
