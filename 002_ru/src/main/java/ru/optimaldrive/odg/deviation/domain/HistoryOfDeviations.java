/*
 * Stores one audit entry: a free-text author, a reason and a timestamp that defaults to the moment
 * the object was created. Equality and hashing use the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Record of a change: who made it and why.
 */
@Entity
public class HistoryOfDeviations {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String whoChange;

    private String whyChanched;

    /**
     * Stored with time of day, not only the date. The default is taken when the object is
     * constructed, so set it explicitly when the change happened at another moment.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfChange = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getWhoChange() {
        return whoChange;
    }

    public void setWhoChange(String whoChange) {
        this.whoChange = whoChange;
    }

    public String getWhyChanched() {
        return whyChanched;
    }

    public void setWhyChanched(String whyChanched) {
        this.whyChanched = whyChanched;
    }

    public Date getDateOfChange() {
        return dateOfChange;
    }

    public void setDateOfChange(Date dateOfChange) {
        // Keeps the caller's Date instance, not a copy, so mutating that Date afterwards changes
        // this entry.
        this.dateOfChange = dateOfChange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HistoryOfDeviations)) {
            return false;
        }
        // Unsaved entries compare equal only to themselves.
        return id != null && id.equals(((HistoryOfDeviations) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes once the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
