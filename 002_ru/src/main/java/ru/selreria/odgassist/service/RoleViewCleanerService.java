/*
 * Declares lookup of RoleViewCleaner entries by MasterUserRole, where one role may return several,
 * or by id, plus deletion and saving.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;

public interface RoleViewCleanerService {

    List<RoleViewCleaner> findByRole(MasterUserRole masterUserRole);

    RoleViewCleaner findById(Long id);

    void delete(RoleViewCleaner roleViewCleaner);

    void save(RoleViewCleaner roleViewCleaner);
}
