/*
 * Holds the state of one expert's pairwise-marking view: the alternative shown, the list of
 * alternatives, the expert and that expert's pair wrappers. getPairWithoutValue and
 * allMarksGranted scan the pairs for null marks, map and marksByMasterUser are only stored and
 * returned, and calculate does nothing.
 */
package ru.selreria.decision_core.controllers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.od.decisions.DivisionTaskPairWrapper;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

public class FullPairMethodViewController {

    private DivisionTask divisionTask;
    private List<DivisionTask> divisionTaskList;
    private MasterUser masterUser;
    private List<DivisionTaskPairWrapper> pairs;
    /**
     * saveHashMap accepts a typed DivisionTaskPairWrapper-to-Double map, but this raw field means
     * getMap loses the element types.
     */
    private HashMap map;


    public void calculate(){};

    public List<DivisionTaskPairWrapper> getPairs() {
        return pairs;
    }

    public void setPairs(List<DivisionTaskPairWrapper> pairs) {
        this.pairs = pairs;
    }

    public DivisionTaskPairWrapper getPairWithoutValue() {
        // Returns some pair with a null mark, not necessarily the first, or null when every pair
        // is marked; setPairs must have been called first.
        return pairs.stream().filter(pp -> pp.getMark() == null).findAny().orElse(null);
    }

    public boolean allMarksGranted() {
        // An empty pairs list counts as fully marked.
        return this.pairs.stream().filter(pair -> pair.getMark() == null).count() == 0;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public List<DivisionTask> getDivisionTaskList() {
        return divisionTaskList;
    }

    public void setDivisionTaskList(List<DivisionTask> divisionTaskList) {
        this.divisionTaskList = divisionTaskList;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public void saveHashMap(HashMap<DivisionTaskPairWrapper, Double> map) {
        this.map = map;
    }

    public HashMap getMap() {
        return map;
    }

    /**
     * One expert's pair lists per alternative, shaped like a single expert's entry in
     * FullPairMethodController's marks.
     */
    private Map<DivisionTask, List<DivisionTaskPairWrapper>> marksByMasterUser;

    public Map<DivisionTask, List<DivisionTaskPairWrapper>> getMarksByMasterUser() {
        return marksByMasterUser;
    }

    public void setMarksByMasterUser(Map<DivisionTask, List<DivisionTaskPairWrapper>> marksByMasterUser) {
        this.marksByMasterUser = marksByMasterUser;

    }
}
