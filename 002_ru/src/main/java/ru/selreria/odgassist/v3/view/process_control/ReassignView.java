/*
 * Screen on which a manager moves the work of their subordinates to other subordinates. On first
 * attach it loads the subordinates of the current master user. It fills one grid with their open
 * division tasks and approved actions, and a second grid with the subordinates themselves. A
 * confirmed click on the button applies the chosen rows to the chosen users, saves the changes
 * with history and audit records, and rebuilds the work grid from the services. The two grids, the
 * user list and the current user are fields shared by every step, so the reassign logic reads the
 * grids' live selections.
 */
package ru.selreria.odgassist.v3.view.process_control;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Page;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;
import ru.selreria.odgassist.v3.entity_wrapper.CapaAndDivisionTaskWrapper;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * Vaadin view registered under NAME and scoped to one UI, so each UI instance keeps its own grids
 * and its own "attached" flag.
 */
@SpringView(name = ReassignView.NAME)
@UIScope
@SpringComponent
public class ReassignView extends VerticalLayout implements View {
    private static final Logger logger = LoggerFactory.getLogger(ReassignView.class);

    public static final String NAME = "reassignView";

    /**
     * Used only to persist changed actions (Capa) once their responsible user is replaced.
     */
    private CapaService capaService;

    //Все Задачи и действия
    private Grid tasksAndActionsGrid = new SettingsStoringGrid("Все задачи и действия подчиненных");
    //Подчиненные
    private SettingsStoringGrid controllableUsers = new SettingsStoringGrid("Подчиненные");

    /**
     * Left side holds the tasks-and-actions grid and right side the subordinate list, so work and
     * target users are picked side by side.
     */
    private HorizontalSplitPanel horizontalSplitPanel = new HorizontalSplitPanel();

    /**
     * Either injected through setCurrentUser before the first attach or taken from the session in
     * prepareView; the audit text and the master-user field of each audit record use it.
     */
    private MasterUser currentUser;

    /**
     * Subordinates loaded once in prepareView; both the user grid and every rebuild of the work
     * grid iterate over this same list, so it is not refreshed after a reassignment.
     */
    private List<FieldUser> fieldUsers;

    private final Button reassignButton = new Button(I18nSupport.i18n_str("назначить"));

    /**
     * Guards against building the layout twice, because Vaadin calls attach again whenever the
     * view is re-added to a UI.
     */
    private boolean attached = false;

    @Autowired
    public ReassignView(CapaService capaService) {
        this.capaService = capaService;
    }

    @Override
    public void attach() {
        super.attach();
        // The first attach builds the view; later attaches reuse the existing components.
        if (!attached)
            prepareView();
    }

    /**
     * Must be called before the first attach to take effect, since prepareView reads the session
     * user only when this field is still null.
     */
    public void setCurrentUser(MasterUser currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Builds the whole screen. The user list must be loaded before either grid is prepared,
     * because both grids read fieldUsers. Any exception replaces the content with a "no data"
     * label and is logged.
     */
    private void prepareView() {
        try {
            // Set before the work that can fail, so a failed build is not retried on later
            // attaches and the error label stays.
            attached = true;
            //Тут мы получаем список пользователей, которые подчиняются текущему пользователю
            if (currentUser == null)
                currentUser = MainView.getMasterUser(getSession());
            // Everything shown on this screen is derived from this list; an empty list gives two
            // empty grids rather than an error.
            fieldUsers = DefaultService.getFieldUserManagementService().getControllableUsers(currentUser);

            // Work grid first, then users; each also installs its own GridFilter header.
            prepareTasksAndActionsGrid();
            prepareControllableUsers();

            // The split panel is added with setSizeFull and an expand ratio of 1 (below) so it
            // takes all height except the full-width button row.
            horizontalSplitPanel.setFirstComponent(tasksAndActionsGrid);
            horizontalSplitPanel.setSecondComponent(controllableUsers);
            horizontalSplitPanel.setSizeFull();

            addComponent(horizontalSplitPanel);

            addComponent(reassignButton);
            setSpacing(true);
            reassignButton.setWidth("100%");
            reassignButton.setId("reassignButton");
            reassignButton.setStyleName("primary");
            // Serializable intersection casts let the lambdas be stored in the serializable Vaadin
            // session.
            reassignButton.addClickListener(
                    (Button.ClickListener & Serializable) clickEvent -> {
                        // Reassignment runs only from the OK listener of a modal confirmation;
                        // cancel does nothing and leaves both selections intact.
                        Window confirmWindow = new ConfirmWindow("Подтвердите операцию",
                                (Button.ClickListener & Serializable) okClickEvent -> {
                                    // After saving, the work grid is rebuilt so its "users" column
                                    // and the approved-action list show the new state; the user
                                    // grid is left unchanged.
                                    performReassign();
                                    //Пересчитываем в связи с возможным изменением
                                    prepareTasksAndActionsGrid();
                                },
                                (Button.ClickListener & Serializable) cancelClickEvent -> {
                                });
                        confirmWindow.center();
                        confirmWindow.setModal(true);
                        getUI().addWindow(confirmWindow);
                    });
            // Gives the split panel all spare vertical space; the button keeps its natural height.
            setExpandRatio(horizontalSplitPanel, 1.0f);
        } catch (Exception exception) {
            // Failure during layout is logged with the exception, and the user sees only the
            // translated "no data" label.
            logger.error("Ошибка при отрисовки формы переназначения пользователей", exception);
            addComponent(new Label(I18nSupport.i18n_str("нет.данных.для.отображения")));
        }
    }

    /**
     * Applies the current selections. Selected division tasks get every selected user added to
     * their accessed users. Selected actions get a new responsible user only when exactly one user
     * is chosen. Example: 2 users with 2 tasks and 1 action selected adds both users to both
     * tasks, leaves the action untouched and shows the notice.
     */
    private void performReassign() {
        //Проверка на то, чтобы действия можно было переназначить только одному пользователю
        List<FieldUser> selectedUsers = new ArrayList<>();
        // The user grid is backed by a FieldUser container, so each selected row object is the
        // bean itself.
        for (Object fieldUser : controllableUsers.getSelectedRows())
            selectedUsers.add((FieldUser) fieldUser);

        // No target user means nothing is changed at all, even if work rows are selected.
        if (selectedUsers.isEmpty()) {
            Notification.show("Не выбран пользователь(ли)");
            return;
        }

        // Shown before any saving; with several users only tasks are processed below, because the
        // action branch needs exactly one user.
        if (selectedUsers.size() > 1) {
            Notification notif = new Notification("Назначение прошло успешно только для \"Задач\", так как было выбрано несколько пользователей.<br>" +
                    " <p>" +
                    " На \"Действия\" может быть назначен только один исполнитель.",
                    Notification.Type.HUMANIZED_MESSAGE);
            // HTML is enabled so the <br> and <p> in the text render as line breaks; the notice
            // closes after 3 seconds.
            notif.setDelayMsec(3000);
            notif.setHtmlContentAllowed(true);
            notif.show(Page.getCurrent());
        }

        // Rows from the work grid wrap either a DivisionTask or a Capa; this pass keeps only the
        // tasks.
        List<DivisionTask> selectedTasks = new ArrayList<>();
        for (Object wrapper : tasksAndActionsGrid.getSelectedRows()) {
            CapaAndDivisionTaskWrapper capaAndDivisionTaskWrapper =
                    (CapaAndDivisionTaskWrapper) wrapper;

            Object wrapperObject = capaAndDivisionTaskWrapper.getObject();

            if (wrapperObject instanceof DivisionTask)
                selectedTasks.add((DivisionTask) wrapperObject);
        }

        for (DivisionTask task : selectedTasks) {
            // Users are added to the existing accessed set, not substituted, so the previous
            // performers keep access to the task.
            task.getAccessedUsers().addAll(selectedUsers);

            // The task is saved before the history is written, so the history and audit text use
            // the updated accessed-user list.
            DefaultService.getResultManagementService().save(task);

            //Сохраняем историю
            DivisionTaskAssignationHistory history = new DivisionTaskAssignationHistory();
            history.setDivisionTask(task);
            // The history stores the full accessed-user list after the addition, not just the
            // newly added users.
            history.setAssignedUsersString(task.getAccessedUsers().toString());
            DefaultService.getProcessManagementService().addAssignationHistory(history);

            // Audit record of type EDIT linked to the task, with text naming the acting user, the
            // task, its process and all performers joined by ", ".
            AuditTrail divisionTaskReassignTrail = new AuditTrail();
            divisionTaskReassignTrail.setOperationType(AuditTrailOperationType.EDIT);
            divisionTaskReassignTrail.setDivisionTask(task);
            String operation = String.format("Пользователем %s было изменено назначение на задачу %s из процесса %s назначены пользователи %s",
                    currentUser, task, task.getProcess(), task.getAccessedUsers().stream().
                            map(FieldUser::toString).collect(Collectors.joining(", ")));
            divisionTaskReassignTrail.setOperation(operation);
            // Audit records store the acting master user as its toString text, not as a reference.
            divisionTaskReassignTrail.setMasterUser(currentUser.toString());
            DefaultService.getAuditTrailService().save(divisionTaskReassignTrail);
        }

        // Actions have a single responsible user, so they are reassigned only in this one-user
        // case.
        if (selectedUsers.size() == 1) {
            List<Capa> selectedActions = new ArrayList<>();
            for (Object wrapper : tasksAndActionsGrid.getSelectedRows()) {
                CapaAndDivisionTaskWrapper capaAndDivisionTaskWrapper =
                        (CapaAndDivisionTaskWrapper) wrapper;

                Object wrapperObject = capaAndDivisionTaskWrapper.getObject();

                if (wrapperObject instanceof Capa)
                    selectedActions.add((Capa) wrapperObject);
            }

            //Тут один пользователь, так как больше не доходит (см. выше)
            FieldUser accessedUser = selectedUsers.get(0);
            // The chosen subordinate is mapped to its master user and then to the UserForDev that
            // the deviation module uses as the responsible party.
            MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(accessedUser);
            UserForDev userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);
            for (Capa capa : selectedActions) {
                // Replaces the previous responsible user outright, unlike tasks, where users are
                // added.
                capa.setResponsibleUserForDev(userForDev);


                // Saved through the deviation CapaService rather than DefaultService. Each action
                // then gets its own EDIT audit record, which, unlike the task records, sets no
                // link to a division task.
                capaService.updateCapa(capa);

                AuditTrail capaTaskReassignTrail = new AuditTrail();
                capaTaskReassignTrail.setOperationType(AuditTrailOperationType.EDIT);
                String operation = String.format("Пользователем %s было изменено назначение на действие %s назначен пользователь %s",
                        currentUser, capa, capa.getResponsibleUserForDev().toString());
                capaTaskReassignTrail.setOperation(operation);
                capaTaskReassignTrail.setMasterUser(currentUser.toString());
                DefaultService.getAuditTrailService().save(capaTaskReassignTrail);
            }
        }
    }

    /**
     * Fills the right-hand grid with the loaded subordinates. MULTI selection allows several
     * target users, which controls the task and action behaviour in performReassign.
     */
    private void prepareControllableUsers() {
        //Подчиненные
        controllableUsers.setId("controllableUsers");
        BeanItemContainer<FieldUser> container = new BeanItemContainer<>(FieldUser.class, fieldUsers);
        controllableUsers.setContainerDataSource(container);
        controllableUsers.setSelectionMode(Grid.SelectionMode.MULTI);
        controllableUsers.setSizeFull();
        // Only the user's name is shown; other bean properties become no columns.
        controllableUsers.setColumns("name");
        controllableUsers.getColumn("name").setHeaderCaption("Пользователь");

        // Adds a filter header row for this grid's container.
        GridFilter filter = new GridFilter(controllableUsers, container);
        filter.fillingGrid();
    }

    /**
     * Rebuilds the left-hand grid from the services on every call, for the first build and after
     * each reassignment. The filter header row is dropped first and a new GridFilter adds it back
     * at the end, so repeated calls do not pile up filter rows.
     */
    private void prepareTasksAndActionsGrid() {
        //Все Задачи и действия
        tasksAndActionsGrid.setId("tasksAndActionsGrid");
        // Clearing the columns before setContainerDataSource lets the new container define a fresh
        // column set.
        tasksAndActionsGrid.removeAllColumns();
        // More than one header row means a filter row from an earlier build is present at index 1.
        boolean mainGridIsEmpty =
                tasksAndActionsGrid.getHeaderRowCount() > 1;

        if (mainGridIsEmpty) {
            //Сбросим строку фильтров,
            //чтобы можно было передать грид на обработку
            tasksAndActionsGrid.removeHeaderRow(1);
        }

        // Tasks and actions are gathered separately and appended tasks-first, so all tasks come
        // before all actions in the grid.
        List<CapaAndDivisionTaskWrapper> tasks = new ArrayList<>();
        List<CapaAndDivisionTaskWrapper> actions = new ArrayList<>();
        // A task shared by several subordinates is gathered once per subordinate and so can appear
        // more than once.
        for (FieldUser accessedUser : fieldUsers) {
            fillTasksList(tasks, accessedUser);
            fillActionsList(actions, accessedUser);
        }

        List<CapaAndDivisionTaskWrapper> tasksAndActions = new ArrayList<>();
        tasksAndActions.addAll(tasks);
        tasksAndActions.addAll(actions);

        // Both kinds share the wrapper type, so one bean container serves the mixed list.
        BeanItemContainer<CapaAndDivisionTaskWrapper> container = new BeanItemContainer<>(CapaAndDivisionTaskWrapper.class, tasksAndActions);
        tasksAndActionsGrid.setContainerDataSource(container);
        tasksAndActionsGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        tasksAndActionsGrid.setSizeFull();

        // Only these wrapper properties are kept as columns, in this order.
        tasksAndActionsGrid.setColumns("users", "realStartDate", "processTemplate", "description", "batchNumber");

        // Russian header captions keyed by the wrapper property name.
        Map<String, String> translate = new HashMap<>();
        translate.put("processTemplate", "Шаблон процесса");
        translate.put("batchNumber", "Идентификатор");
        translate.put("description", "Описание");
        translate.put("realStartDate", "Дата открытия пользователем задачи");

        translate.put("users", "Исполнитель(ли)");

        // Columns found in the map get a translated header; any column without an entry is hidden.
        tasksAndActionsGrid.getColumns().forEach(it -> {
            String colHeader = it.getPropertyId().toString();
            if (translate.keySet().contains(colHeader))
                it.setHeaderCaption(translate.get(colHeader));
            else
                it.setHidden(true);
        });

        // New filter row over the new container, replacing the one removed above.
        GridFilter filter = new GridFilter(tasksAndActionsGrid, container);
        filter.fillingGrid();
    }

    /**
     * Adds one wrapper per open division task of the given user. Tasks whose division has type
     * MULTIPLE_TASK_VIEW are left out. The division name is the label, and the task's accessed
     * users' names, joined by ", ", fill the "users" column.
     */
    private void fillTasksList(List<CapaAndDivisionTaskWrapper> tasks, FieldUser accessedUser) {
        List<DivisionTask> userOpenedDivisionTasks =
                DefaultService.getProcessManagementService().getUserOpenedDivisionTasks(accessedUser).
                        stream().
                        filter(divisionTask -> divisionTask.getDivision().getDivisionType()
                                != DivisionType.MULTIPLE_TASK_VIEW).
                        collect(Collectors.toList());


        // The users text is computed now, so it reflects the performers at grid build time.
        List<CapaAndDivisionTaskWrapper> collect = userOpenedDivisionTasks.stream().
                map(divisionTask -> new CapaAndDivisionTaskWrapper(divisionTask.getDivision().getName(),
                        divisionTask, divisionTask.getAccessedUsers().stream().
                        map(FieldUser::getName).collect(Collectors.joining(", ")))
                ).collect(Collectors.toList());

        tasks.addAll(collect);
    }

    /**
     * Adds the user's actions that are approved and pass isFirstSave. The user is looked up
     * through their master user and UserForDev, the same mapping performReassign uses when it
     * assigns actions.
     */
    private void fillActionsList(List<CapaAndDivisionTaskWrapper> actions, FieldUser accessedUser) {
        //Действия
        MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(accessedUser);
        UserForDev userForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);

        // The null check is followed by an equality test with APPROVED, so only approved actions
        // remain. distinct then drops repeated entries for this one user, using Capa equality.
        List<Capa> userForDevActions = DefaultService.getProcessManagementService().
                findCapaByResposibleUserForDev(userForDev).
                stream().
                filter(capa -> capa.getCapaState() != null).
                filter(capa -> capa.getCapaState() == CapaState.APPROVED).
                filter(Capa::isFirstSave).
                distinct().
                collect(Collectors.toList());

        // The action description serves as the label and the responsible user's toString as the
        // "users" text.
        List<CapaAndDivisionTaskWrapper> collect = userForDevActions.stream().
                map(capa -> new CapaAndDivisionTaskWrapper(capa.getDescription(),
                        capa, capa.getResponsibleUserForDev().toString())).
                collect(Collectors.toList());

        actions.addAll(collect);
    }

    /**
     * No per-navigation work; all setup happens once in attach.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    /**
     * Returns the fixed Russian caption "Tasks and actions of all subordinates".
     */
    @Override
    public String toString() {
        return "Задачи и действия всех подчиненных";
    }
}
