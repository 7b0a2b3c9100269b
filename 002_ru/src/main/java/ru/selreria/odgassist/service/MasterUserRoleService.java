/*
 * Declares one method, findAll, returning a list of MasterUserRole.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.master_user.MasterUserRole;

public interface MasterUserRoleService {

    List<MasterUserRole> findAll();
}
