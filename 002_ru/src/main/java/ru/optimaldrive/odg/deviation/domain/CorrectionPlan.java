/*
 * Persists a list of corrections for one process, linked through its own join table; equality and
 * hashing follow the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * The corrections of one process.
 */
@Entity
public class CorrectionPlan {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * Many-to-many, so one correction can sit in several plans and in a deviation's correctionList
     * at the same time. The join table names are fixed here.
     */
    @ManyToMany
    @JoinTable(name = "correctionplan_correctionlist",
            joinColumns = @JoinColumn(name = "correctionplan_id"),
            inverseJoinColumns = @JoinColumn(name = "correctionlist_id"))
    private List<Correction> correctionList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
        if (!(o instanceof CorrectionPlan)) {
            return false;
        }
        // A plan without an id equals only itself.
        return id != null && id.equals(((CorrectionPlan) o).getId());
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash until the database assigns the id, then changes to the
        // id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
