/*
 * Decides which specification versions apply to a process instance and checks the instance's
 * latest task results against their reference values, writing the outcomes into the shared
 * CheckResult. listSpecificationVersionsToUse filters the template's specifications through
 * isSelected and picks a version for each with versionAt. check walks those versions and matches
 * each used block reference to the instance's tasks of that block. For each match it stores a
 * DivisionResult built by checkTask, which reads each parameter's newest live result with
 * lastResult and judges it with accepted. Calling setTaskToCheck beforehand narrows check to that
 * one task.
 */
package ru.selreria.odgassist.controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DivisionManagementService;

/**
 * Checks the results of a process instance against the specifications of its template. A specification
 * applies when it has no selection parameter or when the process chose its selection value; its version in
 * force is the one valid at the process's start (else its current version). A numeric value meets a
 * reference value inside [low level, high level]; a selection meets it when the referenced choice is
 * selected.
 */
public class SpecificationChecker {

    private final ProcessInstance processInstance;
    private final DivisionManagementService divisionManagementService;
    /**
     * Owned by the caller and filled in place; a second check keeps entries it does not touch and
     * overwrites those under the same block key.
     */
    private final CheckResult checkResult;
    /**
     * Null means check covers every task of the instance.
     */
    private DivisionTask taskToCheck;

    public SpecificationChecker(ProcessInstance processInstance, DivisionManagementService divisionManagementService, CheckResult checkResult) {
        this.processInstance = processInstance;
        this.divisionManagementService = divisionManagementService;
        this.checkResult = checkResult;
    }

    /**
     * Limits {@link #check()} to the block of one task.
     */
    public void setTaskToCheck(DivisionTask taskToCheck) {
        this.taskToCheck = taskToCheck;
    }

    /**
     * One version per applying specification, in the order the service returns them; empty when
     * the instance has no template.
     */
    public List<SpecificationVersion> listSpecificationVersionsToUse() {
        List<SpecificationVersion> versions = new ArrayList<>();
        if (processInstance.getTemplate() == null) {
            return versions;
        }
        // Versions are chosen as of the process start, and an instance without a start date is
        // judged as of now.
        Date date = processInstance.getStartDate() != null ? processInstance.getStartDate() : new Date();
        for (Specification specification : divisionManagementService.findSpecifications(processInstance.getTemplate())) {
            // Deleted specifications are skipped, and so are those whose selection choice the
            // process did not make.
            if (specification == null || specification.getInternalDeleteFlag() || !isSelected(specification)) {
                continue;
            }
            SpecificationVersion version = versionAt(specification, date);
            // versionAt gives null only when no version is valid on the date and the specification
            // has no current version; such a specification is left out.
            if (version != null) {
                versions.add(version);
            }
        }
        return versions;
    }

    /**
     * Fills the check result with the outcome of every applying specification.
     */
    public void check() {
        for (SpecificationVersion version : listSpecificationVersionsToUse()) {
            // Reuses the result already held for this specification, so per-block entries from an
            // earlier run stay beside the new ones.
            CheckResult.SpecificationResult specificationResult = checkResult.getPerSpecificationResult()
                    .computeIfAbsent(version.getSpecification(), specification -> new CheckResult.SpecificationResult());
            for (DivisionReferences references : version.getDivisionReferences()) {
                // Only an explicit false marks a reference unused; a null flag counts as used.
                if (references == null || Boolean.FALSE.equals(references.getUsed()) || references.getDivision() == null) {
                    continue;
                }
                for (DivisionTask task : processInstance.getTasks()) {
                    if (!references.getDivision().equals(task.getDivision())) {
                        continue;
                    }
                    // With a task to check, every other task is passed over, so only the chosen
                    // task's block gets an entry.
                    if (taskToCheck != null && task.getId() != taskToCheck.getId()) {
                        continue;
                    }
                    // With a task to check, the entry is keyed by that task's own block reference,
                    // otherwise by the specification's reference; several tasks of one block share
                    // that key, so the last one in the instance's task order wins.
                    DivisionReferences key = taskToCheck != null ? taskToCheck.getDivisionReferences() : references;
                    specificationResult.getPerDivisionResult().put(key, checkTask(taskToCheck != null ? taskToCheck : task, references));
                }
            }
        }
    }

    /**
     * One PointResult per used reference value whose parameter has a result in the task;
     * parameters with no result are left out rather than counted as failed.
     */
    private DivisionResult checkTask(DivisionTask task, DivisionReferences references) {
        DivisionResult divisionResult = new DivisionResult();
        for (ReferenceValue referenceValue : references.getReferenceValue()) {
            if (referenceValue == null || Boolean.FALSE.equals(referenceValue.getUsed()) || referenceValue.getPoint() == null) {
                continue;
            }
            DesktopSweepPointV2 value = lastResult(task, referenceValue.getPoint());
            if (value == null) {
                continue;
            }
            divisionResult.getPerPointResult().put(referenceValue.getPoint(),
                    new DivisionResult.PointResult(referenceValue, value, accepted(referenceValue, value)));
        }
        return divisionResult;
    }

    /**
     * An expected choice is met only when the result's selected choices contain it; otherwise the
     * number is compared with the limits, both inclusive and each open when missing. Example: with
     * low 2.0 and high 5.0, the values 2.0 and 5.0 pass but 5.1 fails; with no high limit, 100
     * passes.
     */
    private static boolean accepted(ReferenceValue referenceValue, DesktopSweepPointV2 value) {
        ParameterStringParameters expected = referenceValue.getParameterValue();
        if (expected != null) {
            return value.getSelectedParameters() != null && value.getSelectedParameters().contains(expected);
        }
        Double number = value.getDoubleValue();
        if (number == null) {
            // A result with no number passes only when the reference sets neither limit.
            return referenceValue.getLoLevel() == null && referenceValue.getHiLevel() == null;
        }
        return (referenceValue.getLoLevel() == null || number >= referenceValue.getLoLevel())
                && (referenceValue.getHiLevel() == null || number <= referenceValue.getHiLevel());
    }

    /**
     * Newest result of the parameter in the task; results that were replaced or have no parent
     * parameter are ignored, and null means none matched.
     */
    private static DesktopSweepPointV2 lastResult(DivisionTask task, Point point) {
        DesktopSweepPointV2 last = null;
        if (task.getTaskResults() == null) {
            return null;
        }
        for (DesktopSweepPointV2 result : task.getTaskResults()) {
            if (result == null || result.getParentPoint() == null || result.getReplacementPoint() != null
                    || !Objects.equals(result.getParentPoint().getId(), point.getId())) {
                continue;
            }
            // The newest result is the one with the highest id; for example, ids 3, 7 and 5 give
            // the result with id 7.
            if (last == null || result.getId() > last.getId()) {
                last = result;
            }
        }
        return last;
    }

    /**
     * A specification with no selection parameter or no value to set always applies. Otherwise it
     * applies when, in any task of the instance, the latest result of that parameter has the value
     * among its selected choices.
     */
    private boolean isSelected(Specification specification) {
        Point selectionPoint = specification.getPointToSelectSpecification();
        if (selectionPoint == null || specification.getParameterToSet() == null) {
            return true;
        }
        for (DivisionTask task : processInstance.getTasks()) {
            DesktopSweepPointV2 result = lastResult(task, selectionPoint);
            if (result != null && result.getSelectedParameters() != null
                    && result.getSelectedParameters().contains(specification.getParameterToSet())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Among versions valid on the date (both bounds inclusive, a missing bound open), keeps the
     * newest as judged by newer, and falls back to the current version when none is valid.
     * Example: with open-ended versions valid from day 10 and from day 20, day 25 takes the day-20
     * one and day 15 the day-10 one.
     */
    private static SpecificationVersion versionAt(Specification specification, Date date) {
        SpecificationVersion found = null;
        for (SpecificationVersion version : specification.getListOfSpecifications()) {
            if (version == null) {
                continue;
            }
            boolean started = version.getValidFrom() == null || !version.getValidFrom().after(date);
            boolean notEnded = version.getValidTo() == null || !version.getValidTo().before(date);
            if (started && notEnded && (found == null || newer(version, found))) {
                found = version;
            }
        }
        return found != null ? found : specification.getCurrentSpecification();
    }

    /**
     * The later valid-from date wins. If either date is missing, the larger id wins, and if an id
     * is missing the candidate is not newer, so the version found first stays.
     */
    private static boolean newer(SpecificationVersion candidate, SpecificationVersion current) {
        if (candidate.getValidFrom() != null && current.getValidFrom() != null) {
            return candidate.getValidFrom().after(current.getValidFrom());
        }
        return candidate.getId() != null && current.getId() != null && candidate.getId() > current.getId();
    }
}
