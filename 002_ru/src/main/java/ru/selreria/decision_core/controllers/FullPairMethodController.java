/*
 * Computes full pairwise-comparison weights for alternatives from the experts' marks. The caller
 * sets alternativesList and a marks map, keyed by expert and then by alternative, that leads to
 * lists of pair wrappers. getAlternativesWithoutMark reports pairs that have no mark yet.
 * calculate sums each alternative's marks divided by n·n−n into results, and sortCalculatedResults
 * copies results into a map ordered by weight. expertsList and maxScaleValue are only stored and
 * returned here.
 */
package ru.selreria.decision_core.controllers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.od.decisions.DivisionTaskPairWrapper;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

public class FullPairMethodController {

    private List<MasterUser> expertsList;
    private double maxScaleValue;

    private List<DivisionTask> alternativesList;
    /**
     * Every alternative in alternativesList needs an entry in each expert's map; otherwise get
     * returns null and the stream or size call throws NullPointerException.
     */
    private Map<MasterUser, Map<DivisionTask, List<DivisionTaskPairWrapper>>> marks;
    private Map<DivisionTask, Double> results = new HashMap<>();
    private Map<DivisionTask, Double> sortedMap;
    private DivisionTask primaryDivisionTask;

    public List<MasterUser> getExpertsList() {
        return expertsList;
    }

    public void setExpertsList(List<MasterUser> expertsList) {
        this.expertsList = expertsList;
    }

    public double getMaxScaleValue() {
        return maxScaleValue;
    }

    public void setMaxScaleValue(double maxScaleValue) {
        this.maxScaleValue = maxScaleValue;
    }

    public List<DivisionTask> getAlternativesList() {
        return alternativesList;
    }

    public void setAlternativesList(List<DivisionTask> alternativesList) {
        this.alternativesList = alternativesList;
    }

    public void setMarks(Map<MasterUser, Map<DivisionTask, List<DivisionTaskPairWrapper>>> marks) {
        this.marks = marks;
    }

    /**
     * Returns true if any expert left any pair of any alternative with a null mark, printing each
     * gap to stdout. The check repeats once per entry in expertsList, and break only leaves that
     * repeat loop, so scanning continues. With an empty expertsList the check never runs and the
     * result is false.
     */
    public Boolean getAlternativesWithoutMark() {
        Boolean containEmptyMark = false;

        for (DivisionTask divisionTask : this.alternativesList) {
            for (MasterUser masterUser : marks.keySet()) {
                Map<DivisionTask, List<DivisionTaskPairWrapper>> dd = marks.get(masterUser);
                for (int i = 0; i < expertsList.size(); i++) {
                    if (dd.get(divisionTask).stream()
                            .filter(divisionTaskPairWrapper -> divisionTaskPairWrapper.getMark() == null).count() != 0) {
                        containEmptyMark = true;
                        System.out.println("Нет оценки от " + masterUser.getSurname() + " для альтернативы "
                                + divisionTask.toString());
                        break;
                    }
                }
            }
        }
        return containEmptyMark;
    }

    public void calculate() {
        double weight = 0;
        // n² − n counts the ordered pairs of distinct alternatives; for example, 4 alternatives
        // give 16 − 4 = 12.
        int normValue = alternativesList.size() * alternativesList.size() - alternativesList.size();
        for (DivisionTask divisionTask : this.alternativesList) {
            for (MasterUser masterUser : marks.keySet()) {
                Map<DivisionTask, List<DivisionTaskPairWrapper>> dd = marks.get(masterUser);
                // Every pair where the alternative comes first; a pair never marked (slider left at 0) counts 0.
                for (int i = 0; i < dd.get(divisionTask).size(); i++) {
                    Double mark = dd.get(divisionTask).get(i).getMark();
                    // For example, with normValue 12, marks of 6 and 3 add 0.5 + 0.25 = 0.75 to
                    // the weight.
                    weight += mark != null ? mark/normValue : 0;
                }
            }
            // The weight is summed over every expert, then reset so the next alternative starts
            // from zero.
            results.put(divisionTask,weight);
            weight = 0;
        }
    }

    public void sortCalculatedResults() {
        // Sorts ascending by weight, so the highest-weighted alternative comes last, and
        // LinkedHashMap keeps that order. The merge function never fires because the keys come
        // from a map. getSortedMap returns null until this runs.
        sortedMap = results.entrySet().stream().sorted(Map.Entry.comparingByValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }

    public Map<DivisionTask, Double> getSortedMap() {
        return sortedMap;
    }

    public Map<DivisionTask, Double> getResults() {
        return results;
    }

}
