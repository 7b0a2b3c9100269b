/*
 * Exercises the views of processes and tasks in-process: each test builds its data through
 * ProcessTestSupport and the services (user, blocks, template, started process), opens a UI as
 * that user or as ADMIN and drives the view by button captions. It then checks stored state
 * through ProcessManagementService, the resource service or the BPMN engine. Resource tests bind
 * types to a block under a property of the same name, add machines, checks and lots, and walk a
 * task's finish through the lot and cleaning windows. The UI is closed after every test.
 */
package ru.selreria.odgassist.v3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.closeUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.find;
import static ru.selreria.odgassist.v3.ProcessTestSupport.join;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openInMyTasks;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.startOneBlockProcess;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import com.vaadin.ui.Button;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import ru.od.I18nSupport;
import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypeSelectorImpl;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.CalibrationInformation;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.process_control.editable.AllProcessView;

/**
 * PROC: the views of processes and tasks, built and attached in-process as a logged-in user opens them.
 */
public class ProcessesAndTasksTest extends ApplicationTestBase {

    /**
     * Supplies MyOpenProcessesAndTasksComponent as a bean and is passed to each AllProcessView.
     */
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private ProcessManagementService processManagementService;

    /**
     * Used to check that stopping a process also removes its engine instances.
     */
    @Autowired
    private BpmnOdgProcessEngine bpmnOdgProcessEngine;

    @After
    public void tearDown() {
        // Runs after every test, including failed ones.
        closeUi();
    }

    /** My tasks shows the process with the user's active task, an overdue one as "urgent". */
    @Test
    public void myTasksShowTheActiveTaskUnderItsProcess() throws Exception {
        // The nanoTime suffix keeps user, block and process names distinct between tests, so
        // awaited tasks and searches hit only this test's data.
        String name = "my-tasks-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        DivisionTask task = startOneBlockProcess(name, user);
        // A deadline 60000 ms in the past makes the task overdue, which the tree must style as
        // "urgent".
        task.setDeadLine(new Date(System.currentTimeMillis() - 60000));
        // Stored before the view is built, so the view can see the past deadline.
        processManagementService.saveDivisionTask(task);

        UI ui = openUi(name);
        // Taken from the Spring context rather than constructed directly.
        MyOpenProcessesAndTasksComponent view = applicationContext.getBean(MyOpenProcessesAndTasksComponent.class);
        ui.setContent(view);

        Tree tree = find(view, Tree.class).get(0);
        // The task must sit under its own process in the tree.
        assertEquals(task.getProcess(), tree.getParent(task));
        assertEquals("urgent", tree.getItemStyleGenerator().getStyle(tree, task));
    }

    /** Open the task in My tasks (its bottom button names the block), Завершить, "да": the task is complete and the next block's task appears. */
    @Test
    public void finishingATaskMovesTheProcessToTheNextTask() throws Exception {
        String name = "finish-task-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division first = newDivision(name + "-first", 1);
        Division second = newDivision(name + "-second", 2);
        ProcessTemplate template = newTemplate(name, user.getAccessedUser(), first, second);
        // Links the first block to the second, so finishing the first task leads to a task on the
        // second block.
        join(template, first, second);
        processManagementService.startNewProcess(template, name, user);
        // Waits for the first block's task, since it may appear only some time after the start.
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), first);

        UI ui = openUi(name);
        OrdinaryDivisionTaskComponent taskView = openInMyTasks(ui, task);
        // Reads the private finishBottom field by reflection; its caption must name the first
        // block.
        String bottom = ((Button) ReflectionTestUtils.getField(taskView, "finishBottom")).getCaption();
        assertTrue(bottom, bottom.contains(first.getName()));
        // Captions go through I18nSupport, so matching follows the active language.
        button(taskView, I18nSupport.i18n_str("завершить")).click();
        Window confirm = ui.getWindows().iterator().next();
        button(confirm, I18nSupport.i18n_str("да")).click();

        assertTrue(processManagementService.getDivisionTask(task.getId()).isComplete());
        // The next task must belong to the same process, showing that the process moved on rather
        // than a new one starting.
        DivisionTask next = awaitOpenTask(user.getAccessedUser(), second);
        assertEquals(task.getProcess(), next.getProcess());
    }

    /** A resource type of the name and supertype, bound to the block (when given) under the same name. */
    private static ResourceType resourceTypeOfTheBlock(String name, ResourceSupertype supertype, Division block) {
        ResourceType type = new ResourceType();
        type.setName(name);
        type.setResourceSupertype(supertype);
        DefaultService.getResourceManagementService().save(type);
        // A null block gives a type that is not bound to any block; otherwise a property named
        // like the type lists it as a possible type of the block.
        if (block != null) {
            DivisionResourceProperties property = new DivisionResourceProperties();
            property.setDivision(block);
            property.setResourcePropertyName(name);
            property.getPossibleTypes().add(type);
            DefaultService.getDivisionManagementService().save(property);
        }
        return type;
    }

    private static ResourceInstallation machine(ResourceType type) {
        // Installed now and saved at once, so checks and operations can refer to it.
        ResourceInstallation machine = new ResourceInstallation();
        machine.setResourceType(type);
        machine.setInstallationDate(new Date());
        DefaultService.getResourceManagementService().save(machine);
        return machine;
    }

    /** A post-use check of the machine's type. */
    private static ResourceTypeCalibrationSettings check(String name, ResourceInstallation machine) {
        // The check is tied to the machine's type, not to the machine itself.
        ResourceTypeCalibrationSettings check = new ResourceTypeCalibrationSettings();
        check.setName(name);
        check.setResourceType(machine.getResourceType());
        DefaultService.getResourceManagementService().save(check);
        return check;
    }

    /** A task of a block bound to a resource type gets an empty slot at the start and finishes only once a lot
     *  fills it; the lot picked in the resources window is confirmed by its serial and shelf life. */
    @Test
    public void taskOfABlockWithAResourceFinishesOnlyWithALot() throws Exception {
        String name = "resource-task-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name + "-block", 1);
        ResourceType type = resourceTypeOfTheBlock(name, ResourceSupertype.RAW_MATERIAL, block);
        processManagementService.startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), block);

        UI ui = openUi(name);
        OrdinaryDivisionTaskComponent taskView = openInMyTasks(ui, task);
        // With the slot still empty, clicking finish must open no confirmation window.
        button(taskView, I18nSupport.i18n_str("завершить")).click();
        assertTrue("no confirmation while the slot is empty", ui.getWindows().isEmpty());

        // Expects the process start to have created a slot for the block's bound type.
        DivisionResourceInstallations slot = processManagementService.getProcessInstanceResourceInstallations(task.getProcess(), block).get(0);
        ResourceInstallation lot = new ResourceInstallation();
        lot.setResourceType(type);
        lot.setSerialNumber(name + "-serial");
        lot.setInstallationDate(new Date());
        // Shelf life ends 86400000 ms, one day, from now, so the lot is in date.
        lot.setActualityDate(new Date(System.currentTimeMillis() + 86400000L));
        lot.setCurrentValue(10.0);
        DefaultService.getResourceManagementService().save(lot);
        ResourceTypeSelectorImpl selector = new ResourceTypeSelectorImpl(slot);
        // Shown in a window captioned with the test name, so the lot confirmation window can be
        // told apart from it below.
        ui.addWindow(new Window(name, selector));
        selector.selectResourceInstallation(lot);
        Window confirmLot = ui.getWindows().stream().filter(w -> !name.equals(w.getCaption())).findFirst().get();
        // Joins all label texts; they must include the lot's serial and its shelf-life date in the
        // application's date-time format.
        String lotText = find(confirmLot, Label.class).stream().map(Label::getValue).collect(Collectors.joining("\n"));
        assertTrue(lotText, lotText.contains(lot.getSerialNumber())
                && lotText.contains(DefaultService.getDateTimeFormatClass().format(lot.getActualityDate())));
        find(confirmLot, TextField.class).get(0).setValue("1");
        button(confirmLot, I18nSupport.i18n_str("подтвердить")).click();
        // Closes every window, so the confirmation opened by the next finish is the first window.
        ui.getWindows().forEach(ui::removeWindow);
        // The reloaded slot must now hold the picked lot.
        assertEquals(lot.getId(), processManagementService.getProcessInstanceResourceInstallations(task.getProcess(), block).get(0).getResourceInstallation().getId());
        button(taskView, I18nSupport.i18n_str("завершить")).click();
        button(ui.getWindows().iterator().next(), I18nSupport.i18n_str("да")).click();
        assertTrue(processManagementService.getDivisionTask(task.getId()).isComplete());
    }

    /** A scanned machine with a pending check, handed to a selector that is not shown (as a scan does), opens the check. */
    @Test
    public void scannedMachineWithAPendingCheckOpensTheCheck() throws Exception {
        String name = "pending-check-" + System.nanoTime();
        // An equipment type bound to no block is enough here, since no task is involved.
        ResourceInstallation machine = machine(resourceTypeOfTheBlock(name, ResourceSupertype.EQUIPMENT, null));
        ResourceTypeCalibrationSettings check = check(name, machine);
        CalibrationInformation pending = new CalibrationInformation();
        pending.setResourceInstallation(machine);
        pending.setResourceTypeCalibrationSettings(check);
        // Stores a check record that links the machine with its check, making the check pending
        // for that machine.
        DefaultService.getResourceManagementService().save(pending);

        UI ui = openUi(ADMIN);
        // The selector works on an empty slot and is never added to the UI; picking the machine
        // must still open a window captioned with the translated "проверка".
        new ResourceTypeSelectorImpl(new DivisionResourceInstallations()).selectResourceInstallation(machine);
        assertTrue(ui.getWindows().stream().anyMatch(w -> I18nSupport.i18n_str("проверка").equals(w.getCaption())));
    }

    /** Finishing a task that used two machines, only one with a post-use check: the cleaning window shows
     *  that check without the "more than one" warning, and the CHECK operation is that machine's. */
    @Test
    public void cleaningConfirmationRecordsTheCheckOfTheMachineThatHasIt() throws Exception {
        String name = "cleaning-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name + "-block", 1);
        List<ResourceInstallation> machines = new ArrayList<>();
        // Machine 0 ("plain") and machine 1 ("checked") each get their own type bound to the
        // block; only machine 1's type gets a check.
        for (String kind : new String[]{"plain", "checked"}) {
            machines.add(machine(resourceTypeOfTheBlock(name + "-" + kind, ResourceSupertype.EQUIPMENT, block)));
        }
        ResourceTypeCalibrationSettings check = check(name + "-check", machines.get(1));
        processManagementService.startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), block);
        // Fills each slot with the machine whose type is among its possible types; get() fails if
        // a slot accepts neither.
        for (DivisionResourceInstallations slot : processManagementService.getProcessInstanceResourceInstallations(task.getProcess(), block)) {
            slot.setResourceInstallation(machines.stream()
                    .filter(m -> slot.getDivisionResourceProperties().getPossibleTypes().contains(m.getResourceType())).findFirst().get());
            processManagementService.save(slot);
        }

        UI ui = openUi(name);
        button(openInMyTasks(ui, task), I18nSupport.i18n_str("завершить")).click();
        @SuppressWarnings("unchecked")
        List<Notification> shown = (List<Notification>) ReflectionTestUtils.getField(ui.getPage(), "notifications");
        // No shown notification may name the plain machine's type.
        assertTrue(shown == null || shown.stream().noneMatch(n -> n.getCaption().contains(machines.get(0).getResourceType().getName())));
        Window cleaning = ui.getWindows().iterator().next();
        String checks = find(cleaning, Label.class).stream().map(Label::getValue).collect(Collectors.joining("\n"));
        assertTrue(checks, checks.contains(check.getName()));
        // The description typed into the cleaning window must become the only CHECK operation
        // recorded on the checked machine.
        find(cleaning, TextField.class).get(0).setValue("wiped");
        button(cleaning, I18nSupport.i18n_str("подтвердить")).click();
        assertEquals(Collections.singletonList("wiped"), DefaultService.getResourceManagementService().getResourceOperations(machines.get(1))
                .stream().filter(o -> o.getResourceOperationType() == ResourceOperationType.CHECK)
                .map(ResourceOperation::getDescription).collect(Collectors.toList()));
    }

    /** On the mobile layout the top buttons stand in a column; locking the task still disables Завершить there. */
    @Test
    public void lockedTaskDisablesTheButtonsOfTheMobileLayout() throws Exception {
        String name = "mobile-lock-" + System.nanoTime();
        DivisionTask task = startOneBlockProcess(name, newMasterUser(name));
        OrdinaryDivisionTaskComponent taskView = openInMyTasks(openUi(name), task);
        // Switches the layout before locking, so the lock is checked on the buttons as they stand
        // after the switch.
        taskView.switchTopButtons();

        taskView.setEnabled(false);
        // Reads the private completeButton by reflection; disabling the whole view must leave it
        // disabled.
        assertFalse(((Button) ReflectionTestUtils.getField(taskView, "completeButton")).isEnabled());
    }

    /** Завершить, confirm with a reason: the process stops, and so does its Camunda instance. */
    @Test
    public void stopViewClosesTheSelectedProcess() throws Exception {
        String name = "stop-view-" + System.nanoTime();
        ProcessInstance processInstance = startOneBlockProcess(name, newMasterUser(name)).getProcess();

        UI ui = openUi(ADMIN);
        ProcessInstanceStopView view = new ProcessInstanceStopView();
        ui.setContent(view);
        Grid grid = find(view, Grid.class).get(0);
        // The process is selected in the grid before the stop button, which acts on the selection.
        grid.select(processInstance);
        button(view, "Завершить").click();
        Window confirm = ui.getWindows().iterator().next();
        assertEquals("Подтверждение закрытия", confirm.getCaption());
        find(confirm, TextArea.class).get(0).setValue("test reason");
        button(confirm, "Подтвердить").click();

        // Reloaded by id so the checks read the stored state.
        ProcessInstance stopped = processManagementService.getById(processInstance.getId());
        assertEquals(ProcessState.STOP, stopped.getState());
        assertNotNull(stopped.getStopDate());
        assertEquals("test reason", stopped.getCloseReason());
        assertEquals(ADMIN, stopped.getCloseUser().getNickName());
        // No engine instance may remain under the process's id.
        assertTrue(bpmnOdgProcessEngine.getInstances(processInstance.getId()).isEmpty());
        // The stopped process must also be gone from the view's grid.
        assertTrue(!grid.getContainerDataSource().containsId(processInstance));
    }

    /** The process list finds a process by its identifier. */
    @Test
    public void processListFindsTheProcessByIdentifier() throws Exception {
        String name = "process-list-" + System.nanoTime();
        ProcessInstance processInstance = startOneBlockProcess(name, newMasterUser(name)).getProcess();

        UI ui = openUi(ADMIN);
        AllProcessView view = new AllProcessView(applicationContext);
        ui.setContent(view);
        ProcessInstanceSearchComponent search = find(view, ProcessInstanceSearchComponent.class).get(0);
        // The name is unique to this test, so searching by it must give exactly one row.
        find(search, TextField.class).get(0).setValue(name);
        button(search, "Поиск").click();

        Grid grid = find(view, Grid.class).get(0);
        assertEquals(1, grid.getContainerDataSource().size());
        assertTrue(grid.getContainerDataSource().containsId(processInstance));
    }

    /** A From date of today at an afternoon time still finds a process started this morning. */
    @Test
    public void processListFromTodayAfternoonFindsAProcessStartedThisMorning() throws Exception {
        String name = "process-from-" + System.nanoTime();
        // Reloaded by id before its start date is changed and written back.
        ProcessInstance processInstance = processManagementService.getById(startOneBlockProcess(name, newMasterUser(name)).getProcess().getId());
        Calendar today = Calendar.getInstance();
        // Start set to today 09:00; seconds and milliseconds keep their current values.
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 0);
        processInstance.setStartDate(today.getTime());
        processManagementService.update(processInstance);

        UI ui = openUi(ADMIN);
        AllProcessView view = new AllProcessView(applicationContext);
        ui.setContent(view);
        ProcessInstanceSearchComponent search = find(view, ProcessInstanceSearchComponent.class).get(0);
        // The same calendar moved to 15:00 becomes the From date, so a From of today 15:00 must
        // still list a process started today at 09:00.
        today.set(Calendar.HOUR_OF_DAY, 15);
        // The From field is told apart from the other date fields by its id.
        find(search, DateField.class).stream().filter(field -> "dateFromDateFieldSearchComponentId".equals(field.getId()))
                .findFirst().get().setValue(today.getTime());
        find(search, TextField.class).get(0).setValue(name);
        button(search, "Поиск").click();

        assertTrue("the process started at 09:00 is not listed",
                find(view, Grid.class).stream().anyMatch(grid -> grid.getContainerDataSource().containsId(processInstance)));
    }

    /**
     * Fails with an AssertionError naming the missing caption instead of a bare
     * NoSuchElementException.
     */
    private static Button button(com.vaadin.ui.Component root, String caption) {
        return find(root, Button.class).stream().filter(button -> caption.equals(button.getCaption())).findFirst()
                .orElseThrow(() -> new AssertionError("No button " + caption));
    }
}
