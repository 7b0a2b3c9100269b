/*
 * Service contract for EvaluationReport records: add, update, fetch by id, and list the reports
 * for a Deviation.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.EvaluationReport;

public interface EvalutionReportService {
	
	void addReport (EvaluationReport evaluationReport);
	Collection findByDeviation (Deviation deviation);
	EvaluationReport findById (Long id);
	/**
	 * Unlike addReport, the update returns an EvaluationReport.
	 */
	EvaluationReport updateEvaluationReport (EvaluationReport evaluationReport);

}
