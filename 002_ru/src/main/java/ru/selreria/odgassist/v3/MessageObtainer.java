/*
 * Spring Integration endpoint that receives task, inventory and process messages from named
 * channels. It either fans them out to registered TaskChangeListeners or forwards them to the BPMN
 * process engine. Listeners are held only through weak references, so a listener that nothing else
 * references can be collected and is then skipped. Completed-task messages are handed to the
 * engine on a five-thread pool that retries failures with a freshly loaded task.
 * delegateDivisionTask builds an affected_users header and sends the task to
 * taskNotCompleteChannel, whose messages receiveNonCompleteInformation then delivers to the
 * listeners.
 */
package ru.selreria.odgassist.v3;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jetty.util.ConcurrentHashSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.integration.annotation.MessageEndpoint;
import org.springframework.integration.annotation.ServiceActivator;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.messaging.support.MessageBuilder;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

@MessageEndpoint
public class MessageObtainer {

    private final ApplicationContext applicationContext;

    private final BpmnOdgProcessEngine bpmnOdgProcessEngine;

    private final MessageChannel taskActivatedChannel;
    private final MessageChannel taskNotCompleteChannel;


    /**
     * WeakReference compares by identity, so adding the same listener twice creates two entries
     * and it is notified twice; removeListener removes every matching entry.
     */
    private ConcurrentHashSet<WeakReference<TaskChangeListener>> taskChangeListenerWeakSet = new ConcurrentHashSet<>();
    private final static Logger logger = LoggerFactory.getLogger(MessageObtainer.class);


    /**
     * Both channels are resolved by bean name at construction, so those beans must exist or
     * getBean throws and the endpoint is not created.
     */
    @Autowired
    public MessageObtainer(ApplicationContext applicationContext,BpmnOdgProcessEngine bpmnOdgProcessEngine) {
        this.applicationContext = applicationContext;
        this.taskActivatedChannel = applicationContext.getBean("taskActivatedChannel", MessageChannel.class);
        this.taskNotCompleteChannel = applicationContext.getBean("taskNotCompleteChannel", MessageChannel.class);
        this.bpmnOdgProcessEngine=bpmnOdgProcessEngine;
    }


    @ServiceActivator(inputChannel = "taskNotCompleteChannel")
    public void receiveNonCompleteInformation(DivisionTask payload, @Headers Map<String, Object> headerMap) {
        logger.debug("Obtain message set no complete with payload");
        // Each listener call is wrapped in its own try, so one failing listener does not stop the
        // others. String.valueOf turns a missing affected_users header into the text "null".
        taskChangeListenerWeakSet.forEach(taskChangeListener -> {
            try {
                TaskChangeListener listener = taskChangeListener.get();
                if (listener != null) {
                    listener.change(payload, String.valueOf(headerMap.get("affected_users")));
                }
            } catch (Exception e) {
                logger.error("Error during message send", e);
            }
        });
    }


    @ServiceActivator(inputChannel = "taskActivatedChannel")
    public void receiveEnableToRunInformation(DivisionTask payload, @Headers Map<String, Object> headerMap) {
        logger.debug("Obtain message set enable to run with payload");
        // The task-start notification is sent only for tasks that were not declined; listeners are
        // notified either way.
        if (!payload.getBeenDeclined()) {
            DefaultService.getNotificationService().taskStart(payload);
        }
        // There is no per-listener try here, so an exception thrown by one listener ends the loop
        // for the remaining listeners and propagates to the caller.
        taskChangeListenerWeakSet.stream().map(WeakReference::get).filter(Objects::nonNull).forEach(taskChangeListener -> taskChangeListener.change(payload, String.valueOf(headerMap.get("affected_users"))));
    }

    @ServiceActivator(inputChannel = "taskNeedYourConfirmationChannel")
    public void receiveNeedConfirmation(DivisionTask payload, @Headers Map<String, Object> headerMap) {
        logger.debug("Obtain message set enable to run with payload");
        // Listeners receive needSecondCheck instead of change, with the same affected_users
        // string.
        taskChangeListenerWeakSet.stream().map(WeakReference::get).filter(Objects::nonNull).forEach(taskChangeListener -> taskChangeListener.needSecondCheck(payload, String.valueOf(headerMap.get("affected_users"))));
    }

    @ServiceActivator(inputChannel = "newProcessInstanceChannel")
    public void receivenewProcessInstanceChannel(ProcessInstance payload, @Headers Map<String, Object> headerMap) {
        logger.debug("newProcessInstanceChannel");
        bpmnOdgProcessEngine.startProcessInstance(payload);
    }

    @ServiceActivator(inputChannel = "odgtaskCompleteChannel")
    public void receiveodgtaskCompleteChannel(DivisionTask payload, @Headers Map<String, Object> headerMap) {
        logger.debug("odgtaskCompleteChannel");

        // Level 0 starts the retry count used by processTaskNewElementPerforming.
        processTaskNewElementPerforming(bpmnOdgProcessEngine,payload,0);
    }


    @ServiceActivator(inputChannel = "newInventoryTaskChannel")
    public void receiveNewInventoryTaskChannel(InventoryTask inventoryTask, @Headers Map<String, Object> headerMap) {
        logger.info(inventoryTask.toString());
        taskChangeListenerWeakSet.forEach(taskChangeListener -> {
            try {
                TaskChangeListener listener = taskChangeListener.get();
                if (listener != null) {
                    // Inventory tasks use the single-argument change overload, so no
                    // affected_users value is passed.
                    listener.change(inventoryTask);
                }
            } catch (Exception e) {
                logger.error("Error during message send", e);
            }
        });
    }
    ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Returns at once; the engine call runs on the pool. On failure with level below 5, the pool
     * thread sleeps 2 seconds, reloads the task and resubmits with level+1. Levels 0 to 5 give at
     * most six attempts and at least 10 seconds of sleeping; a failure at level 5 is only logged.
     */
    public  void processTaskNewElementPerforming(BpmnOdgProcessEngine instance,DivisionTask task,int level)  {


        executorService.submit(() -> {
            try {
                instance.performNewElementToCamunda(task);
            } catch (Exception exception) {
                logger.warn("Exception ",exception);
                if (level<5) {
                    try {
                        Thread.sleep(2000);
                        // Reloading by id makes the retry use the currently stored task instead of
                        // the payload that failed.
                        DivisionTask taskInn = DefaultService.getProcessManagementService().getDivisionTask(task.getId());
                        processTaskNewElementPerforming(instance,taskInn,level+1);
                    } catch (InterruptedException e) {
                        // An interrupted sleep ends the retries for this task.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @ServiceActivator(inputChannel = "stopProcessInstanceChannel")
    public void receivestopProcessInstanceChannel(ProcessInstance payload, @Headers Map<String, Object> headerMap) {
        logger.debug("stopProcessInstanceChannel");
        bpmnOdgProcessEngine.stopProcessInstance(payload);
    }


    public void addListener(TaskChangeListener taskChangeListener) {
        // Each call adds a new weak entry without checking for an existing one.
        taskChangeListenerWeakSet.add(new WeakReference<>(taskChangeListener));
    }

    public void removeListener(TaskChangeListener taskChangeListener) {
        // Iterates over a copy, so removing from the live set does not disturb the loop. Matching
        // uses equals on the referent, and cleared references are left in place.
        for (WeakReference<TaskChangeListener> taskChangeListenerWeakReference : new ArrayList<>(taskChangeListenerWeakSet)) {
            TaskChangeListener task = taskChangeListenerWeakReference.get();
            if (task != null && task.equals(taskChangeListener)) {
                taskChangeListenerWeakSet.remove(taskChangeListenerWeakReference);
            }
        }
    }

    public MessageChannel getTaskActivatedChannel() {
        return taskActivatedChannel;
    }

    public MessageChannel getTaskNotCompleteChannel() {
        return taskNotCompleteChannel;
    }

    public void delegateDivisionTask(DivisionTask divisionTask) {
        Map<String, Object> headers = new HashMap<>();
        StringBuilder affectedUsers = new StringBuilder();
        // Users with ids 3 and 7 give "3;7;" with a trailing semicolon; a task with no accessed
        // users gives an empty string.
        divisionTask.getAccessedUsers().forEach(user -> affectedUsers.append(user.getId()).append(";"));
        headers.put("affected_users", affectedUsers.toString());
        // The message goes to the same channel that receiveNonCompleteInformation consumes, so
        // listeners receive this task with the header string. The start notification follows the
        // send.
        taskNotCompleteChannel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));
        DefaultService.getNotificationService().taskStart(divisionTask);
    }
}
