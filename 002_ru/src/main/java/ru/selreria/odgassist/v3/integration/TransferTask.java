/*
 * Request body for the transfer endpoint: a process template id sent as a string, the tag that
 * selects one task of that template, and the parameter values to store as that task's results.
 */
package ru.selreria.odgassist.v3.integration;

public class TransferTask {
    /**
     * Parsed with Long.parseLong by the controller, so it must hold digits only.
     */
    private String processTemplate;

    private String taskTag;

    private TransferTaskParameters taskParams;

    public String getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(String processTemplate) {
        this.processTemplate = processTemplate;
    }

    public String getTaskTag() {
        return taskTag;
    }

    public void setTaskTag(String taskTag) {
        this.taskTag = taskTag;
    }

    public TransferTaskParameters getTaskParams() {
        return taskParams;
    }

    public void setTaskParams(TransferTaskParameters taskParams) {
        this.taskParams = taskParams;
    }
}
