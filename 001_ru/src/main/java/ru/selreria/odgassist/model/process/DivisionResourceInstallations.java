/*
 * Persists one resource slot: which resource installation, in what amount, serves a stage of a
 * process instance or a dependency of an installation being made. It links the stage, the process
 * instance, the chosen installation, the installation being produced and the stage's resource
 * properties, and adds two status flags. Equality and hashing follow the generated id.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;

/**
 * Экземпляр ресурса, выбранный для стадии division экземпляра процесса.
 */
@Entity
public class DivisionResourceInstallations implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Division division;

    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * The installation picked for this slot. The separate installation field below holds the one
     * being produced, so both fields point at ResourceInstallation in different roles.
     */
    @ManyToOne
    private ResourceInstallation resourceInstallation;

    /** The installation being made whose dependency this slot is (slots of a lot, not of a process). */
    @ManyToOne
    private ResourceInstallation installation;

    @ManyToOne
    private DivisionResourceProperties divisionResourceProperties;

    /**
     * A boxed Double, so null means no amount has been set, as distinct from zero.
     */
    private Double amount;

    /**
     * Both flags start false for a new slot and are read through getAlreadyTaken and getAsUnused
     * rather than is-style getters.
     */
    private boolean alreadyTaken = false;

    private boolean asUnused = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public DivisionResourceProperties getDivisionResourceProperties() {
        return divisionResourceProperties;
    }

    public void setDivisionResourceProperties(DivisionResourceProperties divisionResourceProperties) {
        this.divisionResourceProperties = divisionResourceProperties;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public boolean getAlreadyTaken() {
        return alreadyTaken;
    }

    public void setAlreadyTaken(boolean alreadyTaken) {
        this.alreadyTaken = alreadyTaken;
    }

    public boolean getAsUnused() {
        return asUnused;
    }

    public void setAsUnused(boolean asUnused) {
        this.asUnused = asUnused;
    }

    public void setInstallation(ResourceInstallation installation) {
        this.installation = installation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match and a non-null id; an unsaved slot equals only itself
        // through the identity check above.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((DivisionResourceInstallations) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash, so the value changes once
        // the slot is saved.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
