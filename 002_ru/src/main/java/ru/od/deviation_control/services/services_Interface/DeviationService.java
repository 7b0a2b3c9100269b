package ru.od.deviation_control.services.services_Interface;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;

/**
 * Service for Deviation records and their corrections.
 */
public interface DeviationService {
	void addDeviation(Deviation deviation);
	/**
	 * The deviation registered in the given process, or null.
	 */
	Deviation findByDivisionAndProcess(ProcessInstance processInstance);
	/**
	 * Adds the correction to the deviation's list, if absent, and saves the deviation.
	 */
	void getCorrectionInList(Deviation deviation, Correction correction);
}
