/*
 * Spring Data JPA repository offering the inherited CRUD operations for MasterUserRole by Long id.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.master_user.MasterUserRole;

public interface MasterUserRoleRepository extends JpaRepository<MasterUserRole, Long> {
}
