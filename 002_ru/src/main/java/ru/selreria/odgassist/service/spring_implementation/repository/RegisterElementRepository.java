/*
 * Spring Data JPA repository with only the inherited CRUD operations for RegisterElement by Long
 * id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.register.RegisterElement;

public interface RegisterElementRepository extends JpaRepository<RegisterElement, Long> {
}
