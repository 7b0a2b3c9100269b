/*
 * Service contract that lists all Machine records and adds new ones.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.Machine;

public interface MachineService {

	Collection findAllMachines();
	void addMachine(Machine machine);

}
