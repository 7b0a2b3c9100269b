/*
 * Turns the experts' marks into normalised weights for alternatives. After setMarks and
 * setAlternativesList, the calls run in order: createModMapOfMarks,
 * calculateSummOfMarksToAllAlternativesFromAllExpert, calculateSummOfAllMarks and
 * calculateWeights, then optionally sortWeights and printResults. All stages share sumOfMarks,
 * which holds per-alternative totals first and weights afterwards.
 */
package ru.selreria.decision_core.controllers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

public class PreferenceMethodController {


    private List<MasterUser> expertsList;
    private List<DivisionTask> alternativesList;
    private Map<MasterUser, Map<DivisionTask, Double>> marks;
    /**
     * Only stored and returned; createModMapOfMarks rewrites marks in place instead of filling
     * this field.
     */
    private Map<MasterUser, Map<DivisionTask, Double>> marksMod;
    private Map<DivisionTask, Double> sumOfMarks = new HashMap<>();
    private Double summOfAllMarks;

    /**
     * Replaces each mark with alternativesList.size() minus the mark, inside marks itself; with 5
     * alternatives, for example, 1 becomes 4 and 5 becomes 0. A second call restores the original
     * values.
     */
    public void createModMapOfMarks() {
        for (MasterUser masterUser : marks.keySet()) {
            Map<DivisionTask, Double> map = marks.get(masterUser);
            for (DivisionTask divisionTask : map.keySet()) {
                map.put(divisionTask, alternativesList.size() - map.get(divisionTask));
            }
        }
    }

    /**
     * k totals one alternative's score over all experts; a missing alternative in any expert's map
     * makes the unboxing throw.
     */
    public void calculateSummOfMarksToAllAlternativesFromAllExpert() {
        double k = 0;
        for (DivisionTask divisionTask : alternativesList) {
            for (MasterUser masterUser : marks.keySet()) {
                k += marks.get(masterUser).get(divisionTask);
            }
            sumOfMarks.put(divisionTask, k);
            k = 0;
        }
    }

    /**
     * Divides each total by summOfAllMarks, so totals 6, 3 and 1 give 0.6, 0.3 and 0.1. If
     * summOfAllMarks is still null, the division throws NullPointerException.
     */
    public void calculateWeights() {
        for (DivisionTask divisionTask : alternativesList) {
            Double aDouble = sumOfMarks.get(divisionTask);
            sumOfMarks.put(divisionTask, aDouble / summOfAllMarks);
        }

    }

    public void calculateSummOfAllMarks() {
        // Must run before calculateWeights; run afterwards, it would sum the weights instead of
        // the totals.
        summOfAllMarks = sumOfMarks.values().stream().mapToDouble(Number::doubleValue).sum();

    }

    public void sortWeights() {
        // Sorts ascending by value, so the largest weight ends up last in the LinkedHashMap.
        sumOfMarks = sumOfMarks
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)
                );

    }

    public void printResults() {
        System.out.println(getSummOfAllMarks());
        // After calculateWeights this prints 1, the rounded sum of the weights.
        System.out.println("Сумма всех оценок: " + getSummOfAllWeights());
        for (Map.Entry<DivisionTask, Double> dd : sumOfMarks.entrySet()) {

            System.out.println("**" + dd.getKey() + " " + dd.getValue());
        }
    }

    public Map<DivisionTask, Double> getSumOfMarks() {
        return sumOfMarks;
    }

    public Map<MasterUser, Map<DivisionTask, Double>> getMarks() {
        return marks;
    }

    public void setMarks(Map<MasterUser, Map<DivisionTask, Double>> marks) {
        this.marks = marks;
    }

    public Map<MasterUser, Map<DivisionTask, Double>> getMarksMod() {
        return marksMod;
    }

    public void setMarksMod(Map<MasterUser, Map<DivisionTask, Double>> marksMod) {
        this.marksMod = marksMod;
    }

    public void setAlternativesList(List<DivisionTask> alternativesList) {
        this.alternativesList = alternativesList;
    }

    public Double getSummOfAllMarks() {
        return summOfAllMarks;
    }

    /**
     * Rounds to the nearest long, so, for example, 0.9999999 becomes 1.
     */
    private long getSummOfAllWeights() {
        return Math.round(sumOfMarks.values().stream().mapToDouble(Number::doubleValue).sum());
    }


}
