/*
 * Service contract for UserGroup records: add, list all, and list the groups tied to a
 * DeviationBucket.
 */
package ru.od.deviation_control.services.services_Interface;

import java.util.Collection;

import ru.optimaldrive.odg.deviation.domain.DeviationBucket;
import ru.optimaldrive.odg.deviation.domain.UserGroup;

public interface UserGroupService {
	Collection findByDeviationBucket(DeviationBucket deviationBucket);
	void addUserGroup(UserGroup userGroup);
	Collection findAll();
}
