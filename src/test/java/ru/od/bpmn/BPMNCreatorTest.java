/*
 * Unit test of BPMNCreator on in-memory objects, with no application context. It builds a template
 * of two unsaved divisions joined so that analysis must follow sampling, and generates the XML. It
 * then parses and validates the XML with the Camunda model API and walks from the single start
 * event along single outgoing flows. The path must be start, division_11, division_12, end.
 */
package ru.od.bpmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.junit.Test;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionJoint;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public class BPMNCreatorTest {

    @Test
    public void twoBlocksInSequenceGiveTwoUserTasksInOrder() {
        // The ids 11 and 12 show up in the user task ids division_11 and division_12; the numbers
        // 1 and 2 are the division numbers.
        Division sampling = division(11L, "Sampling", 1);
        Division analysis = division(12L, "Analysis", 2);

        ProcessTemplate template = new ProcessTemplate();
        // Template id 5 must give the process id odg_process_template_5.
        template.setId(5L);
        template.setName("Two blocks");
        template.getDivisions().add(sampling);
        template.getDivisions().add(analysis);
        // The joint makes the analysis task wait for sampling; this is what puts sampling first in
        // the generated flow.
        DivisionJoint joint = new DivisionJoint();
        joint.setTask(analysis);
        joint.getShouldBeCompletedBefore().add(sampling);
        template.getProcessJoints().add(joint);

        ProcessInstance processInstance = new ProcessInstance();
        processInstance.setTemplate(template);

        // The creator gets a copy of the template's divisions and the instance that refers to the
        // template.
        BPMNCreator creator = new BPMNCreator(new ArrayList<>(template.getDivisions()), processInstance);
        creator.create();
        String xml = creator.getResult();
        assertNotNull(xml);

        BpmnModelInstance model = Bpmn.readModelFromStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // validateModel throws on XML that breaks the BPMN schema, which fails the test before the
        // structural checks run.
        Bpmn.validateModel(model);

        Process process = model.getModelElementsByType(Process.class).iterator().next();
        assertEquals("odg_process_template_5", process.getId());
        assertTrue(process.isExecutable());
        assertEquals(2, model.getModelElementsByType(UserTask.class).size());

        Collection<StartEvent> starts = model.getModelElementsByType(StartEvent.class);
        assertEquals(1, starts.size());
        // single checks each step for exactly one outgoing flow, so any extra or parallel branch
        // would fail here.
        FlowNode first = single(starts.iterator().next());
        assertEquals("division_11", first.getId());
        assertEquals("Sampling", first.getName());
        FlowNode second = single(first);
        assertEquals("division_12", second.getId());
        assertEquals("Analysis", second.getName());
        FlowNode end = single(second);
        assertTrue(end instanceof EndEvent);
        // The end event must close the path with no outgoing flow.
        assertTrue(end.getOutgoing().isEmpty());
    }

    /**
     * Asserts that the node has one outgoing flow, naming the node in the failure message, and
     * returns that flow's target.
     */
    private static FlowNode single(FlowNode node) {
        assertEquals("outgoing flows of " + node.getId(), 1, node.getOutgoing().size());
        return node.getOutgoing().iterator().next().getTarget();
    }

    /**
     * Builds an unsaved division whose id is set by hand, because nothing here persists it.
     */
    private static Division division(Long id, String name, int number) {
        Division division = new Division();
        division.setId(id);
        division.setName(name);
        division.setDivisionNumber(number);
        return division;
    }
}
