/*
 * Service contract for GroupDeviation records and the Deviation entries inside each group: lookup,
 * name-prefix search, update, removal, and adding, editing or deleting a member Deviation.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public interface GroupDeviationService {

	/**
	 * findDeviationById and findOne both take a Long id and return a GroupDeviation, not a
	 * Deviation.
	 */
	GroupDeviation findDeviationById(Long id);
	void updateGroupDeviation(GroupDeviation groupDeviation, UserForDev user);
	void removeDeviation(GroupDeviation groupDeviation);
	Collection findAllDeviation();
	Collection findByNameOfGroupDeviationStartsWithIgnoreCase(String text);
	void editDeviationInList(Deviation deviation, GroupDeviation groupDeviation);
	List<Deviation> findAllDeviationByGroup(GroupDeviation groupDeviation);
	void deleteDeviationForGroup(Deviation deviation, GroupDeviation groupDeviation);
	GroupDeviation findOne (Long id);
}
