/*
 * Spring Data JPA repository for TrialPointProperties keyed by Long, used to save the settings of
 * each point.
 */
package ru.od.assist.process_tester.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.assist.process_tester.database_domain.TrialPointProperties;

@Repository
public interface TrialPointPropertiesRepository extends JpaRepository<TrialPointProperties, Long> {
}
