/*
 * Ranks the alternatives of a decision by the full pairwise-comparison method and shows the scores
 * as an extra column of a division table. On attach, prepareList collects the experts who have
 * stored pairs under the primary task, along with that task's created alternatives. prepareMap
 * then groups each expert's pairs by their first alternative. proceedCalculation passes lists,
 * marks and a scale of 30 to a FullPairMethodController and sorts its results. Those results are
 * keyed by task id and added as the "Оценка" column. setPrimaryDivisionTask must be called before
 * the view is attached.
 */
package ru.selreria.decision_core.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.decisions.DecisionRepository;
import ru.od.decisions.DivisionTaskPairWrapper;
import ru.od.decisions.DivisionTaskPairWrapperRepository;
import ru.selreria.decision_core.controllers.FullPairMethodController;
import ru.selreria.decision_core.controllers.ViewController;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.AdditionalColumnDivisionTable;

public class FullPairMethodView extends VerticalLayout implements ViewController {
    private final DecisionRepository decisionRepository;
    private final DivisionTaskPairWrapperRepository pairRepository;
    private List<DivisionTask> alternativeList;
    private List<MasterUser> masterUsers;
    /**
     * Passed to the controller as the maximum scale value; it is the same number as the slider
     * maximum in PairView.
     */
    private double maxScale = 30;
    /**
     * Expert to (alternative to that expert's pairs whose first task is the alternative).
     */
    private Map<MasterUser, Map<DivisionTask, List<DivisionTaskPairWrapper>>> marks;
    private DivisionTask primaryDivisionTask;
    private Button calculateButton;
    private FullPairMethodController controller;
    private HashMap columnMap;
    private ApplicationContext applicationContext;
    private List<DivisionTaskPairWrapper> pairDecisionToDivisionTasks;

    /**
     * Both repositories are fetched once here from the given context, so the context is not kept.
     */
    @Autowired
    public FullPairMethodView(ApplicationContext applicationContext) {

        decisionRepository = applicationContext.getBean(DecisionRepository.class);
        pairRepository = applicationContext.getBean(DivisionTaskPairWrapperRepository.class);
    }

    @Override
    public void setProcessInstance(ProcessInstance processInstance) {

    }

    /**
     * Each attach repeats the whole calculation and adds one more table. The order is fixed:
     * prepareList creates the lists and the marks map that prepareMap fills, and
     * proceedCalculation reads both.
     */
    @Override
    public void attach() {
        super.attach();

        prepareList();
        prepareMap();
        proceedCalculation();
        // The table is built for the primary task's division. Its last argument is the first
        // division task found for that division and process, or null when none is found.
        AdditionalColumnDivisionTable additionalColumnDivisionTable = new AdditionalColumnDivisionTable(
                primaryDivisionTask.getDivision(), DefaultService.getResultManagementService(),
                DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(
                        primaryDivisionTask.getDivision(), primaryDivisionTask.getProcess()).stream().findFirst().orElse(null));
        Map<DivisionTask, Double> sumOfMarks = controller.getSortedMap();
        columnMap = new HashMap<>();
        // Scores are re-keyed from DivisionTask to task id for the column.
        sumOfMarks.forEach((divisionTask, aDouble) -> columnMap.put(divisionTask.getId(), aDouble));
        additionalColumnDivisionTable.addAdditionColumn("Оценка", columnMap);
        addComponent(additionalColumnDivisionTable);
    }

    @Override
    public void initView() {

    }

    @Override
    public void clickEvent() {

    }

    @Override
    public void proceedCalculation() {
        controller = new FullPairMethodController();
        controller.setAlternativesList(alternativeList);
        controller.setExpertsList(masterUsers);
        controller.setMaxScaleValue(maxScale);
        controller.setMarks(marks);
        controller.calculate();
        controller.sortCalculatedResults();
    }

    /**
     * Also resets marks, so prepareMap must run after this method.
     */
    @Override
    public void prepareList() {
        alternativeList = new ArrayList<>();
        masterUsers = new ArrayList<>();
        marks = new HashMap<>();

        // Collects each expert once, in the order their pairs are first returned; duplicates are
        // detected by List.contains, which uses equals.
        for (DivisionTaskPairWrapper dd : pairRepository.findByParentDivisionTask(primaryDivisionTask)) {
            MasterUser masterUser = dd.getMasterUser();
            if (!masterUsers.contains(masterUser)) {
                masterUsers.add(masterUser);
            }
        }

        // Every created task counts as an alternative, whether or not any pair mentions it.
        for(DivisionTask divisionTask:primaryDivisionTask.getCreatedDivisionTasks()){
            alternativeList.add(divisionTask);
        }



    }

    /**
     * Runs one repository query per expert. An alternative that appears first in none of an
     * expert's pairs gets an empty list rather than no entry.
     */
    @Override
    public void prepareMap() {
        for (MasterUser masterUser : masterUsers) {
            List<DivisionTaskPairWrapper> pairRepositoryAll = pairRepository.findByParentDivisionTaskAndMasterUser(
                    primaryDivisionTask,masterUser);
            Map<DivisionTask, List<DivisionTaskPairWrapper>> map = new HashMap<>();
            for(DivisionTask divisionTask : alternativeList) {
                map.put(divisionTask, pairRepositoryAll.stream()
                        .filter(divisionTaskPairWrapper ->
                                divisionTaskPairWrapper
                                        .getFirstDivisionTask().equals(divisionTask)).collect(Collectors.toList()));

            }
            marks.put(masterUser, map);
        }
    }

    /**
     * Must be set before attach, since attach reads the primary task's division, process and
     * created tasks.
     */
    public void setPrimaryDivisionTask(DivisionTask primaryDivisionTask) {
        this.primaryDivisionTask = primaryDivisionTask;
    }
}
