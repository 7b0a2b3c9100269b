/*
 * Persistent record of one calculation of a recipe version for a division task, stamped with a fix
 * date and holding one result element per computed amount. The element list is the inverse side of
 * its link and cascades every operation. Persisting, merging or removing a result does the same to
 * its elements, while each element's own formulaResult field is what stores the link. Identity
 * follows the database id once assigned.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * The amounts of a recipe version calculated for a task.
 */
@Entity
public class FormulaResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private FormulaVersion formulaVersion;

    @ManyToOne
    private DivisionTask divisionTask;

    /**
     * Stored with date and time (timestamp), not as a date only.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date fixDate;

    /**
     * When adding an element here, also call setFormulaResult on it; without that back reference
     * the cascade persists the element with no link to this result.
     */
    @OneToMany(mappedBy = "formulaResult", cascade = CascadeType.ALL)
    private List<FormulaResultElement> formulaResultElementList = new ArrayList<>();

    public FormulaResult() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FormulaVersion getFormulaVersion() {
        return formulaVersion;
    }

    public void setFormulaVersion(FormulaVersion formulaVersion) {
        this.formulaVersion = formulaVersion;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public Date getFixDate() {
        return fixDate;
    }

    public void setFixDate(Date fixDate) {
        this.fixDate = fixDate;
    }

    public List<FormulaResultElement> getFormulaResultElementList() {
        return formulaResultElementList;
    }

    public void setFormulaResultElementList(List<FormulaResultElement> formulaResultElementList) {
        this.formulaResultElementList = formulaResultElementList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Distinct instances are equal only with the same non-null id; unsaved results equal only
        // themselves.
        if (!(o instanceof FormulaResult) || id == null) {
            return false;
        }
        return id.equals(((FormulaResult) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash, so the value changes once
        // the result is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
