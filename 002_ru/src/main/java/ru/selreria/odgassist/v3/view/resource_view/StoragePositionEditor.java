/*
 * Applies changes to storage positions through the resource management service and records an
 * audit entry for each one. The entry is tagged with the string form of the user passed to the
 * constructor. Each public method saves first and then writes its audit entry.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;

public class StoragePositionEditor {

    /**
     * Only its toString value is used, as the author text of audit entries; a null user makes
     * every method throw at the audit step.
     */
    private MasterUser masterUser;

    public StoragePositionEditor(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * Uses the argument only for its id and re-reads the position from the service, so unsaved
     * edits on the passed object are not stored; only the stashed flag changes.
     */
    public final void hideStoragePosition(ResourceStoragePosition resourceStoragePosition){
        ResourceStoragePosition resourceStoragePosition1 =
                DefaultService.getResourceManagementService().getResourceStoragePosition(resourceStoragePosition.getId());
        resourceStoragePosition1.setStashed(true);
        DefaultService.getResourceManagementService().save(resourceStoragePosition1);

        // Logs the re-read instance, which is the one that was saved.
        DefaultService.getAuditTrailService().stashStoragePosition(resourceStoragePosition1, masterUser.toString());
    }

    /**
     * Saves the passed object as it is, without re-reading it, so any other field changed on it is
     * saved together with the new name.
     */
    public final void editStoragePosition(ResourceStoragePosition resourceStoragePosition, String newName) {
        resourceStoragePosition.setPositionName(newName);
        DefaultService.getResourceManagementService().save(resourceStoragePosition);

        DefaultService.getAuditTrailService().changeStoragePosition(resourceStoragePosition, masterUser.toString());
    }

    /**
     * Creates a position tied to the given group; nothing here sets an id before the save.
     */
    public final void addNewStoragePosition(String name, DivGroup divGroup) {
        ResourceStoragePosition resourceStoragePosition = new ResourceStoragePosition();
        resourceStoragePosition.setPositionName(name);
        resourceStoragePosition.setDivGroup(divGroup);
        DefaultService.getResourceManagementService().save(resourceStoragePosition);

        DefaultService.getAuditTrailService().createStoragePosition(resourceStoragePosition, masterUser.toString());
    }

}
