/*
 * Admin screen for user roles: a grid on the left lists every MasterUserRole from
 * MasterUserRoleService, and a RoleCleanerEditor on the right edits the RoleViewCleaner (accepted
 * and removed labels) tied to the role clicked in the grid. The add, copy and delete buttons
 * change roles and their label settings, then reload the grid from the service. A grid click
 * stores the chosen role and its cleaner in fields, and the delete button acts on that stored
 * role. The copy button reads the grid's selected row instead.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.MasterUserRoleService;
import ru.selreria.odgassist.service.RoleViewCleanerService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@SpringComponent
@UIScope
public class RoleCleanerViewForAdmin extends HorizontalLayout implements View {

    public static final String NAME = "MUVI";

    private VerticalLayout root = new VerticalLayout();
    private Grid registerGrid = new Grid("Список ролей");

    private final RoleViewCleanerService service;
    private final RoleCleanerEditor editor;
    /**
     * Cleaner of the role last clicked, or null when that role has none saved. It is set by
     * clickOnRegistersGrid.
     */
    private RoleViewCleaner roleViewCleaner;
    private final MasterUserRoleService masterUserRoleService;
    /**
     * Role last clicked in the grid. The delete button refuses to act while it is null and sets it
     * back to null after a delete.
     */
    private MasterUserRole masterUserRole;

    @Autowired
    public RoleCleanerViewForAdmin(RoleViewCleanerService roleViewCleanerService, RoleCleanerEditor editor, MasterUserRoleService masterUserRoleService) {

        service = roleViewCleanerService;
        this.editor = editor;
        this.masterUserRoleService = masterUserRoleService;
        TextField textRole = new TextField("");
        textRole.setId("textRole");
        textRole.setInputPrompt("Введите название роли");
        Button addRole = new Button("Добавить");
        Button deleteRole = new Button("Удалить");
        Button copyRole = new Button("Копировать");
        // The intersection cast makes the lambda serializable, as Vaadin needs for listeners kept
        // in the session.
        deleteRole.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> {
                    if (masterUserRole!=null) {
                        List<MasterUser> users = DefaultService.getMasterUserManagementService().getMasterUsers();
                        // A role counts as used if any user has it as main role or lists it among
                        // sub-roles. A user whose main role is null is checked only against
                        // sub-roles.
                        List listCheckRole = users.stream().filter(masterUser -> (masterUser.getRole() != null && masterUser.getRole().equals(masterUserRole)) | masterUser.getUserSubRolesList().contains(masterUserRole)).collect(Collectors.toList());
                        if (listCheckRole.isEmpty()) {
                            // The role's label settings are deleted before the role itself. Only
                            // the first cleaner that findByRole returns is removed.
                            RoleViewCleaner clean = service.findByRole(masterUserRole).stream().findFirst().orElse(null);
                            if (clean!=null) {
                                service.delete(clean);
                                roleViewCleaner = null;
                            }
                            DefaultService.getMasterUserManagementService().delete(masterUserRole);
                            updateRegisterGrid();
                            // Clearing the selection makes the next press ask for a new choice
                            // from the grid.
                            masterUserRole = null;
                        } else {
                            Notification.show("Данная роль используется");
                        }
                    }else {Notification.show("Выберите роль из таблицы");}
                });
        addRole.setIcon(VaadinIcons.PLUS);
        addRole.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> {
                    // Surrounding spaces are dropped, so "  Admin " is checked and stored as
                    // "Admin". A blank field stops here.
                    String roleName = textRole.getValue().trim();
                    if (roleName.isEmpty()){
                        Notification.show("Введите имя роли");
                        return;
                    }
                    // This local shadows the field of the same name, so adding a role leaves the
                    // current grid selection untouched. The name match is exact and
                    // case-sensitive.
                    MasterUserRole masterUserRole = masterUserRoleService.findAll().stream().filter(role -> role.getName().equals(roleName)).findAny().orElse(null);
                    if (masterUserRole!=null){
                        Notification.show("Роль с таким именем уже существует");
                        return;
                    }
                    masterUserRole = new MasterUserRole();
                    masterUserRole.setName(roleName);
                    // Two records are created under the same name, a MasterUserRole and a
                    // FieldUserRole, each saved through its own management service.
                    DefaultService.getMasterUserManagementService().save(masterUserRole);
                    FieldUserRole fieldUserRole = new FieldUserRole();
                    fieldUserRole.setName(roleName);
                    DefaultService.getFieldUserManagementService().save(fieldUserRole);
                    updateGridContainer(masterUserRoleService);
                    Notification.show("Роль успешно добавлена");
                    textRole.clear();
                });

        copyRole.addClickListener((Button.ClickListener & Serializable)
                clickEvent -> {
                    if (registerGrid.getSelectedRow() != null) {
                        // Grid item ids are the beans in the container, so the selected row is the
                        // MasterUserRole itself.
                        MasterUserRole originalRole = (MasterUserRole) registerGrid.getSelectedRow();
                        RoleViewCleaner originalRoleViewCleaner = service.findByRole(originalRole).stream().findFirst().orElse(null);
                        MasterUserRole masterUserRole = new MasterUserRole();
                        String name = "Копия " + originalRole.getName();
                        String finalName = name;
                        // Counts roles whose name contains the base copy name, which keeps
                        // suffixes distinct. Copying "Admin" gives "Копия Admin". A second copy
                        // finds one match and becomes "Копия Admin (1)". A third finds two and
                        // becomes "Копия Admin (2)".
                        long count = DefaultService.getMasterUserManagementService().getMasterUserRoles().stream().filter(a -> a.getName().contains(finalName)).count();
                        if (count != 0) {
                            name = String.format("%s (%s)", name, count);
                        }
                        masterUserRole.setName(name);
                        masterUserRole.setRoleType(originalRole.getRoleType());
                        DefaultService.getMasterUserManagementService().save(masterUserRole);

                        // The copy always gets its own saved cleaner. When the original has none,
                        // no labels are added to it.
                        RoleViewCleaner roleViewCleaner = new RoleViewCleaner();
                        roleViewCleaner.setRole(masterUserRole);
                        // the original role may have no label settings yet
                        if (originalRoleViewCleaner != null) {
                            for (String originalAcceptedLabel : originalRoleViewCleaner.getAcceptedLabels()) {
                                roleViewCleaner.getAcceptedLabels().add(originalAcceptedLabel);
                            }
                            for (String originalRemovedLabel : originalRoleViewCleaner.getRemovedLabels()) {
                                roleViewCleaner.getRemovedLabels().add(originalRemovedLabel);
                            }
                        }
                        service.save(roleViewCleaner);
                        updateRegisterGrid();
                    }
                });




        // The editor sits right of the root column, and the expand ratio set below gives the grid
        // all spare height.
        addComponents(root, editor);
        setSizeFull();
        root.setHeight("100%");
        editor.setSizeFull();
        textRole.setWidth("100%");
        addRole.setWidth("100%");
        deleteRole.setWidth("100%");
        copyRole.setWidth("100%");
        root.addComponents(textRole, addRole, copyRole, registerGrid, deleteRole);
        // The grid needs a container before initTable looks up its name and id columns.
        updateGridContainer(masterUserRoleService);
        registerGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnRegistersGrid(itemClickEvent));
        registerGrid.setId("registerGridRoleCleanerViewForAdmin_Id");
        editor.setCallBackView(this);
        registerGrid.setSizeFull();
        root.setMargin(true);
        root.setSpacing(true);
        initTable();
        root.setExpandRatio(registerGrid, 1.0f);

    }

    //Создаем контейнер для нашего гриды
    private void updateGridContainer(MasterUserRoleService masterUserRoleService) {
        // Wraps the full role list, so the grid shows only what findAll returned at this moment;
        // changes appear after a reload.
        BeanItemContainer container = new HibernateBeanItemContainer<>(MasterUserRole.class, masterUserRoleService.findAll());
        registerGrid.setContainerDataSource(container);
    }

    /**
     * Deletes the held cleaner, if any, but not its role, then reloads the grid and blocks the
     * editor.
     */
    private void delRegister() {
        if (roleViewCleaner != null) {
            service.delete(roleViewCleaner);
        }
        updateRegisterGrid();
        editor.blockView();
    }


    /**
     * The clicked item id is the role bean. Its first saved cleaner is loaded. A role without one
     * gets a new unsaved RoleViewCleaner built for it.
     */
    private void clickOnRegistersGrid(ItemClickEvent itemClickEvent) {
        masterUserRole = (MasterUserRole) itemClickEvent.getItemId();
        roleViewCleaner = service.findByRole(masterUserRole).stream().findFirst().orElse(null);
        if (roleViewCleaner != null) {
            editor.edit(roleViewCleaner);
        } else {
            editor.edit(new RoleViewCleaner(masterUserRole));
        }
    }

    /**
     * Navigating to the view loads nothing. The grid is filled in the constructor and reloaded by
     * the buttons.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    /**
     * Order matters here. The name header is set first. The visible set is then narrowed to id and
     * name, and headers come from the translate map while any other column is hidden. Finally id
     * is removed, so only the name column stays.
     */
    public void initTable() {
        updateRegisterGrid();
        Map<String, String> translate = new HashMap<>();
        registerGrid.getColumn("name").setHeaderCaption("Имя");
        registerGrid.setColumns("id", "name");
        translate.put("name", "Имя");
        translate.put("id", "ИД");
        registerGrid.getColumns().stream().forEach(column1 -> {
            String colHeader = column1.getPropertyId().toString();
            if (translate.keySet().contains(colHeader))
                column1.setHeaderCaption(translate.get(colHeader));
            else
                column1.setHidden(true);
        });
        registerGrid.removeColumn("id");

    }

    /**
     * Same reload as updateGridContainer, but it uses the injected field service.
     */
    public void updateRegisterGrid() {
        registerGrid.setContainerDataSource(new HibernateBeanItemContainer(MasterUserRole.class,masterUserRoleService.findAll()));
    }


    /**
     * Opens the editor on a RoleViewCleaner built with the no-argument constructor.
     */
    private void addRegister() {
        editor.edit(new RoleViewCleaner());
    }

}
