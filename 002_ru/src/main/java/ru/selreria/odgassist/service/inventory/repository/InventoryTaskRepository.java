/*
 * Spring Data repository for InventoryTask with Long ids. findByComplete is derived from its name
 * and selects tasks whose complete flag equals the argument.
 */
package ru.selreria.odgassist.service.inventory.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.inventory.InventoryTask;

public interface InventoryTaskRepository extends JpaRepository<InventoryTask, Long> {

    List<InventoryTask> findByComplete(Boolean complete);
}
