/*
 * Persisted record of a single operation on one resource installation: its type, amount, resulting
 * quantity, operating time and timestamp, plus optional links to a mixture, a field user, a
 * process instance and a division task. The class only stores values and does not work out the
 * quantity from the amount or the type. Equality and hashing follow the database id once it is
 * assigned, and object identity before that.
 */
package ru.selreria.odgassist.model.resource;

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

import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * One operation on a resource installation (write-off, filling, calibration...). currentValue is the quantity of the installation after it.
 */
@Entity
public class ResourceOperation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY generation leaves the id null until the row is inserted, which is why equals and
     * hashCode fall back to object identity.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many operations point at one installation, and this side holds the foreign key.
     */
    @ManyToOne
    private ResourceInstallation resourceInstallation;

    /**
     * Stored as the constant name, so renaming a ResourceOperationType constant makes older rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ResourceOperationType resourceOperationType;

    /**
     * Boxed, so an operation may have no amount; toString then prints the type alone.
     */
    private Double amount;

    private Double currentValue;

    private Double operatingTime;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date operationDate;

    /**
     * Mapped to an unbounded text column instead of a length-limited varchar.
     */
    @Column(columnDefinition = "text")
    private String description;

    private String seriesNumber;

    private String identifier;

    /**
     * Optional link to a mixture entity; mixtureSerialNumber is a separate value and is not filled
     * from it.
     */
    @ManyToOne
    private Mixture mixture;

    private String mixtureSerialNumber;

    private String pathToFile;

    @ManyToOne
    private FieldUser fieldUser;

    @ManyToOne
    private ProcessInstance processInstance;

    @ManyToOne
    private DivisionTask divisionTask;

    public ResourceOperation() {
    }

    @Override
    public String toString() {
        // Gives the type name, then a space and the amount when present: FILLING with 2.5 gives
        // "FILLING 2.5", a null type with 2.5 gives " 2.5", and both null give an empty string.
        return (resourceOperationType == null ? "" : resourceOperationType.toString()) + (amount == null ? "" : " " + amount);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public ResourceOperationType getResourceOperationType() {
        return resourceOperationType;
    }

    public void setResourceOperationType(ResourceOperationType resourceOperationType) {
        this.resourceOperationType = resourceOperationType;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Double currentValue) {
        this.currentValue = currentValue;
    }

    public Double getOperatingTime() {
        return operatingTime;
    }

    public void setOperatingTime(Double operatingTime) {
        this.operatingTime = operatingTime;
    }

    public Date getOperationDate() {
        return operationDate;
    }

    public void setOperationDate(Date operationDate) {
        this.operationDate = operationDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSeriesNumber() {
        return seriesNumber;
    }

    public void setSeriesNumber(String seriesNumber) {
        this.seriesNumber = seriesNumber;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Mixture getMixture() {
        return mixture;
    }

    public void setMixture(Mixture mixture) {
        this.mixture = mixture;
    }

    public String getMixtureSerialNumber() {
        return mixtureSerialNumber;
    }

    public void setMixtureSerialNumber(String mixtureSerialNumber) {
        this.mixtureSerialNumber = mixtureSerialNumber;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public FieldUser getFieldUser() {
        return fieldUser;
    }

    public void setFieldUser(FieldUser fieldUser) {
        this.fieldUser = fieldUser;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    /**
     * Two instances are equal only when they are the same object or both carry the same non-null
     * id, so two unsaved operations are never equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResourceOperation) || id == null) {
            return false;
        }
        return id.equals(((ResourceOperation) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash switches from identity to the id's hash when the id is assigned, so an
        // operation put in a hash set before saving is not found there afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
