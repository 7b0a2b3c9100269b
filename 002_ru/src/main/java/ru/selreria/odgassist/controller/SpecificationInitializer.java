/*
 * Creates and saves the first version of a specification from its process template. run builds one
 * block reference per template block, in block-number order, through Companion.divisionReferences.
 * It sets each reference's default role, saves its reference values and then the reference itself,
 * saves the version, and finally attaches the version to the specification as the current one.
 * findCountrySelectionPoint scans the same ordered blocks for the parameter tagged for
 * specification selection. getSpecificationVersion returns null until run has completed.
 */
package ru.selreria.odgassist.controller;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DivisionManagementService;

/**
 * Makes the first version of a specification from its process template: one block reference per block
 * of the template, with one reference value per parameter (numeric limits taken from the parameter).
 */
public class SpecificationInitializer {

    /**
     * Tag of the parameter whose choice decides which specification applies.
     */
    static final String COUNTRY_SELECTION_TAG = "country_selection";

    private final ProcessTemplate processTemplate;
    private final Specification specification;
    private final DivisionManagementService divisionManagementService;
    private final MasterUser masterUser;
    /**
     * Version label that run writes; it is "1" unless setNumberOfVersion is called before run.
     */
    private String numberOfVersion = "1";
    /**
     * Set only at the end of run.
     */
    private SpecificationVersion specificationVersion;

    public SpecificationInitializer(ProcessTemplate processTemplate, Specification specification,
                                    DivisionManagementService divisionManagementService, MasterUser masterUser) {
        this.processTemplate = processTemplate;
        this.specification = specification;
        this.divisionManagementService = divisionManagementService;
        this.masterUser = masterUser;
    }

    public void setNumberOfVersion(String numberOfVersion) {
        this.numberOfVersion = numberOfVersion;
    }

    /**
     * The template's parameter tagged "country_selection" (the choice that selects a specification), or
     * null.
     */
    public Point findCountrySelectionPoint() {
        if (processTemplate == null) {
            return null;
        }
        // Blocks are searched by block number and parameters in stored order, so with several
        // tagged parameters the first one in the lowest-numbered block is returned.
        for (Division division : sortedDivisions()) {
            for (Point point : division.getPoints()) {
                // Parameters without tags are skipped.
                if (point.getTags() != null && point.getTags().contains(COUNTRY_SELECTION_TAG)) {
                    return point;
                }
            }
        }
        return null;
    }

    /**
     * Creates and saves the version with the references of all the template's blocks; the version
     * becomes the specification's current one.
     */
    public void run() {
        SpecificationVersion version = new SpecificationVersion();
        version.setVersionNumber(numberOfVersion);
        version.setCreator(masterUser);
        Date now = new Date();
        version.setCreationDate(now);
        // Valid from the moment of creation; run sets no end date.
        version.setValidFrom(now);
        version.setSpecification(specification);
        if (processTemplate != null) {
            // Position of the block in the specification, counting 0, 1, 2 in block-number order;
            // the Word export sorts blocks by it.
            int order = 0;
            for (Division division : sortedDivisions()) {
                DivisionReferences references = Companion.divisionReferences(division);
                references.setOrderInSpecification(order++);
                // The default role is set before the reference is saved, so it is stored with the
                // reference.
                divisionManagementService.setDefaultRoleToDivisionReference(references);
                // The reference values are saved before the reference that lists them.
                for (ReferenceValue referenceValue : references.getReferenceValue()) {
                    divisionManagementService.save(referenceValue);
                }
                divisionManagementService.save(references);
                version.getDivisionReferences().add(references);
            }
        }
        // The version is saved after its references and before the specification that will point
        // to it.
        divisionManagementService.save(version);
        // Without a specification the version is saved but attached to nothing.
        if (specification != null) {
            specification.getListOfSpecifications().add(version);
            specification.setCurrentSpecification(version);
            divisionManagementService.save(specification);
        }
        specificationVersion = version;
    }

    public SpecificationVersion getSpecificationVersion() {
        return specificationVersion;
    }

    /**
     * Requires a non-null template; both callers check for one first.
     */
    private List<Division> sortedDivisions() {
        List<Division> divisions = new ArrayList<>(processTemplate.getDivisions());
        // Sorting a copy leaves the template's own list in its stored order.
        divisions.sort(Comparator.comparingInt(Division::getDivisionNumber));
        return divisions;
    }

    /**
     * Builds unsaved references without needing an initializer instance.
     */
    public static final class Companion {

        private Companion() {
        }

        /**
         * A new (unsaved) reference of a block, with a used reference value for each of its parameters.
         */
        public static DivisionReferences divisionReferences(Division division) {
            DivisionReferences references = new DivisionReferences();
            references.setDivision(division);
            references.setPseudoname(division.getName());
            for (Point point : division.getPoints()) {
                ReferenceValue referenceValue = new ReferenceValue();
                referenceValue.setPoint(point);
                referenceValue.setDivision(division);
                referenceValue.setPseudoname(point.getName());
                referenceValue.setUsed(true);
                // Only FLOAT parameters copy limits: the action levels become the low and high
                // limits, and the warning levels become the warning bounds. Other parameter types
                // get no limits.
                if (point.getPointType() == PointType.FLOAT) {
                    referenceValue.setLoLevel(point.getLoActionLevel());
                    referenceValue.setLoWarnLevel(point.getLoWarningLevel());
                    referenceValue.setHiWarnLevel(point.getHiWarningLevel());
                    referenceValue.setHiLevel(point.getHiActionLevel());
                }
                references.getReferenceValue().add(referenceValue);
            }
            return references;
        }
    }
}
