/*
 * JPA entity holding a name and a long description. toString never returns null, and equality is
 * by database id.
 */
package ru.selreria.odgassist.model.ui_elements.consolidate_results;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A group report (consolidated results) listed in the main menu.
 */
@Entity
public class ResultSetUp implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Declared as a text column, so description length is not limited by a varchar size.
     */
    @Column(columnDefinition = "text")
    private String description;

    public ResultSetUp() {
    }

    @Override
    public String toString() {
        // Returns an empty string for a missing name, so display code never receives null.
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
        // The instanceof check also accepts subclasses, unlike the getClass check in the other
        // entities. The other side's id is read through getId().
        if (!(o instanceof ResultSetUp) || id == null) {
            return false;
        }
        return id.equals(((ResultSetUp) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the entity is saved and the id's hash after that.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
