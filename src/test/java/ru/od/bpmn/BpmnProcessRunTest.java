/*
 * Integration tests of the BPM bridge in the application context. Each test builds users, blocks
 * and templates with ProcessTestSupport helpers or local helpers, under names made unique with
 * nanoTime. It starts a process with startNewProcess and then waits for the expected task to open
 * for the expected user. Tasks are completed with the complete helper or the same two service
 * calls. The assertions read the process state and, through BpmnOdgProcessEngine, the Camunda
 * instances and variables. Assignment tests vary only the assignation property string of a block.
 */
package ru.od.bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.await;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.join;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newFieldUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.BpmTaskAssignmentProperties;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;

/**
 * The BPM bridge as the program wires it: a template is deployed to Camunda on start, its user tasks become
 * runnable division tasks of the block's role (or of the process creator), completing them moves the process on with
 * their values, the end event stops it.
 */
public class BpmnProcessRunTest extends ApplicationTestBase {

    /**
     * Gives the Camunda side of a process instance: its running instances and its variables.
     */
    @Autowired
    private BpmnOdgProcessEngine bpmnOdgProcessEngine;

    @Autowired
    private ProcessManagementService processManagementService;

    @Test
    public void twoBlocksInSequenceRunFromStartToStop() {
        String name = "bpmn-run-" + System.nanoTime();
        FieldUser user = newFieldUser(name);
        Division sampling = newDivision(name + "-sampling", 1);
        Division analysis = newDivision(name + "-analysis", 2);
        ProcessTemplate template = newTemplate(name, user, sampling, analysis);
        join(template, sampling, analysis);

        // The third argument is the creating master user; null here because the blocks go to the
        // template's field user.
        ProcessInstance processInstance = processManagementService.startNewProcess(template, name, null);

        assertEquals(ProcessState.RUN, processInstance.getState());
        // Starting the process must create exactly one Camunda instance for it.
        assertEquals(1, bpmnOdgProcessEngine.getInstances(processInstance.getId()).size());
        // the started process holds a task per block, the first one runnable as the start returns
        assertEquals(2, processInstance.getTasks().size());
        assertTrue(processInstance.getTasks().stream().anyMatch(t -> t.getDivision().getId().equals(sampling.getId()) && t.getCanBeRun()));
        DivisionTask first = awaitOpenTask(user, sampling);
        // Analysis is joined after sampling, so its task stays not runnable until sampling is
        // completed.
        assertFalse(processManagementService.findDivisionTaskByDivisionAndProcessInstance(analysis, processInstance).get(0).getCanBeRun());

        // Completing sampling moves the process on to the analysis task.
        complete(first);
        DivisionTask second = awaitOpenTask(user, analysis);
        assertEquals(processInstance.getId(), second.getProcess().getId());

        complete(second);
        // The lambda returns null until the reloaded instance is in STOP, so a result only comes
        // back once the end event has been reached.
        ProcessInstance stopped = await("process instance stopped", () -> {
            ProcessInstance reloaded = processManagementService.getById(processInstance.getId());
            return reloaded.getState() == ProcessState.STOP ? reloaded : null;
        });
        assertNotNull(stopped.getStopDate());
        // The Camunda instance has ended, so none is listed for the process.
        assertTrue(bpmnOdgProcessEngine.getInstances(processInstance.getId()).isEmpty());
    }

    @Test
    public void stoppingByHandEndsTheCamundaInstance() {
        String name = "bpmn-stop-" + System.nanoTime();
        FieldUser user = newFieldUser(name);
        Division block = newDivision(name + "-block", 1);
        ProcessTemplate template = newTemplate(name, user, block);
        ProcessInstance processInstance = processManagementService.startNewProcess(template, name, null);
        awaitOpenTask(user, block);

        // Stops the process by hand while its only task is still open.
        processManagementService.stopProcessInstance(processInstance);

        ProcessInstance stopped = processManagementService.getById(processInstance.getId());
        assertEquals(ProcessState.STOP, stopped.getState());
        assertNotNull(stopped.getStopDate());
        assertTrue(bpmnOdgProcessEngine.getInstances(processInstance.getId()).isEmpty());
        // Stopping must also withdraw the open task from the user.
        assertTrue(processManagementService.getUserOpenedDivisionTasks(user).isEmpty());
    }

    /** A saved block with the assignation that the block editor sets. */
    private static Division assignedDivision(String name, int number, String assignationProperty) {
        // Updates the block after setting the property, so the assignation is stored and not only
        // held in memory.
        Division block = newDivision(name, number);
        block.setAssignationProperty(assignationProperty);
        DefaultService.getDivisionManagementService().updateDivision(block);
        return block;
    }

    /** A saved template of the blocks, with no default roles. */
    private ProcessTemplate templateOf(String name, Division... blocks) {
        // Unlike newTemplate, no user is attached, so tasks can only be assigned through the
        // block's assignation property.
        ProcessTemplate template = new ProcessTemplate();
        template.setName(name);
        template.getDivisions().addAll(Arrays.asList(blocks));
        processManagementService.saveProcessTemplate(template);
        return template;
    }

    /** A block assigned to the process creator ("$creator" in the block editor): its task goes to the creator. */
    @Test
    public void creatorBlockGoesToTheProcessCreator() {
        String name = "bpmn-creator-" + System.nanoTime();
        MasterUser creator = newMasterUser(name);
        Division block = assignedDivision(name + "-block", 1, "$creator");

        // The creator is passed as the third argument, and the $creator rule resolves against it.
        processManagementService.startNewProcess(templateOf(name, block), name, creator);

        awaitOpenTask(creator.getAccessedUser(), block);
    }

    /**
     * Blocks assigned to the creator's boss ("$creator_boss") and as another block ("$same_&lt;id&gt;"): the first task
     * goes to the user who controls the creator, the second to the one who completed the first.
     */
    @Test
    public void bossAndSameAsBlocksGoToTheirUsers() {
        String name = "bpmn-boss-" + System.nanoTime();
        MasterUser creator = newMasterUser(name);
        MasterUser boss = newMasterUser(name + "-boss");
        // The boss is saved after gaining the creator among its controllable users, so
        // $creator_boss can resolve to it.
        boss.getControllableUsers().add(creator.getAccessedUser());
        DefaultService.getMasterUserManagementService().save(boss);
        Division first = assignedDivision(name + "-first", 1, "$creator_boss");
        // The $same_ rule names the first block by id, so the second task follows whoever
        // completed the first.
        Division second = assignedDivision(name + "-second", 2, "$same_" + first.getId());
        ProcessTemplate template = templateOf(name, first, second);
        join(template, first, second);
        processManagementService.startNewProcess(template, name, creator);

        DivisionTask task = awaitOpenTask(boss.getAccessedUser(), first);
        // Reloaded before completion, and completed with the boss as the completing user; the save
        // makes the completion take effect. With the boss as completer, $same_ sends the second
        // task to the boss too.
        DivisionTask reloaded = processManagementService.getDivisionTask(task.getId());
        processManagementService.completeDivisionTaskWithOutPersist(reloaded, boss);
        processManagementService.saveDivisionTask(reloaded);

        awaitOpenTask(boss.getAccessedUser(), second);
    }

    /** A block assigned to a role ("на.роль" in the block editor): its task goes to the users of that role. */
    @Test
    public void roleBlockGoesToTheUsersOfTheRole() {
        String name = "bpmn-role-" + System.nanoTime();
        MasterUserRole role = new MasterUserRole();
        role.setName(name);
        DefaultService.getMasterUserManagementService().save(role);
        MasterUser member = newMasterUser(name);
        member.setRole(role);
        DefaultService.getMasterUserManagementService().save(member);
        BpmTaskAssignmentProperties properties = new BpmTaskAssignmentProperties();
        // The role name is the user list in the assignment properties, whose string form is
        // appended to the property.
        properties.getValueToUsersMap().put("", Collections.singletonList(name));
        Division block = assignedDivision(name + "-block", 1, "$parameter_based_role_assignation" + properties.createString());

        // No creator is given, so the task can only reach the member through the role.
        processManagementService.startNewProcess(templateOf(name, block), name, null);

        awaitOpenTask(member.getAccessedUser(), block);
    }

    /** The value of a TEXT point, stored as the task's editor stores it, reaches Camunda as its process variable. */
    @Test
    public void textResultIsPassedToTheProcessAsText() {
        String name = "bpmn-text-" + System.nanoTime();
        FieldUser user = newFieldUser(name);
        Division first = newDivision(name + "-first", 1);
        Point point = new Point(1, 0, "conclusion");
        point.setPointType(PointType.TEXT);
        first.addPoint(point);
        DefaultService.getPointManagementService().savePoint(point);
        DefaultService.getDivisionManagementService().updateDivision(first);
        Division second = newDivision(name + "-second", 2);
        ProcessTemplate template = newTemplate(name, user, first, second);
        join(template, first, second);
        ProcessInstance processInstance = processManagementService.startNewProcess(template, name, null);
        DivisionTask task = awaitOpenTask(user, first);
        // Built as the task's editor stores a TEXT value: the point as parent and the text as the
        // selected free parameter.
        DesktopSweepPointV2 result = new DesktopSweepPointV2();
        result.setParentPoint(point);
        result.setSelectedFreeParameter("conforms");
        // Stores the value for this task before completion, so that completing the task hands it
        // to the process.
        new DatabaseExecutorInterface(task).save(result);

        complete(task);

        awaitOpenTask(user, second);
        // The variable name is parameter_<point id>, the same form the gateway conditions of a
        // BPMN template use.
        assertEquals("conforms", bpmnOdgProcessEngine.getParameters(processInstance).get("parameter_" + point.getId()));
    }

    /** As FinishDivisionTaskWindow does on "да". */
    private void complete(DivisionTask divisionTask) {
        // Reloads the task, completes it with no user, then saves it; without the save, the
        // completion is not persisted.
        DivisionTask reloaded = processManagementService.getDivisionTask(divisionTask.getId());
        processManagementService.completeDivisionTaskWithOutPersist(reloaded, null);
        processManagementService.saveDivisionTask(reloaded);
    }
}
