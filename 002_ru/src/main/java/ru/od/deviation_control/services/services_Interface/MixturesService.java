/*
 * Service contract for Mixtures: list, add, and fetch one by id or by name.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Mixtures;

public interface MixturesService {
	
	List<Mixtures> findAllMixtures ();
	void addMixture (Mixtures mixture);
	Mixtures findMixturesById (Long id);
	Mixtures findByNameMixtures(String name);

}
