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

    void addNewPreparationResourceTypeSource(ResourceType resourceType, ResourceType resourceType1, String arg2);

    void addReferenceToSpecificationVersion(DivisionReferences divisionReferences, SpecificationVersion specificationVersion, String arg2);

    void badCredentials(String arg0, String arg1);

    void changeDivisionProperties(Division division, String arg1);

    void changePointProperties(Point point, String arg1);

    void changeResourceInstallation(ResourceInstallation resourceInstallation, String arg1);

    void changeResourceType(ResourceType resourceType, String arg1);

    void changeSpecification(Specification specification, String arg1);

    void changeStoragePosition(ResourceStoragePosition resourceStoragePosition, String arg1);

    void createDivision(Division division, String arg1);

    void createNewVersionOfSpecification(Specification specification, SpecificationVersion specificationVersion, String arg2);

    void createPoint(Point point, String arg1);

    void createResourceInstallation(ResourceInstallation resourceInstallation, String arg1);

    void createResourceType(ResourceType resourceType, String arg1);

    void createSpecification(Specification specification, String arg1);

    void createStoragePosition(ResourceStoragePosition resourceStoragePosition, String arg1);

    void delete(AuditTrail auditTrail);

    void deleteResourceInstallation(ResourceInstallation resourceInstallation, String arg1);

    void deleteStoragePosition(ResourceStoragePosition resourceStoragePosition, String arg1);

    void login(String arg0, String arg1);

    void logout(String arg0, String arg1);

    void reclaimResourceInstallation(ResourceInstallation resourceInstallation, String arg1);

    void removeDependentResourceType(ResourceType resourceType, ResourceType resourceType1, String arg2);

    void save(AuditTrail auditTrail);

    void stashStoragePosition(ResourceStoragePosition resourceStoragePosition, String arg1);

    void taskChecked(DivisionTask divisionTask, String arg1);

    void taskOpen(DivisionTask divisionTask, String arg1);
}
