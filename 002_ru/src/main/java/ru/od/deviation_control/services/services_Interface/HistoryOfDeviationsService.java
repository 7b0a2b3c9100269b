/*
 * Service contract for HistoryOfDeviations entries: add, fetch by id, list all, and search by a
 * prefix of who made the change, ignoring case.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.HistoryOfDeviations;

public interface HistoryOfDeviationsService {
	
	void addHistoryOfDeviations (HistoryOfDeviations historyOfDeviations);
	HistoryOfDeviations findDeviationById(Long id);
	Collection findAllDeviation();
	List<HistoryOfDeviations> findByWhoChangeStartsWithIgnoreCase (String whoChanged);

}
