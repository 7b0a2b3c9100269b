/*
 * Looks up and stores master users, their roles, audit rows, role access properties and their
 * linked UserForDev records. Most lookups go through repositories obtained with the inherited
 * repository helper, while the e-mail and sub-role lookups use JPQL through the where and query
 * helpers. Two methods write data as a side effect: findUserForDevByMasterUser stores a UserForDev
 * when none exists, and the two-argument save writes an audit row after the user. Role checks
 * compare role types with ==, on the main role first and then on the sub roles.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.context.ApplicationContext;

import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.RoleAccessProperties;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.service.MasterUserManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRoleRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.UserForDevRepository;

public class SpringMasterUserManagementService extends JpaServiceSupport implements MasterUserManagementService {

    public SpringMasterUserManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    private MasterUserRepository masterUserRepository() {
        return repository(MasterUserRepository.class);
    }

    @Override
    public List<MasterUser> getMasterUserByRole(MasterUserRole masterUserRole) {
        return masterUserRepository().findByRole(masterUserRole);
    }

    /**
     * Users whose main role or one of whose sub roles has the role type.
     */
    @Override
    public List<MasterUser> findMasterUserByRoleType(RoleType roleType) {
        List<MasterUser> result = new ArrayList<>();
        // Loads every user and filters in memory, so the cost grows with the number of users
        // rather than with the number of matches.
        for (MasterUser masterUser : masterUserRepository().findAll()) {
            if (masterUserHasRoleWithType(masterUser, roleType)) {
                result.add(masterUser);
            }
        }
        return result;
    }

    /**
     * Users that have at least one of the roles among their sub roles.
     */
    @Override
    public List<MasterUser> getMasterUserBySubRoles(List<MasterUserRole> roles) {
        // An empty list returns a new empty list without running a query, since an empty
        // collection in an IN clause is not accepted by every JPA provider. distinct drops the
        // repeats that a user holding several of the roles would give.
        if (roles.isEmpty()) {
            return new ArrayList<>();
        }
        return query(MasterUser.class, "select distinct m from " + entity(MasterUser.class)
                + " m join m.userSubRolesList r where r in ?1", roles);
    }

    @Override
    public List<MasterUser> getMasterUsers() {
        return masterUserRepository().findAll();
    }

    @Override
    public List<MasterUserRole> getMasterUserRoles() {
        return repository(MasterUserRoleRepository.class).findAll();
    }

    @Override
    public MasterUser findByFieldUser(FieldUser fieldUser) {
        List<MasterUser> users = masterUserRepository().findByAccessedUser(fieldUser);
        // When several users match, the first in the repository's order is returned.
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * The user whose nick name or (ignoring case) e-mail is the login name, as at sign-in.
     */
    @Override
    public MasterUser findByLoginName(String loginName) {
        // The nick name is tried first and wins: if user A has nick name x and user B has e-mail
        // X, login x gives A. Only when no nick name matches are the e-mails compared, lower-cased
        // on both sides.
        List<MasterUser> users = masterUserRepository().findByNickName(loginName);
        if (!users.isEmpty()) {
            return users.get(0);
        }
        List<MasterUser> byEmail = where(MasterUser.class, "where lower(e.email) = lower(?1)", loginName);
        return byEmail.isEmpty() ? null : byEmail.get(0);
    }

    @Override
    public MasterUser getMasterUser(FieldUser fieldUser) {
        return findByFieldUser(fieldUser);
    }

    @Override
    public MasterUser getMasterUser(Long id) {
        return id == null ? null : masterUserRepository().findOne(id);
    }

    @Override
    public MasterUser getMasterUser(String nickName) {
        List<MasterUser> users = masterUserRepository().findByNickName(nickName);
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * A new random identifier for the user (used in personal links and badges).
     */
    @Override
    public String generateUUID(MasterUser masterUser) {
        // The user argument is not read; each call returns a new random version 4 UUID in its
        // 36-character text form.
        return UUID.randomUUID().toString();
    }

    @Override
    public UserForDev findUserForDevByMasterUser(MasterUser masterUser) {
        List<UserForDev> users = repository(UserForDevRepository.class).findByMasterUser(masterUser);
        // A missing record is created only for a non-null user; with a null user and no match, the
        // method returns null.
        if (users.isEmpty() && masterUser != null) {
            // Made when missing, as UserService.getValidUser makes it (full name as the users form sets it).
            UserForDev createdUser = new UserForDev(masterUser.getNickName(), masterUser.getPasswordHash());
            createdUser.setMasterUser(masterUser);
            createdUser.setFullName(masterUser.getNickName());
            // Returns the instance the repository's save gives back rather than createdUser.
            return repository(UserForDevRepository.class).save(createdUser);
        }
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Whether another user (id other than the given one) already has the e-mail, ignoring case.
     */
    @Override
    public boolean mailAlreadyExists(String email, long masterUserId) {
        return !where(MasterUser.class, "where lower(e.email) = lower(?1) and e.id <> ?2", email, masterUserId).isEmpty();
    }

    @Override
    public boolean masterUserHasRoleWithType(MasterUser masterUser, RoleType roleType) {
        // A null main role is skipped rather than failing, and a null sub-role list counts as
        // having no matching role.
        if (masterUser.getRole() != null && masterUser.getRole().getRoleType() == roleType) {
            return true;
        }
        return masterUser.getUserSubRolesList() != null
                && masterUser.getUserSubRolesList().stream().anyMatch(role -> role.getRoleType() == roleType);
    }

    @Override
    public void delete(MasterUserRole masterUserRole) {
        repository(MasterUserRoleRepository.class).delete(masterUserRole);
    }

    @Override
    public void save(MasterUser masterUser) {
        masterUserRepository().save(masterUser);
    }

    /**
     * Saves the user changed by the editor; the editor is recorded in the audit trail.
     */
    @Override
    public void save(MasterUser masterUser, MasterUser editor) {
        // The user and the audit row are saved by two separate calls, and neither is wrapped in
        // tx() here.
        masterUserRepository().save(masterUser);
        ru.selreria.odgassist.model.AuditTrail auditTrail = new ru.selreria.odgassist.model.AuditTrail();
        auditTrail.setEventDate(new java.util.Date());
        auditTrail.setOperationType(ru.selreria.odgassist.model.AuditTrailOperationType.EDIT);
        auditTrail.setClassName(MasterUser.class.getName());
        auditTrail.setEntityId(masterUser.getId());
        // The editor is kept as a nick name, null when no editor is given, while the link points
        // at the edited user; the Russian operation text names the user's nick name and id.
        auditTrail.setMasterUser(editor == null ? null : editor.getNickName());
        auditTrail.setMasterUserLink(masterUser);
        auditTrail.setOperation(String.format("Изменен пользователь %s (id %s)", masterUser.getNickName(), masterUser.getId()));
        store(auditTrail);
    }

    @Override
    public void save(MasterUserRole masterUserRole) {
        repository(MasterUserRoleRepository.class).save(masterUserRole);
    }

    @Override
    public void save(UserForDev userForDev) {
        repository(UserForDevRepository.class).save(userForDev);
    }

    @Override
    public void save(RoleAccessProperties roleAccessProperties) {
        store(roleAccessProperties);
    }
}
