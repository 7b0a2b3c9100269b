/*
 * Spring Data JPA repository for RoleViewCleaner; findByRole returns every row whose role field
 * equals the given MasterUserRole, or an empty list.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleViewCleaner;

public interface RoleViewCleanerRepository extends JpaRepository<RoleViewCleaner, Long> {

    List<RoleViewCleaner> findByRole(MasterUserRole role);
}
