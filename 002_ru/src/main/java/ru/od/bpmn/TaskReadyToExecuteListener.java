package ru.od.bpmn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.camunda.bpm.engine.delegate.DelegateTask;
import org.camunda.bpm.engine.delegate.TaskListener;
import org.camunda.bpm.engine.impl.cfg.TransactionState;
import org.camunda.bpm.engine.impl.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task listener for BPMN files that declare it on the "create" event of a user task
 * ({@code <camunda:taskListener event="create" class="ru.od.bpmn.TaskReadyToExecuteListener"/>}): the new
 * task is handed to {@link BpmnOdgProcessEngine#processNewTask} once the engine's transaction is done.
 */
public class TaskReadyToExecuteListener implements TaskListener {

    private static final Logger logger = LoggerFactory.getLogger(TaskReadyToExecuteListener.class);
    /**
     * Two worker threads shared by every listener instance; further tasks wait in the pool's
     * queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(2);

    @Override
    public void notify(DelegateTask delegateTask) {
        logger.debug("Task {} ready to execute", delegateTask.getTaskDefinitionKey());
        // Deferred to COMMITTED so the handler only ever sees a task that is stored; if the
        // transaction rolls back, the task is never handed on. The work runs on the pool, off the
        // engine's thread.
        Context.getCommandContext().getTransactionContext().addTransactionListener(TransactionState.COMMITTED, commandContext -> executorService.submit(() -> {
            try {
                // The engine's task object implements both DelegateTask and Task, which is why
                // this cast holds.
                BpmnOdgProcessEngine.getInstance().processNewTask((org.camunda.bpm.engine.task.Task) delegateTask);
            } catch (Exception ex) {
                // Failures are only logged, since the engine's transaction has already committed
                // and cannot be undone.
                logger.error("Unable to handle task {}", delegateTask.getId(), ex);
            }
        }));
    }
}
