/*
 * Spring Data JPA repository with only the inherited CRUD operations for ReferenceValue by Long
 * id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.specifications.ReferenceValue;

public interface ReferenceValueRepository extends JpaRepository<ReferenceValue, Long> {
}
