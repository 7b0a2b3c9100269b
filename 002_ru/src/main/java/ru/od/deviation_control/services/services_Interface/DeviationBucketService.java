/*
 * Service contract for DeviationBucket records: add, delete, list, and look up by id, name or
 * UserGroup.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

public interface DeviationBucketService {
	Collection findAll();
	void addBucket(DeviationBucket deviationBucket);
	DeviationBucket findDeviationBucketById(Long id);
	Collection findByUserGroup (UserGroup userGroup);
	void delete (DeviationBucket deviationBucket);
	/**
	 * Returns a single bucket, not a collection, for the given name.
	 */
	DeviationBucket findByName (String name);
	
	
}
