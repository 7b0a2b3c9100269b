/*
 * Persists one corrective action as free text tied to a deviation group; equality follows the
 * generated id and the description is its display text.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A corrective action of a deviation group.
 */
@Entity
public class CorrectiveAction {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Declared as a text column rather than a sized varchar.
     */
    @Column(columnDefinition = "text")
    private String description;

    @ManyToOne
    private GroupDeviation groupDeviation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public GroupDeviation getGroupDeviation() {
        return groupDeviation;
    }

    public void setGroupDeviation(GroupDeviation groupDeviation) {
        this.groupDeviation = groupDeviation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CorrectiveAction)) {
            return false;
        }
        // Unsaved actions (null id) equal only themselves.
        return id != null && id.equals(((CorrectiveAction) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the id is set.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns an empty string, not null, when there is no description.
        return description != null ? description : "";
    }
}
