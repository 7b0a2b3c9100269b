/*
 * Contract for components that take a set of field users and report added and candidate users.
 */
package ru.selreria.odgassist.v3.view.interfaces;

import java.util.Set;

import ru.selreria.odgassist.model.FieldUser;

public interface FieldUserAssignable {
    public void setUsers(Set<FieldUser> users);

    public Set<FieldUser> getAlreadyAddedUsers();

    public Set<FieldUser> getAllPotentialUsers();
}
