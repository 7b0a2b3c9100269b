/*
 * Service contract for MasterUser accounts: list them, add one, and resolve a login and password
 * pair to a user.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.selreria.odgassist.model.master_user.MasterUser;

public interface MasterUserService {

    MasterUser getValidUser(String login, String password);

    Collection findAll();

    void addMasterUser(MasterUser masterUser);
}
