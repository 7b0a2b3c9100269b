/*
 * Persisted named storage condition with a free-text description, referenced from ResourceType.
 * Equality follows the database id once it is assigned, and object identity before that.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class StorageCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Mapped to an unbounded text column.
     */
    @Column(columnDefinition = "text")
    private String description;

    public StorageCondition() {
    }

    /**
     * Sets only the name; the id stays null until saved, so the new object equals only itself.
     */
    public StorageCondition(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Returns an empty string for a missing name, so concatenation never prints "null".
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Two conditions with the same name but no ids are still unequal; only a shared non-null
        // id makes separate objects equal.
        if (!(o instanceof StorageCondition) || id == null) {
            return false;
        }
        return id.equals(((StorageCondition) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
