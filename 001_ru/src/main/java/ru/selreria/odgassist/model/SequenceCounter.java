/*
 * Persists a named counter and hands out rising numbers through getCount, which may first start
 * the count over according to the stored reset period. The count, the last reset time and the
 * period are all columns, so a drawn number holds only if the changed entity is saved.
 * SequenceCounterPointJoint links counters to points.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Именованный счётчик, выдающий очередные номера для параметров типа SEQUENCE_GENERATED и
 * начинающий заново по истечении периода сброса.
 */
@Entity
public class SequenceCounter implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Last number handed out; 0 before the first draw and right after a reset.
     */
    private long counter;

    /**
     * Null until the first draw, which stamps it without resetting.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date lastResetDate;

    /**
     * Defaults to YEAR; null behaves like NEVER, because getCount then skips the expiry check.
     */
    @Enumerated(EnumType.STRING)
    private SequenceCounterReset sequenceCounterReset = SequenceCounterReset.YEAR;

    public SequenceCounter() {
    }

    /**
     * Draws the next number: first starts the counter over when the reset period has passed since
     * lastResetDate, then increments it and returns the new value.
     */
    public long getCount() {
        // Calendar.getInstance uses the default time zone and locale, so day and month boundaries
        // follow the server's settings.
        Calendar now = Calendar.getInstance();
        if (lastResetDate == null) {
            lastResetDate = now.getTime();
        } else if (sequenceCounterReset != null) {
            Calendar lastReset = Calendar.getInstance();
            lastReset.setTime(lastResetDate);
            // Example with MONTH: last reset in March, now in April of the same year, counter at
            // 57, so the counter drops to 0 and this call returns 1; a later call in April returns
            // 2.
            if (sequenceCounterReset.isExpired(lastReset, now)) {
                counter = 0;
                lastResetDate = now.getTime();
            }
        }
        counter++;
        return counter;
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

    /**
     * Reads the count without drawing, unlike getCount, which changes state.
     */
    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public Date getLastResetDate() {
        return lastResetDate;
    }

    public void setLastResetDate(Date lastResetDate) {
        this.lastResetDate = lastResetDate;
    }

    public SequenceCounterReset getSequenceCounterReset() {
        return sequenceCounterReset;
    }

    public void setSequenceCounterReset(SequenceCounterReset sequenceCounterReset) {
        this.sequenceCounterReset = sequenceCounterReset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SequenceCounter)) return false;
        SequenceCounter other = (SequenceCounter) o;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
