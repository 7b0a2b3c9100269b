/*
 * Runs a list of process instances in a detached BPMN engine. start creates the engine for the
 * list and runs it, and stop halts it.
 */
package ru.selreria.odgassist.v3;

import java.io.OutputStream;
import java.util.List;

import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.od.assist.process_tester.interfaces.BpmnSandboxInterface;
import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;

public class SimpleBpmnSandbox implements BpmnSandboxInterface {

    private BpmnOdgProcessEngine bpmnOdgProcessEngine;

    /**
     * The template, the properties and the log stream are all accepted and ignored.
     */
    @Override
    public void setProcessTemplate(ProcessTemplate processTemplate){}

    @Override
    public void setProperties(ProcessTemplateTrialProperties processTemplateTrialProperties){}

    @Override
    public void setOutputStreamForLogs(OutputStream outputStream) {}

    @Override
    public void start(List<ProcessInstance> processInstanceList) {
        this.bpmnOdgProcessEngine = BpmnOdgProcessEngine.getDetachedInstance(processInstanceList);
        bpmnOdgProcessEngine.run();
    }

    /**
     * start must run before stop, because the engine field is set only there. An interruption
     * while stopping is printed and swallowed.
     */
    @Override
    public void stop() {
        try {
            this.bpmnOdgProcessEngine.stop();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
