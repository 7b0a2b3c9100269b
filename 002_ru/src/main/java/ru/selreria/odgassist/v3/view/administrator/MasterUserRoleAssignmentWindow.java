/*
 * Vaadin layout for choosing which master users are linked to a role with a twin-column select.
 * create seeds the initial selection. attach lists all master users from the service and
 * preselects the seeded ones. After each selection change it passes a fresh list to the callback.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.data.Property;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;

public class MasterUserRoleAssignmentWindow extends VerticalLayout {
    /**
     * Initial selection, filled once by create and read on attach.
     */
    private final List<MasterUser> accessedUsersList = new ArrayList<>();
    private final RoleToMasterUserSetInterface roleToMasterUserSetInterface;
    private final TwinColSelect twinColSelect = new TwinColSelect("Пользователи");

    /**
     * Private, so instances come only from create, which also seeds the selection.
     */
    private MasterUserRoleAssignmentWindow(RoleToMasterUserSetInterface roleToMasterUserSetInterface) {
        this.roleToMasterUserSetInterface = roleToMasterUserSetInterface;
    }

    public static MasterUserRoleAssignmentWindow create(List<MasterUser> currentAccessors, RoleToMasterUserSetInterface roleToMasterUserSetInterface){
        MasterUserRoleAssignmentWindow components = new MasterUserRoleAssignmentWindow(roleToMasterUserSetInterface);
        components.accessedUsersList.addAll(currentAccessors);
        return components;
    }

    /**
     * Options are loaded on attach rather than in create, so the service is queried when the
     * layout is shown.
     */
    @Override
    public void attach() {
        super.attach();
        addComponent(twinColSelect);
        twinColSelect.setSizeFull();
        twinColSelect.addItems(DefaultService.getMasterUserManagementService().getMasterUsers());
        // Selection is set before the listener is registered, so the initial value does not
        // trigger a callback.
        twinColSelect.setValue(accessedUsersList);

        // The intersection cast makes the lambda Serializable like the component holding it. The
        // value of this multi-select is a Collection, and it is copied so the callback gets its
        // own list.
        twinColSelect.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                roleToMasterUserSetInterface.update(new ArrayList<>((Collection<MasterUser>) twinColSelect.getValue())));
    }
}
