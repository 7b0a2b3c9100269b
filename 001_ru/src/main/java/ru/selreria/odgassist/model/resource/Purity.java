/*
 * Persistent named purity grade referenced by resource installations, with identity following the
 * database id once assigned.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Purity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    public Purity() {
    }

    @Override
    public String toString() {
        // An unnamed grade prints as an empty string.
        return name == null ? "" : name;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Distinct instances are equal only with the same non-null id.
        if (!(o instanceof Purity) || id == null) {
            return false;
        }
        return id.equals(((Purity) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
