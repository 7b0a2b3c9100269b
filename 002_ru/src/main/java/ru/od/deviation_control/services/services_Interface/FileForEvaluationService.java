/*
 * Service contract for FileForStaff records: store a file, list all, and list the files attached
 * to a DeviationsInvestigation or a Capa.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;

public interface FileForEvaluationService {


	Collection findAll();
	void addFileToRepository(FileForStaff file);
	Collection findByDeviationsInvestigation (DeviationsInvestigation deviationsInvestigation);
	Collection findByCapa (Capa capa);

}
