/*
 * JPA entity that, for one Point of one Division, holds four nullable limits, a parameter kept as
 * a string or as an entity reference, a display name, a long description and a used flag. Equality
 * and hashing follow the generated id, as in DivisionReferences.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;

/**
 * Limits (or the expected parameter) of one point in a specification.
 */
@Entity
public class ReferenceValue implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Point point;

    @ManyToOne
    private Division division;

    /**
     * All four limits are boxed Double values, so each one can be null when unset.
     */
    private Double loLevel;

    private Double loWarnLevel;

    private Double hiLevel;

    private Double hiWarnLevel;

    /**
     * A value may be kept as plain text here or as a reference to a stored
     * ParameterStringParameters in parameterValue. This entity does not keep the two in step.
     */
    private String oldTypeParameterValue;

    @ManyToOne
    private ParameterStringParameters parameterValue;

    private String pseudoname;

    /**
     * Mapped to a text column, so the description is not bound by the default string column
     * length.
     */
    @Column(columnDefinition = "text")
    private String referenceDescription;

    /**
     * New instances start with this flag set to true.
     */
    private Boolean used = true;

    public ReferenceValue() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public Double getLoLevel() {
        return loLevel;
    }

    public void setLoLevel(Double loLevel) {
        this.loLevel = loLevel;
    }

    public Double getLoWarnLevel() {
        return loWarnLevel;
    }

    public void setLoWarnLevel(Double loWarnLevel) {
        this.loWarnLevel = loWarnLevel;
    }

    public Double getHiLevel() {
        return hiLevel;
    }

    public void setHiLevel(Double hiLevel) {
        this.hiLevel = hiLevel;
    }

    public Double getHiWarnLevel() {
        return hiWarnLevel;
    }

    public void setHiWarnLevel(Double hiWarnLevel) {
        this.hiWarnLevel = hiWarnLevel;
    }

    public String getOldTypeParameterValue() {
        return oldTypeParameterValue;
    }

    public void setOldTypeParameterValue(String oldTypeParameterValue) {
        this.oldTypeParameterValue = oldTypeParameterValue;
    }

    public ParameterStringParameters getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(ParameterStringParameters parameterValue) {
        this.parameterValue = parameterValue;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    public void setPseudoname(String pseudoname) {
        this.pseudoname = pseudoname;
    }

    public String getReferenceDescription() {
        return referenceDescription;
    }

    public void setReferenceDescription(String referenceDescription) {
        this.referenceDescription = referenceDescription;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclasses. An instance without an id equals only itself.
        if (!(o instanceof ReferenceValue) || id == null) {
            return false;
        }
        return id.equals(((ReferenceValue) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the entity is saved, so its hash changes once the id is
        // assigned. Unsaved instances should not be kept in hash-based sets across a save.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
