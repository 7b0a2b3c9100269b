/*
 * Persistent role holding a name and four rights flags (view, add, confirm, admin); roles sort by
 * their Integer id with unsaved ones last, and are equal only on matching non-null ids.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Rights of a user in the deviation module.
 */
@Entity
public class UserRoleForDev implements Comparable<UserRoleForDev> {

    /**
     * Integer rather than the Long used by the other entities in this package.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    private String name;

    private boolean view;

    /**
     * Mapped to column add_allowed instead of the default name add, which is an SQL keyword.
     */
    @Column(name = "add_allowed")
    private boolean add;

    private boolean confirm;

    private boolean admin;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isConfirm() {
        return confirm;
    }

    public void setConfirm(boolean confirm) {
        this.confirm = confirm;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    /**
     * Roles order by id, so the first one created comes first.
     */
    @Override
    public int compareTo(UserRoleForDev other) {
        // A null id sorts after any set id; two null ids compare as 0.
        if (id == null || other.getId() == null) {
            return id == null ? (other.getId() == null ? 0 : 1) : -1;
        }
        // Otherwise ids compare numerically, e.g. role 2 before role 7.
        return id.compareTo(other.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserRoleForDev)) {
            return false;
        }
        // Same rule as the other entities here: only a matching non-null id, or the same object,
        // counts as equal.
        return id != null && id.equals(((UserRoleForDev) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Empty string when the name is unset.
        return name != null ? name : "";
    }
}
