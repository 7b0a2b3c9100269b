/*
 * Spring Data JPA repository for AuditTrail rows with Long ids. Each finder's query is derived
 * from its name and returns every matching row, or an empty list. findByClassNameAndEntityId
 * requires both the class name and the entity id to match.
 */
package ru.selreria.odgassist.service.spring_implementation.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceType;

public interface AuditTrailRepository extends JpaRepository<AuditTrail, Long> {

    List<AuditTrail> findByMasterUserLink(MasterUser masterUserLink);

    List<AuditTrail> findByConnectedPoint(Point connectedPoint);

    List<AuditTrail> findByDivisionTask(DivisionTask divisionTask);

    List<AuditTrail> findByResourceType(ResourceType resourceType);

    List<AuditTrail> findByClassNameAndEntityId(String className, Long entityId);
}
