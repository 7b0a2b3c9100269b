/*
 * Each test starts a real process from a fresh template with a TABLE block and a method block of
 * the type under test. It then files three rows of a third division into the table task, as the
 * table editor would. Experts enter marks or pair comparisons through the decision views shown in
 * one shared UI. The results are read from the repositories, or from the "Оценка" (mark) column
 * that the method views fill per row. The UI is opened before each test and closed after it.
 */
package ru.selreria.decision_core;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Slider;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.decisions.Decision;
import ru.od.decisions.DecisionRepository;
import ru.od.decisions.DivisionTaskPairWrapper;
import ru.od.decisions.DivisionTaskPairWrapperRepository;
import ru.selreria.decision_core.view.DecisionToDivisionTask;
import ru.selreria.decision_core.view.FullPairMethodView;
import ru.selreria.decision_core.view.PairDecisionToDivisionTask;
import ru.selreria.decision_core.view.PreferenceMethodView;
import ru.selreria.decision_core.view.RankMethodView;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.closeUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.find;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openUi;

/**
 * Experts mark the alternatives (rows of the process's TABLE task) in a decision task, and the
 * rank method aggregates the marks.
 */
public class DecisionTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private DecisionRepository decisionRepository;

    @Autowired
    private DivisionTaskPairWrapperRepository pairRepository;

    /**
     * The nanoTime suffix keeps user, division and template names unique between runs sharing a
     * database.
     */
    private final String name = "decision-" + System.nanoTime();
    /**
     * Division numbers fall between 500000 and 599999; the three blocks take number, number plus
     * one and number plus two.
     */
    private final int number = (int) (System.nanoTime() % 100000) + 500000;
    private MasterUser user;
    private UI ui;
    private DivisionTask tableTask;
    private DivisionTask methodTask;
    /**
     * Division of the row tasks; each alternative is a task of this division under the table task.
     */
    private Division alternative;

    /**
     * Creates the expert user and opens the UI the views are shown in; tearDown closes it after
     * each test.
     */
    @Before
    public void startProcess() throws Exception {
        user = newMasterUser(name);
        ui = openUi(name);
    }

    @After
    public void tearDown() {
        closeUi();
    }

    private Division block(String suffix, int offset, DivisionType type) {
        Division division = new Division();
        division.setName(name + suffix);
        division.setDivisionNumber(number + offset);
        division.setDivisionType(type);
        DefaultService.getDivisionManagementService().addDivision(division);
        return division;
    }

    /** A running process with a TABLE block holding three rows (the alternatives) and a block of the given type. */
    private void startProcessWith(DivisionType methodType) {
        Division table = block("-table", 0, DivisionType.TABLE);
        Division method = block("-method", 1, methodType);
        alternative = block("-alternative", 2, DivisionType.TABLE);
        // The template links the table and method blocks, and awaitOpenTask waits for each of
        // their tasks to open before they are used.
        DefaultService.getProcessManagementService().startNewProcess(newTemplate(name, user.getAccessedUser(), table, method), name, user);
        tableTask = awaitOpenTask(user.getAccessedUser(), table);
        methodTask = awaitOpenTask(user.getAccessedUser(), method);
        for (int i = 0; i < 3; i++) {
            // as DivisionTableView's add button makes a row of the table
            DivisionTask row = new DivisionTask();
            row.setDivision(alternative);
            row.setParentDivisionTask(tableTask);
            // Each row is completed and marked fully checked, then saved before it is attached to
            // the table task.
            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(row, user);
            row.setFullyChecked(true);
            DefaultService.getResultManagementService().save(row);
            // The table task is read again before each append, so each row is added to its latest
            // stored state, which after three passes lists all three rows.
            tableTask = DefaultService.getResultManagementService().findDivisionTaskById(tableTask.getId());
            tableTask.getCreatedDivisionTasks().add(row);
            DefaultService.getResultManagementService().save(tableTask);
        }
        // The method task is read again after the rows exist, so the views built from it see the
        // stored task.
        methodTask = DefaultService.getResultManagementService().findDivisionTaskById(methodTask.getId());
    }

    /**
     * Finds the first button with the given caption; get throws if none matches.
     */
    private static Button button(Component root, String caption) {
        return find(root, Button.class).stream().filter(b -> caption.equals(b.getCaption())).findFirst().get();
    }

    /** The expert's marks entered in a decision task, row by row. */
    private void mark(MasterUser expert, double... marks) {
        // The i-th text field and the i-th button are taken to belong to the i-th row, so marks go
        // in row order; each is written as its integer part and saved by its own button.
        DecisionToDivisionTask view = new DecisionToDivisionTask(methodTask, applicationContext);
        view.setMasterUser(expert);
        view.prepareView();
        ui.setContent(view);
        List<TextField> fields = find(view, TextField.class);
        List<Button> buttons = find(view, Button.class);
        for (int i = 0; i < marks.length; i++) {
            fields.get(i).setValue(String.valueOf((int) marks[i]));
            buttons.get(i).click();
        }
    }

    @Test
    public void decisionTaskSavesTheExpertsMarkForEachAlternative() {
        startProcessWith(DivisionType.DECISION);
        // Marks 2, 1 and 1 for the three rows; the three stored decisions, found by the table
        // task, sum to 4.0.
        mark(user, 2, 1, 1);
        List<Decision> decisions = decisionRepository.findByPrimaryDivisionTask(tableTask);
        assertEquals(3, decisions.size());
        assertEquals(4.0, decisions.stream().mapToDouble(Decision::getMark).sum(), 1e-9);
        assertEquals(user.getId(), decisions.get(0).getMasterUser().getId());
    }

    @Test
    public void rankMethodShowsTheMeanOfTheNormalisedMarks() {
        startProcessWith(DivisionType.RANK_METHOD);
        // The first expert's marks 2, 1, 1 normalise by their sum 4 to 0.5, 0.25, 0.25, and the
        // second's 1, 1, 2 to 0.25, 0.25, 0.5; the row means 0.375, 0.25, 0.375 give the expected
        // sorted 0.25, 0.375, 0.375.
        mark(user, 2, 1, 1);
        mark(newMasterUser(name + "-2"), 1, 1, 2);

        RankMethodView view = new RankMethodView(applicationContext);
        view.setProcessInstance(methodTask.getProcess());
        view.setPrimaryDivisionTask(tableTask);
        view.initView();
        ui.setContent(view);
        // "Расчитать" (Calculate) is matched exactly as this view spells it; the preference view's
        // button is matched as "Рассчитать".
        button(view, "Расчитать").click();

        Table table = find(view, Table.class).get(0);
        List<DivisionTask> rows = tableTask.getCreatedDivisionTasks();
        // the rows come back in no fixed order: the means, smallest first
        List<Double> means = rows.stream()
                .map(row -> ((Number) table.getItem(row.getId()).getItemProperty("Оценка").getValue()).doubleValue())
                .sorted().collect(java.util.stream.Collectors.toList());
        assertEquals(0.25, means.get(0), 1e-9);
        assertEquals(0.375, means.get(1), 1e-9);
        assertEquals(0.375, means.get(2), 1e-9);
    }

    @Test
    public void preferenceMethodShowsWeightsThatAddUpToOne() {
        startProcessWith(DivisionType.PREFERENCE_METHOD);
        // The expected weights 1/6, 1/6 and 4/6 add up to one; the second and third rows get marks
        // 2 and 3 in swapped order from the two experts, so they tie, leaving the larger weight
        // for the first row, marked 1 by both.
        mark(user, 1, 2, 3);
        mark(newMasterUser(name + "-2"), 1, 3, 2);

        PreferenceMethodView view = new PreferenceMethodView(applicationContext);
        view.setProcessInstance(methodTask.getProcess());
        view.setPrimaryDivisionTask(tableTask);
        view.initView();
        ui.setContent(view);
        button(view, "Рассчитать").click();

        Table table = find(view, Table.class).get(0);
        List<DivisionTask> rows = tableTask.getCreatedDivisionTasks();
        // the rows come back in no fixed order: the weights, smallest first
        List<Double> weights = rows.stream()
                .map(row -> ((Number) table.getItem(row.getId()).getItemProperty("Оценка").getValue()).doubleValue())
                .sorted().collect(java.util.stream.Collectors.toList());
        assertEquals(1.0 / 6, weights.get(0), 1e-9);
        assertEquals(1.0 / 6, weights.get(1), 1e-9);
        assertEquals(4.0 / 6, weights.get(2), 1e-9);
    }

    /**
     * The expert's full pair comparison: the first alternative shown preferred to the others at the top of the scale,
     * the rest 0. Returns the id of that alternative.
     */
    private Long compareFirstAlternativeFirst(MasterUser expert) throws Exception {
        // Three alternatives give six ordered pairs, one slider each.
        PairDecisionToDivisionTask view = new PairDecisionToDivisionTask(methodTask, applicationContext);
        view.setMasterUser(expert);
        view.prepareView();
        ui.setContent(view);
        List<Slider> sliders = find(view, Slider.class);
        assertEquals(6, sliders.size());
        // the pairs are made alternative by alternative: (0,1), (0,2), (1,0), ...
        sliders.get(0).setValue(30.0);
        // Sliders 0 and 1 hold the pairs with the first alternative first; setting them to 30.0 is
        // expected to store a mark of 1.0 for each, which the check on their shared first task
        // confirms.
        sliders.get(1).setValue(30.0);
        List<DivisionTaskPairWrapper> marked = pairRepository.findByParentDivisionTaskAndMasterUser(tableTask, expert).stream()
                .filter(pair -> pair.getMark() != null && pair.getMark() == 1.0).collect(Collectors.toList());
        assertEquals(2, marked.size());
        assertEquals(marked.get(0).getFirstDivisionTask().getId(), marked.get(1).getFirstDivisionTask().getId());
        return marked.get(0).getFirstDivisionTask().getId();
    }

    @Test
    public void pairComparisonStoresAMarkForEachOrderedPair() throws Exception {
        startProcessWith(DivisionType.FULL_PAIR_METHOD);
        compareFirstAlternativeFirst(user);
        // All six ordered pairs are expected to be stored for the expert, including the four left
        // at 0.
        assertEquals(6, pairRepository.findByParentDivisionTaskAndMasterUser(tableTask, user).size());
    }

    @Test
    public void fullPairResultScoresEachAlternative() throws Exception {
        startProcessWith(DivisionType.FULL_PAIR_METHOD_RESULT);
        Long preferred = compareFirstAlternativeFirst(user);

        FullPairMethodView view = new FullPairMethodView(applicationContext);
        view.setProcessInstance(methodTask.getProcess());
        view.setPrimaryDivisionTask(tableTask);
        view.initView();
        ui.setContent(view);

        Table table = find(view, Table.class).get(0);
        // The preferred row's expected 2/6 matches its two marks of 1.0 over the six ordered
        // pairs; each other row, left at 0 in every pair, expects 0.
        for (DivisionTask row : tableTask.getCreatedDivisionTasks()) {
            double score = ((Number) table.getItem(row.getId()).getItemProperty("Оценка").getValue()).doubleValue();
            assertEquals(row.getId() == preferred ? 2.0 / 6 : 0.0, score, 1e-9);
        }
    }
}
