/*
 * Persists one answer option that a point offers: its name, an optional numeric weight, a fault
 * type stored by constant name and a stashed flag. Points reach these through a many-to-many join
 * table, so one option row can be listed by several points. When every chosen option has a weight,
 * GroovyFormulaExecutor sums the weights of the chosen options in a formula.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Вариант ответа параметра: имя, весовое значение и тип неисправности, к которому ведёт выбор.
 */
@Entity
public class ParameterStringParameters implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Optional; GroovyFormulaExecutor adds up the weights of the selected options only when every
     * one of them has a value, and otherwise uses their names.
     */
    private Double definedValue;

    /**
     * Stored by constant name; may be null.
     */
    @Enumerated(EnumType.STRING)
    private FaultTypeEnum leadFaultType;

    /**
     * Primitive flag, false unless set.
     */
    private boolean stashed = false;

    public ParameterStringParameters() {
    }

    /**
     * Leaves the weight and fault type null and the id unset.
     */
    public ParameterStringParameters(String name) {
        this.name = name;
    }

    /**
     * Copies everything but the id, so the copy is a new row.
     */
    public ParameterStringParameters(ParameterStringParameters other) {
        this.name = other.name;
        this.definedValue = other.definedValue;
        this.leadFaultType = other.leadFaultType;
        this.stashed = other.stashed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getDefinedValue() {
        return definedValue;
    }

    public void setDefinedValue(Double definedValue) {
        this.definedValue = definedValue;
    }

    public FaultTypeEnum getLeadFaultType() {
        return leadFaultType;
    }

    public void setLeadFaultType(FaultTypeEnum leadFaultType) {
        this.leadFaultType = leadFaultType;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ParameterStringParameters)) return false;
        ParameterStringParameters other = (ParameterStringParameters) o;
        // Two unsaved options are never equal, even with the same name and weight; saved ones
        // compare by id alone.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while the id is null, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }
}
