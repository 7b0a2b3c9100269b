/*
 * Reads and stores field users and their roles; each method rests on helpers inherited from
 * JpaServiceSupport, and the only custom query is the role lookup by user.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.FieldUserManagementService;

public class SpringFieldUserManagementService extends JpaServiceSupport implements FieldUserManagementService {

    public SpringFieldUserManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    @Override
    public List<FieldUserRole> getAllRoles() {
        return all(FieldUserRole.class);
    }

    @Override
    public FieldUserRole getRoleById(Long id) {
        return byId(FieldUserRole.class, id);
    }

    /**
     * The first role whose users hold the field user, or null.
     */
    @Override
    public FieldUserRole getRole(FieldUser fieldUser) {
        // Joins roles to their users and matches the given field user as parameter 1; there is no
        // order by, so when a user is in several roles the database decides which one comes first.
        List<FieldUserRole> roles = query(FieldUserRole.class,
                "select r from " + entity(FieldUserRole.class) + " r join r.users u where u = ?1", fieldUser);
        return roles.isEmpty() ? null : roles.get(0);
    }

    @Override
    public FieldUser getUser(long id) {
        return byId(FieldUser.class, id);
    }

    @Override
    public List<FieldUser> getUsers() {
        return all(FieldUser.class);
    }

    @Override
    public List<FieldUser> getControllableUsers(MasterUser masterUser) {
        // Reads the controllable users from the copy loaded by id and falls back to the passed
        // object only when no stored user has that id; the new list lets callers change the result
        // without touching the user's own collection.
        MasterUser reloaded = byId(MasterUser.class, masterUser.getId());
        return new ArrayList<>((reloaded != null ? reloaded : masterUser).getControllableUsers());
    }

    @Override
    public void save(FieldUserRole fieldUserRole) {
        store(fieldUserRole);
    }

    @Override
    public void saveUser(FieldUser fieldUser) {
        store(fieldUser);
    }
}
