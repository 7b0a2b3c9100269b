/*
 * Reads a BPMN file edited by hand and patches it in memory, so that every block of the template
 * has a user task with the block's id, then returns the result as XML; the file on disk is not
 * written. Each absent block is placed before the first end event, and when the file has a diagram
 * plane its shape is drawn in a row below everything else. absentDivisions holds the blocks added
 * by the last call.
 */
package ru.od.bpmn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Brings an edited BPMN file of a template up to date with the template's blocks: a block that has no
 * user task "division_&lt;id&gt;" in the file gets one, put in the flow just before its end event (drawn below
 * the diagram, for the author to move), and the user tasks of the blocks take the blocks' current names.
 * Everything else in the file stays as its author left it.
 */
public class BpmnChecker {

    private static final Logger logger = LoggerFactory.getLogger(BpmnChecker.class);

    /**
     * Size of the shapes drawn for added tasks and the space between and above them, in diagram
     * units.
     */
    private static final double TASK_WIDTH = 100;
    private static final double TASK_HEIGHT = 80;
    private static final double GAP = 40;

    private final String bpmPath;
    private final List<Division> divisions;
    private final ProcessTemplate processTemplate;
    /**
     * Cleared and refilled on each call to getBpmnWithAbsentDivisions.
     */
    private final List<Division> absentDivisions = new ArrayList<>();

    public BpmnChecker(String bpmPath, ArrayList<Division> divisions, ProcessTemplate processTemplate) {
        this.bpmPath = bpmPath;
        this.divisions = divisions;
        this.processTemplate = processTemplate;
    }

    /**
     * @return the BPMN XML of the file with the absent blocks added (the file's own text when it can't be
     * read as BPMN)
     */
    public String getBpmnWithAbsentDivisions() {
        BpmnModelInstance model;
        try {
            // Any failure to read or parse the file falls back to the file's raw text, so the
            // caller gets the author's file unchanged.
            model = Bpmn.readModelFromFile(new File(bpmPath));
        } catch (Exception ex) {
            logger.error("BPMN file {} of template {} can't be read", bpmPath, processTemplate.getId(), ex);
            return readFileText();
        }
        Collection<Process> processes = model.getModelElementsByType(Process.class);
        // The first executable process is patched; a file with no executable process uses its
        // first process.
        Process process = processes.stream().filter(Process::isExecutable).findFirst()
                .orElse(processes.stream().findFirst().orElse(null));
        if (process == null) {
            logger.error("BPMN file {} of template {} has no process", bpmPath, processTemplate.getId());
            return readFileText();
        }
        BpmnPlane plane = model.getModelElementsByType(BpmnPlane.class).stream().findFirst().orElse(null);
        // New shapes start at the left margin, one gap below the lowest edge of the diagram. E.g.
        // with the lowest shape ending at y=300, added tasks sit at y=340 and x=40, 180, 320 and
        // so on.
        double x = GAP;
        double y = lowestEdge(model) + GAP;

        absentDivisions.clear();
        for (Division division : divisions) {
            if (division == null) {
                continue;
            }
            String elementId = BpmnOdgProcessEngine.elementIdOf(division);
            ModelElementInstance element = model.getModelElementById(elementId);
            // Any element with this id counts as present, even one that is not a user task; its
            // name is then left unchanged.
            if (element == null) {
                UserTask userTask = model.newInstance(UserTask.class);
                userTask.setId(elementId);
                userTask.setName(division.getName());
                process.addChildElement(userTask);
                // Only the first end event is used; other end events keep their flows.
                EndEvent end = process.getChildElementsByType(EndEvent.class).stream().findFirst().orElse(null);
                if (end != null) {
                    // Iterates over a copy, as the incoming collection is changed in the loop.
                    // Every flow into the end is moved onto the new task, and a new flow leads
                    // from it to the end, so A→end becomes A→division_7→end; a second absent block
                    // then goes in after it: A→division_7→division_8→end.
                    for (SequenceFlow incoming : new ArrayList<>(end.getIncoming())) {
                        end.getIncoming().remove(incoming);
                        incoming.setTarget(userTask);
                        userTask.getIncoming().add(incoming);
                    }
                    // The flow id is the task id, "_to_" and the end id, e.g. division_7_to_end.
                    SequenceFlow toEnd = model.newInstance(SequenceFlow.class);
                    toEnd.setId(elementId + "_to_" + end.getId());
                    process.addChildElement(toEnd);
                    toEnd.setSource(userTask);
                    toEnd.setTarget(end);
                    userTask.getOutgoing().add(toEnd);
                    end.getIncoming().add(toEnd);
                }
                // Without a diagram plane, only the process gets the task; the new flows never get
                // an edge drawn either way.
                if (plane != null) {
                    BpmnShape shape = model.newInstance(BpmnShape.class);
                    shape.setId(elementId + "_di");
                    shape.setBpmnElement(userTask);
                    Bounds bounds = model.newInstance(Bounds.class);
                    bounds.setX(x);
                    bounds.setY(y);
                    bounds.setWidth(TASK_WIDTH);
                    bounds.setHeight(TASK_HEIGHT);
                    shape.setBounds(bounds);
                    plane.addChildElement(shape);
                    // Each further added task is drawn one width plus a gap to the right of the
                    // last one.
                    x += TASK_WIDTH + GAP;
                }
                absentDivisions.add(division);
            } else if (element instanceof UserTask && division.getName() != null
                    && !division.getName().equals(((UserTask) element).getName())) {
                ((UserTask) element).setName(division.getName());
            }
        }
        if (!absentDivisions.isEmpty()) {
            logger.info("Blocks added to BPMN of template {}: {}", processTemplate.getId(),
                    absentDivisions.stream().map(Division::getId).collect(java.util.stream.Collectors.toList()));
        }
        // Throws when the patched model is invalid; unlike a read failure, this is not caught
        // here.
        Bpmn.validateModel(model);
        return Bpmn.convertToString(model);
    }

    /**
     * Bottom edge of all bounds in the diagram, or 0 for a file with none; bounds missing y or
     * height are ignored.
     */
    private static double lowestEdge(BpmnModelInstance model) {
        double lowest = 0;
        for (Bounds bounds : model.getModelElementsByType(Bounds.class)) {
            if (bounds.getY() != null && bounds.getHeight() != null) {
                lowest = Math.max(lowest, bounds.getY() + bounds.getHeight());
            }
        }
        return lowest;
    }

    private String readFileText() {
        try {
            return new String(Files.readAllBytes(Paths.get(bpmPath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read BPMN file " + bpmPath, e);
        }
    }
}
