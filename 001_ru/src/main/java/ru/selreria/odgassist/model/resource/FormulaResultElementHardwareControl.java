/*
 * Persistent record of one weighing taken for a result element, either from a scale or entered by
 * hand, with the amount, the user, the lot and the time. Several records can point to the same
 * result element, since the link is many-to-one. The one-argument constructor ties a new record to
 * its element, while the no-argument one serves JPA. Identity follows the database id once
 * assigned.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * One weighing made for a recipe element (on a scale, or typed in manual mode).
 */
@Entity
public class FormulaResultElementHardwareControl implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private FormulaResultElement formulaResultElement;

    /**
     * Primitive double, so an unset amount reads as 0.0 rather than null.
     */
    private double ammount;

    /**
     * Both flags default to false on a new record.
     */
    private boolean stash;

    /**
     * True for a value typed in by hand rather than read from a scale.
     */
    private boolean manualMode;

    @ManyToOne
    private MasterUser masterUser;

    @ManyToOne
    private ResourceInstallation resourceInstallation;

    @Temporal(TemporalType.TIMESTAMP)
    private Date makeDate = new Date();

    public FormulaResultElementHardwareControl() {
    }

    /**
     * Every other field keeps its default: amount 0.0, both flags false, makeDate set to now.
     */
    public FormulaResultElementHardwareControl(FormulaResultElement formulaResultElement) {
        this.formulaResultElement = formulaResultElement;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FormulaResultElement getFormulaResultElement() {
        return formulaResultElement;
    }

    public void setFormulaResultElement(FormulaResultElement formulaResultElement) {
        this.formulaResultElement = formulaResultElement;
    }

    public double getAmmount() {
        return ammount;
    }

    public void setAmmount(double ammount) {
        this.ammount = ammount;
    }

    public boolean getStash() {
        return stash;
    }

    public void setStash(boolean stash) {
        this.stash = stash;
    }

    public boolean getManualMode() {
        return manualMode;
    }

    public void setManualMode(boolean manualMode) {
        this.manualMode = manualMode;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public Date getMakeDate() {
        return makeDate;
    }

    public void setMakeDate(Date makeDate) {
        this.makeDate = makeDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Distinct instances are equal only with the same non-null id; unsaved records equal only
        // themselves.
        if (!(o instanceof FormulaResultElementHardwareControl) || id == null) {
            return false;
        }
        return id.equals(((FormulaResultElementHardwareControl) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash, so the value changes once
        // the record is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
