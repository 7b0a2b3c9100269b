/*
 * Drives the deviation-control task components without a browser. Each test stores a fresh process
 * and task through the default services and opens a PlainTestUI as the admin. It shows a component
 * in that UI and acts on it by finding widgets by type and by caption or id. It then checks both
 * what the component lists and what the FMECA or Ishikawa service has stored. Try-with-resources
 * closes each PlainTestUI at the end of its block, so anything one UI must see from another, as in
 * the Ishikawa test, has to be saved before the block ends.
 */
package ru.od.deviation_control.services;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.odg_components.FMECARatingDivisionTaskWrapper;
import ru.od.deviation_control.services.services_Interface.FMECARatingService;
import ru.od.deviation_control.services.services_Interface.IsikawaService;
import ru.od.deviation_control.services.v2_clean_components.v2_view.IsikawaDiagramView;
import ru.optimaldrive.odg.deviation.domain.FMECARating;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;
import ru.optimaldrive.odg.deviation.domain.RiskAnalyze;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.PlainTestUI;
import ru.selreria.odgassist.v3.view.fomalized_register.RiskFieldedGrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Deviations, CAPA and risk (J-DEV-*): the task components built as the task editors build them, in a UI of the test
 * thread.
 */
public class DeviationJobsTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Reads the ADMIN master user from the management service on every call, so each save and each
     * component gets the stored user.
     */
    private MasterUser admin() {
        return DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
    }

    /**
     * Saves the process instance before the task so the task points at a stored process; the task
     * returned is the one that was saved, with its process set.
     */
    private DivisionTask newTaskOfNewProcess() {
        ProcessInstance instance = new ProcessInstance();
        DefaultService.getProcessManagementService().saveProcessInstance(instance, admin());
        DivisionTask task = new DivisionTask();
        task.setProcess(instance);
        DefaultService.getProcessManagementService().saveDivisionTask(task);
        return task;
    }

    /**
     * Picks an item by its position in the combo box's item-id order, so index is zero-based and
     * must be below the item count or get throws.
     */
    private static void select(ComboBox comboBox, int index) {
        comboBox.setValue(new ArrayList<>(comboBox.getItemIds()).get(index));
    }

    /** A rating added in a risk task gets its risk priority number and is listed in the task. */
    @Test
    public void riskRatingAddedInARiskTaskIsListedWithItsPriorityNumber() {
        DivisionTask task = newTaskOfNewProcess();
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            // The wrapper gets the context, the stored task, the admin and the UI's session, and
            // it is shown before its menu and grid are searched.
            FMECARatingDivisionTaskWrapper wrapper = ui.show(
                    new FMECARatingDivisionTaskWrapper(applicationContext, task, admin(), ui.getUi().getSession()));
            // The "Добавить" (Add) item is looked up among the children of the first top-level
            // item of the wrapper's menu bar; running its command directly has the same effect as
            // choosing it in the menu.
            MenuBar.MenuItem add = PlainTestUI.find(wrapper, MenuBar.class, null).getItems().get(0).getChildren().stream()
                    .filter(item -> "Добавить".equals(item.getText())).findFirst().get();
            add.getCommand().menuSelected(add);
            // The rating dialog is taken to be the first window of the UI, which holds only while
            // no other window is open.
            Window window = ui.getUi().getWindows().iterator().next();
            PlainTestUI.find(window, TextArea.class, "str_dangerousDescription").setValue("Filter clogs");
            // The three score combo boxes are taken in the order they appear in the window;
            // choosing items 5, 4 and 3 is expected to show a priority number of 120.0 in the
            // new-total field before saving.
            List<ComboBox> scores = PlainTestUI.findAll(window, ComboBox.class, null);
            select(scores.get(0), 5);
            select(scores.get(1), 4);
            select(scores.get(2), 3);
            assertEquals("120.0", PlainTestUI.find(window, TextField.class, "str_totalScoreNew").getValue());
            // "Сохранить" is Save; after it, the wrapper's grid and the service must both hold
            // exactly one rating.
            PlainTestUI.find(window, Button.class, "Сохранить").click();

            Grid grid = PlainTestUI.find(wrapper, Grid.class, null);
            assertEquals(1, grid.getContainerDataSource().size());
            FMECARating listed = (FMECARating) grid.getContainerDataSource().getIdByIndex(0);
            assertEquals("Filter clogs", listed.getDangerousDescription());
            assertEquals(120.0, listed.getTotalScore(), 0.0);
            // Reads back through the service by task, confirming the rating was stored and not
            // only added to the grid's container.
            List<FMECARating> stored = applicationContext.getBean(FMECARatingService.class).findRiskByDivisionTask(task).getFmecaElements();
            assertEquals(1, stored.size());
            assertEquals(120.0, stored.get(0).getTotalScore(), 0.0);
        }
    }

    /** The risk starter opens its register, sorted by process, over the risk analyses of its template. */
    @Test
    public void riskStarterOpensTheRegisterOfTheTemplatesRiskTasks() {
        // The nanoTime suffix keeps the template name unique between runs on the same database.
        ProcessTemplate template = new ProcessTemplate();
        template.setName("risk-" + System.nanoTime());
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        DivisionTask task = newTaskOfNewProcess();
        // The process gets its template only after the task is stored, so it is saved again to
        // persist the link.
        task.getProcess().setTemplate(template);
        DefaultService.getProcessManagementService().saveProcessInstance(task.getProcess(), admin());
        // The risk analysis ties the task to the template by id, which is what the register lists
        // for a starter naming that template.
        RiskAnalyze riskAnalyze = new RiskAnalyze();
        riskAnalyze.setDivisionTask(task);
        riskAnalyze.setProcessTemplateId(template.getId());
        FMECARatingService fmecaRatingService = applicationContext.getBean(FMECARatingService.class);
        fmecaRatingService.save(riskAnalyze);
        ProcessStarterSettings settings = new ProcessStarterSettings();
        settings.setStarterType(StarterType.RISK_STARTER);
        settings.setProcessTemplateToStart(template);
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            // The register is built from RISK_STARTER settings naming the template; the grid with
            // id abstractFieldedGridId is the one listing tasks, since the register holds more
            // than one grid.
            RiskFieldedGrid register = ui.show(new RiskFieldedGrid(fmecaRatingService, settings, applicationContext));
            Grid grid = PlainTestUI.findAll(register, Grid.class, null).stream()
                    .filter(g -> "abstractFieldedGridId".equals(g.getId())).findFirst().get();
            assertEquals(1, grid.getContainerDataSource().size());
            // Compared by id because the listed item is a task object loaded by the register, not
            // the one created here.
            assertEquals(task.getId(), ((DivisionTask) grid.getContainerDataSource().getIdByIndex(0)).getId());
        }
    }

    /** A cause added under a branch of the Ishikawa diagram is there when the task is opened again. */
    @Test
    public void ishikawaCauseAddedUnderABranchIsKeptForTheProcess() {
        DivisionTask task = newTaskOfNewProcess();
        IsikawaService isikawaService = applicationContext.getBean(IsikawaService.class);
        // The first UI adds the cause and is closed before a second UI opens a new view, so the
        // second check sees only what was stored.
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            IsikawaDiagramView view = new IsikawaDiagramView(DefaultService.getProcessManagementService(), isikawaService, "");
            ui.show(view.getComponent(task));
            Tree tree = PlainTestUI.find(view, Tree.class, null);
            IsikawaDataElementJson branch = (IsikawaDataElementJson) tree.rootItemIds().iterator().next();
            // Clicking the first root branch selects it, so the single text field and button then
            // add "Worn gasket" as its child.
            PlainTestUI.clickItem(tree, branch, false);
            PlainTestUI.find(view, TextField.class, null).setValue("Worn gasket");
            PlainTestUI.find(view, Button.class, null).click();
        }
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            IsikawaDiagramView reopened = new IsikawaDiagramView(DefaultService.getProcessManagementService(), isikawaService, "");
            ui.show(reopened.getComponent(task));
            Tree tree = PlainTestUI.find(reopened, Tree.class, null);
            // The first root is expected to be the same branch in both views, since the cause is
            // checked under it.
            IsikawaDataElementJson branch = (IsikawaDataElementJson) tree.rootItemIds().iterator().next();
            assertNotNull(tree.getChildren(branch));
            assertEquals("[Worn gasket]", tree.getChildren(branch).toString());
            // Five roots are still expected, so the added cause must appear only as a child and
            // not as a new branch.
            assertEquals(5, tree.rootItemIds().size());
        }
    }
}
