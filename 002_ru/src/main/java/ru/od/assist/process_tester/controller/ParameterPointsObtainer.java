/*
 * Collects the points referenced by parameter ids in a BPMN model given as XML text. run() parses
 * the model and scans sequence flow condition expressions and user task documentation for
 * parameter_<digits> tokens. Both scans gather ids into one shared set, and each id is then looked
 * up through PointManagementService. The call order is required: readSequenceFlowPoints creates
 * idSet, which processUserTask and convertIdToPoints then use.
 */
package ru.od.assist.process_tester.controller;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.ConditionExpression;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.UserTask;
import org.camunda.bpm.model.xml.instance.ModelElementInstance;
import org.camunda.bpm.model.xml.type.ModelElementType;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.service.PointManagementService;

public class ParameterPointsObtainer {
    private final String bpmnFile;
    private final PointManagementService pointManagementService;

    /**
     * Filled by run() and returned by getParametrizedPoints(); it stays empty when no BPMN text is
     * given.
     */
    private List<Point> parametrizedPoints = new ArrayList<>();
    private BpmnModelInstance bpmnModelInstance;
    /**
     * Used on condition expressions, e.g. "${parameter_42 > 5}" yields id 42.
     */
    private final Pattern pattern = Pattern.compile("parameter_\\d*");
    private final Pattern digits = Pattern.compile("\\d+");

    /**
     * Same token but preceded by a double quote, for documentation text such as "parameter_7".
     */
    private final Pattern taskPattern = Pattern.compile("\"parameter_\\d*");
    /**
     * A set, so an id mentioned in several flows or tasks is looked up only once.
     */
    private Set<Long> idSet;

    public ParameterPointsObtainer(String bpmnFile, PointManagementService pointManagementService) {
        this.bpmnFile = bpmnFile;
        this.pointManagementService = pointManagementService;
    }


    public void run() {
        // Null input skips every step and leaves the result list empty.
        if (bpmnFile == null) return;
        readModel();
        readSequenceFlowPoints();
        readUserTaskPoint();
        convertIdToPoints();
    }

    private void readUserTaskPoint() {
        bpmnModelInstance.getModelElementsByType(bpmnModelInstance.getModel().getType(UserTask.class)).forEach(this::processUserTask);
    }

    private void processUserTask(ModelElementInstance userT) {
        UserTask userTask = (UserTask) userT;
        userTask.getDocumentations().forEach(documentation -> {
            String textContent = documentation.getTextContent();
            Matcher matcher = taskPattern.matcher(textContent);
            while (matcher.find()) {
                String value = matcher.group();
                // In documentation the id must follow a double quote. Every match in the
                // documentation element is used.
                if (digits.matcher(value).find()) idSet.add(Long.valueOf(value.replace("\"parameter_", "")));
            }
        });
    }

    private void convertIdToPoints() {
        // One lookup per distinct id, in HashSet iteration order, so the list order does not
        // follow the model order.
        idSet.forEach(id -> parametrizedPoints.add(pointManagementService.getPointById(id)));
    }

    private void readSequenceFlowPoints() {
        ModelElementType type = bpmnModelInstance.getModel().getType(SequenceFlow.class);
        idSet = new HashSet<>();
        bpmnModelInstance.getModelElementsByType(type).forEach(sequenceFlow -> {
            processSequenceFlow(sequenceFlow);
        });
    }

    private void processSequenceFlow(ModelElementInstance sequence) {
        SequenceFlow sequenceFlow = (SequenceFlow) sequence;
        ConditionExpression conditionExpression = sequenceFlow.getConditionExpression();
        if (conditionExpression == null) return;
        Matcher matcher = pattern.matcher(conditionExpression.getTextContent());
        // The pattern also matches "parameter_" with no digits. The digit check stops Long.valueOf
        // from failing on an empty string. Every match in the condition counts.
        while (matcher.find()) {
            Matcher digitsMatcher = digits.matcher(matcher.group());
            if (digitsMatcher.find()) {
                // Long.valueOf drops leading zeros, so parameter_007 gives 7. A digit run beyond
                // the long range throws NumberFormatException, which is not caught here.
                Long id = Long.valueOf(matcher.group().replace("parameter_", ""));
                idSet.add(id);
            }
        }
    }

    private void readModel() {
        // The string is turned into bytes with the platform default charset before parsing.
        bpmnModelInstance = Bpmn.readModelFromStream(new ByteArrayInputStream(bpmnFile.getBytes()));
    }

    public List<Point> getParametrizedPoints() {
        return parametrizedPoints;
    }
}
