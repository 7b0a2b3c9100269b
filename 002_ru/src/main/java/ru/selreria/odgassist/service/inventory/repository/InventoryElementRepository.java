/*
 * Spring Data repository giving the standard JpaRepository operations for InventoryElement
 * entities with Long ids.
 */
package ru.selreria.odgassist.service.inventory.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.inventory.InventoryElement;

public interface InventoryElementRepository extends JpaRepository<InventoryElement, Long> {
}
