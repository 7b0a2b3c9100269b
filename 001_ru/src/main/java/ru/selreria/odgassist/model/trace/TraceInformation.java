/*
 * Persistent record of one tracking event: when it happened, its direction, the user, the tracked
 * division task and/or process instance, and the storage position involved. The event time
 * defaults to construction time and the direction is stored by name. Equality and hashing follow
 * the database id.
 */
package ru.selreria.odgassist.model.trace;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;

/**
 * One tracking event of a task or process (moved in, out or checked at a storage position).
 */
@Entity
public class TraceInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set when the object is constructed, so a record built now and saved later carries the
     * construction time unless it is set explicitly; loading replaces it with the stored value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date traceOperationDate = new Date();

    /**
     * Stored as the constant name, so renaming IN, OUT or CHECK leaves older rows without a
     * matching constant; null until set.
     */
    @Enumerated(EnumType.STRING)
    private TraceDirection traceDirection;

    @ManyToOne
    private MasterUser user;

    /**
     * Both tracked links are plain nullable many-to-one references; nothing here requires one of
     * them or stops both being set.
     */
    @ManyToOne
    private DivisionTask trackedDivisionTask;

    @ManyToOne
    private ProcessInstance trackedProcessInstance;

    /**
     * May be null; nothing here ties it to the direction.
     */
    @ManyToOne
    private ResourceStoragePosition storagePosition;

    public TraceInformation() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getTraceOperationDate() {
        return traceOperationDate;
    }

    public void setTraceOperationDate(Date traceOperationDate) {
        this.traceOperationDate = traceOperationDate;
    }

    public TraceDirection getTraceDirection() {
        return traceDirection;
    }

    public void setTraceDirection(TraceDirection traceDirection) {
        this.traceDirection = traceDirection;
    }

    public MasterUser getUser() {
        return user;
    }

    public void setUser(MasterUser user) {
        this.user = user;
    }

    public DivisionTask getTrackedDivisionTask() {
        return trackedDivisionTask;
    }

    public void setTrackedDivisionTask(DivisionTask trackedDivisionTask) {
        this.trackedDivisionTask = trackedDivisionTask;
    }

    public ProcessInstance getTrackedProcessInstance() {
        return trackedProcessInstance;
    }

    public void setTrackedProcessInstance(ProcessInstance trackedProcessInstance) {
        this.trackedProcessInstance = trackedProcessInstance;
    }

    public ResourceStoragePosition getStoragePosition() {
        return storagePosition;
    }

    public void setStoragePosition(ResourceStoragePosition storagePosition) {
        this.storagePosition = storagePosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved event (null id) equals only itself.
        if (!(o instanceof TraceInformation) || id == null) {
            return false;
        }
        return id.equals(((TraceInformation) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash before the id is assigned, id hash after.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
