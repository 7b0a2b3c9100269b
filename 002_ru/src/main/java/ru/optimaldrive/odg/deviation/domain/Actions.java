/*
 * JPA entity for one selectable action with a generated id, a name and a selected flag; identity
 * is decided by the id alone.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An action that can be selected for a deviation.
 */
@Entity
public class Actions {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Boolean object, so it may be null as well as true or false.
     */
    private Boolean selected;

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

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Actions)) {
            return false;
        }
        // Two unsaved instances are equal only if they are the same object, matching the
        // identity-based hash used until an id exists.
        return id != null && id.equals(((Actions) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Never null, so a missing name shows as an empty string.
        return name != null ? name : "";
    }
}
