/*
 * Persistent recipe ingredient: a display name, a proportion relative to the other elements of the
 * same version, and the resource types, any of which may supply it.
 * FormulaVersion.calculateAmounts sums the proportions of a version's elements and gives each
 * element proportion / sum of the total. Identity follows the database id once assigned.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

/**
 * One ingredient of a recipe version: a share (proportion) that any of the given resource types may fill.
 */
@Entity
public class FormulaElement implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String pseudoname;

    /**
     * A relative weight, not a fraction: proportions 1 and 3 in one version split a total as 25 %
     * and 75 %.
     */
    private double proportion;

    @ManyToMany
    private List<ResourceType> divisionResourceProperties = new ArrayList<>();

    public FormulaElement() {
    }

    /**
     * This float overload widens the value to double; a call with a float argument resolves to it.
     */
    public void setProportion(float proportion) {
        this.proportion = proportion;
    }

    @Override
    public String toString() {
        return pseudoname == null ? "" : pseudoname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    public void setPseudoname(String pseudoname) {
        this.pseudoname = pseudoname;
    }

    public double getProportion() {
        return proportion;
    }

    public void setProportion(double proportion) {
        this.proportion = proportion;
    }

    public List<ResourceType> getDivisionResourceProperties() {
        return divisionResourceProperties;
    }

    public void setDivisionResourceProperties(List<ResourceType> divisionResourceProperties) {
        this.divisionResourceProperties = divisionResourceProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Distinct instances are equal only with the same non-null id; an unsaved one equals only
        // itself.
        if (!(o instanceof FormulaElement) || id == null) {
            return false;
        }
        return id.equals(((FormulaElement) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash, so the value changes once
        // the element is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
