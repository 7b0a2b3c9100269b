/*
 * Declares the audit trail operations: four finders returning the AuditTrail lists tied to a
 * point, division task, storage position or resource type, and void methods for kinds of events,
 * most taking an entity and a user name string. DefaultService neither builds nor caches this
 * service; getAuditTrailService asks the Spring application context for an AuditTrailService bean
 * on each call, so an implementation must be registered there.
 */
package ru.selreria.odgassist.service;

import java.util.List;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

public interface AuditTrailService {

    List<AuditTrail> findByConnectedPoint(Point point);

    List<AuditTrail> findByDivisionTask(DivisionTask divisionTask);

    List<AuditTrail> findByResourceStoragePosition(ResourceStoragePosition resourceStoragePosition);

    List<AuditTrail> findByResourceType(ResourceType resourceType);

    /**
     * Takes two ResourceType arguments, the type and then its source, before the user name;
     * swapping the first two still compiles because they share a type.
     */
    void addNewPreparationResourceTypeSource(ResourceType resourceType, ResourceType source, String userName);

    void addReferenceToSpecificationVersion(DivisionReferences divisionReferences, SpecificationVersion specificationVersion, String userName);

    /**
     * Takes a message and a remote address instead of an entity and user name, all as strings.
     */
    void badCredentials(String message, String remoteAddress);

    void changeDivisionProperties(Division division, String userName);

    void changePointProperties(Point point, String userName);

    void changeResourceInstallation(ResourceInstallation resourceInstallation, String userName);

    void changeResourceType(ResourceType resourceType, String userName);

    void changeSpecification(Specification specification, String userName);

    void changeStoragePosition(ResourceStoragePosition resourceStoragePosition, String userName);

    void createDivision(Division division, String userName);

    void createNewVersionOfSpecification(Specification specification, SpecificationVersion specificationVersion, String userName);

    void createPoint(Point point, String userName);

    void createResourceInstallation(ResourceInstallation resourceInstallation, String userName);

    void createResourceType(ResourceType resourceType, String userName);

    void createSpecification(Specification specification, String userName);

    void createStoragePosition(ResourceStoragePosition resourceStoragePosition, String userName);

    /**
     * delete and save work on an AuditTrail object directly rather than on the entity it concerns.
     */
    void delete(AuditTrail auditTrail);

    void deleteResourceInstallation(ResourceInstallation resourceInstallation, String userName);

    void deleteStoragePosition(ResourceStoragePosition resourceStoragePosition, String userName);

    /**
     * login and logout take two strings, a login and a user name, so the compiler cannot catch
     * them in the wrong order.
     */
    void login(String login, String userName);

    void logout(String login, String userName);

    void reclaimResourceInstallation(ResourceInstallation resourceInstallation, String userName);

    /**
     * Like addNewPreparationResourceTypeSource, this takes two ResourceType values in a fixed
     * order: the type, then the dependent one.
     */
    void removeDependentResourceType(ResourceType resourceType, ResourceType dependent, String userName);

    void save(AuditTrail auditTrail);

    void stashStoragePosition(ResourceStoragePosition resourceStoragePosition, String userName);

    void taskChecked(DivisionTask divisionTask, String userName);

    void taskOpen(DivisionTask divisionTask, String userName);
}
