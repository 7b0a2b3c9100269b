/*
 * Service contract that lists all UserRoleForDev roles and adds new ones.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.UserRoleForDev;

public interface UserRoleService {
	Collection findAll();
	void addRole(UserRoleForDev userRole);
}
