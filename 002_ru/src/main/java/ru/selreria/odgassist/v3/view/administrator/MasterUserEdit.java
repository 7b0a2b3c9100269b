/*
 * Shows and edits one MasterUser in a Vaadin panel and keeps the linked field user, role and two
 * other user records in step with it. edit() loads roles and field users, binds the form fields to
 * the bean and fills two multi-select grids that list selected rows first and have per-column
 * filter rows. The save button runs saveMasterUser(), which validates, copies the grid selections
 * and role into the bean and the linked FieldUser, and sends a notification. It then calls
 * editMasterUser() to persist the master user, its UserForDev and its print-control User, and to
 * refresh the owning view. The fields masterUser, users and passwordChanged are shared between
 * these methods, so setCallBackView() and edit() must run before any save.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.BrowserWindowOpener;
import com.vaadin.server.Extension;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.HistoryView;
import ru.selreria.odgassist.v3.servlets_and_controllers.EmployeeBadgeImageGenerator;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

/**
 * The panel starts disabled, and after each save it is disabled again until edit() loads a user.
 */
public class MasterUserEdit extends Panel {

    private static final Logger logger = LoggerFactory.getLogger(MasterUserEdit.class);

    // elements
    private final TextField key = new TextField("Ключ");
    /**
     * Placed in the layout only by edit(), just before the key field, when the sign-type property
     * is set to something other than "disabled".
     */
    private final TextField uuidField = new TextField("Uuid");
    private final TextField nickName = new TextField("Логин");
    private final TextField email = new TextField("e-mail");
    private final TextField password = new TextField("Пароль");
    /**
     * Its trimmed, lower-cased text drives sortInTwinCol(); the sort button in the header row
     * triggers it.
     */
    private final TextField userFilter = new TextField();
    private final CheckBox superUser = new CheckBox("Супер пользователь");
    private final CheckBox uberSuperUser = new CheckBox("Привилегированный супер пользователь");
    /**
     * Holds the FieldUser linked to the master user; a null value at save time makes
     * saveMasterUser() create a new FieldUser.
     */
    private final ComboBox accessedUser = new ComboBox("Пользователь добавления");
    private final CheckBox forcePasswordChange = new CheckBox("Смена пароля после входа");
    private final ComboBox role = new ComboBox("Роль");
    private final TwinColSelect twinColSelect = new TwinColSelect("Управляемые пользователи");

    /**
     * Cleared and refilled with every MasterUserRole on each edit(); scrollToRoles() gives it
     * focus.
     */
    private final TwinColSelect userSubRolesList = new TwinColSelect("Подроли");
    /**
     * On save, the selected rows of this grid and of subRolesGrid fully replace the bean's
     * controllable users and sub-roles.
     */
    private final Grid controllableUsersGrid = new Grid("Управляемые пользователи");
    private final Grid subRolesGrid = new Grid("Подроли");



    private MasterUser masterUser;
    private MasterUserView callBackView;
    private final VerticalLayout content;
    /**
     * Kept so that edit() can detach the previous listener before adding a new one; otherwise a
     * listener would stay on the field for each user ever edited.
     */
    private Property.ValueChangeListener valueChangeListener;
    /**
     * Reset to false in edit() and set to true only by the password listener; it gates the
     * password copy, the audit entry and every hash update in save.
     */
    private boolean passwordChanged;
    /**
     * All field users, reloaded by edit(); sortInTwinCol() reads it, so it needs edit() to have
     * run first.
     */
    private List<FieldUser> users;
    private final TextField firstName;
    private final TextField secondName;
    private final TextField surname;
    private final Button printBadge;

    /**
     * Disables every direct child of the content layout; hideUberSuperUserElements() then
     * reapplies the restrictions that depend on the current user.
     */
    public void blockView(){
        content.forEach(component -> component.setEnabled(false));
        hideUberSuperUserElements();
    }

    /**
     * Also re-enables the panel itself, then reapplies the same restrictions as blockView().
     */
    private void enableView(){
        this.setEnabled(true);
        content.forEach(component -> component.setEnabled(true));
        hideUberSuperUserElements();
    }

    /**
     * With no current Vaadin session nothing changes; otherwise, if the signed-in master user is
     * not an absolute super user, the privileged checkbox is disabled and the key field is hidden.
     */
    private void hideUberSuperUserElements(){
        VaadinSession session = VaadinSession.getCurrent();
        if(session != null) {
            MasterUser currentUser = GroupedPointPickUpTree.getMasterUser(session);
            if (!(currentUser.getAbsoluteSuperUser())) {
                uberSuperUser.setEnabled(false);
                key.setVisible(false);
            }
        }
    }

    public MasterUserEdit() {

        userFilter.setInputPrompt("Поиск по строке в имени или роли");

        Button sortButton = new Button("Сортировать");
        // The listener is cast to an intersection with Serializable so the lambda can be
        // serialized along with the session.
        sortButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> sortInTwinCol());

        content = new VerticalLayout();
        this.setContent(content);
        this.setSizeFull();

        HorizontalLayout components = new HorizontalLayout(userFilter, sortButton);
        userFilter.setWidth("100%");
        components.setExpandRatio(userFilter, 1);
        components.setSpacing(true);

        firstName = new TextField("Имя");
        firstName.setId("masterUserFirstName");
        nickName.setId("nickName");
        email.setId("masterUSerEmail");
        secondName = new TextField("Отчество");
        secondName.setId("masterUserSecondName");
        password.setId("masterUserPass");
        surname = new TextField("Фамилия");
        surname.setId("masterUserSureName");
        printBadge = new Button("Напечатать бейдж");
        Button saveButton = new Button("Сохранить");
        Button historyButton = new Button("История изменения");
        // The order of these components is their on-screen order; uuidField is inserted later, in
        // front of key.
        content.addComponents(historyButton, printBadge, key, nickName, firstName, secondName, surname, email, password, superUser, uberSuperUser,
                forcePasswordChange, role, controllableUsersGrid, subRolesGrid, saveButton);

        historyButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Window window = new Window("История");
            window.setSizeFull();
            window.setModal(true);
            HistoryView content = new HistoryView(masterUser);
            content.setSizeFull();
            window.setContent(content);
            getUI().addWindow(window);
        });
        content.setWidth("100%");
        // apply width to children
        content.forEach(component -> component.setWidth("100%"));
        content.setSpacing(true);
        content.setMargin(true);

        saveButton.addClickListener((Button.ClickListener & Serializable) click -> saveMasterUser());
        saveButton.setId("saveMasterUser");

        // add new roles to master user role
        role.setNewItemsAllowed(false);
        // Rejects a name that matches an existing role's name exactly; otherwise it saves a new
        // MasterUserRole, adds and selects it in the combo box, and saves a FieldUserRole with the
        // same name.
        role.setNewItemHandler((AbstractSelect.NewItemHandler & Serializable) add -> {
            Collection<?> itemIds = role.getItemIds();
            for (Object itemId : itemIds) {
                MasterUserRole masterUserRole = (MasterUserRole) itemId;
                if (masterUserRole.getName().equals(add)) {
                    Notification.show("Роль с таким именем уже существует");
                    return;
                }
            }
            MasterUserRole masterUserRole = new MasterUserRole();
            masterUserRole.setName(add);
            DefaultService.getMasterUserManagementService().save(masterUserRole);
            role.addItem(masterUserRole);
            role.select(masterUserRole);
            //ее же добавляем в пользователей полей
            FieldUserRole fieldUserRole = new FieldUserRole();
            fieldUserRole.setName(add);
            DefaultService.getFieldUserManagementService().save(fieldUserRole);
            Notification.show("Роль успешно добавлена");
        });
        blockView();
    }

    /**
     * Rebuilds the items and then restores the selection. An empty filter shows all users.
     * Otherwise it shows the current selection, users whose name contains the filter and users
     * linked to a master user whose role name contains it; for example, " Adm " becomes "adm" and
     * matches "Admin1".
     */
    private void sortInTwinCol() {
        Set<FieldUser> selection = (Set<FieldUser>) twinColSelect.getValue();
        String filterString = userFilter.getValue();
        twinColSelect.removeAllItems();
        String trim = filterString.trim().toLowerCase();
        if (trim.isEmpty()) {
            twinColSelect.addItems(users);
        } else {
            // Starting from the selection keeps already chosen users visible even when they do not
            // match the filter.
            Set<FieldUser> showUsers = new HashSet<>(selection);
            users.stream().filter(mname -> mname.getName().toLowerCase().contains(trim.toLowerCase())).forEach(showUsers::add);
            // Each field user is looked up as a master user; users without a master user or
            // without a role are dropped before the role-name test.
            users.stream().map(mname -> DefaultService.getMasterUserManagementService().getMasterUser(mname))
                    .filter(urmas -> urmas != null && urmas.getRole() != null)
                    .filter(usrmas -> usrmas.getRole().getName() != null && usrmas.getRole().getName().toLowerCase().contains(trim))
                    .forEach(mu -> showUsers.add(mu.getAccessedUser()));

            twinColSelect.addItems(showUsers);
        }
        twinColSelect.setValue(selection);
    }

    /**
     * Checks run in this order: login present, e-mail present, e-mail unique, login unique; the
     * first failure shows a warning and stops the save.
     */
    private void saveMasterUser() {
        if (masterUser != null) {
            if (masterUser.getNickName() == null) {
                Notification.show("Заполните поле Логин", Notification.Type.WARNING_MESSAGE);
                return;
            }

            if (email.getValue() == null || email.getValue().equals("")) {
                Notification.show("Введите e-mail для пользователя", Notification.Type.WARNING_MESSAGE);
                return;
            } else {
                String str = email.getValue();
                // The trimmed address is written back to the field, so the uniqueness check and
                // the bound bean both see it without surrounding spaces.
                email.setValue(str.trim());
            }

            // The uniqueness check passes the user's id so that the user's own stored address is
            // not counted as a duplicate.
            if (DefaultService.getMasterUserManagementService().mailAlreadyExists(email.getValue(), masterUser.getId())) {
                Notification.show("Такой e-mail для пользователя уже есть", Notification.Type.WARNING_MESSAGE);
                return;
            }

            // True only when exactly one stored master user has this id; for an unsaved user with
            // id 0 it is false unless some stored user has id 0.
            boolean isTheSameMasterUser = DefaultService.getMasterUserManagementService().getMasterUsers().stream().
                    filter(a -> a.getId() == masterUser.getId()).count() == 1;

            List<MasterUser> masterUsers = DefaultService.getMasterUserManagementService().getMasterUsers().stream()
                    .filter(a -> a.getId() != masterUser.getId()).collect(Collectors.toList());
            // Logins are compared with equals, so the check is case-sensitive, and the current id
            // is left out of the comparison.
            boolean nickNameBelongsToAnotherUser = masterUsers.stream()
                    .filter(a -> a.getId() != masterUser.getId()).anyMatch(a -> masterUser.getNickName().equals(a.getNickName()));

            if (nickNameBelongsToAnotherUser) {
                Notification.show("Пользователь с таким логином уже существует");
                return;
            }

            if (passwordChanged) {
                masterUser.setPassword(password.getValue());
                // The password change is audited only for users that already exist; for a new user
                // (id 0) it is not audited.
                if (masterUser.getId() != 0) {
                    AuditTrail auditTrail = new AuditTrail();
                    MasterUser currentMasterUser = MainView.getMasterUser(getSession());
                    auditTrail.setMasterUser(currentMasterUser.toString());
                    auditTrail.setMasterUserLink(masterUser);
                    auditTrail.setOperationType(AuditTrailOperationType.EDIT);
                    auditTrail.setOperation(String.format("Пользователем %s изменен пароль пользователя %s", currentMasterUser, masterUser));
                    DefaultService.getAuditTrailService().save(auditTrail);
                }
            }

            masterUser.setSuperUser(superUser.getValue());
            masterUser.setAbsoluteSuperUser(uberSuperUser.getValue());
            masterUser.setForcePasswordChange(forcePasswordChange.getValue());

            masterUser.getControllableUsers().clear();
            for (Object controllableUser : controllableUsersGrid.getSelectedRows()) {
                FieldUser controllableUser1 = (FieldUser) controllableUser;
                masterUser.getControllableUsers().add(controllableUser1);
            }

            masterUser.getUserSubRolesList().clear();
            for (Object subRole : subRolesGrid.getSelectedRows()) {
                masterUser.getUserSubRolesList().add((MasterUserRole) subRole);
            }

            // новый пользователь и создаем такого же в списке пользователей
            if (accessedUser.getValue() == null) {
                FieldUser fieldUser = new FieldUser();
                fieldUser.setName(masterUser.getNickName());
                fieldUser.setFirstName(masterUser.getFirstName());
                fieldUser.setSecondName(masterUser.getSecondName());
                fieldUser.setSurname(masterUser.getSurname());
                fieldUser.setPasswordHash(masterUser.getPasswordHash());
                DefaultService.getFieldUserManagementService().saveUser(fieldUser);
                accessedUser.setValue(fieldUser);
                masterUser.setAccessedUser(fieldUser);
            }

            // обновляем объект с ссылкой на полевого
            FieldUser accessedUser = masterUser.getAccessedUser();
            // The linked field user is reloaded by id, and its name fields are overwritten from
            // the bean on every save; its password hash changes only when the password was edited.
            long id = accessedUser.getId();
            FieldUser fieldUser = DefaultService.getFieldUserManagementService().getUser(id);
            fieldUser.setName(masterUser.getNickName());
            fieldUser.setFirstName(masterUser.getFirstName());
            fieldUser.setSecondName(masterUser.getSecondName());
            fieldUser.setSurname(masterUser.getSurname());

            if (passwordChanged) {
                fieldUser.setPasswordHash(masterUser.getPasswordHash());
            }


            DefaultService.getFieldUserManagementService().saveUser(fieldUser);

            MasterUserRole masterUserRole = (MasterUserRole) role.getValue();

            // With no role selected, the field user is removed from whichever FieldUserRole the
            // service reports for it; otherwise it is added to the first FieldUserRole with the
            // same name, which is created if none exists.
            if (masterUserRole == null) {
                FieldUserRole fieldUserRole = DefaultService.getFieldUserManagementService().getRole(fieldUser);
                if (fieldUserRole != null) {
                    fieldUserRole.getUsers().remove(fieldUser);
                    DefaultService.getTransactionService().attachObject(fieldUserRole);
                }
            } else {
                List<FieldUserRole> fieldUserRoleList = DefaultService.getFieldUserManagementService().getAllRoles().stream()
                        .filter(f -> f.getName().equals(masterUserRole.getName())).collect(Collectors.toList());
                FieldUserRole fieldUserRole;
                if (fieldUserRoleList.size() > 0) {
                    fieldUserRole = fieldUserRoleList.get(0);
                } else {
                    fieldUserRole = new FieldUserRole();
                    fieldUserRole.setName(masterUserRole.getName());
                    DefaultService.getFieldUserManagementService().save(fieldUserRole);
                }
                fieldUserRole.getUsers().add(fieldUser);
                DefaultService.getTransactionService().attachObject(fieldUserRole);
            }

            // The id is still 0 here for a new user because the master user itself is saved later,
            // in editMasterUser(); that is what lets this check tell a new user from an existing
            // one.
            if (masterUser.getId() == 0) {
                DefaultService.getNotificationService().newUserInform(masterUser);
            } else {
                DefaultService.getNotificationService().userCredentialsChangeInform(masterUser);
            }

            // Both branches make the same call and differ only in what they log; any exception
            // from saving is reported to the user as a duplicate login.
            if (isTheSameMasterUser) {
                System.out.println("same user");
                try {
                    editMasterUser();
                } catch (Exception e) {
                    Notification.show("Пользователь с таким логином уже существует");
                    logger.error("Пользователь с таким логином уже существует", e);
                }

            } else {
                System.out.println("new user");
                try {
                    editMasterUser();
                } catch (Exception e) {
                    System.out.println("but this nick name belongs to another user");
                    Notification.show("Пользователь с таким логином уже существует");
                }
            }
        } else {
            Notification.show("Необходимо добавить пользователя");
        }
    }

    /**
     * Saves the bean with the signed-in master user as the actor and locks the form. It then
     * mirrors the user into a UserForDev record and a print-control User, finding each by master
     * user or creating it, and finally refreshes the owning view.
     */
    private void editMasterUser() {
        DefaultService.getMasterUserManagementService().save(masterUser, MainView.getMasterUser(getSession()));
        blockView();

        // Prepare User for Dev service
        UserForDev persistedUserForDev = DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(masterUser);
        if (persistedUserForDev == null) {
            persistedUserForDev = new UserForDev();
            persistedUserForDev.setMasterUser(masterUser);
        }
        persistedUserForDev.setEmail(masterUser.getEmail());
        persistedUserForDev.setFirstName(masterUser.getFirstName());
        persistedUserForDev.setSuperUser(masterUser.isSuperUser());
        persistedUserForDev.setLastName(masterUser.getSecondName());
        // Login is built as first name, a space and second name, while fullName gets the nickname;
        // for example, "Ivan" and "Petrovich" give the login "Ivan Petrovich".
        persistedUserForDev.setLogin(masterUser.getFirstName() + " " + masterUser.getSecondName());
        persistedUserForDev.setFullName(masterUser.getNickName());
        if (passwordChanged) {
            // Stored as the hex MD5 of the raw password bytes, taken from the field rather than
            // from the bean's hash.
            persistedUserForDev.setPassword(DigestUtils.md5DigestAsHex(password.getValue().getBytes()));
        }
        DefaultService.getMasterUserManagementService().save(persistedUserForDev);

        // Persist for PrintControlService
        User user = DefaultService.getPrintControlService().findUserByMasterUser(masterUser);
        if (user == null) {
            // A newly created print-control User takes the MD5 of whatever the password field
            // holds at this moment, even if the password was not edited.
            user = new User(masterUser.getFirstName(), masterUser.getSecondName(), masterUser.getEmail(),
                    DigestUtils.md5DigestAsHex(password.getValue().getBytes()));
            user.setMasterUser(masterUser);
        }
        user.setFirstName(masterUser.getFirstName());
        user.setLastName(masterUser.getSurname());
        user.setEmail(masterUser.getEmail());
        // The record is marked not used when the master user is blocked, and it gets super-admin
        // rights only for absolute super users.
        user.setNotUsed(masterUser.isBlocked());
        user.setSuperAdmin(masterUser.getAbsoluteSuperUser());
        if (passwordChanged) {
            user.setPasswordHash(DigestUtils.md5DigestAsHex(password.getValue().getBytes()));
        }
        DefaultService.getPrintControlService().save(user);

        // callBackView has to be set through setCallBackView() beforehand, or this call fails
        // after the data has already been saved.
        callBackView.initElements();
    }

    /**
     * Loads a user into the form: enables the view, refreshes roles, grids, the key, the sign
     * field and the badge link, binds the fields, and only at the end starts watching the password
     * field.
     */
    public void edit(MasterUser masterUser) {
        enableView();

        // latest user roles
        userSubRolesList.clear();
        userSubRolesList.removeAllItems();


        password.clear();

        List<MasterUserRole> masterUserRoles = DefaultService.getMasterUserManagementService().getMasterUserRoles();
        logger.debug("Add roles to view count of roles is {} ", masterUserRoles.size());
        for (MasterUserRole masterUserRole : masterUserRoles) {
            logger.debug("--- Add role: {} to menu items ", masterUserRole);
        }
        userSubRolesList.addItems(masterUserRoles);


        // Puts the user's roles first and all other roles after them, each group in service order;
        // for example, roles [A, B, C] with C assigned give [C, A, B].
        List<MasterUserRole> actualMasterUserRoles = new ArrayList<>();
        List<MasterUserRole> otherMasterUserRoles = new ArrayList<>();

        for (MasterUserRole fieldUser : masterUserRoles) {
            if (masterUser.getUserSubRolesList().contains(fieldUser)) {
                actualMasterUserRoles.add(fieldUser);
            } else {
                otherMasterUserRoles.add(fieldUser);
            }
        }
        actualMasterUserRoles.addAll(otherMasterUserRoles);
        // The parameter is passed in because the masterUser field is assigned only afterwards.
        prepareGrid(masterUser, actualMasterUserRoles, subRolesGrid, MasterUserRole.class);
        Set<MasterUserRole> userSubRolesList = masterUser.getUserSubRolesList();
        logger.debug("Selected {} roles. Roles are:", userSubRolesList.size());
        for (MasterUserRole masterUserRole : userSubRolesList) {
            logger.debug("---- {} ", masterUserRole);
        }

        this.masterUser = masterUser;

        // The key is empty when the e-mail is empty; otherwise it comes from FieldUser.getPassword
        // applied to id, e-mail and password hash concatenated, so id 5 with "a@b" uses "5a@b"
        // followed by the hash.
        if (masterUser.getEmail().equals("")) {
            key.setValue("");
        } else {
            key.setValue(FieldUser.getPassword(masterUser.getId() + masterUser.getEmail() + masterUser.getPasswordHash()));
        }

        try {
            // With "id" the field shows the user id, with "uuid" it shows a generated UUID only
            // for saved users, and any other enabled value leaves it empty; any exception in this
            // block is ignored.
            String singType = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.od.sing_type");
            if (singType != null && !singType.equals("disabled")) {
                content.addComponent(uuidField, content.getComponentIndex(key));
                uuidField.setWidth("100%");
                String singValue = "";
                if (singType.equals("id")) {
                    singValue = String.valueOf(masterUser.getId());
                } else if (singType.equals("uuid")) {
                    if (masterUser.getId() != 0) {
                        String uuid = DefaultService.getMasterUserManagementService().generateUUID(masterUser);
                        if (uuid != null) {
                            singValue = uuid;
                        }
                    }
                }
                uuidField.setCaption(singType);
                uuidField.setValue(singValue);
                uuidField.setEnabled(false);
            }

        } catch (Exception ignored) {

        }

        // Old opener extensions are removed first so that the button opens only the current user's
        // badge page.
        String path = EmployeeBadgeImageGenerator.getPath(String.valueOf(masterUser.getId()));

        try {
            for (Extension ex : printBadge.getExtensions()) {
                printBadge.removeExtension(ex);
            }
        } catch (ConcurrentModificationException exception) {
            logger.info("no extensions to remove in print button");
        }

        BrowserWindowOpener opener = new BrowserWindowOpener(path);
        // The badge opens in a resizable popup window 200 pixels high and 400 pixels wide.
        opener.setFeatures(String.format("height=%s,width=%s,resizable", 200, 400));
        opener.extend(printBadge);

        // The flag is reset and the old listener removed before the fields are bound, so values
        // loaded from the bean do not count as a password change.
        passwordChanged = false;

        if (valueChangeListener != null) {
            password.removeValueChangeListener(valueChangeListener);
        }

        users = DefaultService.getFieldUserManagementService().getUsers();

        List<FieldUser> masterUserControllableUsers = new ArrayList<>();
        List<FieldUser> otherUsers = new ArrayList<>();

        // Same ordering as for roles: controllable users first, then the rest, for the
        // controllable users grid.
        for (FieldUser fieldUser : users) {
            if (masterUser.getControllableUsers().contains(fieldUser)) {
                masterUserControllableUsers.add(fieldUser);
            } else {
                otherUsers.add(fieldUser);
            }
        }
        masterUserControllableUsers.addAll(otherUsers);

        accessedUser.addItems(users);

        role.removeAllItems();
        role.addItems(masterUserRoles);
        // Binds member fields whose names match MasterUser properties directly to the bean,
        // without buffering, so edits land in masterUser immediately.
        BeanFieldGroup.bindFieldsUnbuffered(this.masterUser, this);

        superUser.setValue(masterUser.isSuperUser());

        uberSuperUser.setValue(masterUser.getAbsoluteSuperUser());
        forcePasswordChange.setValue(masterUser.getForcePasswordChange());

        prepareGrid(masterUser, masterUserControllableUsers, controllableUsersGrid, FieldUser.class);
        twinColSelect.clear();
        twinColSelect.addItems(users);
        twinColSelect.setValue(masterUser.getControllableUsers());

        // Added last, so only edits made after loading set passwordChanged.
        valueChangeListener = (Property.ValueChangeListener & Serializable) valueChangeEvent -> passwordChanged = true;
        password.addValueChangeListener(valueChangeListener);

    }

    /**
     * Wraps the items in a BeanItemContainer, turns on multi-selection, adds the filter row, then
     * preselects rows and sets the columns: name and type for roles, id and name for field users.
     */
    private void prepareGrid(MasterUser masterUser, List items, Grid grid, Class objectClass) {
        BeanItemContainer container = new BeanItemContainer(objectClass, items);
        grid.setContainerDataSource(container);
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        Grid.MultiSelectionModel selection = (Grid.MultiSelectionModel) grid.getSelectionModel();

        appendFilterRow(grid, container);

        if (objectClass.equals(MasterUserRole.class)) {
            selection.setSelected(masterUser.getUserSubRolesList());
            grid.setColumns("name", "roleType");
            grid.getColumn("name").setHeaderCaption("Название");
            grid.getColumn("roleType").setHeaderCaption("Тип");
        } else if (objectClass.equals(FieldUser.class)) {
            selection.setSelected(masterUser.getControllableUsers());
            grid.setColumns("id", "name");
            grid.getColumn("name").setHeaderCaption("Имя");
            grid.getColumn("id").setHeaderCaption("id");

            MasterUser user = MainView.getMasterUser(getSession());

            // The id column stays visible only for a signed-in user who is a super user or an
            // absolute super user.
            if(!user.getAbsoluteSuperUser() && !user.isSuperUser()) {
                grid.getColumn("id").setHidden(true);
            }
        }

    }

    /**
     * Reuses the second header row when the grid already has two, so repeated edit() calls do not
     * stack more filter rows; otherwise it appends one.
     */
    public static void appendFilterRow(Grid grid, BeanItemContainer container) {
        Grid.HeaderRow filterRow;
        if (grid.getHeaderRowCount() == 2) {
            filterRow = grid.getHeaderRow(1);
        } else {
            filterRow = grid.appendHeaderRow();
        }
        for (final Object pid : grid.getContainerDataSource().getContainerPropertyIds()) {
            Grid.HeaderCell cell = filterRow.getCell(pid);
            // Have an input field to use for filter
            if (cell == null) {
                continue;
            }
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.setInputPrompt("Фильтр");
            filterField.setColumns(8);
            // Set filter for the "pid" column when the value is changed
            filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) change -> {
                // Each text change replaces this column's filter; empty text leaves the column
                // unfiltered.
                container.removeContainerFilters(pid);

                // (Re)create the filter if necessary
                if (!change.getText().isEmpty())
                    container.addContainerFilter(new SimpleStringFilter(pid, change.getText(), true, false)

                    );
            });
            cell.setComponent(filterField);

        }
    }


    /**
     * Must be called before any save, because editMasterUser() calls initElements() on this view.
     */
    public void setCallBackView(MasterUserView callBackView) {
        this.callBackView = callBackView;
    }

    public void scrollToRoles() {
        // Gives focus to the sub-roles selector.
        userSubRolesList.focus();
    }

    public void focusOnName() {
        // Gives focus to the login field.
        nickName.focus();
    }
}
