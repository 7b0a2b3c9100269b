/*
 * Spring Data JPA repository for EvalutionsQuestions entities with Long ids.
 */
package ru.od.deviation_control.services.repositories;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.optimaldrive.odg.deviation.domain.EvaluationReport;
import ru.optimaldrive.odg.deviation.domain.EvalutionsQuestions;

@Repository
public interface EvalutionsQuestionsRepository extends JpaRepository<EvalutionsQuestions, Long> {

    /**
     * Questions belonging to the given evaluation report, returned untyped.
     */
    public Collection findByEvaluationReport(EvaluationReport evaluationReport);
}
