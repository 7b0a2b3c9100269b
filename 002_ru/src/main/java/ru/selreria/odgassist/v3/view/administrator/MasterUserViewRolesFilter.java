/*
 * Provides a panel that lets an administrator pick several roles and then loads the matching
 * master users into the grid it was given. The role grid is filled once from the service when the
 * panel is built, and has its own header filters. On applying the filter, users matched by
 * sub-role and users matched by main role are put together and wrapped through
 * MasterUserView.getContainer, so the target grid keeps its computed roles column.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class MasterUserViewRolesFilter extends Panel {

    private Grid subRoles;
    private Button acceptFilter;

    private final VerticalLayout content;
    private List<MasterUserRole> masterUserRoles;

    /**
     * The target grid is captured by the button listener and changed only when the filter is
     * applied.
     */
    public MasterUserViewRolesFilter(Grid masterUserViewGrid) {
        subRoles = new Grid("Роли");
        acceptFilter = new Button("Применить фильтр");
        content = new VerticalLayout(subRoles, acceptFilter);
        setSizeFull();
        content.setSpacing(true);
        content.setMargin(true);
        content.setSizeFull();
        for (int i = 0; i < content.getComponentCount(); i++) {
            content.getComponent(i).setWidth("100%");
        }
        subRoles.setHeight("100%");
        subRoles.setId("subRoles");
        content.setExpandRatio(subRoles, 1);
        masterUserRoles = DefaultService.getMasterUserManagementService().getMasterUserRoles();
        prepareSubRolesGrid();
        acceptFilter.addClickListener((Button.ClickListener & Serializable) e -> {
            click(masterUserViewGrid);
        });
        setContent(content);
    }

    private void click(Grid masterUserViewGrid) {

        // In multi-selection mode the selected rows are the role beans themselves.
        Collection<Object> subRolesSelectedRows = subRoles.getSelectedRows();
        List<MasterUserRole> roles = new ArrayList<>();
        for (Object object : subRolesSelectedRows) {
            roles.add((MasterUserRole) object);
        }
        List<MasterUser> usersByRole = new ArrayList<>();
        // Users found by sub-role come from the service; users found by main role are filtered in
        // memory. Both lists are appended as they are, so a user matching both ways is added
        // twice.
        List<MasterUser> masterUsersBySubRoles = DefaultService.getMasterUserManagementService().getMasterUserBySubRoles(roles);
        List<MasterUser> masterUsersRole = DefaultService
                .getMasterUserManagementService().getMasterUsers()
                .stream()
                .filter(mu -> mu.getRole() != null)
                .filter(mu -> roles.contains(mu.getRole()))
                .collect(Collectors.toList());
        // With no roles selected, the list stays empty and the target grid shows no users.
        if (!subRolesSelectedRows.isEmpty()) {
            if (!masterUsersBySubRoles.isEmpty()) usersByRole.addAll(masterUsersBySubRoles);
            if (!masterUsersRole.isEmpty()) usersByRole.addAll(masterUsersRole);
        }
        HibernateBeanItemContainer<MasterUser> hibernateBeanItemContainer = new HibernateBeanItemContainer<>(MasterUser.class, usersByRole);
        GeneratedPropertyContainer container = MasterUserView.getContainer(hibernateBeanItemContainer);
        masterUserViewGrid.setContainerDataSource(container);
    }

    /**
     * Multi-selection must be set before use in click. appendFilterRow adds header filters bound
     * to this container, and only the name and type columns are shown.
     */
    private void prepareSubRolesGrid() {
        BeanItemContainer<MasterUserRole> container = new BeanItemContainer<>(MasterUserRole.class, masterUserRoles);
        subRoles.setContainerDataSource(container);
        subRoles.setSelectionMode(Grid.SelectionMode.MULTI);
        MasterUserEdit.appendFilterRow(subRoles, container);
        subRoles.setColumns("name", "roleType");
        subRoles.getColumn("name").setHeaderCaption("Название");
        subRoles.getColumn("roleType").setHeaderCaption("Тип");
    }
}
