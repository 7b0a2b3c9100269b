/*
 * Spring Data JPA repository for UserGroup entities.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

@Repository
public interface UserGroupRepository extends JpaRepository<UserGroup, Long> {
    /**
     * Groups tied to the given deviation bucket, returned as an untyped Collection.
     */
    public Collection findByDeviationBucket(DeviationBucket deviationBucket);
}
