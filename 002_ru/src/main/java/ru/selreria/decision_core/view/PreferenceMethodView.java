/*
 * Ranks the alternatives of a decision by the preference method, using the single marks experts
 * saved as Decisions, and shows the result as a column of a division table. initView adds a
 * "Рассчитать" button. Each press reads all Decisions under the primary task, builds the
 * alternative list and an expert-to-marks map, and runs a PreferenceMethodController through its
 * fixed sequence of steps. When any marks exist, the press adds a table whose extra column holds
 * each alternative's summed result. setPrimaryDivisionTask, setProcessInstance and initView must
 * all have run before the button is pressed.
 */
package ru.selreria.decision_core.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.decisions.Decision;
import ru.od.decisions.DecisionRepository;
import ru.selreria.decision_core.controllers.PreferenceMethodController;
import ru.selreria.decision_core.controllers.ViewController;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.AdditionalColumnDivisionTable;

public class PreferenceMethodView extends VerticalLayout implements ViewController {

    private Button calculateButton;
    private ApplicationContext context;
    /**
     * Rebuilt from the current Decisions on each press; another table is added each time.
     */
    private Map<MasterUser, Map<DivisionTask, Double>> marks = new HashMap<>();
    private DecisionRepository decisionRepository;
    private List<DivisionTask> alternativeList;
    private PreferenceMethodController preferenceMethodController;
    private Division targetDivision;
    private ProcessInstance processInstance;
    private Map columnMap;
    private DivisionTask primaryDivisionTask;

    /**
     * Only keeps the context; the repository is fetched later in initView.
     */
    @Autowired
    public PreferenceMethodView(ApplicationContext applicationContext) {

        context = applicationContext;


    }
    
    @Autowired
    public void context(ApplicationContext context){
        this.context = context;
    }

    @Override
    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    /**
     * Must run once before any press, since it sets the repository that prepareList and prepareMap
     * query.
     */
    @Override
    public void initView() {

        decisionRepository = context.getBean(DecisionRepository.class);

        calculateButton = new Button("Рассчитать");
        addComponent(calculateButton);
        // The listener only forwards to clickEvent, which does all the work.
        calculateButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickEvent());

    }

    /**
     * prepareList and prepareMap each query the Decisions under the primary task separately, and
     * the calculation reads what both of them produced.
     */
    @Override
    public void clickEvent() {
        prepareList();
        prepareMap();
        proceedCalculation();
        // The calculation still runs when no Decisions exist, but a table is added only when at
        // least one expert mark was found.
        if (!marks.isEmpty()) {
            // targetDivision is the division of the last Decision read in prepareMap. The last
            // argument is the first task found for that division and the process instance, or null
            // when none is found.
            AdditionalColumnDivisionTable additionalColumnDivisionTable = new AdditionalColumnDivisionTable(
                    targetDivision,
                    DefaultService.getResultManagementService(),
                    DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(
                            targetDivision, processInstance).stream().findFirst().orElse(null));
            // Sums are re-keyed from DivisionTask to task id for the "Оценка" column.
            Map<DivisionTask, Double> sumOfMarks = preferenceMethodController.getSumOfMarks();
            columnMap = new HashMap();
            sumOfMarks.forEach((divisionTask, aDouble) -> columnMap.put(divisionTask.getId(), aDouble));
            additionalColumnDivisionTable.addAdditionColumn("Оценка", columnMap);
            addComponent(additionalColumnDivisionTable);
        }
    }

    /**
     * A new controller is built on every press. Its steps run in a fixed order, each working from
     * the results of the steps before it.
     */
    @Override
    public void proceedCalculation() {
        preferenceMethodController = new PreferenceMethodController();
        preferenceMethodController.setMarks(marks);
        preferenceMethodController.setAlternativesList(alternativeList);
        preferenceMethodController.createModMapOfMarks();
        preferenceMethodController.calculateSummOfMarksToAllAlternativesFromAllExpert();
        preferenceMethodController.calculateSummOfAllMarks();
        preferenceMethodController.calculateWeights();
        preferenceMethodController.sortWeights();
        preferenceMethodController.printResults();
    }

    /**
     * Each alternative appears once, in the order of its first Decision; repeats are found with
     * List.contains, which uses equals.
     */
    @Override
    public void prepareList() {
        alternativeList = new ArrayList<>();

        for (Decision decision : decisionRepository.findByPrimaryDivisionTask(primaryDivisionTask)) {
            DivisionTask divisionTask = decision.getDivisionTask();

            if (!alternativeList.contains(divisionTask)) {
                alternativeList.add(divisionTask);
            }


        }
    }

    /**
     * Groups marks by expert, then by alternative.
     */
    @Override
    public void prepareMap() {
        marks = new HashMap<>();
        for (Decision decision : decisionRepository.findByPrimaryDivisionTask(primaryDivisionTask)) {
            MasterUser masterUser = decision.getMasterUser();
            Map<DivisionTask, Double> marksFromExpert = new HashMap<>();
            // Reuses the expert's existing inner map so that marks for several alternatives
            // accumulate. A second Decision by the same expert for the same alternative replaces
            // the earlier mark.
            if (marks.containsKey(masterUser)) {
                marksFromExpert = marks.get(masterUser);
            }
            DivisionTask divisionTask = decision.getDivisionTask();

            // Overwritten on every Decision, so the value kept is the division of the last one
            // returned.
            targetDivision = divisionTask.getDivision();
            marksFromExpert.put(divisionTask, decision.getMark());
            marks.put(masterUser, marksFromExpert);
        }
    }


    /**
     * Must be set before a press, since both repository queries filter on it.
     */
    public void setPrimaryDivisionTask(DivisionTask primaryDivisionTask) {
        this.primaryDivisionTask = primaryDivisionTask;
    }

}
