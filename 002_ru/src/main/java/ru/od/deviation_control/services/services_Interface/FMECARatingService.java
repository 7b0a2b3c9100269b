/*
 * Service contract linking risk data to process objects: it returns the FMECARating entries and
 * one RiskAnalyze for a DivisionTask, returns the RiskAnalyze entries for a ProcessTemplate, and
 * saves a RiskAnalyze.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.List;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.optimaldrive.odg.deviation.domain.FMECARating;
import ru.optimaldrive.odg.deviation.domain.RiskAnalyze;

public interface FMECARatingService {

	List<FMECARating> findByDivisionTask(DivisionTask divisionTask);
	RiskAnalyze findRiskByDivisionTask(DivisionTask divisionTask);
	List<RiskAnalyze> findByProcessTemplate(ProcessTemplate processTemplate);
	void save(RiskAnalyze riskAnalyze);
}
