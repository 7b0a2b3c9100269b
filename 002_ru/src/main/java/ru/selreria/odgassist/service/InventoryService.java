/*
 * Declares inventory operations on tasks and their elements: lookup by id, listing, saving, and
 * building elements from resource installations.
 */
package ru.selreria.odgassist.service;

import java.util.Collection;
import java.util.List;

import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;

public interface InventoryService {

    InventoryElement findInventoryElementById(Long id);

    InventoryTask findInventoryTaskById(Long id);

    List<InventoryTask> findAllInventoryTasks();

    /**
     * Takes a boxed Boolean filter, while the no-argument overload takes no filter at all.
     */
    List<InventoryTask> findAllInventoryTasks(Boolean complete);

    /**
     * Filters by a MasterUser and the same boxed complete flag.
     */
    List<InventoryTask> findByAccessedUsersAndComplete(MasterUser masterUser, Boolean complete);

    /**
     * Accepts any Collection of installations and returns a List of elements.
     */
    List<InventoryElement> createInventoryElementsForResourceInstallations(Collection<ResourceInstallation> resourceInstallations);

    void addMissingInstallations(InventoryTask inventoryTask);

    void disposeInventoryElement(InventoryElement inventoryElement, MasterUser masterUser);

    void recalculateCompleteProgress(InventoryTask inventoryTask);

    void save(InventoryElement inventoryElement);

    void save(InventoryTask inventoryTask);
}
