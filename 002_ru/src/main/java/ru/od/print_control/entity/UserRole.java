/*
 * Maps a named role, with identity by database id. PrintCount refers to a role only by its id
 * value, not through a mapped link.
 */
package ru.od.print_control.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A role of print control users.
 */
@Entity
public class UserRole {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserRole)) {
            return false;
        }
        // Compares ids only, so another copy with the same id but a different name still counts as
        // equal.
        return id != null && id.equals(((UserRole) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Yields an empty string when the name is null.
        return name != null ? name : "";
    }
}
