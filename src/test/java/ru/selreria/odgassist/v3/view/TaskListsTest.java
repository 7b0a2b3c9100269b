/*
 * Drives the process task lists through their Vaadin components without a browser. Each test
 * creates users, divisions and processes through ProcessTestSupport and the services, opens a UI
 * for one user, places a list component in it and fires clicks directly. The first test covers the
 * all-tasks grid and its editor window. The second takes a completed task through another user's
 * confirmation and reads the outcome from the service and from the page's notifications.
 */
package ru.selreria.odgassist.v3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.addPoint;
import static ru.selreria.odgassist.v3.ProcessTestSupport.await;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.closeUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.find;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.startOneBlockProcess;

import java.util.List;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TreeTable;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.view.division_tasks_components.DivisionTaskBrowse;
import ru.selreria.odgassist.v3.view.division_tasks_components.DivisionTaskCheckTreeTable;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;

/**
 * PROC: the lists of tasks (all my tasks, tasks waiting for my confirmation).
 */
public class TaskListsTest extends ApplicationTestBase {

    @Autowired
    private ProcessManagementService processManagementService;

    @After
    public void tearDown() {
        // Runs after every test, so the UI opened by the test is closed even when an assertion
        // fails.
        closeUi();
    }

    /**
     * Simulates a grid or table click without a client: it builds one ItemClickEvent for the given
     * item and hands it to each listener in turn. The caller passes the listener collection from
     * the component's getListeners.
     */
    private static void click(Object source, com.vaadin.data.Container container, Object itemId, boolean doubleClick,
                              java.util.Collection<?> listeners) {
        MouseEventDetails details = new MouseEventDetails();
        // The first constant is used for a double click and the second for a single one, so
        // listeners that tell the two apart react as to a real click.
        details.setType(doubleClick ? 0x00002 : 0x00001);
        ItemClickEvent event = new ItemClickEvent((com.vaadin.ui.Component) source, container.getItem(itemId), itemId, null, details);
        for (Object listener : listeners) {
            ((ItemClickEvent.ItemClickListener) listener).itemClick(event);
        }
    }

    /** All my tasks lists the open and the finished task; select + Изменить opens the editor. */
    @Test
    public void allTasksListsFinishedTasksTooAndOpensTheEditor() throws Exception {
        String name = "all-tasks-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        DivisionTask open = startOneBlockProcess(name + "-open", user);
        DivisionTask finished = startOneBlockProcess(name + "-done", user);
        // Marking the second task complete and saving it gives the grid one open and one finished
        // task, and both must be listed.
        finished.setComplete(true);
        processManagementService.saveDivisionTask(finished);

        UI ui = openUi(name);
        DivisionTaskBrowse browse = new DivisionTaskBrowse();
        ui.setContent(browse);
        Grid grid = browse.grid;
        assertEquals(2, grid.getContainerDataSource().size());
        assertTrue(grid.getContainerDataSource().containsId(finished));
        // Selects the open task the way a single click would, and the edit button then acts on
        // that selection.
        click(grid, grid.getContainerDataSource(), open, false, grid.getListeners(ItemClickEvent.class));
        browse.editButton.click();

        Window editor = ui.getWindows().stream().filter(w -> "Редактор".equals(w.getCaption())).findFirst().get();
        assertEquals(open.getId(), find(editor, OrdinaryDivisionTaskComponent.class).get(0).getDivisionTask().getId());
    }

    /** The checker sees the completed task, confirms it: it is fully checked, leaves the list, and the confirmed point is named with its value, a corrected one once. */
    @Test
    public void confirmingATaskWaitingForCheckMarksItFullyChecked() throws Exception {
        String name = "check-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        MasterUser checker = newMasterUser(name + "-checker");
        Division block = newDivision(name + "-block", 1);
        // The test relies on double checking being required here, so that the completed task waits
        // for a checker's confirmation.
        block.setDoubleCheckIsObligatory(true);
        DefaultService.getDivisionManagementService().updateDivision(block);
        Point point = addPoint(block, "pH", PointType.FLOAT);
        processManagementService.startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), block);
        DesktopSweepPointV2 result = new DesktopSweepPointV2();
        result.setParentPoint(point);
        result.setMaker(user.getAccessedUser());
        result.setDoubleValue(6.0);
        DatabaseExecutorInterface values = new DatabaseExecutorInterface(task);
        values.save(result);
        // The value is saved as 6.0, opened for editing with the reason typo and saved again as
        // 6.5, so the point has one correction. The notification check at the end expects only the
        // corrected 6.5.
        values.edit(result, "typo", user);
        result.setDoubleValue(6.5);
        values.save(result);
        task.setComplete(true);
        task.getCheckDelegates().add(checker);
        processManagementService.saveDivisionTask(task);

        UI ui = openUi(checker.getNickName());
        DivisionTaskCheckTreeTable checks = new DivisionTaskCheckTreeTable();
        ui.setContent(checks);
        TreeTable table = find(checks, TreeTable.class).get(0);
        // Rows are grouped by process: the single root is the process, and its child is the task
        // row, whose divisionTask property holds the task.
        Object processRow = table.rootItemIds().iterator().next();
        assertEquals(1, table.rootItemIds().size());
        Object taskRow = table.getChildren(processRow).iterator().next();
        assertEquals(task.getId(), ((DivisionTask) table.getItem(taskRow).getItemProperty("divisionTask").getValue()).getId());
        // A double click on the task row opens its DivisionTaskView in a window, and the UI's
        // first window is taken to be that one.
        click(table, table, taskRow, true, table.getListeners(ItemClickEvent.class));
        DivisionTaskView taskView = find(ui.getWindows().iterator().next(), DivisionTaskView.class).get(0);
        // acceptBlock is private, so it is read by reflection, and it must be enabled for a
        // completed task waiting for check.
        Button accept = (Button) ReflectionTestUtils.getField(taskView, "acceptBlock");
        assertTrue(accept.isEnabled());
        accept.click();
        // The confirmation dialog has an empty caption, and its Да button completes the
        // acceptance.
        Window sure = ui.getWindows().stream().filter(w -> "".equals(w.getCaption())).findFirst().get();
        find(sure, Button.class).stream().filter(b -> "Да".equals(b.getCaption())).findFirst().get().click();

        // Polls the service until the stored task reports fully checked. The supplier returns null
        // rather than false while the check is not yet done.
        await("fully checked", () -> processManagementService.getDivisionTask(task.getId()).isFullyChecked() ? true : null);
        // The page's private notifications list is read by reflection, and its last entry is the
        // confirmation.
        List<Notification> shown = (List<Notification>) ReflectionTestUtils.getField(ui.getPage(), "notifications");
        Notification confirmed = shown.get(shown.size() - 1);
        assertEquals("Успешно подтверждены точки", confirmed.getCaption());
        // The pattern allows either decimal separator and trailing zeros, so 6.5, 6,5 and 6.50 all
        // match. A text that also listed the old 6.0 would not match.
        assertTrue(confirmed.getDescription(), confirmed.getDescription().matches("pH: 6[.,]50*\\. "));
        assertTrue(processManagementService.findTaskWaitingForCheck(checker).isEmpty());
    }
}
