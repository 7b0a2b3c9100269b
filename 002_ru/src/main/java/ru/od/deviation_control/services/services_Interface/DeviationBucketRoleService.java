/*
 * Service contract with a single operation, which stores a DeviationBucketRole.
 */
package ru.od.deviation_control.services.services_Interface;

import ru.optimaldrive.odg.deviation.domain.DeviationBucketRole;

public interface DeviationBucketRoleService {

	void addRole(DeviationBucketRole deviationBucketRole);
	
}
