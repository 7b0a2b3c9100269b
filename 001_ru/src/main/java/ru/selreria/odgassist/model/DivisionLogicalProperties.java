/*
 * Persists one condition of a decision block as a JPA entity. It links a division and a point and
 * holds the kind of comparison, which is EQUAL unless it is set otherwise. It also holds either a
 * Boolean flag or a set of ParameterStringParameters options to compare against. Equality and
 * hashing go by the database id once one is assigned.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Условие блока решения: параметр, вид сравнения и варианты (или флаг), с которыми сравнивается результат.
 */
@Entity
public class DivisionLogicalProperties implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Division division;

    @ManyToOne
    private Point point;

    @Enumerated(EnumType.STRING)
    private DivisionLogicalType divisionLogicalType = DivisionLogicalType.EQUAL;

    /**
     * Boxed, so it can be null as well as true or false. Nothing here checks that only one of this
     * flag and pspValue is filled.
     */
    private Boolean booleanValue;

    @ManyToMany
    @JoinTable(name = "divisionlogicalproperties_psp_value")
    private Set<ParameterStringParameters> pspValue = new HashSet<>();

    public DivisionLogicalProperties() {
    }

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

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public DivisionLogicalType getDivisionLogicalType() {
        return divisionLogicalType;
    }

    public void setDivisionLogicalType(DivisionLogicalType divisionLogicalType) {
        this.divisionLogicalType = divisionLogicalType;
    }

    public Boolean getBooleanValue() {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public Set<ParameterStringParameters> getPspValue() {
        return pspValue;
    }

    public void setPspValue(Set<ParameterStringParameters> pspValue) {
        this.pspValue = pspValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DivisionLogicalProperties)) return false;
        DivisionLogicalProperties other = (DivisionLogicalProperties) o;
        // Two instances are equal only when both carry the same non-null id. An unsaved instance,
        // whose id is null, equals only itself through the identity check above.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // The hash switches from the identity hash to id.hashCode() once an id is set. An unsaved
        // instance that is put into a HashSet and then saved may no longer be found in that set.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

}
