/*
 * Spring Data JPA repository offering only inherited CRUD operations for MnemoSchematicContainer
 * entities keyed by Long.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;

public interface MnemoSchematicContainerRepository extends JpaRepository<MnemoSchematicContainer, Long> {
}
