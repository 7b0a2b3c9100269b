/*
 * Persists a named role together with the list of field users who hold it, stored in the join
 * table fielduserrole_users. Equality and hashing go by the id once the row is saved, with the
 * identity hash used before then.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * Роль полевых пользователей.
 */
@Entity
public class FieldUserRole implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToMany
    @JoinTable(name = "fielduserrole_users")
    private List<FieldUser> users = new ArrayList<>();

    public FieldUserRole() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FieldUser> getUsers() {
        return users;
    }

    public void setUsers(List<FieldUser> users) {
        this.users = users;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FieldUserRole)) return false;
        FieldUserRole other = (FieldUserRole) o;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }


    @Override
    public String toString() {
        // Returns name, which can be null.
        return name;
    }

}
