/*
 * Persists one link between a point and the counter that numbers it, as a row with two many-to-one
 * references.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Связь параметра с генерирующим его значения счётчиком.
 */
@Entity
public class SequenceCounterPointJoint implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Primitive id, so 0 stands for a row not yet saved; equals and hashCode rely on that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne
    private Point point;

    @ManyToOne
    private SequenceCounter sequenceCounter;

    public SequenceCounterPointJoint() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public SequenceCounter getSequenceCounter() {
        return sequenceCounter;
    }

    public void setSequenceCounter(SequenceCounter sequenceCounter) {
        this.sequenceCounter = sequenceCounter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SequenceCounterPointJoint)) return false;
        SequenceCounterPointJoint other = (SequenceCounterPointJoint) o;
        // Rows with id 0 equal only themselves; saved rows compare by id.
        return id != 0 && id == other.getId();
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit id into an int; the identity hash is used until the id is
        // set.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

}
