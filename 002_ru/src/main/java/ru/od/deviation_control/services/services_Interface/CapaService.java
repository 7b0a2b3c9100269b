/*
 * Service contract for CAPA records together with their CapaPlan and CapaActivator objects.
 * Lookups cover deviation, bucket, responsible user or manager, process instance, date range and
 * overdue state, and the save and update methods cover all three types. Change tracking is split
 * between capaHasChanges, which compares a CAPA with its stored copy, and addCapaToHistory, which
 * takes the current and old versions.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.od.odg_assist.resource_type_process_ui.util.XDivisionTaskOverdue;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaActivator;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.FileForStaff;
import ru.optimaldrive.odg.deviation.domain.UserForDev;

public interface CapaService {
    Capa findCapaById(Long capa_id);
	void addCapa(Capa capa);
	Capa updateCapa(Capa capa);
	Capa updateCapa(Capa capa, Boolean history);
	List<Capa> findByDeviation (Deviation deviation);
    List<Capa> findByDeviationAndTakenFromAnotherDev (Deviation deviation, Boolean takenFromAnotherDev);
	void editFileInList(FileForStaff file, Capa capa);
	boolean capaListChanged(List<Capa> oldList, List<Capa> newList);
	Collection findAll();
    /**
     * This date-range query returns CapaPlan objects, not Capa.
     */
    List <CapaPlan> findBetweenDates (Date dateStart, Date dateEnd);
	Collection<Capa> findByUserNotClose(UserForDev user);
	Collection<Capa> findByDeviationBucket(DeviationBucket deviationBucket);
	List<Capa> findAllCapaNoCopies();

	/**
	 * This form takes no filter; the overload below narrows the active activators to one CAPA.
	 */
	List<CapaActivator> getActiveCapaActivators();
	List<CapaActivator> getActiveCapaActivators(Capa capa);
	void saveCapaActivator(CapaActivator capaActivator);
	List<Capa> findByResponsibleManager(UserForDev user);
	List<Capa> findByResponsibleUserForDev(UserForDev user);
	List<Capa> findByProcessInstance(ProcessInstance process);
	CapaPlan findCapaPlanByProcessInstance(ProcessInstance process);
	List<CapaPlan> findCapaPlanByCapaPlanState(CapaPlanState capaPlanState);
	void saveCapaPlan(CapaPlan capaPlan);
	List<CapaPlan> findAllCapaPlan();
	/**
	 * Maps each CAPA found for the user to a TaskStateEnum value; a HashMap keeps no iteration
	 * order, so sort the keys before showing them.
	 */
	HashMap<Capa, XDivisionTaskOverdue.TaskStateEnum> findAllActiveCapaWithOverdueByResponsibleUser(UserForDev user);
	List<Capa> findAllActiveCapaWithOverdue();

	//Сравнить текущее состояние CAPa с данными в БД
	Boolean capaHasChanges(Capa capa, Capa capaFromDb);
	//Добавить СAPA в историю
	void addCapaToHistory(Capa capa, Capa oldCapa);
}
