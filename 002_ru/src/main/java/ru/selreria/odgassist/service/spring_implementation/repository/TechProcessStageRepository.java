/*
 * Spring Data JPA repository with only the inherited CRUD operations for TechProcessStage by Long
 * id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public interface TechProcessStageRepository extends JpaRepository<TechProcessStage, Long> {
}
