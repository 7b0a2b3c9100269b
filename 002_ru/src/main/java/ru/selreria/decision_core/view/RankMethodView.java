/*
 * A Vaadin layout that ranks the alternatives of a primary task from experts' marks. A click
 * rebuilds two things from the decisions stored for that task: the list of distinct alternative
 * tasks and the marks grouped by expert. It passes both to a new RankMethodController, which
 * normalizes the marks, sums them per alternative, sorts the sums and prints them. The result
 * shows as an extra "Оценка" column in a division table. The context, the primary task and the
 * process must be set before initView and before any click.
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
import ru.selreria.decision_core.controllers.RankMethodController;
import ru.selreria.decision_core.controllers.ViewController;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.AdditionalColumnDivisionTable;

public class RankMethodView extends VerticalLayout implements ViewController {
    private Button calculateButton;
    /**
     * Marks keyed by expert, then by alternative; rebuilt from the current decisions on each
     * click.
     */
    private Map<MasterUser, Map<DivisionTask, Double>> marks = new HashMap<>();
    /**
     * Distinct tasks that received a decision, in first-seen order; rebuilt by prepareList on each
     * click.
     */
    private List<DivisionTask> alternativeList;
    private RankMethodController rankMethodController;
    /**
     * Division of the last decision processed in prepareMap; the result table is built for it.
     */
    private Division targetDivision;
    private ProcessInstance process;
    /**
     * Maps task id to summed mark for the extra table column; replaced on every click that has
     * marks.
     */
    private Map columnMap;
    /**
     * Primary task whose decisions are ranked; both repository queries filter on it.
     */
    private DivisionTask mainTicket;

    @Override
    public void setProcessInstance(ProcessInstance process) {
        this.process = process;
    }

    private ApplicationContext context;
    private DecisionRepository decisionRepository;


    /**
     * The context arrives through this constructor and again through the setter below; both store
     * the same field.
     */
    @Autowired
    public RankMethodView(ApplicationContext context) {
        this.context = context;
    }

    @Autowired
    public void context(ApplicationContext context) {
        this.context = context;
    }


    @Override
    public void initView() {
        // Needs the context already injected; the repository must exist before any click.
        decisionRepository = context.getBean(DecisionRepository.class);
        calculateButton = new Button("Расчитать");
        addComponent(calculateButton);

        // The intersection cast makes the lambda serializable, so the listener can be serialized
        // together with the layout.
        calculateButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickEvent());

    }

    @Override
    public void clickEvent() {
        // Order matters: the alternatives and marks must be rebuilt before the controller reads
        // them.
        prepareList();
        prepareMap();
        proceedCalculation();

        // With no decisions there are no marks, so no table is added.
        if (!marks.isEmpty()) {
            // The table uses the first task found for targetDivision in the current process, or
            // null when there is none.
            AdditionalColumnDivisionTable table = new AdditionalColumnDivisionTable(targetDivision, DefaultService.getResultManagementService(), DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(targetDivision, process).stream().findFirst().orElse(null));

            Map<DivisionTask, Double> map;
            map = rankMethodController.getSumOfMarks();
            columnMap = new HashMap();
            // Keys are converted from tasks to their ids before the map is given to the table.
            map.forEach((divisionTask, aDouble) -> columnMap.put(divisionTask.getId(), aDouble));

            table.addAdditionColumn("Оценка", columnMap);

            addComponent(table);

        }


    }


    @Override
    public void proceedCalculation() {
        // A new controller per calculation, so sums from earlier clicks are not reused; its steps
        // run in this fixed order.
        rankMethodController = new RankMethodController();
        rankMethodController.setMarks(marks);
        rankMethodController.setAlternativesList(alternativeList);
        rankMethodController.calculateMatrixOfNormalMarks();
        rankMethodController.calculateSummOfMarksToAllAlternativesFromAllExpert();
        rankMethodController.sortWeights();
        rankMethodController.printResults();


    }


    @Override
    public void prepareList() {

        alternativeList = new ArrayList<>();
        List<Decision> decisionList = decisionRepository.findByPrimaryDivisionTask(mainTicket);
        for (Decision decision : decisionList){
            DivisionTask task = decision.getDivisionTask();
            // Duplicates are checked with equals, so an alternative judged by several experts
            // appears only once.
            if (!alternativeList.contains(task)) {
                alternativeList.add(task);
            }
        }
    }

    @Override
    public void prepareMap() {

        marks.clear();
        List<Decision> decisionsList = decisionRepository.findByPrimaryDivisionTask(mainTicket);

        for (Decision decision : decisionsList) {
            MasterUser user = decision.getMasterUser();

            Map<DivisionTask, Double> marksFromExpert = new HashMap<>();

            // An expert's existing inner map is reused, so all of that expert's marks collect in
            // one map; a second mark for the same task replaces the first.
            if (marks.containsKey(user)) {
                marksFromExpert = marks.get(user);
            }
                DivisionTask task = decision.getDivisionTask();
                targetDivision = task.getDivision();

                marksFromExpert.put(task, decision.getMark());

                marks.put(user, marksFromExpert);
        }


    }

    public DivisionTask getPrimaryDivisionTask() {
        return mainTicket;
    }

    public void setPrimaryDivisionTask(DivisionTask mainTicket) {
        this.mainTicket = mainTicket;
    }
}
