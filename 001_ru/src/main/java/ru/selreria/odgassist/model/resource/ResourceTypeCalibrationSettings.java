/*
 * Persisted calibration rule tied to a resource type. It names a calibration kind and three period
 * values counted in days, hours and operations, with flags for whether the rule is active and
 * whether it starts reinstallation. Several rules can point at the same type, because the link is
 * many-to-one. The class only stores these values and does not interpret the periods.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * How often installations of a resource type must be calibrated.
 */
@Entity
public class ResourceTypeCalibrationSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Mapped to an unbounded text column.
     */
    @Column(columnDefinition = "text")
    private String calibrationDescription;

    @ManyToOne
    private ResourceType resourceType;

    /**
     * New settings start with BEFORE_USE; the value is stored by constant name, so constants must
     * keep their names.
     */
    @Enumerated(EnumType.STRING)
    private CalibrationType calibrationType = CalibrationType.BEFORE_USE;

    /**
     * The day period is a long, while the hour and operation periods are ints; all three are 0 on
     * a new instance.
     */
    private long calibrationPeriodInDays;

    private int calibrationPeriodInHours;

    private int calibrationPeriodInOperations;

    /**
     * Boxed flags default to true and false on new objects, but a null from the setter or the
     * database stays null, so callers should check for it.
     */
    private Boolean active = true;

    private Boolean startReinstallation = false;

    public ResourceTypeCalibrationSettings() {
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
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

    public String getCalibrationDescription() {
        return calibrationDescription;
    }

    public void setCalibrationDescription(String calibrationDescription) {
        this.calibrationDescription = calibrationDescription;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public CalibrationType getCalibrationType() {
        return calibrationType;
    }

    public void setCalibrationType(CalibrationType calibrationType) {
        this.calibrationType = calibrationType;
    }

    public long getCalibrationPeriodInDays() {
        return calibrationPeriodInDays;
    }

    public void setCalibrationPeriodInDays(long calibrationPeriodInDays) {
        this.calibrationPeriodInDays = calibrationPeriodInDays;
    }

    public int getCalibrationPeriodInHours() {
        return calibrationPeriodInHours;
    }

    public void setCalibrationPeriodInHours(int calibrationPeriodInHours) {
        this.calibrationPeriodInHours = calibrationPeriodInHours;
    }

    public int getCalibrationPeriodInOperations() {
        return calibrationPeriodInOperations;
    }

    public void setCalibrationPeriodInOperations(int calibrationPeriodInOperations) {
        this.calibrationPeriodInOperations = calibrationPeriodInOperations;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getStartReinstallation() {
        return startReinstallation;
    }

    public void setStartReinstallation(Boolean startReinstallation) {
        this.startReinstallation = startReinstallation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equal only to itself or to another settings row with the same non-null id; two unsaved
        // instances are never equal.
        if (!(o instanceof ResourceTypeCalibrationSettings) || id == null) {
            return false;
        }
        return id.equals(((ResourceTypeCalibrationSettings) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash moves from identity to the id's hash when the id is assigned, so do not keep
        // unsaved instances in hash sets across saving.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
