/*
 * Shows a modal Vaadin window where field users are ticked in a multi-select grid and work is
 * delegated to them. DIVISION_TASK and RESOURCE_PROCESS_ASSIGNATION modes rewrite the accessed
 * users of one division task, and optionally of an info block or a last-clicked task, through
 * clickOnApplyButton. GLOBAL mode asks for confirmation, then replaces the delegate set of the
 * master user's accessed user. In blocking mode it also moves that user's division tasks and open
 * CAPAs to the delegate. The grid reads a BeanItemContainer wrapped so that role and subrole
 * columns are computed per row; a role combo box swaps in a filtered container, and header text
 * fields add string filters. The four setters are read only when Apply is clicked, so they must be
 * called before the window is used.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.Page;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.test_annotations.UrsElement;
import ru.selreria.test_annotations.UrsType;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

@UrsElement(
        description = "Окно делегирования :Таблица с пользователями, кнопка Применить. По нажатию на кнопку появляется окно с подтверждением. Факт подтверждения - является на жатие на кнопку ОК",
        ursType = UrsType.LOGIC
)
public class DelegateDivisionTaskWindow extends Window {

    private static final Logger logger = LoggerFactory.getLogger(DelegateDivisionTaskWindow.class);

    /**
     * Whose accessed user's delegates are replaced in GLOBAL mode. In the task modes, only tasks
     * that already contain this accessed user are edited.
     */
    private final MasterUser masterUser;
    /**
     * Task edited in the task modes. After a successful apply it is replaced by a copy freshly
     * loaded from the process service.
     */
    private DivisionTask divisionTask;
    /**
     * When ticked, users who are not selected are removed from the edited tasks before the
     * selected ones are added. Hidden in GLOBAL mode.
     */
    private final CheckBox setOnlySelectedCheckBox;
    /**
     * Second task edited next to divisionTask, but only when it already contains the master user's
     * accessed user.
     */
    private DivisionTask infoBlock;
    /**
     * Used only to look up MessageObtainer after saving; null skips that messaging.
     */
    private ApplicationContext applicationContext;
    /**
     * Disabled after a task-mode apply, when set.
     */
    private Component componentToBlock;
    /**
     * Set through seOriginallyClickedElement. When it is non-null, divisionTask itself is no
     * longer edited; this task is edited instead if it differs from divisionTask and contains the
     * accessed user.
     */
    private DivisionTask lastClickedDivisionTask;


    /**
     * GLOBAL mode with lock passed on as blockingUser. True requires exactly one selected user and
     * also transfers the user's tasks and CAPAs.
     */
    public DelegateDivisionTaskWindow(MasterUser masterUser, Boolean lock) {
        this(masterUser, null, DelegationStatus.GLOBAL, lock);
    }

    /**
     * Task mode for one division task, never blocking.
     */
    public DelegateDivisionTaskWindow(MasterUser masterUser, DivisionTask divisionTask) {
        this(masterUser, divisionTask, DelegationStatus.DIVISION_TASK, false);
    }

    /**
     * Plain GLOBAL delegation: any number of users, no task transfer.
     */
    public DelegateDivisionTaskWindow(MasterUser masterUser) {
        this(masterUser, null, DelegationStatus.GLOBAL, false);
    }

    /**
     * blockingUser is unboxed in if-tests and lambdas, so it must not be null. The steps run in
     * order: build the layout, choose the user list, wire Apply for the mode, preselect rows, then
     * add the header filters.
     */
    public DelegateDivisionTaskWindow(MasterUser masterUser, DivisionTask divisionTask, DelegationStatus delegationStatus, Boolean blockingUser) {
        super("Выбор пользователя");
        this.masterUser = masterUser;
        this.divisionTask = divisionTask;

        setModal(true);
        setWidth("500px");


        Grid content = new Grid();
        content.setId("reassignGrid");
        content.setSizeFull();

        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);


        Button acceptButton = new Button("Применить");
        acceptButton.setWidth("100%");

        setOnlySelectedCheckBox = new CheckBox("Оставить только выбранных исполнителей");
        setOnlySelectedCheckBox.setValue(true);


        // Shown only in blocking mode.
        Label infoForUserLock = new Label(I18nSupport.i18n_str("выберите.пользователя.для.делегирования."));
        infoForUserLock.setVisible(blockingUser);

        ComboBox rolesFilter = new ComboBox("Фильтр по роли");
        rolesFilter.setWidth("100%");

        verticalLayout.addComponent(infoForUserLock);
        verticalLayout.addComponent(rolesFilter);

        verticalLayout.addComponent(setOnlySelectedCheckBox);
        verticalLayout.addComponent(content);
        verticalLayout.addComponent(acceptButton);

        setContent(verticalLayout);

        if (blockingUser) {
            setCaption("Выбор пользователей для долгосрочного делегирования");
        }

        // This list feeds both the initial grid container and every role-filter result.
        List<FieldUser> controllableUsers;
        // Resource mode offers the accessed field users of non-blocked LIMS_EMPLOYEE master users.
        // Master users with no accessed user are dropped by the nonNull filter.
        if( delegationStatus == DelegationStatus.RESOURCE_PROCESS_ASSIGNATION) {
            controllableUsers = DefaultService.getMasterUserManagementService().findMasterUserByRoleType(RoleType.LIMS_EMPLOYEE)
                    .stream().filter(mu -> !mu.isBlocked()).map(MasterUser::getAccessedUser).filter(Objects::nonNull).collect(Collectors.toList());
        } else if(blockingUser){
            // Blocking mode offers every non-blocked field user, not just the controllable ones.
            controllableUsers = DefaultService.getFieldUserManagementService().getUsers().stream()
                    .filter(fieldUser -> !fieldUser.isBlocked()).collect(Collectors.toList());
        } else {
            // Otherwise the users the master user controls are offered. The master user's own
            // field user is appended when absent so it can stay among the selected users; the
            // returned list must therefore accept add.
            controllableUsers = DefaultService.getFieldUserManagementService().getControllableUsers(masterUser);

            if(null != masterUser) {
                FieldUser fu = masterUser.getAccessedUser();

                if(!controllableUsers.contains(fu)) {
                    controllableUsers.add(fu);
                }
            }
        }

        // MULTI mode is required by getSelectedRows below and by the MultiSelectionModel cast in
        // the preselection step.
        content.setSelectionMode(Grid.SelectionMode.MULTI);

        // role and subroles are not read from FieldUser; they are generated properties added in
        // createGeneratedPropertyContainer.
        content.setColumns("name", "role", "subroles");

        content.getColumn("name").setHeaderCaption("Имя");
        content.getColumn("role").setHeaderCaption("Роль");
        content.getColumn("subroles").setHeaderCaption("Подроли");

        // Holds every master user role as the choices of the role filter.
        BeanItemContainer masterUserRoleBeanItemContainer =
                new BeanItemContainer<MasterUserRole>(MasterUserRole.class);

        masterUserRoleBeanItemContainer
                .addAll(DefaultService.getMasterUserManagementService().getMasterUserRoles() );
        rolesFilter.setContainerDataSource(masterUserRoleBeanItemContainer);

        // Each choice builds a new container from controllableUsers through
        // findFiledUsersByMasterUserRole; clearing the box (null) restores the full list. The
        // intersection cast makes the lambda serializable with the Vaadin session.
        rolesFilter.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            MasterUserRole selectedMasterUserRole = (MasterUserRole) valueChangeEvent.getProperty().getValue();

            List<FieldUser> values = findFiledUsersByMasterUserRole(controllableUsers, selectedMasterUserRole);

            BeanItemContainer<FieldUser> container1 = new BeanItemContainer(FieldUser.class, values);
            content.setContainerDataSource(createGeneratedPropertyContainer(container1));

        });

        // The header text filters further down act on this container instance.
        BeanItemContainer<FieldUser> container =
                new BeanItemContainer(FieldUser.class, controllableUsers);

        content.setContainerDataSource(createGeneratedPropertyContainer(container));

        // Preselects the non-blocked existing delegates. The containsId check skips delegates that
        // are not rows in this grid; any other exception is logged per delegate and the loop goes
        // on.
        if(masterUser != null && masterUser.getAccessedUser() != null && !masterUser.getAccessedUser().getDelegates().isEmpty()){
            masterUser.getAccessedUser().getDelegates().stream().filter(a -> !a.isBlocked()).forEach(c -> {
                try {
                    if(content.getContainerDataSource().containsId(c)) {
                        content.select(c);
                    }
                } catch (Exception ex) {
                    logger.error(DelegateDivisionTaskWindow.class.getName() + "", ex);
                }
            });
        }


        if(delegationStatus == DelegationStatus.DIVISION_TASK || delegationStatus == DelegationStatus.RESOURCE_PROCESS_ASSIGNATION) {
            // Runs clickOnApplyButton, then notifies, disables componentToBlock, records history
            // and closes. These steps also run when clickOnApplyButton caught an error internally.
            acceptButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                clickOnApplyButton(content);

                Notification mes =
                        new Notification("Успешно делегировано, выберите задачу снова",
                                Notification.Type.HUMANIZED_MESSAGE);
                // The notification stays for 3000 ms, three seconds.
                mes.setDelayMsec(3000);
                mes.show(getUI().getPage());

                if(componentToBlock != null){
                    componentToBlock.setEnabled(false);
                }

                // Here divisionTask is the constructor parameter, not the field that
                // clickOnApplyButton reloads. The history string is therefore the toString of the
                // in-memory set it edited, and it is written only when that set was given.
                if(divisionTask != null) {
                    DivisionTaskAssignationHistory history = new DivisionTaskAssignationHistory();
                    history.setDivisionTask(divisionTask);
                    history.setAssignedUsersString(divisionTask.getAccessedUsers().toString());
                    DefaultService.getProcessManagementService().addAssignationHistory(history);
                }
                close();
            });

        } else {
            // GLOBAL delegation replaces the whole delegate set, so the prune option does not
            // apply.
            setOnlySelectedCheckBox.setVisible(false);
            acceptButton.addClickListener((Button.ClickListener & Serializable) ci -> {

                // Blocking mode demands exactly one row. Zero rows shows a default notification;
                // more than one shows a notification with delay -1, which stays until the user
                // clicks it.
                if (blockingUser) {
                    if (content.getSelectedRows().size() == 0) {
                        Notification.show("Выберите пользователя для делегирования");
                        return;
                    } else if(content.getSelectedRows().size() != 1) {
                        Notification notification = new Notification("Выберите пользователя для делегирования");
                        notification.setDelayMsec(-1);
                        notification.show(Page.getCurrent());
                        return;
                    }
                }

                // With no masterUser the click does nothing and the window stays open. Because
                // both sides are HashSets, order is ignored: delegates {A, B} and selection [B, A]
                // are equal, so the window just closes.
                if (masterUser != null) {
                    // The confirmation appears only when the ticked rows differ from the current
                    // delegates; the same users close the window without saving.
                    if (!new HashSet<Object>(masterUser.getAccessedUser().getDelegates()).equals(new HashSet<Object>(content.getSelectedRows()))) {

                        // Nothing is stored until this confirmation's button handler runs, and
                        // this window closes only from inside it.
                        ConfirmWindow confirmWindow = new ConfirmWindow("Все новые задачи будут поступать этим пользователям " +
                                "Настройки будут сброшены при следующем входе в систему. " + "Сохранить?",
                                (Button.ClickListener & Serializable) click -> {

                                    FieldUser accessUser = masterUser.getAccessedUser();

                                    // The delegate set is replaced by a new set before the
                                    // selection is added, so unticked users are dropped. For
                                    // example, old delegates {A, B} and selection {B, C} become
                                    // {B, C}.
                                    accessUser.setDelegates(new HashSet<>());
                                for(Object o : content.getSelectedRows() ){
                                    accessUser.getDelegates().add((FieldUser) o);
                                }

                                    // The user is saved before the notification service is called,
                                    // so it receives the stored delegate set.
                                    DefaultService.getFieldUserManagementService().saveUser(accessUser);

                                    DefaultService.getNotificationService().delegateGlobal(masterUser, accessUser.getDelegates());
                                // processActiveTasks reads the delegates just set, so it must stay
                                // after setDelegates. The single selected row is the CAPA
                                // recipient, and blocking mode has already guaranteed there is
                                // exactly one.
                                if (blockingUser) {
                                    processActiveTasks(accessUser);
                                    //Процесс передачи открытых процессных ОК, СПП и тд главным пользователям
                                    try {
                                        FieldUser fieldUserToDelegate = (FieldUser) content.getSelectedRows().stream().findFirst().orElse(null);
                                        processActions(masterUser, fieldUserToDelegate);
                                    } catch (Exception exception) {
                                        logger.error("");
                                    }
                                }

                                // Records one EDIT audit entry per confirmed change. Its text
                                // differs between blocking and plain delegation and lists the new
                                // delegates.
                                AuditTrail auditTrail = new AuditTrail();
                                auditTrail.setOperationType(AuditTrailOperationType.EDIT);

                                String operation;
                                if (blockingUser) {
                                    operation = String.format("Блокирование пользователя, %s его задачи назначены на %s",
                                            masterUser, accessUser.getDelegates());
                                } else {
                                    operation = String.format("Делегирование задач пользователя, %s его новые задачи назначены на %s",
                                            masterUser, accessUser.getDelegates());
                                }

                                // The text names the session's user from MainView.getMasterUser,
                                // while the link points at the master user whose delegates
                                // changed.
                                auditTrail.setMasterUser(MainView.getMasterUser(getSession()).toString());
                                auditTrail.setMasterUserLink(masterUser);
                                auditTrail.setOperation(operation);

                                DefaultService.getAuditTrailService().save(auditTrail);

                                close();
                            });

                            getUI().addWindow(confirmWindow);
                        } else {
                            close();
                        }
                    }
                });
        }

        // In task mode the task's current accessed users are preselected. An exception here, such
        // as one raised for a user who is not a grid row, is logged and the window still opens.
        try {
            if (divisionTask != null) {
                Grid.MultiSelectionModel selection = (Grid.MultiSelectionModel) content.getSelectionModel();
                selection.setSelected(divisionTask.getAccessedUsers());
                setOnlySelectedCheckBox.setValue(true);
            }
        }catch (Exception ex){
            logger.error("Ошибка при создании окна делегирования", ex);
        }

        // Adds a second header row with a text field in every column that has a header cell.
        // Properties without a column give a null cell and are skipped.
        Grid.HeaderRow filterRow = content.appendHeaderRow();

        for (Object pid : content.getContainerDataSource().getContainerPropertyIds()) {
            Grid.HeaderCell cell = filterRow.getCell(pid);
            if (cell == null) {
                continue;
            }

            // Have an input field to use for filter
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.setInputPrompt("Фильтр");
            filterField.setColumns(8);

            // Update filter When the filter input is changed
            filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) change -> {
                // Can't modify filters so need to replace
                container.removeContainerFilters(pid);

                // (Re)create the filter if necessary
                if (!change.getText().isEmpty())
                    container.addContainerFilter(
                            new SimpleStringFilter(pid,
                                    change.getText(), true, false));
            });
            cell.setComponent(filterField);
        }
    }

    /**
     * Moves CAPAs from one user to another through their UserForDev records. Nothing changes
     * unless both sides resolve. A CAPA is moved only if it is responsible to the from-user, has a
     * non-null state other than CLOSED or NULLED, and has isFirstSave true. Duplicates are removed
     * with distinct, and each CAPA is saved on its own.
     */
    public void processActions(MasterUser delegateFromMasterUser, FieldUser delegateToFieldUser){
        UserForDev delegateFromUser = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(delegateFromMasterUser);
        MasterUser delegateToMasterUserUser = DefaultService.getMasterUserManagementService().getMasterUser(delegateToFieldUser);
        UserForDev delegateToUser = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(delegateToMasterUserUser);

        if(delegateToUser != null && delegateFromUser != null) {
            List<Capa> collect = DefaultService.getProcessManagementService().findCapaByResposibleUserForDev(delegateFromUser)
                    .stream().filter(capa -> capa.getCapaState() != null)
                    .filter(capa -> capa.getCapaState() != CapaState.CLOSED && capa.getCapaState() != CapaState.NULLED)
                    .filter(Capa::isFirstSave).distinct().collect(Collectors.toList());

            for (Capa capa : collect) {
                capa.setResponsibleUserForDev(delegateToUser);
                DefaultService.getProcessManagementService().save(capa);
            }
        }
    }

    /**
     * For each active or inactive task of accessUser, all current delegates are added and then
     * accessUser is removed. Adding before removing means the task never loses its users during
     * the swap. For example, task users {U, X} with delegates {D1, D2} become {X, D1, D2}. Each
     * task is saved and gets a history entry of its new user list.
     */
    private void processActiveTasks(FieldUser accessUser){
        List<DivisionTask> userOpenedDivisionTasks = DefaultService.getProcessManagementService().findActiveAndNotActiveTasksByFieldUser(accessUser);

        for(DivisionTask task : userOpenedDivisionTasks){

            Set<FieldUser> delegates = accessUser.getDelegates();

            for (FieldUser fieldUser : delegates) {
                task.getAccessedUsers().add(fieldUser);
            }

            //При нескольких делегатах меняем делегатов местами с пользователем
            task.getAccessedUsers().remove(accessUser);
            DefaultService.getResultManagementService().save(task);

            DivisionTaskAssignationHistory history = new DivisionTaskAssignationHistory();
            history.setDivisionTask(task);
            history.setAssignedUsersString(task.getAccessedUsers().toString());
            DefaultService.getProcessManagementService().addAssignationHistory(history);
        }

    }

    /**
     * A null role returns a copy of the full list. Otherwise a user is kept if its master user's
     * main role equals the role, or if its sub roles contain it. Users with no master user are
     * dropped. A new list is always returned, so controllableUsers is never changed. The master
     * user service is called once per candidate.
     */
    @NotNull
    private List<FieldUser> findFiledUsersByMasterUserRole(List<FieldUser> controllableUsers, MasterUserRole selectedMasterUserRole) {

        List<FieldUser> values = new ArrayList<>();
        if(selectedMasterUserRole != null) {
            for (FieldUser fieldUser : controllableUsers) {
                MasterUser controllableMasterUser = DefaultService.getMasterUserManagementService().getMasterUser(fieldUser);

                if (controllableMasterUser != null) {
                    if(controllableMasterUser.getRole() != null && controllableMasterUser.getRole().equals(selectedMasterUserRole)) {
                        values.add(fieldUser);
                    } else {
                        if (controllableMasterUser.getUserSubRolesList().contains(selectedMasterUserRole)) {
                            values.add(fieldUser);
                        }
                    }
                }
            }
        } else {
            values.addAll(controllableUsers);
        }

        return values;

    }

    /**
     * Wraps the bean container and adds two string properties that are computed whenever a row is
     * read. The item id passed as o is the FieldUser bean itself, since BeanItemContainer uses
     * beans as ids. Each value needs one master user lookup per row.
     */
    public GeneratedPropertyContainer createGeneratedPropertyContainer(BeanItemContainer<FieldUser> inputContainer) {
        GeneratedPropertyContainer outputContainer = new GeneratedPropertyContainer(inputContainer);

        outputContainer.addGeneratedProperty("subroles", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                FieldUser fieldUser = (FieldUser) o;
                MasterUser masterUserByFieldUser = DefaultService.getMasterUserManagementService().getMasterUser(fieldUser);
                if( masterUserByFieldUser != null){
                    // The main role is left out of the sub roles. For example, main Admin with sub
                    // roles {Admin, Auditor, Lab} shows "Auditor,Lab"; the order follows the
                    // unordered set. A master user with no other sub roles shows "-".
                    Set<MasterUserRole> subroles = masterUserByFieldUser.getUserSubRolesList().stream().filter(masterUserRole -> !masterUserRole.equals(masterUserByFieldUser.getRole())).collect(Collectors.toSet());
                    if(subroles.isEmpty()){
                        return "-";
                    } else {
                        return subroles.stream().map(MasterUserRole::getName).collect(Collectors.joining(","));
                    }
                } else {
                    return  "-";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });

        outputContainer.addGeneratedProperty("role", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object o, Object o1) {
                FieldUser fieldUser = (FieldUser) o;

                // Shows "-" when the field user has no master user or its master user has no role.
                MasterUser masterUserByFieldUser = DefaultService.getMasterUserManagementService().getMasterUser(fieldUser);
                if(masterUserByFieldUser != null){
                    if(masterUserByFieldUser.getRole() == null) {
                        return "-";
                    } else {
                        return masterUserByFieldUser.getRole().toString();
                    }
                } else {
                    return "-";
                }
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }

        });


        return outputContainer;
    }

    /**
     * Needs masterUser, its accessed user and divisionTask to be set, because all three are
     * dereferenced without checks. The three contains-flags are computed before any set is
     * changed, so pruning cannot alter which tasks are edited. Example: task {U, A, B}, selection
     * {U, C}, with the checkbox ticked, is pruned to {U} and then becomes {U, C}; unticked it
     * becomes {U, A, B, C}.
     */
    private void clickOnApplyButton(Grid content) {
        Collection<Object> elements = content.getSelectedRows();
        FieldUser accessedUser = masterUser.getAccessedUser();
        boolean divisionTaskContains = divisionTask.getAccessedUsers().contains(accessedUser);
        boolean infoblockContains = false;
        boolean lastClickedContains = false;

        if (infoBlock != null && infoBlock.getAccessedUsers().contains(accessedUser)) {
            infoblockContains = true;
        }
        if (lastClickedDivisionTask != null && !lastClickedDivisionTask.equals(divisionTask) && lastClickedDivisionTask.getAccessedUsers().contains(accessedUser)) {
            lastClickedContains = true;
        }

        // Each of the three tasks is pruned first and then gets every selected user added, and
        // only when its own flag allows.
        if (elements != null) {
            if (setOnlySelectedCheckBox.getValue().booleanValue()) {
                if (divisionTaskContains && lastClickedDivisionTask == null) {
                    divisionTask.getAccessedUsers().removeIf(fieldUser -> !elements.contains(fieldUser));
                }

                if (infoBlock != null && infoblockContains) {
                    infoBlock.getAccessedUsers().removeIf(fieldUser -> !elements.contains(fieldUser));
                }

                if (lastClickedContains) {
                    lastClickedDivisionTask.getAccessedUsers().removeIf(fieldUser -> !elements.contains(fieldUser));
                }

            }

            elements.forEach(el -> {
                if (divisionTaskContains && lastClickedDivisionTask == null) {
                    Set<FieldUser> accessedUsers = divisionTask.getAccessedUsers();
                    if (!accessedUsers.contains(el)) {
                        accessedUsers.add((FieldUser) el);
                    }
                }
            });

            if (infoBlock != null && infoblockContains) {
                elements.forEach(el -> {
                    Set<FieldUser> accessedUsers = infoBlock.getAccessedUsers();
                    if (!accessedUsers.contains(el)) {
                        accessedUsers.add((FieldUser) el);
                    }
                });
            }

            if (lastClickedContains) {
                elements.forEach(el -> {
                    Set<FieldUser> accessedUsers = lastClickedDivisionTask.getAccessedUsers();
                    if (!accessedUsers.contains(el)) {
                        accessedUsers.add((FieldUser) el);
                    }
                });
            }

            // divisionTask is saved even when it was not edited. infoBlock and the last-clicked
            // task are saved only when they contained the accessed user. The info block is
            // messaged whenever it is set, whatever its flag.
            try {
                ProcessManagementService processManagementService = DefaultService.getProcessManagementService();

                processManagementService.saveDivisionTask(divisionTask);

                if (infoblockContains) {
                    processManagementService.saveDivisionTask(infoBlock);
                }

                if (lastClickedContains) {
                    processManagementService.saveDivisionTask(lastClickedDivisionTask);
                }

                if (applicationContext != null) {
                    MessageObtainer messageObtainer = applicationContext.getBean(MessageObtainer.class);
                    if (messageObtainer != null) {
                        messageObtainer.delegateDivisionTask(divisionTask);

                        if (infoBlock != null) {
                            messageObtainer.delegateDivisionTask(infoBlock);
                        }
                    }
                }

                // Both tasks are reloaded after saving so a later apply in the same window starts
                // from stored state.
                DefaultService.getNotificationService().taskStart(divisionTask);

                divisionTask = processManagementService.getDivisionTask(this.divisionTask.getId());

                if (infoBlock != null) {
                    infoBlock = processManagementService.getDivisionTask(this.infoBlock.getId());
                }
            } catch (Exception ex) {
                logger.error("Ошибка делегирования", ex);

                Notification.show("Возможно произошла ошибка делегирования", "Перезагрузите страницу и попробуйте снова", Notification.Type.HUMANIZED_MESSAGE);

            }

        }
    }

    /**
     * Must be called before Apply to have the info block edited as well.
     */
    public void setInfoBlock(DivisionTask infoBlock) {
        this.infoBlock = infoBlock;
    }

    /**
     * Without a context, MessageObtainer is not called.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The component given here is disabled after a task-mode apply.
     */
    public void setComponentToBlock(Component componentToBlock) {
        this.componentToBlock = componentToBlock;
    }

    /**
     * A non-null task stops edits to divisionTask itself and redirects them to this task, as
     * described at the field.
     */
    public void seOriginallyClickedElement(DivisionTask lastClickedDivisionTask) {
        this.lastClickedDivisionTask = lastClickedDivisionTask;
    }

    /**
     * Chooses the handler for Apply. DIVISION_TASK and RESOURCE_PROCESS_ASSIGNATION edit task
     * accessed users; GLOBAL replaces the user's delegate set. RESOURCE_PROCESS_ASSIGNATION also
     * chooses its own user list in the constructor.
     */
    public static enum DelegationStatus {
        DIVISION_TASK,
        GLOBAL,
        RESOURCE_PROCESS_ASSIGNATION
    }
}
