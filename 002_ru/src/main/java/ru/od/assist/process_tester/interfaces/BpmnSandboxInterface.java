/*
 * Declares a sandbox that receives a process template, trial properties and a stream for logs. It
 * is started with a list of process instances and can be stopped.
 */
package ru.od.assist.process_tester.interfaces;

import java.io.OutputStream;
import java.util.List;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public interface BpmnSandboxInterface {


    void setProcessTemplate(ProcessTemplate processTemplate);

    void setProperties(ProcessTemplateTrialProperties properties);

    void setOutputStreamForLogs(OutputStream outputStream);

    void start(List<ProcessInstance> processInstances);

    void stop();
}
