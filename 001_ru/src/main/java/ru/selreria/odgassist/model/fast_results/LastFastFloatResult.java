/*
 * Persistent row tying a point to its most recent reading and its current alarm record; it holds
 * references only, no values of its own.
 */
package ru.selreria.odgassist.model.fast_results;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Point;

/**
 * The latest machine value of a point and its open alarm.
 */
@Entity
public class LastFastFloatResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Mapped ManyToOne, so the schema itself allows several rows for one point; nothing in this
     * class keeps it to one.
     */
    @ManyToOne
    private Point parentPoint;

    @ManyToOne
    private FastFloatResult lastResult;

    /**
     * Referenced, not owned: several rows may point at the same FastResultAlarmState, and the
     * field may be null.
     */
    @ManyToOne
    private FastResultAlarmState fastResultAlarmState;

    public LastFastFloatResult() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Point getParentPoint() {
        return parentPoint;
    }

    public void setParentPoint(Point parentPoint) {
        this.parentPoint = parentPoint;
    }

    public FastFloatResult getLastResult() {
        return lastResult;
    }

    public void setLastResult(FastFloatResult lastResult) {
        this.lastResult = lastResult;
    }

    public FastResultAlarmState getFastResultAlarmState() {
        return fastResultAlarmState;
    }

    public void setFastResultAlarmState(FastResultAlarmState fastResultAlarmState) {
        this.fastResultAlarmState = fastResultAlarmState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality and hash follow the generated id; an unsaved row equals only itself, and its
        // hash changes once the id is set.
        if (!(o instanceof LastFastFloatResult) || id == null) {
            return false;
        }
        return id.equals(((LastFastFloatResult) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
