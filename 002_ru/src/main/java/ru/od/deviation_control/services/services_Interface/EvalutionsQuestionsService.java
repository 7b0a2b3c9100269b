/*
 * Service contract for EvalutionsQuestions: add, fetch by id, list all, and list the questions for
 * an EvaluationReport.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.EvaluationReport;
import ru.optimaldrive.odg.deviation.domain.EvalutionsQuestions;

public interface EvalutionsQuestionsService {
	
	List findAll();
	EvalutionsQuestions findById (Long id);
	Collection findByEvaluationReport (EvaluationReport evaluationReport);
	/**
	 * Adds one question; the parameter is an EvalutionsQuestions despite its name.
	 */
	void addQuestion (EvalutionsQuestions evalutionsFactor);

}
