/*
 * Persistent line of a calculation result: the recipe element, the amount computed for it, the lot
 * chosen to supply it and the resource operation recorded for the take. It is the owning side of
 * the link to FormulaResult, so its formulaResult field decides which result it belongs to in the
 * database. Identity follows the database id once assigned.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * The amount of one recipe element to take from a chosen lot.
 */
@Entity
public class FormulaResultElement implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private FormulaResult formulaResult;

    @ManyToOne
    private FormulaElement formulaElement;

    /**
     * Boxed Double, so null means no amount has been set, unlike the primitive double of the
     * weighing records that default to 0.0.
     */
    private Double formulaAmmount;

    /**
     * The chosen lot; each weighing record keeps its own lot link, separate from this one.
     */
    @ManyToOne
    private ResourceInstallation resourceInstallation;

    /**
     * Operation recorded on the lot for this element; ResourceInstallation.applyOperation is what
     * links an operation to its lot and updates the lot's current value.
     */
    @ManyToOne
    private ResourceOperation resourceOperation;

    public FormulaResultElement() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FormulaResult getFormulaResult() {
        return formulaResult;
    }

    public void setFormulaResult(FormulaResult formulaResult) {
        this.formulaResult = formulaResult;
    }

    public FormulaElement getFormulaElement() {
        return formulaElement;
    }

    public void setFormulaElement(FormulaElement formulaElement) {
        this.formulaElement = formulaElement;
    }

    public Double getFormulaAmmount() {
        return formulaAmmount;
    }

    public void setFormulaAmmount(Double formulaAmmount) {
        this.formulaAmmount = formulaAmmount;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public ResourceOperation getResourceOperation() {
        return resourceOperation;
    }

    public void setResourceOperation(ResourceOperation resourceOperation) {
        this.resourceOperation = resourceOperation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Distinct instances are equal only with the same non-null id; an unsaved one equals only
        // itself.
        if (!(o instanceof FormulaResultElement) || id == null) {
            return false;
        }
        return id.equals(((FormulaResultElement) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash, so the value changes once
        // the line is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
