package ru.selreria.odgassist.v3.view.administrator;

import java.util.List;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Callback used to receive a list of MasterUser entities.
 */
public interface RoleToMasterUserSetInterface {

    /**
     * Passes a list of {@link MasterUser} entities.
     * @param masterUsers {@link MasterUser} entities list.
     */
    void update(List<MasterUser> masterUsers);
}
