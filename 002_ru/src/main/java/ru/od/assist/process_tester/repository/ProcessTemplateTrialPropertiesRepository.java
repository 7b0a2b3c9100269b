/*
 * Spring Data JPA repository for ProcessTemplateTrialProperties keyed by Long, giving the save and
 * findOne calls the editor uses.
 */
package ru.od.assist.process_tester.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;

@Repository
public interface ProcessTemplateTrialPropertiesRepository extends JpaRepository<ProcessTemplateTrialProperties, Long> {
}
