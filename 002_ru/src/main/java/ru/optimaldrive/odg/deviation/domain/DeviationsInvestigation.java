/*
 * Persists the investigation of a deviation: description, a text status, a proceeded flag,
 * attached staff files and a history list of rows of this same entity. The copy constructor builds
 * a history entry from the description, status, flag and a separate copy of the file list, leaving
 * id and history empty. Equality and hashing follow the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Investigation of a deviation; edits are kept as copies in investigationHistory.
 */
@Entity
public class DeviationsInvestigation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(columnDefinition = "text")
    private String description;

    /**
     * Kept as free text, not an enum, so the status string is stored as given.
     */
    private String statusOfIvestigation;

    @ManyToOne
    private Deviation deviation;

    private boolean proceeded;

    /**
     * Files are linked, not owned: the same file row can belong to several investigations and to
     * their snapshots.
     */
    @ManyToMany
    @JoinTable(name = "deviationsinvestigation_fileforstaff",
            joinColumns = @JoinColumn(name = "deviationsinvestigation_id"),
            inverseJoinColumns = @JoinColumn(name = "fileforstaff_id"))
    private List<FileForStaff> fileForStaff = new ArrayList<>();

    /**
     * Self-referencing join table, so each history entry is a full DeviationsInvestigation row.
     */
    @ManyToMany
    @JoinTable(name = "deviationsinvestigation_investigationhistory",
            joinColumns = @JoinColumn(name = "deviationsinvestigation_id"),
            inverseJoinColumns = @JoinColumn(name = "investigationhistory_id"))
    private List<DeviationsInvestigation> investigationHistory = new ArrayList<>();

    /**
     * Required by JPA; fields start null or false, and both lists start empty.
     */
    public DeviationsInvestigation() {
    }

    /**
     * Copy of the content of an investigation for its history; it is tied to no deviation.
     */
    public DeviationsInvestigation(DeviationsInvestigation source) {
        this.description = source.description;
        this.statusOfIvestigation = source.statusOfIvestigation;
        this.proceeded = source.proceeded;
        // Builds a new list, so later adding or removing files on the source leaves the snapshot's
        // list unchanged. The FileForStaff entries themselves are shared.
        this.fileForStaff = new ArrayList<>(source.fileForStaff);
    }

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

    public String getStatusOfIvestigation() {
        return statusOfIvestigation;
    }

    public void setStatusOfIvestigation(String statusOfIvestigation) {
        this.statusOfIvestigation = statusOfIvestigation;
    }

    public Deviation getDeviation() {
        return deviation;
    }

    public void setDeviation(Deviation deviation) {
        this.deviation = deviation;
    }

    public boolean isProceeded() {
        return proceeded;
    }

    public void setProceeded(boolean proceeded) {
        this.proceeded = proceeded;
    }

    public List<FileForStaff> getFileForStaff() {
        return fileForStaff;
    }

    public void setFileForStaff(List<FileForStaff> fileForStaff) {
        this.fileForStaff = fileForStaff;
    }

    public List<DeviationsInvestigation> getInvestigationHistory() {
        return investigationHistory;
    }

    public void setInvestigationHistory(List<DeviationsInvestigation> investigationHistory) {
        this.investigationHistory = investigationHistory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviationsInvestigation)) {
            return false;
        }
        // Two unsaved investigations are equal only if they are the same object.
        return id != null && id.equals(((DeviationsInvestigation) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes from the identity hash to the id's hash once the row is inserted.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
