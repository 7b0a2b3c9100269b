/*
 * Creates a BPMN sandbox for the given trial properties.
 */
package ru.od.assist.process_tester.interfaces;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;

public interface BpmnSandboxGeneratorInterface {

    BpmnSandboxInterface getSandboxInterface(ProcessTemplateTrialProperties properties);
}
