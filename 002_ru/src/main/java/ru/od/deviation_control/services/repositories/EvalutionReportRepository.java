/*
 * Spring Data JPA repository for EvaluationReport entities with Long ids.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.EvaluationReport;

@Repository
public interface EvalutionReportRepository extends JpaRepository<EvaluationReport, Long> {

    /**
     * Reports attached to the given deviation, as an untyped Collection.
     */
    public Collection findByDeviation(Deviation deviation);
}
