/*
 * Derives weights for alternatives from experts' marks. calculateMatrixOfNormalMarks scales each
 * expert's marks in place so that they sum to 1.
 * calculateSummOfMarksToAllAlternativesFromAllExpert then averages each alternative's scaled marks
 * over the experts into sumOfMarks, and sortWeights orders the result ascending. Scaling has to
 * run before averaging for the weights to be normalised.
 */
package ru.selreria.decision_core.controllers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

public class RankMethodController {

    private List<DivisionTask> alternativesList;
    private Map<MasterUser, Map<DivisionTask, Double>> marks;
    private Map<DivisionTask, Double> sumOfMarks = new HashMap<>();

    public void setMarks(Map<MasterUser, Map<DivisionTask, Double>> marks) {
        this.marks = marks;
    }

    public void calculateSummOfMarksToAllAlternativesFromAllExpert() {
        double k = 0;
        for (DivisionTask divisionTask : alternativesList) {
            for (MasterUser masterUser : marks.keySet()) {
                // Each term is divided by the expert count, so k ends up as the mean; for example,
                // 0.5 and 0.3 from two experts give 0.4.
                k += marks.get(masterUser).get(divisionTask)/marks.keySet().size();
            }
            sumOfMarks.put(divisionTask, k);
            k = 0;
        }
    }

    /**
     * For example, marks 1, 2 and 3 sum to 6 and become 1/6, 2/6 and 3/6; an expert whose marks
     * are all zero gets NaN (0/0).
     */
    public void calculateMatrixOfNormalMarks() {
        for (MasterUser masterUser : marks.keySet()) {
            Map<DivisionTask, Double> map = marks.get(masterUser);
            double value = map.values().stream().mapToDouble(Number::doubleValue).sum();
            for (DivisionTask divisionTask : map.keySet()) {
                Double mark = map.get(divisionTask);
                // Putting to an existing key while iterating keySet is allowed because it does not
                // change the map's structure.
                map.put(divisionTask, mark/value);
            }
        }
    }

    public void sortWeights() {
        sumOfMarks = sumOfMarks
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .collect(
                        Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new)
                );

    }

    public void printResults() {
        for (Map.Entry<DivisionTask, Double> dd : sumOfMarks.entrySet()) {
            // Prints each key's getTaskResults value with its weight, in the map's current order.
            System.out.println("**" + dd.getKey().getTaskResults() + " " + dd.getValue());
        }
    }

    public Map<DivisionTask, Double> getSumOfMarks() {
        return sumOfMarks;
    }

    public void setAlternativesList(List<DivisionTask> alternativesList) {
        this.alternativesList = alternativesList;
    }
}
