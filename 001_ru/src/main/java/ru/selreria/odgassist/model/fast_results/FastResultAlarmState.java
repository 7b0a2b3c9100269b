/*
 * Persistent alarm record for a point: links to the readings that opened and closed it, the fault
 * type, and whether and by which user it was quitted. Equality and hashing follow the generated
 * id, as in the other entities here.
 */
package ru.selreria.odgassist.model.fast_results;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * An alarm raised by machine values of a point, from the value that started it to the one that ended it.
 */
@Entity
public class FastResultAlarmState implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Point point;

    /**
     * Both ends refer to FastFloatResult rows by ManyToOne, so several alarm records may reference
     * the same reading.
     */
    @ManyToOne
    private FastFloatResult startByFastFloatResult;

    @ManyToOne
    private FastFloatResult endOnFastFloatResult;

    /**
     * Stored as the enum constant name, so renaming a FaultTypeEnum constant leaves existing rows
     * unreadable, while reordering constants is harmless.
     */
    @Enumerated(EnumType.STRING)
    private FaultTypeEnum faultType;

    /**
     * Primitive flag, false on a new record; its getter is getQuitted, not isQuitted.
     */
    private boolean quitted;

    @ManyToOne
    private MasterUser quittedBy;

    public FastResultAlarmState() {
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

    public FastFloatResult getStartByFastFloatResult() {
        return startByFastFloatResult;
    }

    public void setStartByFastFloatResult(FastFloatResult startByFastFloatResult) {
        this.startByFastFloatResult = startByFastFloatResult;
    }

    public FastFloatResult getEndOnFastFloatResult() {
        return endOnFastFloatResult;
    }

    public void setEndOnFastFloatResult(FastFloatResult endOnFastFloatResult) {
        this.endOnFastFloatResult = endOnFastFloatResult;
    }

    public FaultTypeEnum getFaultType() {
        return faultType;
    }

    public void setFaultType(FaultTypeEnum faultType) {
        this.faultType = faultType;
    }

    public boolean getQuitted() {
        return quitted;
    }

    public void setQuitted(boolean quitted) {
        this.quitted = quitted;
    }

    public MasterUser getQuittedBy() {
        return quittedBy;
    }

    public void setQuittedBy(MasterUser quittedBy) {
        this.quittedBy = quittedBy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Null id means unsaved: such an instance is equal only to itself.
        if (!(o instanceof FastResultAlarmState) || id == null) {
            return false;
        }
        return id.equals(((FastResultAlarmState) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash before save, id hash after, so the value changes when the id is set.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
