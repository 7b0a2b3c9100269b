/*
 * Creates, edits and changes resource installations, recalculates their remaining shelf life, and
 * records each change in the audit trail. Callers must set the acting master user first, because
 * each add and change method passes its toString to the audit service. Every path calls
 * setExpireTime, which derives the expiry figures from the installation date and the type's shelf
 * life and saves the entity itself; the calling method then saves again. Some overloads reload the
 * installation by id before applying changes, while others change the object passed in, and they
 * handle optimistic locking failures differently.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import javax.persistence.OptimisticLockException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.orm.ObjectOptimisticLockingFailureException;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceInstallationEditor {

    /**
     * Acting user for audit entries; set through setMasterUser before any add or change call,
     * since those dereference it.
     */
    private MasterUser masterUser;
    private final Logger logger = LoggerFactory.getLogger(ResourceInstallationEditor.class);

    /**
     * Reloads the installation by id, applies the new dates, a non-null type and storage position,
     * and the sweep point properties, then recalculates expiry and writes the audit entry before
     * saving.
     */
    public void editResourceInstallation(ResourceInstallation editedResourceInstallation, Date removalDate, ResourceType resourceType, ResourceStoragePosition resourceStoragePosition, List<DesktopSweepPointV2> desktopSweepPointV2List, Date nextVerificationDate){
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(editedResourceInstallation.getId());
        resourceInstallation.setRemovalDate(removalDate);
        // The lastQualificationDate field receives the value passed as nextVerificationDate.
        resourceInstallation.setLastQualificationDate(nextVerificationDate);
        // A null type or storage position leaves the stored value unchanged, whereas a null
        // removal date clears it.
        if (resourceType != null){
            resourceInstallation.setResourceType(resourceType);
        }
        if (resourceStoragePosition != null){
            resourceInstallation.setResourceStoragePosition(resourceStoragePosition);
        }
        resourceInstallation.addInstallationProperties(desktopSweepPointV2List);
        setExpireTime(resourceInstallation);
        try {
            DefaultService.getAuditTrailService().reclaimResourceInstallation(resourceInstallation, masterUser.toString());
            DefaultService.getResourceManagementService().save(resourceInstallation);
        } catch (ObjectOptimisticLockingFailureException lock) {
            // An optimistic locking failure from the audit call or the save is only logged, so
            // neither is retried and the caller gets no error.
            logger.error("", lock);
        }
    }

    /**
     * Builds a new installation from the given values, computes its expiry, attaches the
     * operations already performed, saves it and records its creation in the audit trail,
     * returning the saved entity.
     */
    public ResourceInstallation addResourceInstallation(
            Date installationDate,
            String dimension,
            Double currentValue,
            String developer,
            String nameOfResource,
            String serialNumber,
            Date actualUntil,
            String notes,
            ResourceType resourceType,
            ResourceStoragePosition resourceStoragePosition,
            FieldUser fieldUser,
            List<DesktopSweepPointV2> desktopSweepPointV2List,
            List<ResourceOperation> madeOperations,
            float activeSubstance,
            float water,
            String hardwareAddress,
            String hardwareConverterName,
            Date qualificatonDate, Purity purity
    ) {
        ResourceInstallation resourceInstallation = new ResourceInstallation();
        resourceInstallation.setInstallationDate(installationDate);
        resourceInstallation.setDimensions(dimension);
        resourceInstallation.setCurrentValue(currentValue);
        resourceInstallation.setResourceStoragePosition(resourceStoragePosition);
        resourceInstallation.setResourceType(resourceType);
        resourceInstallation.setDeveloper(developer);
        resourceInstallation.setNameOfResource(nameOfResource);
        resourceInstallation.setSerialNumber(serialNumber);
        resourceInstallation.setActualityDate(actualUntil);
        resourceInstallation.setNotes(notes);
        resourceInstallation.setActiveMaterial(activeSubstance);
        resourceInstallation.setWaterComponent(water);
        resourceInstallation.setHardwareAddress(hardwareAddress);
        resourceInstallation.setHardwareConverterName(hardwareConverterName);
        resourceInstallation.setFieldUser(fieldUser);
        resourceInstallation.addInstallationProperties(desktopSweepPointV2List);
        resourceInstallation.setLastQualificationDate(qualificatonDate);
        resourceInstallation.setPurity(purity);
        // The division group is copied from the type only when a type is given; otherwise it stays
        // unset.
        if (resourceType != null) {
            resourceInstallation.setDivGroup(resourceType.getDivGroup());
        }
        setExpireTime(resourceInstallation);

        // The operations are added to the installation's own collection after setExpireTime has
        // already saved once, so they reach storage with the save below.
        resourceInstallation.getOperationsForInstallation().addAll(madeOperations);

        // The audit entry is written after the save, so it refers to the stored installation.
        DefaultService.getResourceManagementService().save(resourceInstallation);

        DefaultService.getAuditTrailService().createResourceInstallation(resourceInstallation, masterUser.toString());
        return resourceInstallation;
    }

    /**
     * Sets expireTime to the shelf life minus the time since installation, and expireTimeDays to a
     * display text, then saves the installation.
     */
    public void setExpireTime(ResourceInstallation resourceInstallation) throws OptimisticLockException {
        try {
            Date date = new Date();
            Long dateLong = date.getTime();
            Long installationDateLong = resourceInstallation.getInstallationDate().getTime();
            Long timeFromInstallation = dateLong - installationDateLong;
            // A shelf life of zero means unlimited: only the text is set and expireTime keeps
            // whatever value it already had.
            if (resourceInstallation.getResourceType().getShelfLife() != 0L) {
                // Example: a shelf life of 10,000,000 and an elapsed time of 1,360,000 leave
                // 8,640,000, so expireTime is set to 8,640,000.
                if (resourceInstallation.getResourceType().getShelfLife() - timeFromInstallation > 0L) {
                    resourceInstallation.setExpireTime(resourceInstallation.getResourceType().getShelfLife() - timeFromInstallation);
                    // The remainder is divided by 86400 and then by 100 using integer division, so
                    // 8,640,000 gives 100 then 1, and the text shows "1" in the default locale
                    // format.
                    long counter = (resourceInstallation.getResourceType().getShelfLife() - timeFromInstallation) / 86400 / 100;
                    NumberFormat nf = NumberFormat.getInstance();
                    nf.setMaximumFractionDigits(2);
                    resourceInstallation.setExpireTimeDays(String.valueOf(nf.format(counter)));
                } else {
                    // Once the elapsed time reaches or passes the shelf life, the remaining time
                    // is clamped to zero and the text marks the item as expired.
                    resourceInstallation.setExpireTime(0L);
                    resourceInstallation.setExpireTimeDays("Истек срок годности");
                }
            } else {
                resourceInstallation.setExpireTimeDays(String.valueOf("Не ограничено"));
            }
            // This save happens inside setExpireTime, so every caller persists the entity here and
            // again afterwards.
            DefaultService.getResourceManagementService().save(resourceInstallation);
        } catch (ObjectOptimisticLockingFailureException ex) {
            // On an optimistic locking failure the installation is reloaded by id and that stored
            // copy is saved instead.
            ResourceInstallation reloadedResourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
            DefaultService.getResourceManagementService().save(reloadedResourceInstallation);
        }
    }

    /**
     * Changes the passed object directly with no reload, recalculates expiry, saves it and writes
     * an audit entry; save or audit failures propagate to the caller.
     */
    public void changeResourceInstallation(ResourceInstallation resourceInstallation,
                                           Double currentValue,
                                           String hardwareAddress,
                                           String hardwareConverterName,
                                           Date value) {
        resourceInstallation.setCurrentValue(currentValue);
        resourceInstallation.setHardwareAddress(hardwareAddress);
        resourceInstallation.setHardwareConverterName(hardwareConverterName);
        resourceInstallation.setInstallationDate(value);
        setExpireTime(resourceInstallation);
        DefaultService.getResourceManagementService().save(resourceInstallation);
        DefaultService.getAuditTrailService().changeResourceInstallation(resourceInstallation, masterUser.toString());
    }

    /**
     * Like the shorter overload but also sets the storage position and qualification date; a null
     * storage position is written as null here.
     */
    public void changeResourceInstallation(ResourceInstallation resourceInstallation,
                                           Double currentValue,
                                           String hardwareAddress,
                                           String hardwareConverterName,
                                           Date value,
                                           Date nextVerificationDate,
                                           ResourceStoragePosition resourceStoragePosition) {
        resourceInstallation.setCurrentValue(currentValue);
        resourceInstallation.setHardwareAddress(hardwareAddress);
        resourceInstallation.setHardwareConverterName(hardwareConverterName);
        resourceInstallation.setInstallationDate(value);
        resourceInstallation.setResourceStoragePosition(resourceStoragePosition);
        resourceInstallation.setLastQualificationDate(nextVerificationDate);
        setExpireTime(resourceInstallation);
        // A locking failure on this save leads to reloading by id and saving the reloaded copy,
        // which then becomes the object sent to the audit trail.
        try {
            DefaultService.getResourceManagementService().save(resourceInstallation);
        } catch (ObjectOptimisticLockingFailureException locked) {
            resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
            DefaultService.getResourceManagementService().save(resourceInstallation);
        }
        // Audit failures are logged without the exception and are not rethrown, so the change
        // counts as done even without an audit entry.
        try {
            DefaultService.getAuditTrailService().changeResourceInstallation(resourceInstallation, masterUser.toString());
        } catch (Exception exception) {
            logger.error("Ошибка сохранения аудиторского следа при редактировании установки ресурса");
        }
    }

    /**
     * Applies the changes to a copy reloaded by id rather than to the passed object, so fields the
     * caller changed elsewhere on that object are not saved.
     */
    public void changeResourceInstallation(ResourceInstallation resourceInstallation,
                                           Double currentValue,
                                           Float activeMaterial,
                                           Float waterComponent,
                                           String hardwareAddress,
                                           String hardwareConverterName) throws OptimisticLockException {
        // Reloading first gives the entity the stored version, lowering the chance of a locking
        // failure on the following saves.
        ResourceInstallation reloadedResourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
        reloadedResourceInstallation.setCurrentValue(currentValue);
        reloadedResourceInstallation.setActiveMaterial(activeMaterial);
        reloadedResourceInstallation.setWaterComponent(waterComponent);
        reloadedResourceInstallation.setHardwareAddress(hardwareAddress);
        reloadedResourceInstallation.setHardwareConverterName(hardwareConverterName);
        setExpireTime(reloadedResourceInstallation);
        DefaultService.getResourceManagementService().save(reloadedResourceInstallation);
        // The audit entry receives the object the caller passed in, not the reloaded and saved
        // copy.
        DefaultService.getAuditTrailService().changeResourceInstallation(resourceInstallation, masterUser.toString());
    }

    /**
     * Same as the previous overload, adding the serial number and storage position to the reloaded
     * copy.
     */
    public void changeResourceInstallation(ResourceInstallation resourceInstallation,
                                           Double currentValue,
                                           Float activeMaterial,
                                           Float waterComponent,
                                           String hardwareAddress,
                                           String hardwareConverterName,
                                           String serialNumber,
                                           ResourceStoragePosition resourceStoragePosition) throws OptimisticLockException {
        ResourceInstallation reloadedResourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
        reloadedResourceInstallation.setCurrentValue(currentValue);
        reloadedResourceInstallation.setActiveMaterial(activeMaterial);
        reloadedResourceInstallation.setWaterComponent(waterComponent);
        reloadedResourceInstallation.setHardwareAddress(hardwareAddress);
        reloadedResourceInstallation.setResourceStoragePosition(resourceStoragePosition);
        reloadedResourceInstallation.setHardwareConverterName(hardwareConverterName);
        reloadedResourceInstallation.setSerialNumber(serialNumber);
        setExpireTime(reloadedResourceInstallation);
        DefaultService.getResourceManagementService().save(reloadedResourceInstallation);
        // As in the previous overload, the audit service gets the caller's object rather than the
        // saved copy.
        DefaultService.getAuditTrailService().changeResourceInstallation(resourceInstallation, masterUser.toString());
    }

    /**
     * Must be called before any method that writes an audit entry.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

}
