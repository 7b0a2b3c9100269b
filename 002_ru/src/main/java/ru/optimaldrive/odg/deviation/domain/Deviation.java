/*
 * Persists a deviation found in a process: description, creation and appearance dates, a text
 * value for whether the process was stopped, the owning process and a list of corrections. The
 * correction list has its own join table, separate from the deviation reference each Correction
 * holds. Equality and hashing follow the generated id, and toString falls back from the
 * description to the process.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.Date;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A deviation registered in a process.
 */
@Entity
public class Deviation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(columnDefinition = "text")
    private String description;

    /**
     * Set at construction; a loaded row's value replaces it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    private Date appearsDate;

    /**
     * Held as a String, not a boolean, so the text value is stored as given.
     */
    private String isProccesStopped;

    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * Owning side with its own join table. Adding a correction here does not set
     * Correction.deviation, nor the other way round.
     */
    @ManyToMany
    @JoinTable(name = "deviation_correctionlist",
            joinColumns = @JoinColumn(name = "deviation_id"),
            inverseJoinColumns = @JoinColumn(name = "correctionlist_id"))
    private List<Correction> correctionList = new ArrayList<>();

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

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getAppearsDate() {
        return appearsDate;
    }

    public void setAppearsDate(Date appearsDate) {
        this.appearsDate = appearsDate;
    }

    public String getIsProccesStopped() {
        return isProccesStopped;
    }

    public void setIsProccesStopped(String isProccesStopped) {
        this.isProccesStopped = isProccesStopped;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public List<Correction> getCorrectionList() {
        return correctionList;
    }

    public void setCorrectionList(List<Correction> correctionList) {
        this.correctionList = correctionList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Deviation)) {
            return false;
        }
        // Without an id, a deviation equals only itself.
        return id != null && id.equals(((Deviation) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until an id exists.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Uses the description first, else the process's text, else an empty string, so it never
        // returns null.
        return description != null ? description : (processInstance != null ? processInstance.toString() : "");
    }
}
