/*
 * Service contract for Correction records and CorrectionPlan objects: listing by deviation,
 * author, responsible user or process instance, saving, removal, and history lookup.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.List;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.CorrectionPlan;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public interface CorrectionService {


	List<Correction> findAllCorrectionsForDeviation (Deviation deviation);
	/**
	 * The only method here that declares a checked Exception, so every caller must catch it or
	 * rethrow it.
	 */
	void addCorrection(Correction correction) throws Exception;
	void removeCorrection(Correction correction, UserForDev userForDev);
	Correction updateCorrection(Correction correction);
	List<Correction> findCorrectionHistory(Correction correction);
	boolean hasHistory(Correction correction);
	Collection findAllCorrection();
	Collection findByAuthorStartsWithIgnoreCase(String author);
	Collection findAll();
	Collection findByCorrectionsAuthorStartsWithIgnoreCase (String name);
	void saveCorrection(Correction correction);
	List<Correction> findByResponsibleUser(UserForDev user);
	List<Correction> findByProcessInstance (ProcessInstance process);
	Correction findOne(Long id);
	/**
	 * Returns a list, so one process instance can map to several correction plans, while
	 * CapaService returns a single CapaPlan for a process instance.
	 */
	List<CorrectionPlan> findCorrectionPlanByProcessInstance(ProcessInstance process);
	CorrectionPlan findOneCorrectionPlan(Long id);
	void saveCorrectionPlan(CorrectionPlan correctionPlan);
	List<CorrectionPlan> findAllCorrectionPlan();

}
