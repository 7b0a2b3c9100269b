/*
 * Persistent record of one numeric reading for a point at a timestamp, with a database-generated
 * id by which rows are compared.
 */
package ru.selreria.odgassist.model.fast_results;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.Point;

/**
 * A value read from a machine for a point.
 */
@Entity
public class FastFloatResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Point point;

    /**
     * Keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    /**
     * Primitive double, so a reading never set is stored as 0.0, not null.
     */
    @Column(name = "result_value")
    private double value;

    public FastFloatResult() {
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

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved entity (null id) equals only itself; two saved ones are equal when their ids
        // match, whatever their other fields hold.
        if (!(o instanceof FastFloatResult) || id == null) {
            return false;
        }
        return id.equals(((FastFloatResult) o).getId());
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash until the id is assigned, so the hash changes on save;
        // keep new instances out of hash sets and map keys until then.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
