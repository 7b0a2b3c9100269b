/*
 * Spring Data JPA repository for CorrectionPlan entities with Long ids.
 */
package ru.od.deviation_control.services.repositories;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.CorrectionPlan;

@Repository
public interface CorrectionPlanRepository extends JpaRepository<CorrectionPlan, Long> {
    /**
     * Plans tied to the given process instance; an empty list when there are none.
     */
    List<CorrectionPlan> findByProcessInstance(ProcessInstance processInstance);
}
