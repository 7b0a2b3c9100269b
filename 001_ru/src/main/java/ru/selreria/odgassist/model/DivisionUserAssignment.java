/*
 * Persists one entry of a division's ordered list of included divisions: the referenced division
 * and an int position. compareTo sorts entries by position. Equality and hashing go by the
 * database id.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Дивизион, включённый в другой дивизион (суперблок, назначение пользователей), с позицией в списке.
 */
@Entity
public class DivisionUserAssignment implements Serializable, Comparable<DivisionUserAssignment> {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Division assignmentDivision;

    /**
     * A primitive int that defaults to 0. Nothing here keeps positions unique among entries.
     */
    private int position;

    public DivisionUserAssignment() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getAssignmentDivision() {
        return assignmentDivision;
    }

    public void setAssignmentDivision(Division assignmentDivision) {
        this.assignmentDivision = assignmentDivision;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Orders by position.
     */
    @Override
    public int compareTo(DivisionUserAssignment o) {
        // Integer.compare cannot overflow the way position - o.position could, for example with
        // Integer.MIN_VALUE and 1. Two entries with the same position compare as 0 even though
        // equals may call them different, so a TreeSet would keep only one of them.
        return Integer.compare(position, o.position);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DivisionUserAssignment)) return false;
        DivisionUserAssignment other = (DivisionUserAssignment) o;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

}
