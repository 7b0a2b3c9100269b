/*
 * Service contract for CorrectiveAction records tied to a GroupDeviation: fetch by id or by group,
 * list all, and update or remove one.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.CorrectiveAction;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public interface CorrectiveActionService {

	CorrectiveAction findOne (Long id);
	/**
	 * Update and removal both take the UserForDev who makes the change.
	 */
	void updateCorrection(CorrectiveAction correction, UserForDev user);
	void removeCorrection(CorrectiveAction correction, UserForDev user);
	Collection findAllCorrectiveActionForGroupDeviation (GroupDeviation groupDeviation);
	Collection findAll();

}
