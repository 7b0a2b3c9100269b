/*
 * Spring Data JPA repository giving only inherited CRUD for DeviationBucketRole.
 */
package ru.od.deviation_control.services.repositories;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.DeviationBucketRole;

@Repository
public interface DeviationBucketRoleRepository extends JpaRepository<DeviationBucketRole, Long> {
}
