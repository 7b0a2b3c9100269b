/*
 * Stores a named group and its many-to-many list of Deviation entities through a fixed join table.
 * Equality and hashing use the generated id.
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

/**
 * A named group of deviations.
 */
@Entity
public class GroupDeviation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nameOfGroupDeviation;

    /**
     * The explicit table and column names fix the schema the join is mapped to. The list starts
     * empty, so the getter returns null only after setDeviationForGroup(null).
     */
    @ManyToMany
    @JoinTable(name = "groupdeviation_deviationforgroup",
            joinColumns = @JoinColumn(name = "groupdeviation_id"),
            inverseJoinColumns = @JoinColumn(name = "deviationforgroup_id"))
    private List<Deviation> deviationForGroup = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNameOfGroupDeviation() {
        return nameOfGroupDeviation;
    }

    public void setNameOfGroupDeviation(String nameOfGroupDeviation) {
        this.nameOfGroupDeviation = nameOfGroupDeviation;
    }

    public List<Deviation> getDeviationForGroup() {
        return deviationForGroup;
    }

    public void setDeviationForGroup(List<Deviation> deviationForGroup) {
        // Stores the caller's list reference as is, without copying it, so later changes to that
        // list change this group.
        this.deviationForGroup = deviationForGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GroupDeviation)) {
            return false;
        }
        // Two groups with no id yet are equal only when they are the same object.
        return id != null && id.equals(((GroupDeviation) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash switches from the identity hash to the id hash when the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // An unnamed group shows as an empty string.
        return nameOfGroupDeviation != null ? nameOfGroupDeviation : "";
    }
}
