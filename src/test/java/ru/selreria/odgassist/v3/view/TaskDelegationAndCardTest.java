/*
 * Drives the process screens inside a test UI opened for one user, finding components by type,
 * caption or id and clicking them as that user would, then checks the stored outcome through
 * ProcessManagementService or awaitOpenTask. Each test builds its own users, divisions and
 * templates, with names made unique by System.nanoTime(), so tests do not see each other's data.
 * The autowired context and service are shared by all tests, and every UI a test opens is closed
 * again in tearDown.
 */
package ru.selreria.odgassist.v3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.addPoint;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.closeUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.find;
import static ru.selreria.odgassist.v3.ProcessTestSupport.join;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.startOneBlockProcess;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.administrator.DivisionVisualization;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.VisualProcessEditor;
import ru.selreria.odgassist.v3.view.process_control.editable.BpmnControlComponent;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;

/**
 * PROC: delegating a task (also for the long term) and the process card with its BPMN control, built in-process as
 * the logged-in user opens them.
 */
public class TaskDelegationAndCardTest extends ApplicationTestBase {

    /**
     * Handed to components that take their Spring context through setApplicationContext.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ProcessManagementService processManagementService;

    @After
    public void tearDown() {
        // Closes the UI that the test opened with openUi, whether the test passed or failed.
        closeUi();
    }

    /** The process card of the task's process, as the process list opens it. */
    private UIRunningProcessView openCard(UI ui, DivisionTask task) {
        // The context is set before the process instance, and the card is attached to the UI only
        // after both are set.
        UIRunningProcessView card = new UIRunningProcessView();
        card.setApplicationContext(applicationContext);
        // The process is reloaded by id instead of taken from task.getProcess(), so the card gets
        // the process as it is stored; the second argument is passed as null.
        card.setProcessInstance(processManagementService.getById(task.getProcess().getId()), null);
        ui.setContent(card);
        return card;
    }

    /** A delegates the open task to the subordinate B: it leaves A's open tasks and shows in B's. */
    @Test
    public void delegatingATaskMovesItToTheSubordinate() throws Exception {
        // The nanoTime suffix keeps user and process names distinct between runs and tests.
        String name = "delegate-" + System.nanoTime();
        MasterUser a = newMasterUser(name + "-a");
        MasterUser b = newMasterUser(name + "-b");
        // B becomes one of A's controllable users, and A is saved, so B can be picked in A's
        // delegation window below.
        a.getControllableUsers().add(b.getAccessedUser());
        DefaultService.getMasterUserManagementService().save(a);
        DivisionTask task = startOneBlockProcess(name, a);

        UI ui = openUi(a.getNickName());
        DelegateDivisionTaskWindow window = new DelegateDivisionTaskWindow(a, task);
        window.setApplicationContext(applicationContext);
        ui.addWindow(window);
        Grid grid = find(window, Grid.class).get(0);
        // Any preselection is cleared first, so B is the only user selected when the change is
        // applied.
        grid.deselectAll();
        grid.select(b.getAccessedUser());
        // get() throws if no button has this caption, so a renamed button fails the test here.
        find(window, Button.class).stream().filter(button -> "Применить".equals(button.getCaption())).findFirst().get().click();

        FieldUser aUser = a.getAccessedUser();
        // The task must no longer be among A's open tasks.
        assertFalse(processManagementService.getUserOpenedDivisionTasks(aUser).stream().anyMatch(t -> t.getId() == task.getId()));
        // B's open task in the task's division must be this very task, not a copy with another id.
        assertEquals(task.getId(), awaitOpenTask(b.getAccessedUser(), task.getDivision()).getId());
        // Applying also closes the window.
        assertFalse(ui.getWindows().contains(window));
    }

    /** "История назначений" of a task lists its assignments with their dates. */
    @Test
    public void assignationHistoryListsTheAssignmentWithItsDate() throws Exception {
        String name = "assignation-" + System.nanoTime();
        MasterUser a = newMasterUser(name);
        DivisionTask task = startOneBlockProcess(name, a);
        // A history row is written straight through the service with the assignees' string form
        // and no date, so the view should list exactly this row.
        DivisionTaskAssignationHistory history = new DivisionTaskAssignationHistory();
        history.setDivisionTask(task);
        history.setAssignedUsersString(task.getAccessedUsers().toString());
        processManagementService.addAssignationHistory(history);

        UI ui = openUi(a.getNickName());
        DivisionTaskView view = new DivisionTaskView();
        view.setDivisionTask(task, task.getProcess());
        ui.setContent(view);
        find(view, Button.class).stream().filter(button -> "История назначений".equals(button.getCaption())).findFirst().get().click();
        // The UI had no windows before the click, so its first window is the one the button
        // opened.
        Grid grid = find(ui.getWindows().iterator().next(), Grid.class).get(0);
        assertEquals(1, grid.getContainerDataSource().size());
        // The test never sets a date, so a non-null "date" must be filled in by the service or the
        // entity itself.
        assertTrue(grid.getContainerDataSource().getItem(grid.getContainerDataSource().getIdByIndex(0)).getItemProperty("date").getValue() != null);
    }

    /** A delegates for the long term to B: A's new tasks go to B too. */
    @Test
    public void longTermDelegateGetsTheNewTasks() {
        String name = "long-delegate-" + System.nanoTime();
        MasterUser a = newMasterUser(name + "-a");
        MasterUser b = newMasterUser(name + "-b");
        FieldUser aUser = a.getAccessedUser();
        // B is added to A's delegates on the field user and saved there, before any process
        // starts.
        aUser.getDelegates().add(b.getAccessedUser());
        DefaultService.getFieldUserManagementService().saveUser(aUser);
        Division block = newDivision(name + "-block", 1);

        // The template's only block is assigned to A alone.
        processManagementService.startNewProcess(newTemplate(name, aUser, block), name, a);

        // A and B must each see the same task in the block, which shows the delegate shares A's
        // task rather than getting a second one.
        assertEquals(awaitOpenTask(aUser, block).getId(), awaitOpenTask(b.getAccessedUser(), block).getId());
    }

    /** The card's BPMN control, the task, "Завершить задачу", "Да": the Camunda task is done, the next block runs. */
    @Test
    public void bpmnControlCompletesTheSelectedTask() throws Exception {
        String name = "bpmn-control-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division first = newDivision(name + "-first", 1);
        Division second = newDivision(name + "-second", 2);
        ProcessTemplate template = newTemplate(name, user.getAccessedUser(), first, second);
        // Links the first block to the second, so completing the first should open the second.
        join(template, first, second);
        ProcessInstance processInstance = processManagementService.startNewProcess(template, name, user);

        UI ui = openUi(ADMIN);
        BpmnControlComponent control = new BpmnControlComponent(processInstance);
        ui.addWindow(control);
        Grid tasks = find(control, Grid.class).get(0);
        // Selects the first listed task of the process.
        tasks.select(tasks.getContainerDataSource().getItemIds().iterator().next());
        find(control, Button.class).stream().filter(button -> "Завершить задачу".equals(button.getCaption())).findFirst().get().click();
        // The control itself is a window too, so the confirmation is picked out by type;
        // orElseThrow fails with a readable message if none opened.
        ConfirmWindow confirm = ui.getWindows().stream().filter(w -> w instanceof ConfirmWindow).map(w -> (ConfirmWindow) w)
                .findFirst().orElseThrow(() -> new AssertionError("no confirm window"));
        find(confirm, Button.class).stream().filter(button -> "Да".equals(button.getCaption())).findFirst().get().click();

        // An open task in the second block that belongs to this process shows the first task was
        // completed and the flow moved on.
        assertEquals(processInstance.getId(), awaitOpenTask(user.getAccessedUser(), second).getProcess().getId());
    }

    /**
     * The template's editor, batch "B-1", Запустить: a running instance B-1 and the assignee's first task;
     * the template picked again (a new editor, as the list makes one per pick) draws its block again.
     */
    @Test
    public void startingATemplateRunsAProcessWithTheBatch() throws Exception {
        String name = "start-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name + "-block", 1);
        addPoint(block, name + "-pH", PointType.FLOAT);
        ProcessTemplate template = newTemplate(name, user.getAccessedUser(), block);
        // The template is reloaded by id, as the template list hands it to the editor.
        ProcessTemplate listed = processManagementService.getProcessTemplateById(template.getId());

        UI ui = openUi(user.getNickName());
        VisualProcessEditor editor = new VisualProcessEditor();
        ui.setContent(editor);
        editor.setProcessTemplate(listed);
        String batch = "B-1-" + name;
        // The batch field and start button are found by component id, not caption.
        find(editor, TextField.class).stream().filter(field -> "batchnumberInNewProcessStarter".equals(field.getId()))
                .findFirst().get().setValue(batch);
        find(editor, Button.class).stream().filter(button -> "buttonToStartProcess".equals(button.getId())).findFirst().get().click();

        // get(0) throws if no instance was started with this batch number.
        ProcessInstance instance = processManagementService.findByProcessTemplateAndSerialNumber(template, batch).get(0);
        assertEquals(ProcessState.RUN, instance.getState());
        assertEquals(instance.getId(), awaitOpenTask(user.getAccessedUser(), block).getProcess().getId());

        // A fresh editor is given the same template, as a new pick from the list would make one.
        VisualProcessEditor pickedAgain = new VisualProcessEditor();
        ui.setContent(pickedAgain);
        pickedAgain.setProcessTemplate(listed);
        // Exactly one DivisionVisualization means the single block is drawn again, neither lost
        // nor drawn twice.
        assertEquals(1, find(pickedAgain, DivisionVisualization.class).size());
    }

    /** The process card of a running process lists its open task with the assignee. */
    @Test
    public void processCardListsTheOpenTaskWithItsUsers() throws Exception {
        String name = "card-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        DivisionTask task = startOneBlockProcess(name, user);

        UI ui = openUi(ADMIN);
        UIRunningProcessView card = openCard(ui, task);

        // The card holds more than one grid; the first one with rows is the task list.
        Grid grid = find(card, Grid.class).stream().filter(g -> g.getContainerDataSource().size() > 0).findFirst().get();
        Object row = grid.getContainerDataSource().getItemIds().iterator().next();
        // The row's "description" holds the division name and "users" the assignee's name.
        assertEquals(task.getDivision().getName(), grid.getContainerDataSource().getItem(row).getItemProperty("description").getValue());
        assertEquals(user.getAccessedUser().getName(), grid.getContainerDataSource().getItem(row).getItemProperty("users").getValue());
    }

    /** The process delegated with "keep only the selected" ticked has the selected user as its creator. */
    @Test
    public void processDelegatedToOnlyTheSelectedUserGetsThatUserAsCreator() throws Exception {
        String name = "owner-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        MasterUser owner = newMasterUser(name + "-owner");
        DivisionTask task = startOneBlockProcess(name, user);

        UI ui = openUi(ADMIN);
        UIRunningProcessView card = openCard(ui, task);
        // The delegate item is searched among the children of the first menu's first item, by its
        // localized text.
        MenuBar.MenuItem delegate = find(card, MenuBar.class).get(0).getItems().get(0).getChildren().stream()
                .filter(item -> I18nSupport.i18n_str("делегировать").equals(item.getText())).findFirst().get();
        // The command is called directly, as a click on the menu item would call it.
        delegate.getCommand().menuSelected(delegate);
        // The UI had no windows before, so the first one is the delegation window.
        Window window = ui.getWindows().iterator().next();
        find(window, Grid.class).get(0).select(owner);
        // The first checkbox is the "keep only the selected" option this test ticks.
        find(window, CheckBox.class).get(0).setValue(true);
        find(window, Button.class).stream().filter(button -> I18nSupport.i18n_str("подтвердить").equals(button.getCaption())).findFirst().get().click();

        // The process is reloaded so its stored creator is compared, not the one in memory.
        assertEquals(owner, processManagementService.getById(task.getProcess().getId()).getProcessCreator());
    }
}
