/*
 * Persists one resource requirement of a Division. It holds a name, a main and a dependency
 * resource type, the list of acceptable types, linked installation records, an enabled flag, an
 * expense figure and a sort order. Every association is a foreign key or a join table owned by
 * this entity, and equality rests on the generated id.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;

/**
 * A resource demanded by a block (division): which resource types may fill it and the expected expense.
 */
@Entity
public class DivisionResourceProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String resourcePropertyName;

    /**
     * Foreign key to the owning division; many requirements may share one division.
     */
    @ManyToOne
    private Division division;

    /**
     * resourceType and dependencyResourceType both point at ResourceType, so the table holds two
     * separate foreign keys to it.
     */
    @ManyToOne
    private ResourceType resourceType;

    @ManyToOne
    private ResourceType dependencyResourceType;

    /**
     * Kept in a join table, so the same type can be listed for many requirements.
     */
    @ManyToMany
    private List<ResourceType> possibleTypes = new ArrayList<>();

    /**
     * Lacking mappedBy, this one-to-many is kept in its own join table.
     */
    @OneToMany
    private List<DivisionResourceInstallations> informationJoints = new ArrayList<>();

    /**
     * New requirements start enabled.
     */
    private boolean enabled = true;

    /**
     * A primitive double, so it reads 0.0 when never set.
     */
    private double imputedExpense;

    /**
     * Stored as order_number because ORDER is a reserved word in SQL and would break the generated
     * statements.
     */
    @Column(name = "order_number")
    private Integer order = 0;

    public DivisionResourceProperties() {
    }

    @Override
    public String toString() {
        // Gives an empty string instead of null for display.
        return resourcePropertyName == null ? "" : resourcePropertyName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResourcePropertyName() {
        return resourcePropertyName;
    }

    public void setResourcePropertyName(String resourcePropertyName) {
        this.resourcePropertyName = resourcePropertyName;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceType getDependencyResourceType() {
        return dependencyResourceType;
    }

    public void setDependencyResourceType(ResourceType dependencyResourceType) {
        this.dependencyResourceType = dependencyResourceType;
    }

    public List<ResourceType> getPossibleTypes() {
        return possibleTypes;
    }

    public void setPossibleTypes(List<ResourceType> possibleTypes) {
        this.possibleTypes = possibleTypes;
    }

    public List<DivisionResourceInstallations> getInformationJoints() {
        return informationJoints;
    }

    public void setInformationJoints(List<DivisionResourceInstallations> informationJoints) {
        this.informationJoints = informationJoints;
    }

    /**
     * A boolean getter named with get still matches the JavaBeans property enabled.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getImputedExpense() {
        return imputedExpense;
    }

    public void setImputedExpense(double imputedExpense) {
        this.imputedExpense = imputedExpense;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof admits subclasses; a null id makes this equal only to itself.
        if (!(o instanceof DivisionResourceProperties) || id == null) {
            return false;
        }
        return id.equals(((DivisionResourceProperties) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, so the hash changes once the entity is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
