/*
 * Declares the contract for resource bookkeeping. It covers resource types and supertypes,
 * installations with their operations, storage positions and conditions, calibration, expiration,
 * purity, and formulas with their versions, elements and results. Most methods either look an
 * entity up, by id or by a related entity, or store one entity through a save overload chosen by
 * parameter type. Several checks return a verdict object rather than throwing: a Boolean, a
 * ResourceInstallationStatus, a list of CalibrationInformation, or a Pair of Boolean and String.
 */
package ru.selreria.odgassist.service;

import java.util.Date;
import java.util.List;

import kotlin.Pair;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.CalibrationInformation;
import ru.selreria.odgassist.model.resource.Formula;
import ru.selreria.odgassist.model.resource.FormulaElement;
import ru.selreria.odgassist.model.resource.FormulaResult;
import ru.selreria.odgassist.model.resource.FormulaResultElement;
import ru.selreria.odgassist.model.resource.FormulaResultElementHardwareControl;
import ru.selreria.odgassist.model.resource.FormulaVersion;
import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceInstallationStatus;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.model.resource.StorageCondition;
import ru.selreria.odgassist.model.resource.expiration.Expiration;
import ru.selreria.odgassist.model.resource.expiration.ExpirationTypeEnum;

public interface ResourceManagementService {

    /**
     * Takes a list of DivisionResourceInstallations together with a FieldUser and returns nothing,
     * so its effect shows only in the objects or data it changes.
     */
    void cleanResources(List<DivisionResourceInstallations> divisionResourceInstallations, FieldUser fieldUser);

    /**
     * Returns a boxed Boolean rather than a primitive. A caller writing if (canCreateOperation(x))
     * unboxes it and would get a NullPointerException on a null result.
     */
    Boolean canCreateOperation(ResourceInstallation resourceInstallation);

    /**
     * Also returns a boxed Boolean, so the same unboxing rule applies.
     */
    Boolean needCheckResourceInstallationActualityDate(ResourceInstallation resourceInstallation);

    List<ResourceType> getResourceTypesByNameAndDivGroup(String name, DivGroup divGroup);

    List<Formula> findAllFormula();

    Formula findFormulaById(Long id);

    FormulaElement findFormulaElementById(Long id);

    FormulaResult findFormulaResultById(Long id);

    FormulaVersion findFormulaVersionById(Long id);

    List<String> getUniqueResourceManufacturers(ResourceType resourceType);

    List<CalibrationInformation> checkResourceCalibration(ResourceInstallation resourceInstallation);

    List<DesktopSweepPointV2> getDesktopSweepPointsByPoint(Point point);

    List<FormulaResult> findAllFormulaResultByDivisionTask(DivisionTask divisionTask);

    List<FormulaResultElementHardwareControl> findAllFormulaResultElementHardwareControlByFormulaResult(FormulaResultElement formulaResultElement);

    List<Purity> getAllPurity();

    /**
     * Selects by an ExpirationTypeEnum constant, so the possible filters are fixed by the values
     * of that enum.
     */
    List<ResourceInstallation> findResourceInstallationByExpirationType(ExpirationTypeEnum expirationTypeEnum);

    List<ResourceInstallation> findResourceInstallationsReadyForRemove();

    /**
     * Filters on a storage position and a removal Date together.
     */
    List<ResourceInstallation> getByResourceStoragePositionAndRemovalDate(ResourceStoragePosition resourceStoragePosition, Date removalDate);

    /**
     * getResourceInstallations has six overloads: one with no argument, four each taking a single
     * filter type, and one taking a type plus a storage position. The compiler picks the overload
     * from the declared argument types, so each argument must be declared as one of these types or
     * a subtype.
     */
    List<ResourceInstallation> getResourceInstallations();

    List<ResourceInstallation> getResourceInstallations(DivGroup divGroup);

    List<ResourceInstallation> getResourceInstallations(ResourceStoragePosition resourceStoragePosition);

    List<ResourceInstallation> getResourceInstallations(ResourceSupertype resourceSupertype);

    List<ResourceInstallation> getResourceInstallations(ResourceType resourceType);

    List<ResourceInstallation> getResourceInstallations(ResourceType resourceType, ResourceStoragePosition resourceStoragePosition);

    /**
     * Two variants of the soon-to-expire query: one over all installations and one limited to a
     * DivGroup. Neither takes a threshold, so the caller does not set what counts as soon.
     */
    List<ResourceInstallation> getResourceInstallationsWhereResourcesWillSoonExpire();

    List<ResourceInstallation> getResourceInstallationsWhereResourcesWillSoonExpireByDivGroup(DivGroup divGroup);

    List<ResourceOperation> getLatestResourceOperations();

    List<ResourceOperation> getResourceOperations(ResourceInstallation resourceInstallation);

    List<ResourceOperation> getResourceOperationsByResourceType(ResourceType resourceType);

    List<ResourceOperation> getResourceOperationsBySeriesNumber(String seriesNumber);

    List<ResourceStoragePosition> getResourceStoragePositions();

    List<ResourceStoragePosition> getResourceStoragePositions(DivGroup divGroup);

    List<ResourceType> getResourceTypeWithEmptyFullInstructionsText();

    List<ResourceType> getResourceTypes();

    List<ResourceType> getResourceTypes(DivGroup divGroup);

    List<ResourceType> getResourceTypesByName(String name);

    List<ResourceType> getResourceTypesByPartNameIgnoreCase(String partName);

    List<ResourceType> getResourceTypesBySuperType(ResourceSupertype resourceSupertype);

    List<ResourceTypeCalibrationSettings> findCalibrationSettings(ResourceType resourceType);

    /**
     * Takes an installation and returns a list of ResourceTypeCalibrationSettings.
     * checkResourceCalibration takes the same argument type but returns CalibrationInformation
     * instead.
     */
    List<ResourceTypeCalibrationSettings> postResourceCalibration(ResourceInstallation resourceInstallation);

    List<StorageCondition> findAllStorageConditions();

    List<StorageCondition> findStorageConditionsByName(String name);

    List<String> getUniqueResourceNames(ResourceType resourceType);

    /**
     * Returns a kotlin Pair, whose Boolean is read with getFirst() and whose String is read with
     * getSecond(). The amount is a boxed Double, so the signature does not rule out null.
     */
    Pair<Boolean,String> validateResourceInstallation(ResourceInstallation resourceInstallation, ResourceOperationType resourceOperationType, Double amount);

    ResourceInstallation findByChildProcessInstance(ProcessInstance processInstance);

    ResourceInstallation getResourceInstallation(Long id);

    /**
     * Returns a single ResourceInstallationStatus for one installation, a different result type
     * from the Boolean checks.
     */
    ResourceInstallationStatus checkResourceInstallationValidity(ResourceInstallation resourceInstallation);

    /**
     * Returns a list, so one name may match several Purity entries, while getAllPurity takes no
     * filter.
     */
    List<Purity> getPurityByName(String name);

    ResourceStoragePosition getResourceStoragePosition(Long id);

    ResourceType getResourceType(Long id);

    ResourceTypeCalibrationSettings findResourceTypeCalibrationSettingsById(Long id);

    ResourceTypeDivGroupProperties findResourceTypePropertiesByDivGroup(DivGroup divGroup);

    /**
     * Takes both the installation and the operation to add to it, and returns nothing.
     */
    void addResourceOperation(ResourceInstallation resourceInstallation, ResourceOperation resourceOperation);

    void recalculateExpireTime(ResourceInstallation resourceInstallation);

    void removeStoragePosition(ResourceStoragePosition resourceStoragePosition);

    void removeType(ResourceType resourceType);

    /**
     * save is overloaded for fifteen entity types. As with the lookups, the declared type of the
     * argument decides which overload runs.
     */
    void save(CalibrationInformation calibrationInformation);

    void save(Expiration expiration);

    void save(Formula formula);

    void save(FormulaElement formulaElement);

    void save(FormulaResult formulaResult);

    void save(FormulaResultElementHardwareControl formulaResultElementHardwareControl);

    void save(FormulaVersion formulaVersion);

    void save(Purity purity);

    void save(ResourceInstallation resourceInstallation);

    void save(ResourceOperation resourceOperation);

    void save(ResourceStoragePosition resourceStoragePosition);

    void save(ResourceType resourceType);

    void save(ResourceTypeCalibrationSettings resourceTypeCalibrationSettings);

    void save(ResourceTypeDivGroupProperties resourceTypeDivGroupProperties);

    void save(StorageCondition storageCondition);
}
