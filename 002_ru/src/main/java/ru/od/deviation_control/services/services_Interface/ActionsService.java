/*
 * Service contract for listing Actions, filtering them by their selection flag, and adding new
 * ones.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Actions;

public interface ActionsService {
	
	
	List<Actions> findAllActions();
	Collection findBySelected(Boolean selected);
	void addAction (Actions action);

}
