/*
 * Persistent, directed link between two Deviation records, from parentDeviation to
 * targetDeviation, labelled by a free-text link type. Equality and hashing use only the generated
 * id.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A typed link from one deviation to another.
 */
@Entity
public class TypedDeviation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Both ends are many-to-one, so one deviation may be the parent or target of many links.
     */
    @ManyToOne
    private Deviation parentDeviation;

    @ManyToOne
    private Deviation targetDeviation;

    /**
     * Plain string; nothing here limits which values it takes.
     */
    private String typeOfLink;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Deviation getParentDeviation() {
        return parentDeviation;
    }

    public void setParentDeviation(Deviation parentDeviation) {
        this.parentDeviation = parentDeviation;
    }

    public Deviation getTargetDeviation() {
        return targetDeviation;
    }

    public void setTargetDeviation(Deviation targetDeviation) {
        this.targetDeviation = targetDeviation;
    }

    public String getTypeOfLink() {
        return typeOfLink;
    }

    public void setTypeOfLink(String typeOfLink) {
        this.typeOfLink = typeOfLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypedDeviation)) {
            return false;
        }
        // Links with the same two deviations and type but different ids are not equal, and an
        // unsaved link equals only itself.
        return id != null && id.equals(((TypedDeviation) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
