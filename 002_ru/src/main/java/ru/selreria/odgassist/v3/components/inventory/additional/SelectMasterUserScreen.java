/*
 * Holds an inventory task and, when attached, fills a multi-select grid with every master user
 * from the management service.
 */
package ru.selreria.odgassist.v3.components.inventory.additional;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Grid;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;

public class SelectMasterUserScreen extends VerticalLayout {
    private final Grid masterUsersGrid = new Grid();
    private final InventoryTask inventoryTask;

    public SelectMasterUserScreen(InventoryTask inventoryTask) {
        this.inventoryTask = inventoryTask;
    }

    @Override
    public void attach() {
        super.attach();
        // Multi-select mode allows several users to be chosen at the same time.
        masterUsersGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        // The list is fetched on every attach and is not filtered by role or blocked status.
        List<MasterUser> masterUserList = DefaultService.getMasterUserManagementService().getMasterUsers();
        masterUsersGrid.setContainerDataSource(new BeanItemContainer<>(MasterUser.class, masterUserList));

    }
}
