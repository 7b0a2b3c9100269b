package ru.od.bpmn.task;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/**
 * A piece of work the program runs for a process instance: as a BPMN service task (the instance is the
 * business key of the execution) or by hand for an instance chosen by an administrator (no execution).
 */
public abstract class OdgExternalTask implements JavaDelegate {

    private ProcessInstance processInstance;

    /**
     * The name shown to administrators.
     */
    public abstract String getName();

    /**
     * Does the task's work for {@link #getProcessInstance()}.
     *
     * @param execution the BPMN execution, or null when the task is run by hand
     */
    public abstract void odgExecutionRoutine(DelegateExecution execution) throws Exception;

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        // The business key must be the process instance id written as a decimal number. A missing
        // or non-numeric key throws NumberFormatException and fails the service task.
        processInstance = DefaultService.getProcessManagementService().getById(Long.parseLong(execution.getProcessBusinessKey()));
        odgExecutionRoutine(execution);
    }

    /**
     * Null until execute or setProcessInstance has run.
     */
    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }
}
