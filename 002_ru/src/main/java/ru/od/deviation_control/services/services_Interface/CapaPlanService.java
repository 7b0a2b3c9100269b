/*
 * Service contract that looks up a single CapaPlan by its id.
 */
package ru.od.deviation_control.services.services_Interface;

import ru.optimaldrive.odg.deviation.domain.CapaPlan;

public interface CapaPlanService {

	CapaPlan findById(Long id);
}
