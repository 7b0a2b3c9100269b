/*
 * Service contract for DeviationsInvestigation records: add, update, remove, list all, and filter
 * by a status string or by the linked Deviation. It also edits the files attached to an
 * investigation.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;

public interface DeviationsInvestigationService {


	/**
	 * Despite its name, this returns a DeviationsInvestigation looked up by id, not a Deviation.
	 */
	DeviationsInvestigation findDeviationById (Long id);
	DeviationsInvestigation updateInvestigation(DeviationsInvestigation investigation);
	void removeInvestigation(DeviationsInvestigation investigation);
	Collection findAllDeviationInvestigaton();
	Collection findByStatusOfIvestigation(String str);
	void addInvestigation (DeviationsInvestigation investigation);
	Collection findBySelectedDeviation(Deviation deviation);
	void editFileInList(FileForStaff file, DeviationsInvestigation deviationsInvestigation);

}
