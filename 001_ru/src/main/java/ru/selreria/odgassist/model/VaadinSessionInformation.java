/*
 * Persists one session record: its start time and client address, fixed by the constructor, an end
 * time and session count set later, and the SessionLoginInfo entries made during it. The entries
 * are linked through a join table. There is no setter for them, so callers add to the list that
 * getSessions returns.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Сессия Vaadin: время начала и конца, число сессий на момент начала, входы и выходы в ней.
 */
@Entity
public class VaadinSessionInformation implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date endDate;

    /**
     * Set only by the constructor; no setter exists.
     */
    private String ipAddress;

    /**
     * Primitive, 0 until setCurrentCount is called.
     */
    private int currentCount;

    /**
     * One-to-many through join table VaadinSessionInformation_SessionLoginInfo; no cascade is
     * declared, so each SessionLoginInfo must be saved on its own before this row refers to it.
     */
    @OneToMany
    @JoinTable(name = "VaadinSessionInformation_SessionLoginInfo")
    private List<SessionLoginInfo> sessions = new ArrayList<>();

    public VaadinSessionInformation() {
    }

    public VaadinSessionInformation(Date startDate, String ipAddress) {
        this.startDate = startDate;
        this.ipAddress = ipAddress;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public List<SessionLoginInfo> getSessions() {
        return sessions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VaadinSessionInformation)) return false;
        VaadinSessionInformation other = (VaadinSessionInformation) o;
        // Unsaved records equal only themselves; saved ones compare by id alone.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
