/*
 * Service contract for UserForDev accounts: add, delete, list, and look up by id, login prefix,
 * MasterUser, group or user name, plus credential checks.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.List;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

public interface UserService {
	void addUser (UserForDev user);
	void deleteUser(UserForDev user);
	List<UserForDev> findByLoginStartsWithIgnoreCase (String login);
	UserForDev findByPasswordStartsWithIgnoreCase (String password);
	UserForDev findByMasterUser (MasterUser masterUser);
	/**
	 * getValidUser and checkUserFromOdg both take a login and password and return a UserForDev.
	 */
	UserForDev getValidUser(String login, String password);
	Boolean getValueUserName(String value);
	List<UserForDev> findAll ();
	Collection findByUserGroup(UserGroup userGroup);
	UserForDev findUserById (Long id);
	UserForDev checkUserFromOdg(String login, String password);
	UserForDev findUserForODG(String userName);

}
