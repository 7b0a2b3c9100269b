/*
 * Persistent summary of one Deviation: it points to that deviation, holds a many-to-many list of
 * Correction entities through its own join table, and keeps group names as plain strings in an
 * element collection. Both lists start empty rather than null. Equality and hashing use only the
 * generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Summary of a deviation: its corrections and the names of its groups.
 */
@Entity
public class TotalDeviation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many-to-one, so several summaries may point to the same deviation.
     */
    @ManyToOne
    private Deviation deviationForTotalDeviation;

    /**
     * The join table and both column names are fixed here, so renaming them means changing the
     * database schema as well.
     */
    @ManyToMany
    @JoinTable(name = "totaldeviation_correctionfordeviation",
            joinColumns = @JoinColumn(name = "totaldeviation_id"),
            inverseJoinColumns = @JoinColumn(name = "correctionfordeviation_id"))
    private List<Correction> correctionForDeviation = new ArrayList<>();

    /**
     * Bare strings in a separate collection table, not references to group entities.
     */
    @ElementCollection
    private List<String> nameOfGroupDeviationForTD = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Deviation getDeviationForTotalDeviation() {
        return deviationForTotalDeviation;
    }

    public void setDeviationForTotalDeviation(Deviation deviationForTotalDeviation) {
        this.deviationForTotalDeviation = deviationForTotalDeviation;
    }

    public List<Correction> getCorrectionForDeviation() {
        return correctionForDeviation;
    }

    /**
     * Replaces the list object itself, so the caller's list becomes the one this entity holds.
     */
    public void setCorrectionForDeviation(List<Correction> correctionForDeviation) {
        this.correctionForDeviation = correctionForDeviation;
    }

    public List<String> getNameOfGroupDeviationForTD() {
        return nameOfGroupDeviationForTD;
    }

    public void setNameOfGroupDeviationForTD(List<String> nameOfGroupDeviationForTD) {
        this.nameOfGroupDeviationForTD = nameOfGroupDeviationForTD;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TotalDeviation)) {
            return false;
        }
        return id != null && id.equals(((TotalDeviation) o).getId());
    }

    @Override
    public int hashCode() {
        // Unsaved instances hash by identity, so the hash changes once an id is assigned on save.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
