package ru.selreria.odgassist.controller;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.Specification;

/**
 * The result of checking a process instance against the specifications that apply to it: per
 * specification, per block reference, per parameter (filled by {@link SpecificationChecker}).
 */
public class CheckResult {

    private final ProcessInstance processInstance;
    private final Map<Specification, SpecificationResult> perSpecificationResult;

    /**
     * The map passed in is a HashMap, so specifications come back in no set order.
     */
    public CheckResult(ProcessInstance processInstance, HashMap<Specification, SpecificationResult> perSpecificationResult) {
        this.processInstance = processInstance;
        // Stored as given, so later changes to the caller's map show here.
        this.perSpecificationResult = perSpecificationResult;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public Map<Specification, SpecificationResult> getPerSpecificationResult() {
        return perSpecificationResult;
    }

    /**
     * The result of one specification, per block reference of its version.
     */
    public static class SpecificationResult {

        /**
         * Block results keep the order in which they were added.
         */
        private final Map<DivisionReferences, DivisionResult> perDivisionResult = new LinkedHashMap<>();

        public Map<DivisionReferences, DivisionResult> getPerDivisionResult() {
            return perDivisionResult;
        }
    }
}
