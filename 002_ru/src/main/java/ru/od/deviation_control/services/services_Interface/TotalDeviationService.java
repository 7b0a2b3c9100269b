/*
 * Service contract for TotalDeviation records: add, delete, look up by Deviation, and edit their
 * Correction and GroupDeviation entries.
 */
package ru.od.deviation_control.services.services_Interface;

import com.vaadin.ui.ListSelect;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.GroupDeviation;
import ru.optimaldrive.odg.deviation.domain.TotalDeviation;

public interface TotalDeviationService {

	/**
	 * Fills a Vaadin ListSelect component passed in by the caller; fillAllTotalDeviationList
	 * returns a Collection instead, for callers that have no component.
	 */
	void fillTotalDeviationList(ListSelect listSelect);
	void addTotalDeviation (TotalDeviation totalDeviation);
	void deleteTotalDeviation(TotalDeviation totalDeviation);
	TotalDeviation findByDeviation(Deviation deviation);
	void editCorrectionInList(Correction correction, TotalDeviation totalDeviation);
	void editGroupsNamenInList(GroupDeviation groupDeviation, TotalDeviation totalDeviation);
	Collection fillAllTotalDeviationList();
}
