/*
 * Declares lookups, checks and saves for master users, their roles and role access properties,
 * plus the deviation module's UserForDev.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.RoleAccessProperties;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;

public interface MasterUserManagementService {

    List<MasterUser> getMasterUserByRole(MasterUserRole masterUserRole);

    List<MasterUser> findMasterUserByRoleType(RoleType roleType);

    List<MasterUser> getMasterUserBySubRoles(List<MasterUserRole> roles);

    List<MasterUser> getMasterUsers();

    List<MasterUserRole> getMasterUserRoles();

    MasterUser findByFieldUser(FieldUser fieldUser);

    MasterUser findByLoginName(String loginName);

    /**
     * getMasterUser has three overloads, taking a FieldUser, a Long id or a String nick name;
     * findByFieldUser takes the same FieldUser argument under another name.
     */
    MasterUser getMasterUser(FieldUser fieldUser);

    MasterUser getMasterUser(Long id);

    MasterUser getMasterUser(String nickName);

    String generateUUID(MasterUser masterUser);

    UserForDev findUserForDevByMasterUser(MasterUser masterUser);

    /**
     * Takes a primitive long id, so passing a null Long throws NullPointerException on unboxing.
     */
    boolean mailAlreadyExists(String email, long masterUserId);

    boolean masterUserHasRoleWithType(MasterUser masterUser, RoleType roleType);

    void delete(MasterUserRole masterUserRole);

    void save(MasterUser masterUser);

    /**
     * This overload takes a second MasterUser, named editor, besides the one being saved.
     */
    void save(MasterUser masterUser, MasterUser editor);

    void save(MasterUserRole masterUserRole);

    void save(UserForDev userForDev);

    void save(RoleAccessProperties roleAccessProperties);
}
