package ru.od.bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.await;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.join;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newFieldUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;

/**
 * The BPM bridge as the program wires it: a template is deployed to Camunda on start, its user tasks become
 * runnable division tasks of the block's role, completing them moves the process on, the end event stops it.
 */
public class BpmnProcessRunTest extends ApplicationTestBase {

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

        ProcessInstance processInstance = processManagementService.startNewProcess(template, name, null);

        assertEquals(ProcessState.RUN, processInstance.getState());
        assertEquals(1, bpmnOdgProcessEngine.getInstances(processInstance.getId()).size());
        DivisionTask first = awaitOpenTask(user, sampling);
        assertTrue(processManagementService.findDivisionTaskByDivisionAndProcessInstance(analysis, processInstance).isEmpty());

        complete(first);
        DivisionTask second = awaitOpenTask(user, analysis);
        assertEquals(processInstance.getId(), second.getProcess().getId());

        complete(second);
        ProcessInstance stopped = await("process instance stopped", () -> {
            ProcessInstance reloaded = processManagementService.getById(processInstance.getId());
            return reloaded.getState() == ProcessState.STOP ? reloaded : null;
        });
        assertNotNull(stopped.getStopDate());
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

        processManagementService.stopProcessInstance(processInstance);

        ProcessInstance stopped = processManagementService.getById(processInstance.getId());
        assertEquals(ProcessState.STOP, stopped.getState());
        assertNotNull(stopped.getStopDate());
        assertTrue(bpmnOdgProcessEngine.getInstances(processInstance.getId()).isEmpty());
        assertTrue(processManagementService.getUserOpenedDivisionTasks(user).isEmpty());
    }

    /** As FinishDivisionTaskWindow does on "да". */
    private void complete(DivisionTask divisionTask) {
        DivisionTask reloaded = processManagementService.getDivisionTask(divisionTask.getId());
        processManagementService.completeDivisionTaskWithOutPersist(reloaded, null);
        processManagementService.saveDivisionTask(reloaded);
    }
}
