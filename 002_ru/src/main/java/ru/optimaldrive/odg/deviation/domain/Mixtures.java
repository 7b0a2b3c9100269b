/*
 * Stores a named mixture record; equality and hashing follow the generated id, and the identity
 * hash is used until it is saved.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A mixture (product) a deviation may concern.
 */
@Entity
public class Mixtures {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nameMixtures;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNameMixtures() {
        return nameMixtures;
    }

    public void setNameMixtures(String nameMixtures) {
        this.nameMixtures = nameMixtures;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Mixtures)) {
            return false;
        }
        // Only the id counts: an unsaved mixture equals nothing but itself.
        return id != null && id.equals(((Mixtures) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes when the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // An unnamed mixture shows as an empty string.
        return nameMixtures != null ? nameMixtures : "";
    }
}
