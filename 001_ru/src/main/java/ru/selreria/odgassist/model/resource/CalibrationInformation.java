/*
 * Persists a record that ties one resource installation and one calibration setting to a list of
 * resource operations, compared by generated id.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Calibrations of an installation made under one calibration setting.
 */
@Entity
public class CalibrationInformation implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many records can point to one installation; only a foreign key is stored.
     */
    @ManyToOne
    private ResourceInstallation resourceInstallation;

    /**
     * Also a foreign key, so several records can share one calibration setting.
     */
    @ManyToOne
    private ResourceTypeCalibrationSettings resourceTypeCalibrationSettings;

    /**
     * Many-to-many, so the list lives in a join table and one operation may appear in several
     * records.
     */
    @ManyToMany
    private List<ResourceOperation> calibrationOperation = new ArrayList<>();

    public CalibrationInformation() {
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

    public ResourceTypeCalibrationSettings getResourceTypeCalibrationSettings() {
        return resourceTypeCalibrationSettings;
    }

    public void setResourceTypeCalibrationSettings(ResourceTypeCalibrationSettings resourceTypeCalibrationSettings) {
        this.resourceTypeCalibrationSettings = resourceTypeCalibrationSettings;
    }

    public List<ResourceOperation> getCalibrationOperation() {
        return calibrationOperation;
    }

    public void setCalibrationOperation(List<ResourceOperation> calibrationOperation) {
        this.calibrationOperation = calibrationOperation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof admits subclasses; a null id means only the same instance is equal.
        if (!(o instanceof CalibrationInformation) || id == null) {
            return false;
        }
        return id.equals(((CalibrationInformation) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash while the id is null, the id's hash afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
