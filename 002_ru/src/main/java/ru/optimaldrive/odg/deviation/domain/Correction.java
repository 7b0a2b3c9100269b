/*
 * Persists one correction of a deviation: its text, author, work and due dates, responsible and
 * correcting users, and owning process. It also holds complete and proceeded flags and a history
 * list whose entries are rows of this same entity. The copy constructor produces content snapshots
 * with no id, deviation, process, proceeded flag or history of their own. Equality and hashing
 * follow the generated id, and the description is the display text.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A correction made for a deviation; edits are kept as copies in correctionsHistory.
 */
@Entity
public class Correction {

    /**
     * Assigned by the database identity column when the row is inserted and null before that;
     * equals and hashCode rely on this.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String correctionsDescription;

    private String correctionsAuthor;

    /**
     * A link from this side only. The deviation's own correctionList uses a separate join table,
     * so setting one does not update the other.
     */
    @ManyToOne
    private Deviation deviation;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfWorkOnDeviation;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dueDate;

    @ManyToOne
    private UserForDev responsibleUserForDev;

    @ManyToOne
    private UserForDev correctionUserForDev;

    @ManyToOne
    private ProcessInstance processInstance;

    private boolean complete;

    private boolean proceeded;

    /**
     * Both join columns point at correction rows, so each history entry is a full Correction row
     * in the same table.
     */
    @ManyToMany
    @JoinTable(name = "correction_correctionshistory",
            joinColumns = @JoinColumn(name = "correction_id"),
            inverseJoinColumns = @JoinColumn(name = "correctionshistory_id"))
    private List<Correction> correctionsHistory = new ArrayList<>();

    /**
     * Required by JPA; all fields stay null or false and the history starts empty.
     */
    public Correction() {
    }

    /**
     * Sets only the deviation; everything else keeps its default.
     */
    public Correction(Deviation deviation) {
        this.deviation = deviation;
    }

    /**
     * Due date, users, process and both flags stay at their defaults.
     */
    public Correction(String correctionsDescription, String correctionsAuthor, Deviation deviation, Date dateOfWorkOnDeviation) {
        this.correctionsDescription = correctionsDescription;
        this.correctionsAuthor = correctionsAuthor;
        this.deviation = deviation;
        this.dateOfWorkOnDeviation = dateOfWorkOnDeviation;
    }

    /**
     * Copy of the content of a correction for its history; it is tied to no deviation or process.
     */
    public Correction(Correction source) {
        this.correctionsDescription = source.correctionsDescription;
        this.correctionsAuthor = source.correctionsAuthor;
        this.dateOfWorkOnDeviation = source.dateOfWorkOnDeviation;
        this.dueDate = source.dueDate;
        // User references are shared, so the snapshot and its source point at the same UserForDev
        // entities.
        this.responsibleUserForDev = source.responsibleUserForDev;
        this.correctionUserForDev = source.correctionUserForDev;
        // proceeded is not carried over, so a snapshot starts with proceeded false and an empty
        // history.
        this.complete = source.complete;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCorrectionsDescription() {
        return correctionsDescription;
    }

    public void setCorrectionsDescription(String correctionsDescription) {
        this.correctionsDescription = correctionsDescription;
    }

    public String getCorrectionsAuthor() {
        return correctionsAuthor;
    }

    public void setCorrectionsAuthor(String correctionsAuthor) {
        this.correctionsAuthor = correctionsAuthor;
    }

    public Deviation getDeviation() {
        return deviation;
    }

    public void setDeviation(Deviation deviation) {
        this.deviation = deviation;
    }

    public Date getDateOfWorkOnDeviation() {
        return dateOfWorkOnDeviation;
    }

    public void setDateOfWorkOnDeviation(Date dateOfWorkOnDeviation) {
        this.dateOfWorkOnDeviation = dateOfWorkOnDeviation;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public UserForDev getResponsibleUserForDev() {
        return responsibleUserForDev;
    }

    public void setResponsibleUserForDev(UserForDev responsibleUserForDev) {
        this.responsibleUserForDev = responsibleUserForDev;
    }

    public UserForDev getCorrectionUserForDev() {
        return correctionUserForDev;
    }

    public void setCorrectionUserForDev(UserForDev correctionUserForDev) {
        this.correctionUserForDev = correctionUserForDev;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isProceeded() {
        return proceeded;
    }

    public void setProceeded(boolean proceeded) {
        this.proceeded = proceeded;
    }

    public List<Correction> getCorrectionsHistory() {
        return correctionsHistory;
    }

    public void setCorrectionsHistory(List<Correction> correctionsHistory) {
        this.correctionsHistory = correctionsHistory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Correction)) {
            return false;
        }
        // Two unsaved corrections are equal only when they are the same object.
        return id != null && id.equals(((Correction) o).getId());
    }

    @Override
    public int hashCode() {
        // Returns the identity hash while unsaved and the id's hash afterwards, so the value
        // changes on insert.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Never null: a missing description shows as an empty string.
        return correctionsDescription != null ? correctionsDescription : "";
    }
}
