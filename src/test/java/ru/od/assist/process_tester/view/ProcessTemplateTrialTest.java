/*
 * Checks that a trial defined for a process template in the Vaadin trial grid is run to its end.
 * The test first saves a division group with two blocks and writes a BPMN file whose gateway tests
 * the FLOAT point of the first block. It then saves a template that points at that file. Through
 * the grid and editor it creates the trial, reopens it to get the branching parameter as a trial
 * point, enters two answer variants, and starts the run. Finally it polls the process service
 * until both sandbox instances stop. The UI is opened as ADMIN before each test and closed after
 * it, and the repositories read back what the UI stored.
 */
package ru.od.assist.process_tester.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.od.assist.process_tester.database_domain.TrialPointProperties;
import ru.od.assist.process_tester.repository.ProcessTemplateTrialPropertiesRepository;
import ru.od.assist.process_tester.repository.TrialPointPropertiesRepository;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.byCaption;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.find;

/**
 * A trial of a template is defined in ProcessTemplateTrialPropertiesGrid, the answer
 * variants of the parameter its BPMN branches on are entered through the real point editor, and the trial is run.
 */
public class ProcessTemplateTrialTest extends ApplicationTestBase {

    /**
     * Used to obtain the trial grid as a Spring bean, so that it is built with its dependencies as
     * in the application.
     */
    @Autowired
    private ApplicationContext applicationContext;
    /**
     * Reads back the trial that the editor saved, including its trial points.
     */
    @Autowired
    private ProcessTemplateTrialPropertiesRepository trialRepository;
    /**
     * Reloads a single trial point to count the answer variants stored for it.
     */
    @Autowired
    private TrialPointPropertiesRepository trialPointRepository;

    /**
     * The UI set up in openUi; the grid becomes its content, and sub-windows are searched for from
     * it.
     */
    private UI ui;

    @Before
    public void openUi() throws Exception {
        // Runs before each test, so every test starts with a UI of the ADMIN user.
        ui = EditorUiSupport.openUi(ADMIN);
    }

    @After
    public void closeUi() {
        // Runs after each test, even one that failed, so the UI from openUi is always released.
        EditorUiSupport.closeUi();
    }

    /**
     * Saves a block in the group with one point of the given type. The division is added first,
     * then the point is attached and saved, then the division is updated so that it stores the
     * point. The group gains the child only in memory, so the caller must update the group
     * afterwards, as the test does after creating both blocks.
     */
    private static Division block(DivGroup group, String name, String pointName, PointType type) {
        Division division = new Division();
        division.setName(name);
        division.setDivGroup(group);
        DefaultService.getDivisionManagementService().addDivision(division);
        Point point = new Point(1, 0, pointName);
        point.setPointType(type);
        division.addPoint(point);
        DefaultService.getPointManagementService().savePoint(point);
        DefaultService.getDivisionManagementService().updateDivision(division);
        group.addAsChild(division);
        return division;
    }

    /** Analysis, then a repeat block only when pH is above 8. */
    private static ProcessTemplate branchingTemplate(Division analysis, Division repeat, Point ph) throws Exception {
        // User task ids take the form division_<id>, which ties each task to its block. The two
        // gateway conditions on parameter_<pH id> cover every value, so exactly one flow is taken.
        // With 9, 9 > 8 holds and flow f3 leads to the repeat block. With 7, 7 <= 8 holds and flow
        // f4 goes straight to the end. The > and <= signs are written as &gt; and &lt; because
        // they sit inside XML.
        String bpmn = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" targetNamespace=\"http://odg\">\n"
                + "<process id=\"trial\" isExecutable=\"true\">\n"
                + "<startEvent id=\"start\"/>\n"
                + "<sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"division_" + analysis.getId() + "\"/>\n"
                + "<userTask id=\"division_" + analysis.getId() + "\"/>\n"
                + "<sequenceFlow id=\"f2\" sourceRef=\"division_" + analysis.getId() + "\" targetRef=\"gw\"/>\n"
                + "<exclusiveGateway id=\"gw\"/>\n"
                + "<sequenceFlow id=\"f3\" sourceRef=\"gw\" targetRef=\"division_" + repeat.getId() + "\">"
                + "<conditionExpression xsi:type=\"tFormalExpression\">${parameter_" + ph.getId() + " &gt; 8}</conditionExpression></sequenceFlow>\n"
                + "<sequenceFlow id=\"f4\" sourceRef=\"gw\" targetRef=\"end\">"
                + "<conditionExpression xsi:type=\"tFormalExpression\">${parameter_" + ph.getId() + " &lt;= 8}</conditionExpression></sequenceFlow>\n"
                + "<userTask id=\"division_" + repeat.getId() + "\"/>\n"
                + "<sequenceFlow id=\"f5\" sourceRef=\"division_" + repeat.getId() + "\" targetRef=\"end\"/>\n"
                + "<endEvent id=\"end\"/>\n"
                + "</process>\n</definitions>\n";
        // The template stores only the file path, so the file must stay on disk while the trial
        // runs; deleteOnExit removes it when the JVM exits.
        File file = File.createTempFile("trial", ".bpmn");
        file.deleteOnExit();
        Files.write(file.toPath(), bpmn.getBytes(StandardCharsets.UTF_8));
        ProcessTemplate template = new ProcessTemplate();
        // nanoTime makes the name unique among templates that earlier runs left in the same
        // database.
        template.setName("trial-" + System.nanoTime());
        template.getDivisions().add(analysis);
        template.getDivisions().add(repeat);
        template.setBpmPath(file.getAbsolutePath());
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        return template;
    }

    /**
     * Adds one answer variant through the real point editor. It opens the variants grid inside the
     * settings window, starts a new variant, names it, opens the "Добавление" window for the point
     * value, types the value as a float, closes the window, and saves the variant.
     */
    private void addVariant(Window settings, String name, String value) {
        // A filter that accepts everything takes the first variants grid in the settings window.
        TrialPointPropertiesGrid variants = find(settings, TrialPointPropertiesGrid.class, c -> true);
        find(variants, Button.class, b -> "Добавить".equals(b.getCaption())).click();
        TrialPointPropertiesEditor editor = find(variants, TrialPointPropertiesEditor.class, c -> true);
        byCaption(editor, TextField.class, "Имя").setValue(name);
        byCaption(editor, Button.class, "Добавить").click();
        // Searched for from the UI as a whole, because the editor opens this window at UI level
        // and not inside itself.
        Window adding = find(ui, Window.class, w -> "Добавление".equals(w.getCaption()));
        EditorUiSupport.byId(adding, TextField.class, "point_float_text_id").setValue(value);
        // closed without the editor's own save: the variant stores the value it is handed
        adding.close();
        // Stores the variant together with the value entered in the window closed just before.
        byCaption(editor, Button.class, "Сохранить").click();
    }

    @Test
    public void trialOfATemplateGetsAnswerVariantsForTheParameterItsBpmnBranchesOn() throws Exception {
        // A unique name keeps this group apart from groups left by earlier runs.
        DivGroup group = new DivGroup("trial-" + System.nanoTime(), "", null);
        DefaultService.getDivisionGroupManagementService().save(group);
        Division analysis = block(group, "Анализ", "pH", PointType.FLOAT);
        Division repeat = block(group, "Повтор", "Повторено", PointType.FLAG);
        // Persists the two children that block added to the group in memory.
        DefaultService.getDivisionGroupManagementService().updateDivGroup(group);
        // The pH point is the only point of the analysis block.
        Point ph = analysis.getPoints().get(0);
        ProcessTemplate template = branchingTemplate(analysis, repeat, ph);

        // Add a trial for the template
        ProcessTemplateTrialPropertiesGrid grid = applicationContext.getBean(ProcessTemplateTrialPropertiesGrid.class);
        // The grid must be the UI content so that find can reach it and its editor.
        ui.setContent(grid);
        byCaption(grid, Button.class, "Добавить").click();
        ProcessTemplateTrialPropertiesEditor editor = find(grid, ProcessTemplateTrialPropertiesEditor.class, c -> true);
        find(editor, TextField.class, c -> true).setValue("pH branches");
        // Binds the trial to the template whose BPMN file holds the gateway.
        find(editor, GroupedPointSelectorLine.class, c -> true).setProcessTemplate(template);
        byCaption(editor, Button.class, "Сохранить").click();
        // The trial is found by its template id; a trial without a template is skipped, and if
        // none matches, AssertionError fails the test.
        ProcessTemplateTrialProperties trial = trialRepository.findAll().stream()
                .filter(t -> t.getProcessTemplate() != null && t.getProcessTemplate().getId() == template.getId())
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals("pH branches", trial.getTrialName());

        // reopening the trial lists the parameter its BPMN branches on
        Grid trials = find(grid, Grid.class, g -> g.getContainerDataSource().containsId(trial));
        // Selecting the row and then clicking it reopens the trial in the same editor instance
        // found earlier, which is saved again below.
        trials.select(trial);
        EditorUiSupport.clickGridItem(trials, trial);
        byCaption(editor, Button.class, "Сохранить").click();
        // The trial is reloaded from the repository, so the check covers stored trial points and
        // not UI state.
        List<TrialPointProperties> points = trialRepository.findOne(trial.getId()).getTrialPointProperties();
        assertEquals(1, points.size());
        // pH is the only point named in the gateway conditions, so it must be the single trial
        // point.
        assertEquals(ph.getId(), points.get(0).getPoint().getId());

        // Two answer variants for pH
        Grid settings = find(editor, Grid.class, g -> g.getContainerDataSource().containsId(points.get(0)));
        // Clicking the pH row opens the window "Редактирование настроек", where the variants are
        // edited.
        EditorUiSupport.clickGridItem(settings, points.get(0));
        Window settingsWindow = find(ui, Window.class, w -> "Редактирование настроек".equals(w.getCaption()));
        // The two values fall on opposite sides of the gateway: 7 takes the path to the end and 9
        // takes the path to the repeat block.
        addVariant(settingsWindow, "pH=7", "7");
        addVariant(settingsWindow, "pH=9", "9");
        // Reloaded, so the count reflects stored variants only.
        TrialPointProperties stored = trialPointRepository.findOne(points.get(0).getId());
        assertEquals(2, stored.getTrialPointAnswerVariants().size());
        // Each variant must hold exactly one point value: the pH entered for it.
        assertTrue(stored.getTrialPointAnswerVariants().stream().allMatch(v -> v.getDesktopSweepPointV2s().size() == 1));

        // "Запуск испытания" runs a sandbox instance per variant to its end; only pH=9 reaches the repeat block
        settingsWindow.close();
        // The trial is selected again in the trials grid before the run button is clicked.
        trials.select(trial);
        byCaption(grid, Button.class, "Запуск испытания").click();
        ProcessManagementService processes = DefaultService.getProcessManagementService();
        // The deadline is 120000 ms, or two minutes; with a pause of 500 ms between checks, that
        // allows about 240 polls.
        long end = System.currentTimeMillis() + 120000;
        // Loops until at least two of the template's instances, one per variant, are in STOP.
        while (processes.getCreatedProcessInstances(template).stream().filter(p -> p.getState() == ProcessState.STOP).count() < 2) {
            // Once the deadline has passed, the test fails with this message instead of looping
            // forever.
            assertTrue("trial instances not finished in time", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        // Takes the first task of the repeat block in each instance and counts the completed ones.
        // Only the instance with 9 should count, because 9 > 8; the instance with 7 ends without
        // running that block.
        assertEquals(1, processes.getCreatedProcessInstances(template).stream()
                .filter(p -> processes.findDivisionTaskByDivisionAndProcessInstance(repeat, p).get(0).isComplete()).count());
    }
}
