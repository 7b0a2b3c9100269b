/*
 * JPA entity for a user role: a name, a role type stored by name and a list of leader users kept
 * in a join table. Equality is by generated id with the exact runtime class, and toString returns
 * the bare name.
 */
package ru.selreria.odgassist.model.master_user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;

/**
 * Роль пользователя системы с её руководителями.
 */
@Entity
public class MasterUserRole implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored as the constant's name, so renaming a RoleType constant leaves stored values
     * unmatched.
     */
    @Enumerated(EnumType.STRING)
    private RoleType roleType;

    @ManyToMany
    @JoinTable(name = "masteruserrole_leaders")
    private List<MasterUser> leaders = new ArrayList<>();

    public MasterUserRole() {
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

    public RoleType getRoleType() {
        return roleType;
    }

    public void setRoleType(RoleType roleType) {
        this.roleType = roleType;
    }

    public List<MasterUser> getLeaders() {
        return leaders;
    }

    public void setLeaders(List<MasterUser> leaders) {
        this.leaders = leaders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((MasterUserRole) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is generated, so a role placed in a hash set before its first
        // save is not found there after it.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }
}
