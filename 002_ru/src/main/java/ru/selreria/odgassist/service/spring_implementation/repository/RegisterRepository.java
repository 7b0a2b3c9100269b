/*
 * Spring Data JPA repository with the inherited CRUD operations for Register by Long id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.register.Register;

public interface RegisterRepository extends JpaRepository<Register, Long> {
}
