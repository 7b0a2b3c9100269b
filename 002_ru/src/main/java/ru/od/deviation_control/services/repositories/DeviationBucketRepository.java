/*
 * Spring Data JPA repository for DeviationBucket, queried by user group or by a name prefix.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

@Repository
public interface DeviationBucketRepository extends JpaRepository<DeviationBucket, Long> {
    Collection findByUserGroup(UserGroup userGroup);

    /**
     * Case-insensitive prefix match: null when nothing matches, an exception when several buckets
     * do.
     */
    DeviationBucket findByNameOfDeviationBucketStartsWithIgnoreCase(String name);
}
