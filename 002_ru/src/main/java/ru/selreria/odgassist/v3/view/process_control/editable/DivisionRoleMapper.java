/*
 * Builds an immutable picker row for one FieldUser. The row holds the user's name and a
 * comma-separated list of the roles of the MasterUser that the identity map gives for that user.
 * The main role comes first, then the sub-roles in list order, with repeats dropped. Equality and
 * hashing use only the field user.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;

/**
 * Row of the task user picker: the user's name and the roles of the master user that owns it.
 * Rows are equal for the same field user.
 */
public class DivisionRoleMapper {
    private final FieldUser fieldUser;
    private final String name;
    private final String roles;

    public DivisionRoleMapper(FieldUser fieldUser, Map<FieldUser, MasterUser> identityMap) {
        this.fieldUser = fieldUser;
        this.name = fieldUser.getName();
        // The lookup relies on FieldUser's equals and hashCode. A user missing from the map gets
        // an empty roles string.
        MasterUser masterUser = identityMap.get(fieldUser);
        if (masterUser == null) {
            this.roles = "";
        } else {
            // The LinkedHashSet keeps insertion order and drops a sub-role that equals one already
            // added. For example, role A with sub-roles [B, A] gives "A, B".
            Set<MasterUserRole> userRoles = new LinkedHashSet<>();
            if (masterUser.getRole() != null) {
                userRoles.add(masterUser.getRole());
            }
            if (masterUser.getUserSubRolesList() != null) {
                userRoles.addAll(masterUser.getUserSubRolesList());
            }
            // String.valueOf turns a null sub-role into the text "null" instead of failing.
            this.roles = userRoles.stream().map(String::valueOf).collect(Collectors.joining(", "));
        }
    }

    public FieldUser getFieldUser() {
        return fieldUser;
    }

    public String getName() {
        return name;
    }

    public String getRoles() {
        return roles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DivisionRoleMapper that = (DivisionRoleMapper) o;
        return Objects.equals(fieldUser, that.fieldUser);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldUser);
    }
}
