/*
 * Spring Data JPA repository exposing only the inherited CRUD operations for Division by Long id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.Division;

public interface DivisionRepository extends JpaRepository<Division, Long> {
}
