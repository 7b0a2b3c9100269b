/*
 * Compares division tasks for sorting, using distances read from the template's BPMN model.
 * initializeSelf must run before sorting. It walks breadth-first from every start event along
 * outgoing sequence flows and records each reached element's step count in stepsFromStart. compare
 * then looks that count up by the element id of each task's block. Ties are broken by BPMN start
 * date, with undated tasks last, and finally by task id.
 */
package ru.selreria.odgassist.processHandling;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.StartEvent;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Orders the tasks of a process instance as their blocks come in the template's BPMN: by the number of
 * steps from the start event to the block's user task (blocks the BPMN lacks, or all blocks when the
 * template has no BPMN file, by their block number), then by start time.
 */
public class BpmnDivisionTaskSorter implements Comparator<DivisionTask> {

    private final ProcessTemplate processTemplate;
    private final ProcessInstance processInstance;
    /**
     * Maps an element id to the fewest sequence flows from any start event; while empty, every
     * block ranks by its block number.
     */
    private final Map<String, Integer> stepsFromStart = new HashMap<>();

    public BpmnDivisionTaskSorter(ProcessTemplate processTemplate, ProcessInstance processInstance) {
        this.processTemplate = processTemplate;
        this.processInstance = processInstance;
    }

    /**
     * Reads the template's BPMN and measures every element's distance from the start events.
     */
    public void initializeSelf() {
        stepsFromStart.clear();
        // The template given to the constructor comes before the instance's own template.
        ProcessTemplate template = processTemplate != null ? processTemplate
                : processInstance == null ? null : processInstance.getTemplate();
        if (template == null || template.getBpmPath() == null || !new File(template.getBpmPath()).isFile()) {
            return;
        }
        BpmnModelInstance model = Bpmn.readModelFromFile(new File(template.getBpmPath()));
        Deque<FlowNode> queue = new ArrayDeque<>();
        for (StartEvent startEvent : model.getModelElementsByType(StartEvent.class)) {
            stepsFromStart.put(startEvent.getId(), 0);
            queue.add(startEvent);
        }
        // Breadth-first order reaches each element first by a shortest path, and the visited check
        // ignores longer paths and stops loops. Example: with start→A→B and start→B, element B
        // gets 1 step.
        while (!queue.isEmpty()) {
            FlowNode node = queue.poll();
            int steps = stepsFromStart.get(node.getId());
            for (SequenceFlow flow : node.getOutgoing()) {
                FlowNode target = flow.getTarget();
                if (target != null && !stepsFromStart.containsKey(target.getId())) {
                    stepsFromStart.put(target.getId(), steps + 1);
                    queue.add(target);
                }
            }
        }
    }

    @Override
    public int compare(DivisionTask first, DivisionTask second) {
        int byPosition = Long.compare(position(first.getDivision()), position(second.getDivision()));
        if (byPosition != 0) {
            return byPosition;
        }
        int byStart = compareDates(first.getBpmnStartDate(), second.getBpmnStartDate());
        if (byStart != 0) {
            return byStart;
        }
        return Long.compare(first.getId(), second.getId());
    }

    /**
     * Blocks found in the BPMN rank by step count. Any other block comes after them by block
     * number, because Integer.MAX_VALUE plus that number exceeds every step count. A task without
     * a block comes last.
     */
    private long position(Division division) {
        if (division == null) {
            return Long.MAX_VALUE;
        }
        Integer steps = stepsFromStart.get(BpmnOdgProcessEngine.elementIdOf(division));
        if (steps != null) {
            return steps;
        }
        return (long) Integer.MAX_VALUE + division.getDivisionNumber();
    }

    private static int compareDates(Date first, Date second) {
        // A missing date sorts after every present date.
        if (first == null) {
            return second == null ? 0 : 1;
        }
        return second == null ? -1 : first.compareTo(second);
    }
}
