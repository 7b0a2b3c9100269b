/*
 * Builds the administrator screen for master users: a left column with a filterable user grid and
 * action buttons, and a right panel that shows either the user editor or a role filter panel.
 * Every container the grid gets here is a HibernateBeanItemContainer wrapped by getContainer,
 * which adds a computed sub-roles column. Whenever that container is replaced, prepareFilters must
 * bind new header text filters to it. The constructor wires the listeners, then initTable creates
 * the columns and the header filter row, and only after that does initElements load all users,
 * because prepareFilters writes into that row. Blocking goes through blockUser and lockUser, which
 * save three related records and keep the block button caption in step with the selected user.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.data.util.filter.UnsupportedFilterException;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.od.deviation_control.services.downloader.GridDownloadButton;
import ru.od.deviation_control.services.for_tab_view.GridDownloadButtonPreparator;
import ru.od.print_control.entity.User;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;
import ru.selreria.odgassist.v3.components.study.BooleanToFontConverter;
import ru.selreria.odgassist.v3.view.DelegateDivisionTaskWindow;

/**
 * With UI scope, Spring creates one instance per UI, so the grid contents, the chosen filter and
 * the editor state survive navigating away and back within the same UI.
 */
@SpringComponent
@UIScope
public class MasterUserView extends HorizontalLayout
        implements
            View {

    private VerticalLayout root;
    private Grid masterUsersGrid;
    private Button addMasterUser;
    private ComboBox userRoles;
    private Button filterButton;
    private Button rejectFilter;
    private GridDownloadButton gridDownloadButton;
    private GridDownloadButtonPreparator gridDownloadButtonPreparator;
    /**
     * Holds the filter, cancel and table download buttons; updateGridDownloadBtn swaps the
     * download button in this layout for a new one.
     */
    private final HorizontalLayout filtersHorizontalLayout;
    /**
     * One editor instance is reused for every selected or new user; it is put back into
     * rightLayout whenever the roles filter panel has replaced it.
     */
    private MasterUserEdit masterUserEdit;
    private Button blockMasterUser;
    public static final String NAME = "MUV";
    private Button addByList;
    /**
     * Set in initTable to the same object as masterUsersGrid, not a second grid.
     */
    private Grid content;
    /**
     * Created once by initTable; prepareFilters reads its cells, so it must not run before
     * initTable.
     */
    private Grid.HeaderRow filterRow;
    private Button download;
    private VerticalLayout rightLayout;

    public MasterUserView() {

        root = new VerticalLayout();
        masterUsersGrid = new SettingsStoringGrid("Пользователи");
        masterUsersGrid.setId("masterUsersGrid");
        addMasterUser = new Button("Добавить");
        blockMasterUser = new Button("Блокировать");
        addByList = new Button("Добавить списком");
        download = new Button("Выгрузить");
        rightLayout = new VerticalLayout();
        rightLayout.setSizeFull();
        userRoles = new ComboBox("Отсортировать по роли");
        filterButton = new Button("Фильтр");
        rejectFilter = new Button("Отменить");
        filtersHorizontalLayout = new HorizontalLayout(filterButton, rejectFilter);
        masterUserEdit = new MasterUserEdit();
        rightLayout.addComponent(masterUserEdit);
        addComponents(root, rightLayout);
        // Swaps the editor for a roles filter panel that sets masterUsersGrid's data source
        // directly.
        filterButton.addClickListener((Button.ClickListener & Serializable) e -> {
            rightLayout.removeAllComponents();
            rightLayout.addComponent(new MasterUserViewRolesFilter(masterUsersGrid));
        });
        rejectFilter.addClickListener((Button.ClickListener & Serializable) e -> {
            // Clearing the role filter reloads every master user into a new container, and the
            // header text filters are rebuilt for that container.
            HibernateBeanItemContainer container = new HibernateBeanItemContainer<>(MasterUser.class, DefaultService.getMasterUserManagementService().getMasterUsers());
            GeneratedPropertyContainer generatedContainer = getContainer(container);
            masterUsersGrid.setContainerDataSource(generatedContainer);
            prepareFilters(container);
        });
        addMasterUser.setId("addMasterUser");
        setSizeFull();
        root.setHeight("100%");
        masterUserEdit.setSizeFull();
        userRoles.setId("userRoles_id");
        userRoles.setContainerDataSource(new BeanItemContainer(MasterUserRole.class, DefaultService.getMasterUserManagementService().getMasterUserRoles()));
        userRoles.setTextInputAllowed(true);
        userRoles.setWidth("100%");
        // Rebuilds the grid from the service each time the role choice changes, then rebinds the
        // header filters to the new container.
        userRoles.addValueChangeListener((Property.ValueChangeListener & Serializable) e -> {
            MasterUserRole role = (MasterUserRole) e.getProperty().getValue();
            HibernateBeanItemContainer container;
            // A user matches if the chosen role is its main role or appears among its sub-roles.
            // For example, choosing role B keeps a user with main role A and sub-roles {A, B}, but
            // users with no main role are dropped even when a sub-role matches.
            if (role != null) {
                List<MasterUser> usersByRole = DefaultService.getMasterUserManagementService().getMasterUsers()
                        .stream()
                        .filter(mu -> mu.getRole() != null)
                        .filter(mu -> mu.getRole().equals(role) || mu.getUserSubRolesList().contains(role))
                        .collect(Collectors.toList());
                container = new HibernateBeanItemContainer<>(MasterUser.class, usersByRole);
                GeneratedPropertyContainer generatedContainer = getContainer(container);
                masterUsersGrid.setContainerDataSource(generatedContainer);
            } else {
                container = new HibernateBeanItemContainer<>(MasterUser.class, DefaultService.getMasterUserManagementService().getMasterUsers());
                GeneratedPropertyContainer generatedContainer = getContainer(container);
                masterUsersGrid.setContainerDataSource(generatedContainer);
            }
            prepareFilters(container);
        });
        gridDownloadButton = new GridDownloadButton(masterUsersGrid, "Скачать таблицу", "windows-1251");
        filtersHorizontalLayout.addComponent(gridDownloadButton);
        filtersHorizontalLayout.setSpacing(true);
        // Stretches the filter, cancel and first download button to equal widths inside the row.
        for (int i = 0; i < filtersHorizontalLayout.getComponentCount(); i++) {
            filtersHorizontalLayout.getComponent(i).setWidth("100%");
        }
        root.addComponents(filtersHorizontalLayout, masterUsersGrid, addMasterUser);
        // The grid starts empty; initTable repeats this, and initElements then loads the real
        // users.
        HibernateBeanItemContainer container = new HibernateBeanItemContainer<>(MasterUser.class, new ArrayList<>());
        masterUsersGrid.setContainerDataSource(getContainer(container));
        addMasterUser.addClickListener((Button.ClickListener & Serializable) e -> addMasterUser());
        masterUsersGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> clickOnMasterGrid(e));
        masterUserEdit.setCallBackView(this);
        addMasterUser.setWidth("100%");
        masterUsersGrid.setSizeFull();
        root.setMargin(true);
        root.setSpacing(true);
        root.addComponent(blockMasterUser);
        CssLayout cssLayout = new CssLayout(addByList, download);
        cssLayout.setWidth("100%");
        addByList.setWidth("50%");
        download.setWidth("50%");
        root.addComponent(cssLayout);
        // Unlike gridDownloadButton, which is built on the grid, this export is not passed the
        // grid; the file goes to the browser under the users caption.
        download.addClickListener((Button.ClickListener & Serializable) e -> {
            GenerateDownloadFile generateXls = new GenerateDownloadFile();
            generateXls.generateDocForAllUsers();
            generateXls.saveDocument();
            generateXls.sendConvertedFileToUser(getUI(), generateXls.getFile(), "Пользователи");
        });
        // initTable must run before initElements, because it creates the filterRow that
        // prepareFilters fills.
        initTable();
        initElements();
        blockMasterUser.addClickListener((Button.ClickListener & Serializable) act -> {
            blockUser();
        });
        blockMasterUser.setWidth("100%");
        root.setExpandRatio(masterUsersGrid, 1);
        addByList.addClickListener((Button.ClickListener & Serializable) e -> {
            addUsersByList();
        });

        // Only possible after initTable has defined the blocked column; if setting the converter
        // throws, the error is printed and the column stays unconverted.
        Grid.Column blocked = masterUsersGrid.getColumn("blocked");
        try {
            blocked.setConverter(new BooleanToFontConverter());
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Opens the list import window modally, with this view as its callback target.
     */
    private void addUsersByList() {
        AddUsersFromXlsWindow addUsersFromXlsWindow = new AddUsersFromXlsWindow();
        addUsersFromXlsWindow.setCallBack(this);
        getUI().addWindow(addUsersFromXlsWindow);
        addUsersFromXlsWindow.setModal(true);
        addUsersFromXlsWindow.center();
    }

    /**
     * Branches on the button caption rather than the user's flag. Only the caption Заблокировать,
     * set when an unblocked user is clicked, opens the task delegation window first. The initial
     * caption Блокировать and the caption Разблокировать both go straight to lockUser.
     */
    private void blockUser() {
        MainView.getMasterUser(getSession());
        MasterUser mu = (MasterUser) masterUsersGrid.getSelectedRow();
        if (mu == null) {
            Notification.show("Необходимо выбрать пользователя");
        } else if (blockMasterUser.getCaption().toLowerCase().contains("заблокировать")) {
            DelegateDivisionTaskWindow window = new DelegateDivisionTaskWindow(mu, true);
            getUI().addWindow(window);
            // lockUser runs whenever that window is closed, after the user has dealt with the
            // user's tasks there.
            window.addCloseListener((Window.CloseListener & Serializable) e -> {
                lockUser(mu);
            });
        } else {
            lockUser(mu);
        }
    }

    /**
     * Toggles the blocked state across the master user, the print-control user and the field user,
     * and saves all three. Only unblocking also clears the field user's delegates and writes an
     * audit record. The caption is refreshed here to match the new state.
     */
    private void lockUser(MasterUser editedMasterUser) {
        // The print-control user is looked up from the master user, and the field user is taken
        // from the master user's own link.
        User pcUser = DefaultService.getPrintControlService().findUserByMasterUser(editedMasterUser);
        FieldUser fieldUser = editedMasterUser.getAccessedUser();
        if (!editedMasterUser.isBlocked()) {
            editedMasterUser.setBlocked(true);
            pcUser.setNotUsed(true);
            fieldUser.setBlocked(true);
            DefaultService.getMasterUserManagementService().save(editedMasterUser);
            DefaultService.getPrintControlService().save(pcUser);
            DefaultService.getFieldUserManagementService().saveUser(fieldUser);
        } else {
            editedMasterUser.setBlocked(false);
            pcUser.setNotUsed(false);
            fieldUser.setBlocked(false);
            fieldUser.getDelegates().clear();
            DefaultService.getMasterUserManagementService().save(editedMasterUser);
            DefaultService.getPrintControlService().save(pcUser);
            DefaultService.getFieldUserManagementService().saveUser(fieldUser);
            AuditTrail auditTrail = new AuditTrail();
            // The actor in the audit record is the administrator in the current session; the
            // edited user is both named in the text and linked.
            MasterUser masterUser = MainView.getMasterUser(getSession());
            auditTrail.setMasterUser(masterUser.toString());
            auditTrail.setMasterUserLink(editedMasterUser);
            auditTrail.setOperationType(AuditTrailOperationType.EDIT);
            auditTrail.setOperation(String.format("Пользователем %s разблокирован пользователь %s", masterUser, editedMasterUser));
            DefaultService.getAuditTrailService().save(auditTrail);
        }
        // After blocking, the caption becomes Разблокировать, so the next click on the same user
        // skips the delegation window in blockUser.
        if (editedMasterUser.isBlocked()) {
            blockMasterUser.setCaption("Разблокировать");
        } else {
            blockMasterUser.setCaption("Заблокировать");
        }
        // Replaces the table download button with a new one built on the same grid.
        updateGridDownloadBtn();
    }

    /**
     * Restores the editor in the right panel, even if the roles filter panel was showing, then
     * sets the block caption from the clicked user's state.
     */
    private void clickOnMasterGrid(ItemClickEvent e) {
        rightLayout.removeAllComponents();
        rightLayout.addComponent(masterUserEdit);
        Object itemId = e.getItemId();
        MasterUser masterUser = (MasterUser) itemId;
        edit(masterUser);
        if (masterUser!=null && masterUser.isBlocked()) {
            blockMasterUser.setCaption("Разблокировать");
        } else{
            blockMasterUser.setCaption("Заблокировать");
        }
    }

    /**
     * Loads a fresh copy by id from the service instead of editing the grid's instance, and then
     * moves focus to the name field.
     */
    public void edit(MasterUser itemId) {
        MasterUser masterUser = DefaultService.getMasterUserManagementService().getMasterUser(itemId.getId());
        masterUserEdit.edit(masterUser);
        masterUserEdit.focusOnName();
    }

    /**
     * Static so that the roles filter panel can build grid containers in the same shape. It adds a
     * read-only roles column listing sub-roles other than the main role.
     */
    public static GeneratedPropertyContainer getContainer(HibernateBeanItemContainer container) {
        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        generatedPropertyContainer.addGeneratedProperty("roles",
                new com.vaadin.data.util.PropertyValueGenerator<String>() {
                    @Override
                    public String getValue(Item item, Object o, Object o1) {
                        MasterUser mu = (MasterUser) o;
                        // For example, main role A and sub-roles {A, B, C} give B,C. The join
                        // follows set iteration order, so the order of names is not fixed.
                        Set<MasterUserRole> roles = mu.getUserSubRolesList().stream()
                                .filter(mur -> !mur.equals(mu.getRole())).collect(Collectors.toSet());
                        // A user whose sub-roles are empty or contain only the main role shows a
                        // dash.
                        if (roles.isEmpty()) return "-";
                        else
                            return roles.stream()
                                    .map(MasterUserRole::getName)
                                    .collect(Collectors.joining(","));
                    }

                    @Override
                    public Container.Filter modifyFilter(Container.Filter filter) throws UnsupportedFilterException {
                        return super.modifyFilter(filter);
                    }

                    @Override
                    public Class<String> getType() {
                        return String.class;
                    }
                });
        return generatedPropertyContainer;
    }

    /**
     * Defines the nine visible columns, their captions and their order, and appends the header row
     * used for text filters.
     */
    public void initTable() {
        HibernateBeanItemContainer container = new HibernateBeanItemContainer<>(MasterUser.class, new ArrayList<>());
        masterUsersGrid.setContainerDataSource(getContainer(container));
        Map<String, String> translate = new HashMap<>();
        masterUsersGrid.setColumns("id", "nickName", "firstName", "secondName", "surname", "email", "blocked", "role", "roles");
        translate.put("nickName", "Логин");
        translate.put("firstName", "Имя");
        translate.put("secondName", "Отчество");
        translate.put("surname", "Фамилия");
        translate.put("email", "email");
        translate.put("id", "ИД");
        translate.put("blocked", "Заблокирован");
        translate.put("role", "Роль");
        translate.put("roles", "Подроли");
        // Columns outside the translation map are hidden; all nine set above have captions.
        masterUsersGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.keySet().contains(colHeader)) column.setHeaderCaption(translate.get(colHeader));
            else column.setHidden(true);
        });
        masterUsersGrid.setColumnOrder("id", "nickName", "firstName", "secondName", "surname", "email", "blocked", "role", "roles");
        content = masterUsersGrid;
        // Overrides the masterUsersGrid id set in the constructor, so the grid ends up with this
        // id.
        content.setId("masterUserGrid");
        filterRow = content.appendHeaderRow();
    }

    /**
     * Loads all master users into the grid through prepareFilters and rebuilds the download
     * button.
     */
    public void initElements() {
        HibernateBeanItemContainer container = new HibernateBeanItemContainer<>(MasterUser.class, DefaultService.getMasterUserManagementService().getMasterUsers());
        prepareFilters(container);
        updateGridDownloadBtn();
    }

    /**
     * Any exception from removing the old button is ignored, so the new one is still added.
     */
    private void updateGridDownloadBtn() {
        try {
            filtersHorizontalLayout.removeComponent(gridDownloadButton);
        } catch (Exception e) {
        }
        gridDownloadButton = new GridDownloadButton(masterUsersGrid, "Скачать таблицу", "windows-1251");
        filtersHorizontalLayout.addComponent(gridDownloadButton);
    }

    /**
     * Sets the grid's data source and puts a new text field in each header cell, replacing any
     * earlier field. Each field filters only the container passed here, so every later container
     * swap needs another call.
     */
    private void prepareFilters(HibernateBeanItemContainer container) {
        masterUsersGrid.setContainerDataSource(getContainer(container));
        for (Object pid : masterUsersGrid.getContainerDataSource().getContainerPropertyIds()) {
            Grid.HeaderCell cell = filterRow.getCell(pid);
            // Only properties shown as grid columns have a header cell; other properties get no
            // filter field.
            if (cell == null) continue;
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.setInputPrompt(String.format("Фильтр"));
            filterField.setColumns(8);
            // Each text change replaces the filter on that property, and empty text leaves it
            // unfiltered. The match is case-insensitive and can occur anywhere in the value, so
            // typing iv keeps Ivanov.
            filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) change -> {
                container.removeContainerFilters(pid);
                if (!change.getText().isEmpty()) {
                    container.addContainerFilter(new SimpleStringFilter(pid, change.getText(), true, false));
                }
            });
            cell.setComponent(filterField);
        }
    }

    /**
     * Shows the editor with a new user built from five empty strings; nothing is saved here.
     */
    private void addMasterUser() {
        rightLayout.removeAllComponents();
        rightLayout.addComponent(masterUserEdit);
        masterUserEdit.edit(new MasterUser("", "", "", "", ""));
    }

    /**
     * Left empty: data is loaded in the constructor, not on each navigation to this view.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }


    @Override
    public String toString() {
        return "Пользователи";
    }

    /**
     * Delegates to the editor; the view does no scrolling of its own.
     */
    public void scrollToRoles() {
        masterUserEdit.scrollToRoles();
    }

}
