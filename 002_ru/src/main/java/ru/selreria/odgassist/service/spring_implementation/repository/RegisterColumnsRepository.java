/*
 * Spring Data JPA repository with only the inherited CRUD operations for RegisterColumns by Long
 * id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.register.RegisterColumns;

public interface RegisterColumnsRepository extends JpaRepository<RegisterColumns, Long> {
}
