/*
 * Manages inventory tasks and their elements, using repositories for plain lookups and saves, JPQL
 * through inherited helpers for user-filtered queries, and tx() callbacks where several entities
 * change together. Elements are built from resource installations, with the installation's current
 * value as the old value. addMissingInstallations tops a task up with installations found under
 * its storage positions, and disposeInventoryElement checks an element off and stamps a removal
 * date on its installation. recalculateCompleteProgress is a separate call, because neither of
 * those two methods changes the complete flag.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.InventoryService;
import ru.selreria.odgassist.service.inventory.repository.InventoryElementRepository;
import ru.selreria.odgassist.service.inventory.repository.InventoryTaskRepository;

/**
 * Inventories: a task lists one element per resource installation kept in its storage positions;
 * checking the elements moves the task's progress, disposing an element removes its installation.
 */
public class SpringInventoryService extends JpaServiceSupport implements InventoryService {

    public SpringInventoryService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    private InventoryTaskRepository taskRepository() {
        return repository(InventoryTaskRepository.class);
    }

    private InventoryElementRepository elementRepository() {
        return repository(InventoryElementRepository.class);
    }

    @Override
    public InventoryElement findInventoryElementById(Long id) {
        // A null id returns null before the repository is asked; findInventoryTaskById does the
        // same.
        return id == null ? null : elementRepository().findOne(id);
    }

    @Override
    public InventoryTask findInventoryTaskById(Long id) {
        return id == null ? null : taskRepository().findOne(id);
    }

    @Override
    public List<InventoryTask> findAllInventoryTasks() {
        return taskRepository().findAll();
    }

    @Override
    public List<InventoryTask> findAllInventoryTasks(Boolean complete) {
        return taskRepository().findByComplete(complete);
    }

    @Override
    public List<InventoryTask> findByAccessedUsersAndComplete(MasterUser masterUser, Boolean complete) {
        // distinct drops the repeated rows the join on accessedUsers could otherwise produce for
        // one task.
        return query(InventoryTask.class, "select distinct t from " + entity(InventoryTask.class)
                + " t join t.accessedUsers u where u = ?1 and t.complete = ?2", masterUser, complete);
    }

    @Override
    public List<InventoryElement> createInventoryElementsForResourceInstallations(Collection<ResourceInstallation> resourceInstallations) {
        List<InventoryElement> elements = new ArrayList<>();
        // Builds unsaved elements only, and the caller persists them, as addMissingInstallations
        // does. Each old value is a snapshot of the installation's current value at this call.
        for (ResourceInstallation resourceInstallation : resourceInstallations) {
            InventoryElement element = new InventoryElement();
            element.setResourceInstallation(resourceInstallation);
            element.setOldValue(resourceInstallation.getCurrentValue());
            elements.add(element);
        }
        return elements;
    }

    /**
     * Adds elements for the installations that are now in the task's storage positions and not
     * yet listed in the task.
     */
    @Override
    public void addMissingInstallations(InventoryTask inventoryTask) {
        tx().execute(status -> {
            // Works on the merged copy so that the added elements go into the stored task's
            // collection; merge does not update the passed object's collection.
            InventoryTask task = em().merge(inventoryTask);
            Set<Long> listed = task.getInventoryElements().stream()
                    .filter(e -> e.getResourceInstallation() != null)
                    .map(e -> e.getResourceInstallation().getId())
                    .collect(Collectors.toSet());
            List<ResourceInstallation> missing = new ArrayList<>();
            for (ResourceStoragePosition position : task.getResourceStoragePositions()) {
                // Asks the resource service for each position's installations, passing null as the
                // removal date. Each id is added to listed as it is taken, so an installation
                // found under two positions gets only one element: with 1 and 2 listed and
                // positions returning 2,3 and 3, only one element, for 3, is added.
                for (ResourceInstallation installation : DefaultService.getResourceManagementService().getByResourceStoragePositionAndRemovalDate(position, null)) {
                    if (!listed.contains(installation.getId())) {
                        missing.add(installation);
                        listed.add(installation.getId());
                    }
                }
            }
            for (InventoryElement element : createInventoryElementsForResourceInstallations(missing)) {
                em().persist(element);
                task.getInventoryElements().add(element);
            }
            return null;
        });
    }

    /**
     * Marks the element as utilised and takes its installation out of use (removal date now).
     */
    @Override
    public void disposeInventoryElement(InventoryElement inventoryElement, MasterUser masterUser) {
        tx().execute(status -> {
            // The disposing user is recorded both as checker and as approver, with the current
            // time as check date, so a disposed element counts as checked in
            // recalculateCompleteProgress.
            inventoryElement.setUtilization(true);
            inventoryElement.setChecked(masterUser);
            inventoryElement.setCheckDate(new Date());
            inventoryElement.setApprovedBy(masterUser);
            ResourceInstallation installation = inventoryElement.getResourceInstallation();
            if (installation != null) {
                // An element with no installation is only marked; otherwise its installation gets
                // the current time as its removal date and is merged as well.
                installation.setRemovalDate(new Date());
                em().merge(installation);
            }
            em().merge(inventoryElement);
            return null;
        });
    }

    /**
     * The task is complete once every element of it has been checked by someone. A task that was
     * never stored (none found by its id) has nothing to recalculate.
     */
    @Override
    public void recalculateCompleteProgress(InventoryTask inventoryTask) {
        // A null task is ignored. Otherwise only the in-memory flag changes, and the caller must
        // save the task to keep it.
        if (inventoryTask == null) {
            return;
        }
        // allMatch is true on an empty stream, so a task with no elements is marked complete,
        // while one unchecked element out of ten keeps it incomplete.
        boolean allChecked = inventoryTask.getInventoryElements().stream()
                .allMatch(element -> element.getChecked() != null);
        inventoryTask.setComplete(allChecked);
    }

    @Override
    public void save(InventoryElement inventoryElement) {
        elementRepository().save(inventoryElement);
    }

    @Override
    public void save(InventoryTask inventoryTask) {
        // A null task is skipped, while save(InventoryElement) passes a null on to the repository.
        if (inventoryTask != null) {
            taskRepository().save(inventoryTask);
        }
    }
}
