/*
 * Declares lookups and saves for field users and their roles.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;

public interface FieldUserManagementService {

    List<FieldUserRole> getAllRoles();

    FieldUserRole getRoleById(Long id);

    FieldUserRole getRole(FieldUser fieldUser);

    /**
     * Takes a primitive long, unlike getRoleById, so passing a null Long throws
     * NullPointerException on unboxing.
     */
    FieldUser getUser(long id);

    List<FieldUser> getUsers();

    List<FieldUser> getControllableUsers(MasterUser masterUser);

    void save(FieldUserRole fieldUserRole);

    void saveUser(FieldUser fieldUser);
}
