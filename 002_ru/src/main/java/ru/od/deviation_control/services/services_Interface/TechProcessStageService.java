/*
 * Service contract for TechProcessStage records: list all, save one, and list the stages for a
 * given Mixtures.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Mixtures;
import ru.optimaldrive.odg.deviation.domain.TechProcessStage;

public interface TechProcessStageService {
	
	Collection findAllTechProcessStage();
	void saveTechProcess(TechProcessStage techProcessStage);
	Collection findByMixtures(Mixtures mixtures);

}
