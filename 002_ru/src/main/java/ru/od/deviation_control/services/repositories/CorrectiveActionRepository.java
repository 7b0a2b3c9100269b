/*
 * Spring Data JPA repository for CorrectiveAction entities with Long ids.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.CorrectiveAction;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;

@Repository
public interface CorrectiveActionRepository extends JpaRepository<CorrectiveAction, Long> {
    /**
     * Actions belonging to the given group deviation.
     */
    List<CorrectiveAction> findByGroupDeviation(GroupDeviation groupDeviation);

}
