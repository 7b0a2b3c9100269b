/*
 * Handles resource data: finders over resource types, installations, storage positions,
 * operations, calibrations, formulas, purities and storage conditions, plus save and remove
 * methods that mostly hand entities to the JpaServiceSupport helpers. Most finders pass one JPQL
 * clause on alias e to where(), and those for current stock splice in IN_USE. Stock changes go
 * through addResourceOperation inside a tx() callback: it adjusts the amount or removal date,
 * stores installation and operation, then ends in save(ResourceInstallation), which recalculates
 * expiration as of now before the repository write. validateResourceInstallation layers removal
 * and stock checks over checkResourceInstallationValidity, which tests expiry first and then
 * calibration age.
 */
package ru.selreria.odgassist.service.spring_implementation;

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
import java.util.Calendar;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceInstallationRepository;

/**
 * Resources (reagents, equipment, ...): types, installations (lots) in storage positions, their
 * operations, expiry, calibration and formulas. Installations still in use are those without a
 * removal date.
 */
public class SpringResourceManagementService extends JpaServiceSupport implements ResourceManagementService {

    /** How many days ahead an expiry counts as soon. */
    private static final int SOON_EXPIRE_DAYS = 7;
    /** How many operations the latest-operations list holds. */
    private static final int LATEST_OPERATIONS = 100;
    /**
     * Milliseconds in one day (86,400,000), kept as long so that a period in days times this value
     * is computed in long arithmetic: 30 days gives 2,592,000,000 ms, which would overflow an int.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public SpringResourceManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * JPQL fragment spliced between "where" and "and ..."; the spaces on both sides keep the words
     * apart, so the result reads "where e.removalDate is null and e.divGroup = ?1" rather than
     * running together.
     */
    private static final String IN_USE = " e.removalDate is null ";

    /**
     * Current local time shifted by whole days; Calendar carries overflow into the month and year,
     * so adding 7 near a month end lands in the next month, and a negative count moves back.
     */
    private static Date daysFromNow(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * The resources the task took are marked unused and given back.
     */
    @Override
    public void cleanResources(List<DivisionResourceInstallations> divisionResourceInstallations, FieldUser fieldUser) {
        // Every entry is merged inside the single callback passed to tx() rather than one write
        // per call; the callback's return value is discarded because cleanResources returns
        // nothing.
        tx().execute(status -> {
            for (DivisionResourceInstallations installations : divisionResourceInstallations) {
                // Each entry is left marked unused and not taken, whatever the two flags held
                // before.
                installations.setAsUnused(true);
                installations.setAlreadyTaken(false);
                // merge copies the entry's state into the persistence context and returns a
                // managed copy that is discarded here, so the caller's objects are not attached by
                // this call.
                em().merge(installations);
            }
            return null;
        });
    }

    @Override
    public Boolean canCreateOperation(ResourceInstallation resourceInstallation) {
        // Refused once the installation has a removal date; only then is the enabled flag
        // consulted, so a removed installation is refused whatever that flag says.
        return resourceInstallation.getRemovalDate() == null && resourceInstallation.getEnabled();
    }

    @Override
    public Boolean needCheckResourceInstallationActualityDate(ResourceInstallation resourceInstallation) {
        // True only when an actuality date is set and is strictly earlier than now; an
        // installation with no actuality date never needs the check.
        return resourceInstallation.getActualityDate() != null && resourceInstallation.getActualityDate().before(new Date());
    }

    @Override
    public List<ResourceType> getResourceTypesByNameAndDivGroup(String name, DivGroup divGroup) {
        return where(ResourceType.class, "where e.name = ?1 and e.divGroup = ?2", name, divGroup);
    }

    @Override
    public List<Formula> findAllFormula() {
        return all(Formula.class);
    }

    @Override
    public Formula findFormulaById(Long id) {
        return byId(Formula.class, id);
    }

    @Override
    public FormulaElement findFormulaElementById(Long id) {
        return byId(FormulaElement.class, id);
    }

    @Override
    public FormulaResult findFormulaResultById(Long id) {
        return byId(FormulaResult.class, id);
    }

    @Override
    public FormulaVersion findFormulaVersionById(Long id) {
        return byId(FormulaVersion.class, id);
    }

    @Override
    public List<String> getUniqueResourceManufacturers(ResourceType resourceType) {
        // Distinct non-null manufacturer values over every installation of the type, removed ones
        // included, since IN_USE is not applied.
        return query(String.class, "select distinct e.developer from " + entity(ResourceInstallation.class)
                + " e where e.resourceType = ?1 and e.developer is not null", resourceType);
    }

    @Override
    public List<CalibrationInformation> checkResourceCalibration(ResourceInstallation resourceInstallation) {
        // Every calibration record linked to the installation, unfiltered by date or activity;
        // checkResourceInstallationValidity applies those tests to this list.
        return where(CalibrationInformation.class, "where e.resourceInstallation = ?1", resourceInstallation);
    }

    @Override
    public List<DesktopSweepPointV2> getDesktopSweepPointsByPoint(Point point) {
        // Delegated to the result management service fetched from DefaultService at call time, so
        // these points come from that service, not from a query here.
        return DefaultService.getResultManagementService().getResults(point);
    }

    @Override
    public List<FormulaResult> findAllFormulaResultByDivisionTask(DivisionTask divisionTask) {
        return where(FormulaResult.class, "where e.divisionTask = ?1", divisionTask);
    }

    @Override
    public List<FormulaResultElementHardwareControl> findAllFormulaResultElementHardwareControlByFormulaResult(FormulaResultElement formulaResultElement) {
        return where(FormulaResultElementHardwareControl.class, "where e.formulaResultElement = ?1", formulaResultElement);
    }

    @Override
    public List<Purity> getAllPurity() {
        return all(Purity.class);
    }

    @Override
    public List<ResourceInstallation> findResourceInstallationByExpirationType(ExpirationTypeEnum expirationType) {
        // Navigating e.expiration.expirationType in the clause is an inner join in JPQL, so in-use
        // installations with no expiration are left out rather than matched.
        return where(ResourceInstallation.class, "where" + IN_USE + "and e.expiration.expirationType = ?1", expirationType);
    }

    /**
     * Installations still in use whose actuality (expiry) date has passed.
     */
    @Override
    public List<ResourceInstallation> findResourceInstallationsReadyForRemove() {
        // Strictly earlier than this moment; a null actuality date fails the comparison in SQL, so
        // such installations are never returned.
        return where(ResourceInstallation.class, "where" + IN_USE + "and e.actualityDate < ?1", new Date());
    }

    @Override
    public List<ResourceInstallation> getByResourceStoragePositionAndRemovalDate(ResourceStoragePosition position, Date removalDate) {
        // A null date asks for the position's installations still in use; it needs its own clause
        // because "= ?2" with a null parameter matches no row in SQL.
        if (removalDate == null) {
            return where(ResourceInstallation.class, "where e.resourceStoragePosition = ?1 and e.removalDate is null", position);
        }
        return where(ResourceInstallation.class, "where e.resourceStoragePosition = ?1 and e.removalDate = ?2", position, removalDate);
    }

    @Override
    public List<ResourceInstallation> getResourceInstallations() {
        // Every installation through the Spring Data repository, removed ones included, unlike the
        // DivGroup and supertype overloads that apply IN_USE.
        return repository(ResourceInstallationRepository.class).findAll();
    }

    @Override
    public List<ResourceInstallation> getResourceInstallations(DivGroup divGroup) {
        return where(ResourceInstallation.class, "where" + IN_USE + "and e.divGroup = ?1", divGroup);
    }

    @Override
    public List<ResourceInstallation> getResourceInstallations(ResourceStoragePosition position) {
        // No IN_USE filter: removed installations still linked to the position are returned too;
        // getByResourceStoragePositionAndRemovalDate with a null date gives the in-use subset.
        return where(ResourceInstallation.class, "where e.resourceStoragePosition = ?1", position);
    }

    @Override
    public List<ResourceInstallation> getResourceInstallations(ResourceSupertype resourceSupertype) {
        return where(ResourceInstallation.class, "where" + IN_USE + "and e.resourceType.resourceSupertype = ?1", resourceSupertype);
    }

    @Override
    public List<ResourceInstallation> getResourceInstallations(ResourceType resourceType) {
        // Returns removed installations as well as current ones for the type, as does the
        // type-and-position overload below.
        return where(ResourceInstallation.class, "where e.resourceType = ?1", resourceType);
    }

    @Override
    public List<ResourceInstallation> getResourceInstallations(ResourceType resourceType, ResourceStoragePosition position) {
        return where(ResourceInstallation.class, "where e.resourceType = ?1 and e.resourceStoragePosition = ?2", resourceType, position);
    }

    @Override
    public List<ResourceInstallation> getResourceInstallationsWhereResourcesWillSoonExpire() {
        // BETWEEN is inclusive at both ends: with SOON_EXPIRE_DAYS at 7, a date from this moment
        // up to the same clock time seven days on is included, while dates already past belong to
        // findResourceInstallationsReadyForRemove instead.
        return where(ResourceInstallation.class, "where" + IN_USE + "and e.actualityDate between ?1 and ?2", new Date(), daysFromNow(SOON_EXPIRE_DAYS));
    }

    @Override
    public List<ResourceInstallation> getResourceInstallationsWhereResourcesWillSoonExpireByDivGroup(DivGroup divGroup) {
        // Same window as above; the group takes ?1, so the window bounds shift to ?2 and ?3.
        return where(ResourceInstallation.class, "where" + IN_USE + "and e.divGroup = ?1 and e.actualityDate between ?2 and ?3",
                divGroup, new Date(), daysFromNow(SOON_EXPIRE_DAYS));
    }

    @Override
    public List<ResourceOperation> getLatestResourceOperations() {
        // Built on the entity manager directly so that setMaxResults can cap the list at
        // LATEST_OPERATIONS (100) rows, newest first; operations sharing a date come in no fixed
        // order.
        return em().createQuery("select e from " + entity(ResourceOperation.class) + " e order by e.operationDate desc", ResourceOperation.class)
                .setMaxResults(LATEST_OPERATIONS)
                .getResultList();
    }

    @Override
    public List<ResourceOperation> getResourceOperations(ResourceInstallation resourceInstallation) {
        return where(ResourceOperation.class, "where e.resourceInstallation = ?1 order by e.operationDate", resourceInstallation);
    }

    @Override
    public List<ResourceOperation> getResourceOperationsByResourceType(ResourceType resourceType) {
        // Covers operations on every installation of the type, removed ones included, oldest
        // first.
        return where(ResourceOperation.class, "where e.resourceInstallation.resourceType = ?1 order by e.operationDate", resourceType);
    }

    @Override
    public List<ResourceOperation> getResourceOperationsBySeriesNumber(String seriesNumber) {
        return where(ResourceOperation.class, "where e.seriesNumber = ?1 order by e.operationDate", seriesNumber);
    }

    @Override
    public List<ResourceStoragePosition> getResourceStoragePositions() {
        // Positions flagged stashed are left out of both position lists.
        return where(ResourceStoragePosition.class, "where e.stashed = false");
    }

    @Override
    public List<ResourceStoragePosition> getResourceStoragePositions(DivGroup divGroup) {
        return where(ResourceStoragePosition.class, "where e.divGroup = ?1 and e.stashed = false", divGroup);
    }

    @Override
    public List<ResourceType> getResourceTypeWithEmptyFullInstructionsText() {
        // Counts null and the empty string as missing; text made only of spaces is not matched.
        return where(ResourceType.class, "where e.fullInstructionsText is null or e.fullInstructionsText = ''");
    }

    @Override
    public List<ResourceType> getResourceTypes() {
        return all(ResourceType.class);
    }

    @Override
    public List<ResourceType> getResourceTypes(DivGroup divGroup) {
        return where(ResourceType.class, "where e.divGroup = ?1", divGroup);
    }

    @Override
    public List<ResourceType> getResourceTypesByName(String name) {
        return where(ResourceType.class, "where e.name = ?1", name);
    }

    @Override
    public List<ResourceType> getResourceTypesByPartNameIgnoreCase(String partName) {
        // Case-insensitive substring match: both sides are lowered and the input wrapped in %, so
        // "ACET" becomes "%acet%". A % or _ inside partName keeps its LIKE meaning, and a null
        // partName throws NullPointerException before any query runs.
        return where(ResourceType.class, "where lower(e.name) like ?1", "%" + partName.toLowerCase() + "%");
    }

    @Override
    public List<ResourceType> getResourceTypesBySuperType(ResourceSupertype resourceSupertype) {
        return where(ResourceType.class, "where e.resourceSupertype = ?1", resourceSupertype);
    }

    @Override
    public List<ResourceTypeCalibrationSettings> findCalibrationSettings(ResourceType resourceType) {
        return where(ResourceTypeCalibrationSettings.class, "where e.resourceType = ?1", resourceType);
    }

    /**
     * The calibration settings that apply to the installation after a calibration: those of its
     * type.
     */
    @Override
    public List<ResourceTypeCalibrationSettings> postResourceCalibration(ResourceInstallation resourceInstallation) {
        // Looks up by the installation's type only, so two installations of one type get the same
        // list.
        return findCalibrationSettings(resourceInstallation.getResourceType());
    }

    @Override
    public List<StorageCondition> findAllStorageConditions() {
        return all(StorageCondition.class);
    }

    @Override
    public List<StorageCondition> findStorageConditionsByName(String name) {
        return where(StorageCondition.class, "where e.name = ?1", name);
    }

    @Override
    public List<String> getUniqueResourceNames(ResourceType resourceType) {
        return query(String.class, "select distinct e.nameOfResource from " + entity(ResourceInstallation.class)
                + " e where e.resourceType = ?1 and e.nameOfResource is not null", resourceType);
    }

    /**
     * Whether the operation may be made on the installation: it is in use, not expired, and for a
     * taking operation (sampling, getting) holds at least the amount taken. The text says why not.
     */
    @Override
    public Pair<Boolean, String> validateResourceInstallation(ResourceInstallation resourceInstallation, ResourceOperationType resourceOperationType, Double amount) {
        // The removal check comes first, so a removed installation is reported as removed, with
        // its removal date in DefaultService's date format, even if it has also expired.
        if (resourceInstallation.getRemovalDate() != null) {
            return new Pair<>(false, "Ресурс выведен из работы " + DefaultService.getDateFormatClass().format(resourceInstallation.getRemovalDate()));
        }
        // Computed once and tested against both failure states; a null status means valid and
        // falls through.
        ResourceInstallationStatus status = checkResourceInstallationValidity(resourceInstallation);
        if (status == ResourceInstallationStatus.TIME_EXPIRED) {
            return new Pair<>(false, "Срок годности ресурса истек");
        }
        if (status == ResourceInstallationStatus.CALIBRATION_EXPIRED) {
            return new Pair<>(false, "Срок калибровки ресурса истек");
        }
        // Only SAMPLING and GETTING are checked against the stock: with 5.0 left, taking 7.5 is
        // refused while taking 5.0 passes. A null amount or current value skips the test, and
        // FILLING or other types are never limited.
        if (isTaking(resourceOperationType) && amount != null && resourceInstallation.getCurrentValue() != null
                && resourceInstallation.getCurrentValue() < amount) {
            return new Pair<>(false, "Недостаточно ресурса: осталось " + resourceInstallation.getCurrentValue());
        }
        return new Pair<>(true, "");
    }

    /**
     * Shared with addResourceOperation, so validation and the stock deduction agree on which types
     * reduce the amount.
     */
    private static boolean isTaking(ResourceOperationType type) {
        return type == ResourceOperationType.SAMPLING || type == ResourceOperationType.GETTING;
    }

    @Override
    public ResourceInstallation findByChildProcessInstance(ProcessInstance processInstance) {
        return first(ResourceInstallation.class, "where e.startedCreationProcessInstance = ?1", processInstance);
    }

    @Override
    public ResourceInstallation getResourceInstallation(Long id) {
        // A null id returns null without calling the repository, so findOne only ever receives a
        // real id.
        return id == null ? null : repository(ResourceInstallationRepository.class).findOne(id);
    }

    /**
     * TIME_EXPIRED when its actuality date has passed, CALIBRATION_EXPIRED when an active
     * calibration of it is older than the calibration period, null when it is valid.
     */
    @Override
    public ResourceInstallationStatus checkResourceInstallationValidity(ResourceInstallation resourceInstallation) {
        // One instant serves both the expiry and the calibration tests, so they cannot disagree
        // about the current time.
        Date now = new Date();
        // Expiry wins: an expired installation is reported TIME_EXPIRED even if its calibration
        // has also lapsed.
        if (resourceInstallation.isExpired(now)) {
            return ResourceInstallationStatus.TIME_EXPIRED;
        }
        // An installation without an id is not queried for calibrations and counts as valid once
        // past the expiry test.
        if (resourceInstallation.getId() == null) {
            return null;
        }
        for (CalibrationInformation calibration : checkResourceCalibration(resourceInstallation)) {
            ResourceTypeCalibrationSettings settings = calibration.getResourceTypeCalibrationSettings();
            // Settings that are absent, explicitly inactive or with a period of zero or less are
            // ignored; a null active flag counts as active, since only Boolean.FALSE is skipped.
            if (settings == null || Boolean.FALSE.equals(settings.getActive()) || settings.getCalibrationPeriodInDays() <= 0) {
                continue;
            }
            // Latest dated operation of this calibration; operations without a date are dropped,
            // and none at all gives null.
            Date last = calibration.getCalibrationOperation().stream()
                    .map(ResourceOperation::getOperationDate)
                    .filter(java.util.Objects::nonNull)
                    .max(Date::compareTo)
                    .orElse(null);
            // Lapsed when there is no dated calibration operation or when last plus the period is
            // before now: last on day 0 with a 30-day period gives 30 × 86,400,000 = 2,592,000,000
            // ms, so from day 30 on the installation is CALIBRATION_EXPIRED. The first lapsed
            // record ends the loop.
            if (last == null || last.getTime() + settings.getCalibrationPeriodInDays() * DAY_MILLIS < now.getTime()) {
                return ResourceInstallationStatus.CALIBRATION_EXPIRED;
            }
        }
        // No failure found: null stands for valid, which validateResourceInstallation passes
        // through.
        return null;
    }

    @Override
    public List<Purity> getPurityByName(String name) {
        // Both sides are lowered, so the match is exact but case-insensitive; a null name throws
        // NullPointerException.
        return where(Purity.class, "where lower(e.name) = ?1", name.toLowerCase());
    }

    @Override
    public ResourceStoragePosition getResourceStoragePosition(Long id) {
        return byId(ResourceStoragePosition.class, id);
    }

    @Override
    public ResourceType getResourceType(Long id) {
        return byId(ResourceType.class, id);
    }

    @Override
    public ResourceTypeCalibrationSettings findResourceTypeCalibrationSettingsById(Long id) {
        return byId(ResourceTypeCalibrationSettings.class, id);
    }

    @Override
    public ResourceTypeDivGroupProperties findResourceTypePropertiesByDivGroup(DivGroup divGroup) {
        return first(ResourceTypeDivGroupProperties.class, "where e.divGroup = ?1", divGroup);
    }

    /**
     * Records the operation on the installation and applies it: sampling and getting take the
     * amount from the installation, filling adds it, utilisation takes the installation out of use;
     * its remaining shelf life is recomputed with the operation among its operations.
     */
    @Override
    public void addResourceOperation(ResourceInstallation resourceInstallation, ResourceOperation resourceOperation) {
        // The whole update runs inside one tx() callback, so the installation change and the new
        // operation are stored together.
        tx().execute(status -> {
            resourceOperation.setResourceInstallation(resourceInstallation);
            // A missing date becomes now; that same date is used below as the removal date for
            // UTILIZATION.
            if (resourceOperation.getOperationDate() == null) {
                resourceOperation.setOperationDate(new Date());
            }
            ResourceOperationType type = resourceOperation.getResourceOperationType();
            Double amount = resourceOperation.getAmount();
            Double current = resourceInstallation.getCurrentValue();
            // The amount changes only when both values are known: current 10.0 with SAMPLING 2.5
            // gives 7.5, with FILLING 2.5 gives 12.5; other types, or a null on either side, leave
            // it as it was. The sufficiency test lives in validateResourceInstallation, not here.
            if (amount != null && current != null) {
                if (isTaking(type)) {
                    resourceInstallation.setCurrentValue(current - amount);
                } else if (type == ResourceOperationType.FILLING) {
                    resourceInstallation.setCurrentValue(current + amount);
                }
            }
            // With a removal date set the installation leaves every IN_USE query and
            // canCreateOperation turns false.
            if (type == ResourceOperationType.UTILIZATION) {
                resourceInstallation.setRemovalDate(resourceOperation.getOperationDate());
            }
            // store returns the instance it wrote, which may not be the argument; the operation is
            // re-pointed at that instance before it is stored itself.
            ResourceInstallation stored = store(resourceInstallation);
            resourceOperation.setResourceInstallation(stored);
            store(resourceOperation);
            // The operation joins the in-memory collection of the caller's installation, so the
            // recalculation that follows sees it among that installation's operations.
            resourceInstallation.getResourceOperation().add(resourceOperation);
            // Goes through save(ResourceInstallation), which recomputes expiration as of now and
            // writes the installation a second time, now with the operation in its list.
            recalculateExpireTime(resourceInstallation);
            return null;
        });
    }

    /**
     * Recomputes the installation's actuality date and remaining time from its expiration rule or
     * its type's shelf life, and saves it.
     */
    @Override
    public void recalculateExpireTime(ResourceInstallation resourceInstallation) {
        // Delegates entirely to save(ResourceInstallation), where the recalculation against the
        // current time happens before the repository write.
        save(resourceInstallation);
    }

    @Override
    public void removeStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        remove(resourceStoragePosition);
    }

    @Override
    public void removeType(ResourceType resourceType) {
        remove(resourceType);
    }

    @Override
    public void save(CalibrationInformation calibrationInformation) {
        store(calibrationInformation);
    }

    @Override
    public void save(Expiration expiration) {
        store(expiration);
    }

    @Override
    public void save(Formula formula) {
        store(formula);
    }

    @Override
    public void save(FormulaElement formulaElement) {
        store(formulaElement);
    }

    @Override
    public void save(FormulaResult formulaResult) {
        store(formulaResult);
    }

    @Override
    public void save(FormulaResultElementHardwareControl formulaResultElementHardwareControl) {
        store(formulaResultElementHardwareControl);
    }

    @Override
    public void save(FormulaVersion formulaVersion) {
        store(formulaVersion);
    }

    @Override
    public void save(Purity purity) {
        store(purity);
    }

    @Override
    public void save(ResourceInstallation resourceInstallation) {
        // Every installation save, including those from addResourceOperation and
        // recalculateExpireTime, first calls recalculateExpiration with the current time, so the
        // stored expiry state reflects the moment of the last save.
        resourceInstallation.recalculateExpiration(new Date());
        // Written through the Spring Data repository, unlike the other save overloads, which use
        // store().
        repository(ResourceInstallationRepository.class).save(resourceInstallation);
    }

    @Override
    public void save(ResourceOperation resourceOperation) {
        store(resourceOperation);
    }

    @Override
    public void save(ResourceStoragePosition resourceStoragePosition) {
        store(resourceStoragePosition);
    }

    @Override
    public void save(ResourceType resourceType) {
        store(resourceType);
    }

    @Override
    public void save(ResourceTypeCalibrationSettings resourceTypeCalibrationSettings) {
        store(resourceTypeCalibrationSettings);
    }

    @Override
    public void save(ResourceTypeDivGroupProperties resourceTypeDivGroupProperties) {
        store(resourceTypeDivGroupProperties);
    }

    @Override
    public void save(StorageCondition storageCondition) {
        store(storageCondition);
    }
}
