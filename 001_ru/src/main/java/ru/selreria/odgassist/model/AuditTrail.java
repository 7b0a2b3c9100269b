/*
 * Defines a JPA entity for one audit-log row, recording when an event happened, what kind of
 * operation it was, a free-text description, the acting user and the object it concerns. The
 * affected object can be named generically by class name and id, or through one of the typed
 * many-to-one links, each of which may stay null. Identity comes from the database-generated id,
 * and equality and hashing follow it once it is set.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceType;

/**
 * Запись журнала аудита: кто, когда и что сделал, со ссылкой на затронутый объект.
 */
@Entity
public class AuditTrail implements Serializable {

    /**
     * A fixed value stops Java serialization from deriving one from the class shape, so adding a
     * field does not on its own make earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = 0L;

    /**
     * Null until the entity is inserted; with IDENTITY the database assigns the value on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Set when the object is constructed, not when it is saved, so an entry built early and saved
     * later keeps the earlier time unless setEventDate is called.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date eventDate = new Date();

    /**
     * Stored as the constant's name, so renaming a constant of AuditTrailOperationType leaves old
     * rows with a name that no longer matches, while reordering constants changes nothing stored.
     */
    @Enumerated(EnumType.STRING)
    private AuditTrailOperationType operationType;

    /**
     * The text column type lets the description exceed the length of an ordinary string column.
     */
    @Column(columnDefinition = "text")
    private String operation;

    /**
     * Имя пользователя, как его передал вызывающий код.
     */
    private String masterUser;

    /**
     * The same user as a persistent link; nothing in this class keeps it in step with the
     * masterUser string.
     */
    @ManyToOne
    private MasterUser masterUserLink;

    /**
     * Together with entityId this names the affected object without a foreign key, so it can point
     * at a class that has no typed link below.
     */
    private String className;

    private Long entityId;

    /**
     * Each typed link below is optional; an entry may fill none, one or several of them.
     */
    @ManyToOne
    private Division connectedDivision;

    @ManyToOne
    private Point connectedPoint;

    @ManyToOne
    private DivisionTask divisionTask;

    @ManyToOne
    private ProcessInstance processInstance;

    @ManyToOne
    private ResourceInstallation resourceInstallation;

    @ManyToOne
    private ResourceType resourceType;

    @ManyToOne
    private Document document;

    @ManyToOne
    private DocumentWrapper documentWrapper;

    public AuditTrail() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public AuditTrailOperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AuditTrailOperationType operationType) {
        this.operationType = operationType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(String masterUser) {
        this.masterUser = masterUser;
    }

    public MasterUser getMasterUserLink() {
        return masterUserLink;
    }

    public void setMasterUserLink(MasterUser masterUserLink) {
        this.masterUserLink = masterUserLink;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Division getConnectedDivision() {
        return connectedDivision;
    }

    public void setConnectedDivision(Division connectedDivision) {
        this.connectedDivision = connectedDivision;
    }

    public Point getConnectedPoint() {
        return connectedPoint;
    }

    public void setConnectedPoint(Point connectedPoint) {
        this.connectedPoint = connectedPoint;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuditTrail)) return false;
        AuditTrail other = (AuditTrail) o;
        // Two entries are equal only when both have the same non-null id, so unsaved entries equal
        // nothing but themselves.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Unsaved entries hash by object identity, so an entry's hash code changes once it is
        // saved and given an id.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns the operation text itself, which is null when it was never set.
        return operation;
    }
}
