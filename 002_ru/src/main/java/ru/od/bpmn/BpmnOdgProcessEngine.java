/*
 * Keeps two sides in step: the program's stored division tasks and the user tasks of Camunda
 * process instances. startProcessInstance deploys the template and handles the first tasks,
 * processNewTask binds each new Camunda task to a division task by storing its id as a task-local
 * variable, and performNewElementToCamunda and the background synchronizeTasks push results back
 * and complete tasks. A static instance set by runWithExtenalProcessEngine serves getInstance;
 * detached engines share its Camunda engine but only handle their own instances. Deployments run
 * one at a time under deploymentLock, and processNewTask is synchronized on the engine object.
 */
package ru.od.bpmn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineConfiguration;
import org.camunda.bpm.engine.RepositoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.TaskService;
import org.camunda.bpm.engine.migration.MigrationPlan;
import org.camunda.bpm.engine.repository.ProcessDefinition;
import org.camunda.bpm.engine.runtime.Execution;
import org.camunda.bpm.engine.task.Task;
import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;

import ru.od.bpmn.util.DivisionTaskAssignationService;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;

/**
 * Bridge between the program's processes and the embedded Camunda engine.
 * <p>
 * A process template is deployed as the process "odg_process_template_&lt;template id&gt;", its blocks are the
 * user tasks "division_&lt;division id&gt;", and a started process instance runs in Camunda with the program's
 * process instance id as business key. A created Camunda task makes the block's {@link DivisionTask}
 * runnable; a completed division task completes its Camunda task (directly through
 * {@link #performNewElementToCamunda(DivisionTask)} and, for changes made elsewhere, through a periodic
 * synchronisation started by {@link #run()}).
 */
public class BpmnOdgProcessEngine {

    /**
     * Process definitions are keyed by this prefix plus the template id; processKeyOf and
     * BPMNCreator both use it.
     */
    public static final String PROCESS_KEY_PREFIX = "odg_process_template_";
    /**
     * User task ids are this prefix plus the division id; divisionIdOf reads the id back.
     */
    public static final String DIVISION_ELEMENT_PREFIX = "division_";
    /**
     * Task-local variable holding the bound division task id; its presence marks a Camunda task as
     * already handled.
     */
    public static final String DIVISION_TASK_ID_VARIABLE = "odg_division_task_id";
    /**
     * Folder where BPMN files made from a template's blocks are written, as <template id>.bpmn.
     */
    public static final String BPMN_DIRECTORY = "/srv/assist/bpmn_directrory/";

    private static final Logger logger = LoggerFactory.getLogger(BpmnOdgProcessEngine.class);

    /**
     * Pause between synchronisation rounds; stop() waits up to twice this for the thread to end.
     */
    private static final long SYNCHRONIZATION_PERIOD_MILLIS = 5000;
    /**
     * A task still unbound this long after its creation is bound by the synchronisation.
     */
    private static final long TASK_LINK_GRACE_MILLIS = 60000;
    /**
     * processNewTask queries for a task up to 150 times, 200 ms apart, i.e. for about 30 seconds
     * in all.
     */
    private static final int STORED_TASK_ATTEMPTS = 150;
    private static final long STORED_TASK_WAIT_MILLIS = 200;

    /**
     * Set by runWithExtenalProcessEngine; volatile, so a write from the start thread is seen by
     * the other threads.
     */
    private static volatile BpmnOdgProcessEngine instance;

    private final ProcessEngine processEngine;
    private final ProcessEngineConfiguration processEngineConfiguration;
    private final ApplicationContext applicationContext;
    /** The process instances of a detached (sandbox) engine; null for the program's own engine. */
    private final List<ProcessInstance> detachedProcessInstances;
    /**
     * Keeps deployTemplate to one caller at a time, so a deployment and its latest-version query
     * are not interleaved with another deployment.
     */
    private final Object deploymentLock = new Object();

    /**
     * Whether a block that runs again gets a new division task (true) or reuses its last one
     * (false).
     */
    private volatile boolean useMultiinstanceTasks;
    /**
     * Read by the synchronisation loop on each round and for each task; cleared by stop().
     */
    private volatile boolean running;
    /**
     * Set and cleared only while holding this object's monitor.
     */
    private Thread synchronizationThread;

    private BpmnOdgProcessEngine(ProcessEngine processEngine, ProcessEngineConfiguration processEngineConfiguration,
                                 ApplicationContext applicationContext, List<ProcessInstance> detachedProcessInstances) {
        this.processEngine = processEngine;
        this.processEngineConfiguration = processEngineConfiguration;
        this.applicationContext = applicationContext;
        this.detachedProcessInstances = detachedProcessInstances;
    }

    /**
     * Replaces any earlier static instance; the last call wins.
     */
    public static BpmnOdgProcessEngine runWithExtenalProcessEngine(ProcessEngine processEngine,
                                                                   ProcessEngineConfiguration processEngineConfiguration,
                                                                   ApplicationContext applicationContext) {
        BpmnOdgProcessEngine engine = new BpmnOdgProcessEngine(processEngine, processEngineConfiguration, applicationContext, null);
        instance = engine;
        logger.info("BPMN engine bound to Camunda process engine {}", processEngine.getName());
        return engine;
    }

    public static BpmnOdgProcessEngine getInstance() {
        BpmnOdgProcessEngine engine = instance;
        if (engine == null) {
            throw new IllegalStateException("The BPMN engine has not been started");
        }
        return engine;
    }

    /**
     * An engine of its own for the given process instances only (a trial run): {@link #run()} starts
     * them, {@link #stop()} ends their Camunda instances.
     */
    public static BpmnOdgProcessEngine getDetachedInstance(List processInstances) {
        // Needs the main engine to be bound, as the detached one reuses its Camunda engine and
        // application context; each list element must be a ProcessInstance, or the cast throws
        // ClassCastException.
        BpmnOdgProcessEngine main = getInstance();
        List<ProcessInstance> instances = new ArrayList<>();
        for (Object processInstance : processInstances) {
            instances.add((ProcessInstance) processInstance);
        }
        BpmnOdgProcessEngine detached = new BpmnOdgProcessEngine(main.processEngine, main.processEngineConfiguration,
                main.applicationContext, instances);
        // The flag is copied once, so later changes on the main engine do not reach the detached
        // one.
        detached.setUseMultiinstanceTasks(main.useMultiinstanceTasks);
        return detached;
    }

    public void setUseMultiinstanceTasks(boolean useMultiinstanceTasks) {
        this.useMultiinstanceTasks = useMultiinstanceTasks;
    }

    /**
     * Deploys the templates (the program's engine) or starts the sandbox instances (a detached engine),
     * then starts the synchronisation of division tasks with Camunda tasks in the background.
     */
    public void run() {
        if (detachedProcessInstances == null) {
            deployAllTemplates();
        } else {
            for (ProcessInstance processInstance : detachedProcessInstances) {
                startProcessInstance(processInstance);
            }
        }
        // A second run() on the same engine deploys or starts again but does not start a second
        // synchronisation thread.
        startSynchronization();
    }

    /**
     * {@link #run()} in a thread of its own, so that the program's start does not wait for deployments.
     */
    public void detachRun() {
        Thread thread = new Thread(() -> {
            try {
                run();
            } catch (Exception ex) {
                logger.error("BPMN engine start failed", ex);
            }
        }, "bpmn-odg-engine-start");
        // Daemon thread, so a long deployment does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws InterruptedException {
        Thread thread;
        // running is cleared under the same monitor startSynchronization holds, so the two do not
        // interleave.
        synchronized (this) {
            running = false;
            thread = synchronizationThread;
            synchronizationThread = null;
        }
        if (thread != null) {
            // The interrupt ends the thread's sleep; join waits at most 10 seconds (2 × 5000 ms),
            // then stop goes on anyway.
            thread.interrupt();
            thread.join(SYNCHRONIZATION_PERIOD_MILLIS * 2);
        }
        if (detachedProcessInstances != null) {
            // Each sandbox instance is stopped on its own, so one failure does not leave the
            // others running.
            for (ProcessInstance processInstance : detachedProcessInstances) {
                try {
                    stopProcessInstance(processInstance);
                } catch (Exception ex) {
                    logger.error("Unable to stop sandbox process instance {}", processInstance.getId(), ex);
                }
            }
        }
        logger.info("BPMN engine stopped");
    }

    public void startProcessInstance(ProcessInstance processInstance) {
        String businessKey = businessKeyOf(processInstance);
        // An instance already running in Camunda under the same business key is not started twice.
        if (!getInstances(processInstance.getId()).isEmpty()) {
            logger.info("Process instance {} already runs in Camunda", businessKey);
            return;
        }
        ProcessTemplate template = processInstance.getTemplate();
        // The caller's object may lack its template, so the stored instance is read for it.
        if (template == null) {
            ProcessInstance stored = processManagementService().getById(processInstance.getId());
            template = stored == null ? null : stored.getTemplate();
        }
        if (template == null) {
            throw new IllegalStateException("Process instance " + businessKey + " has no template");
        }
        // Deploys the template's current file first, so a new instance always runs the latest
        // definition.
        String definitionId = deployTemplate(template);
        Map<String, Object> variables = new HashMap<>();
        // The program's id is also kept as a process variable, besides the business key.
        variables.put("odg_process_instance_id", processInstance.getId());
        org.camunda.bpm.engine.runtime.ProcessInstance started =
                runtimeService().startProcessInstanceById(definitionId, businessKey, variables);
        logger.info("Process instance {} started in Camunda as {}", businessKey, started.getId());
        // the first tasks are runnable when the start returns, as the callers of startNewProcess read them at once
        for (Task created : taskService().createTaskQuery().processInstanceId(started.getId()).list()) {
            // Goes through the static instance, so tasks of a detached engine's processes are
            // bound under the main engine's lock and with its multi-instance flag.
            getInstance().processNewTask(created);
        }
    }

    /**
     * Ends the Camunda instances of a process instance stopped in the program.
     */
    public void stopProcessInstance(ProcessInstance processInstance) {
        for (org.camunda.bpm.engine.runtime.ProcessInstance camundaInstance : getInstances(processInstance.getId())) {
            // The third argument skips custom listeners while deleting.
            runtimeService().deleteProcessInstance(camundaInstance.getId(), "Stopped in the program", true);
            logger.info("Camunda instance {} of process instance {} deleted", camundaInstance.getId(), processInstance.getId());
        }
    }

    /**
     * Camunda instances are found by business key, the program's instance id as text; more than
     * one may match.
     */
    public List<org.camunda.bpm.engine.runtime.ProcessInstance> getInstances(long processInstanceId) {
        return runtimeService().createProcessInstanceQuery()
                .processInstanceBusinessKey(String.valueOf(processInstanceId))
                .list();
    }

    /**
     * The open Camunda tasks of a process instance, or null when it has no Camunda instance.
     */
    public List<Task> getCurrentTasks(ProcessInstance processInstance) {
        // null rather than an empty list tells the caller that the process does not run in Camunda
        // at all.
        if (getInstances(processInstance.getId()).isEmpty()) {
            return null;
        }
        return taskService().createTaskQuery().processInstanceBusinessKey(businessKeyOf(processInstance)).list();
    }

    public Map<String, Object> getParameters(ProcessInstance processInstance) {
        Map<String, Object> parameters = new HashMap<>();
        // Variables of all matching Camunda instances are merged; for the same name a later
        // instance's value overwrites an earlier one's.
        for (org.camunda.bpm.engine.runtime.ProcessInstance camundaInstance : getInstances(processInstance.getId())) {
            parameters.putAll(runtimeService().getVariables(camundaInstance.getId()));
        }
        return parameters;
    }

    public void setParameter(ProcessInstance processInstance, String name, Object value) {
        for (org.camunda.bpm.engine.runtime.ProcessInstance camundaInstance : getInstances(processInstance.getId())) {
            runtimeService().setVariable(camundaInstance.getId(), name, value);
        }
    }

    public void completeTask(String taskId) {
        taskService().complete(taskId);
    }

    /**
     * Delivers a signal to the executions of the process instance that wait for it.
     *
     * @return false when no execution of the instance waits for that signal
     */
    public boolean sendSignal(ProcessInstance processInstance, String signalName) {
        // Only executions subscribed to this signal in this process instance receive it; other
        // processes are not signalled.
        List<Execution> executions = runtimeService().createExecutionQuery()
                .processInstanceBusinessKey(businessKeyOf(processInstance))
                .signalEventSubscriptionName(signalName)
                .list();
        for (Execution execution : executions) {
            runtimeService().signalEventReceived(signalName, execution.getId());
        }
        return !executions.isEmpty();
    }

    /**
     * Deploys the template's current BPMN, so that the instances started from now on use it.
     */
    public void resetProcessTemplateDefinition(ProcessTemplate processTemplate) {
        String definitionId = deployTemplate(processTemplate);
        logger.info("Template {} now runs as {}", processTemplate.getId(), definitionId);
    }

    /**
     * Deploys the template's current BPMN and moves its running Camunda instances onto it (activities are
     * mapped by their ids).
     */
    public void reloadProcessTemplate(Long templateId) {
        ProcessTemplate template = processManagementService().getProcessTemplateById(templateId);
        if (template == null) {
            throw new IllegalArgumentException("No process template " + templateId);
        }
        String definitionId = deployTemplate(template);
        // All versions of the template's definition are listed, and each older one with running
        // instances is migrated. E.g. with versions 1 and 2 running and 3 just deployed, instances
        // of both move to 3.
        List<ProcessDefinition> definitions = repositoryService().createProcessDefinitionQuery()
                .processDefinitionKey(processKeyOf(template))
                .list();
        for (ProcessDefinition definition : definitions) {
            // The definition now in force needs no migration; when the deployment was skipped as
            // unchanged, that is the existing latest version.
            if (definition.getId().equals(definitionId)) {
                continue;
            }
            List<String> instanceIds = runtimeService().createProcessInstanceQuery()
                    .processDefinitionId(definition.getId())
                    .list()
                    .stream()
                    .map(org.camunda.bpm.engine.runtime.ProcessInstance::getId)
                    .collect(Collectors.toList());
            if (instanceIds.isEmpty()) {
                continue;
            }
            // Activities are matched by equal ids in both versions, so blocks keep their place
            // across versions.
            MigrationPlan migrationPlan = runtimeService().createMigrationPlan(definition.getId(), definitionId)
                    .mapEqualActivities()
                    .build();
            runtimeService().newMigration(migrationPlan).processInstanceIds(instanceIds).execute();
            logger.info("{} instances of {} moved to {}", instanceIds.size(), definition.getId(), definitionId);
        }
    }

    /**
     * Called for each task Camunda creates: the block's division task becomes runnable, gets the users
     * of the block's assignation or default role when it has none and its users' delegates, and its
     * activation is announced. A task already linked to its division task is left as it is.
     */
    public synchronized void processNewTask(Task task) {
        // Tasks of any element not named division_<number> are ignored.
        Long divisionId = divisionIdOf(task.getTaskDefinitionKey());
        if (divisionId == null) {
            logger.debug("Camunda task {} is not a block of the program", task.getTaskDefinitionKey());
            return;
        }
        // Re-reads the task by id, waiting until a query finds it; a task gone by then ends the
        // handling.
        Task storedTask = waitForStoredTask(task.getId());
        if (storedTask == null) {
            logger.warn("Camunda task {} ({}) is gone before it could be handled", task.getId(), task.getTaskDefinitionKey());
            return;
        }
        // Binding happens once, so a second call for the same task, e.g. from both
        // startProcessInstance and synchronizeTasks, leaves it alone.
        if (linkedDivisionTaskId(storedTask) != null) {
            return;
        }
        String businessKey = businessKeyOfCamundaInstance(storedTask.getProcessInstanceId());
        if (businessKey == null) {
            return;
        }
        // The business key must be a number; Long.parseLong throws for any other key.
        ProcessInstance processInstance = processManagementService().getById(Long.parseLong(businessKey));
        if (processInstance == null) {
            logger.warn("No process instance {} for Camunda task {}", businessKey, task.getId());
            return;
        }
        Division division = findDivision(processInstance, divisionId);
        if (division == null) {
            logger.warn("Template of process instance {} has no block {}", businessKey, divisionId);
            return;
        }

        DivisionTask divisionTask = takeDivisionTask(processInstance, division, storedTask);
        Date now = new Date();
        divisionTask.setCanBeRun(true);
        divisionTask.setBpmnStartDate(now);
        DivisionTaskAssignationService assignationService = new DivisionTaskAssignationService(this);
        // Users come from the default role only when the task has none, so a reused or copied task
        // keeps its users; delegates are added in every case.
        if (divisionTask.getAccessedUsers().isEmpty()) {
            assignationService.assignFromDefaultRole(divisionTask);
        }
        assignationService.addDelegates(divisionTask);
        processManagementService().saveDivisionTask(divisionTask);

        // This task-local variable is the link that performNewElementToCamunda, synchronizeTasks
        // and takeDivisionTask read.
        taskService().setVariableLocal(storedTask.getId(), DIVISION_TASK_ID_VARIABLE, divisionTask.getId());
        // Marks the block as running among the process variables; resultVariables sets it to false
        // once the task is complete.
        runtimeService().setVariable(storedTask.getProcessInstanceId(), "division_active_" + divisionId, true);

        logger.debug("Division task {} of process instance {} is runnable", divisionTask.getId(), businessKey);
        notifyTaskActivated(divisionTask);
    }

    /**
     * Passes a division task's result to Camunda: its points become the process variables
     * "parameter_&lt;point id&gt;" and, when the task is complete, its Camunda task is completed.
     *
     * @throws IllegalStateException when the process runs in Camunda but the block's task is not there
     *                               (yet), so that the caller may try again
     */
    public void performNewElementToCamunda(DivisionTask divisionTask) {
        ProcessInstance processInstance = divisionTask.getProcess();
        String businessKey = businessKeyOf(processInstance);
        // A process that does not run in Camunda is skipped without error.
        if (getInstances(processInstance.getId()).isEmpty()) {
            logger.debug("Process instance {} has no Camunda instance", businessKey);
            return;
        }
        // Finds the block's open tasks in this process and keeps those bound to this division
        // task; a multi-instance block may have several.
        List<Task> tasks = taskService().createTaskQuery()
                .processInstanceBusinessKey(businessKey)
                .taskDefinitionKey(elementIdOf(divisionTask.getDivision()))
                .list();
        List<Task> linked = new ArrayList<>();
        for (Task task : tasks) {
            // Boxing the id lets equals compare it with the stored Long; an unbound task gives
            // null and is not kept.
            if (Long.valueOf(divisionTask.getId()).equals(linkedDivisionTaskId(task))) {
                linked.add(task);
            }
        }
        if (linked.isEmpty()) {
            throw new IllegalStateException("No Camunda task for division task " + divisionTask.getId()
                    + " of process instance " + businessKey);
        }
        Map<String, Object> variables = resultVariables(divisionTask);
        // For an unfinished task only the variables are set, on the process of the first bound
        // task, and the Camunda task stays open.
        if (!divisionTask.isComplete()) {
            runtimeService().setVariables(linked.get(0).getProcessInstanceId(), variables);
            return;
        }
        // Every bound task is completed with the same variables.
        for (Task task : linked) {
            completeCamundaTask(task, variables);
        }
    }

    /**
     * Sends a runnable division task to the "taskActivatedChannel", with its users' ids as
     * "affected_users".
     */
    public void notifyTaskActivated(DivisionTask divisionTask) {
        // The channel bean is looked up from the application context on each call.
        MessageChannel channel = applicationContext.getBean("taskActivatedChannel", MessageChannel.class);
        StringBuilder affectedUsers = new StringBuilder();
        for (FieldUser user : divisionTask.getAccessedUsers()) {
            // Each id is followed by a semicolon, e.g. users 3 and 8 give "3;8;".
            affectedUsers.append(user.getId()).append(";");
        }
        Map<String, Object> headers = new HashMap<>();
        headers.put("affected_users", affectedUsers.toString());
        channel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));
    }

    public static String elementIdOf(Division division) {
        return DIVISION_ELEMENT_PREFIX + division.getId();
    }

    public static String processKeyOf(ProcessTemplate processTemplate) {
        return PROCESS_KEY_PREFIX + processTemplate.getId();
    }

    /**
     * null for null, for another prefix or for a non-numeric rest: "division_12" gives 12,
     * "division_x" and "start" give null.
     */
    static Long divisionIdOf(String elementId) {
        if (elementId == null || !elementId.startsWith(DIVISION_ELEMENT_PREFIX)) {
            return null;
        }
        try {
            return Long.valueOf(elementId.substring(DIVISION_ELEMENT_PREFIX.length()));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Deploys the template's BPMN file (made from its blocks first when it has none) under the process key
     * of the template; an unchanged file is not deployed again.
     *
     * @return the id of the process definition now in force for the template
     */
    String deployTemplate(ProcessTemplate template) {
        synchronized (deploymentLock) {
            // Reads the template's file, writing one from its blocks first when there is none.
            BpmnModelInstance model = readTemplateModel(template);
            String processKey = processKeyOf(template);
            Collection<Process> processes = model.getModelElementsByType(Process.class);
            Process process = processes.stream().filter(Process::isExecutable).findFirst()
                    .orElse(processes.stream().findFirst().orElse(null));
            if (process == null) {
                throw new IllegalStateException("BPMN of template " + template.getId() + " has no process");
            }
            // The process id is forced to the template's key, so a file edited elsewhere still
            // deploys under the key that the queries use.
            if (!processKey.equals(process.getId())) {
                process.setId(processKey);
            }
            process.setExecutable(true);
            if (template.getName() != null) {
                process.setName(template.getName());
            }
            // Duplicate filtering is on: when the resources equal those of the last deployment
            // with this name, no new deployment is made.
            repositoryService().createDeployment()
                    .name(processKey)
                    .enableDuplicateFiltering(false)
                    .addModelInstance(processKey + ".bpmn", model)
                    .deploy();
            // latestVersion gives the definition just deployed, or the existing latest one when
            // the deployment was skipped.
            ProcessDefinition definition = repositoryService().createProcessDefinitionQuery()
                    .processDefinitionKey(processKey)
                    .latestVersion()
                    .singleResult();
            return definition.getId();
        }
    }

    private BpmnModelInstance readTemplateModel(ProcessTemplate template) {
        String bpmPath = template.getBpmPath();
        if (bpmPath == null || !new File(bpmPath).exists()) {
            bpmPath = writeGeneratedBpmn(template);
        }
        return Bpmn.readModelFromFile(new File(bpmPath));
    }

    /**
     * Writes the BPMN made from the template's blocks to the BPMN folder and records its path in the
     * template, as the template editor does on save.
     */
    private String writeGeneratedBpmn(ProcessTemplate template) {
        // BPMNCreator reads only the template of its process instance, so a transient holder
        // carries it.
        ProcessInstance holder = new ProcessInstance();
        holder.setTemplate(template);
        BPMNCreator creator = new BPMNCreator(new ArrayList<>(template.getDivisions()), holder);
        creator.create();
        // Named by template id in the fixed folder; a file already there is overwritten.
        String bpmPath = BPMN_DIRECTORY + template.getId() + ".bpmn";
        try {
            Files.createDirectories(Paths.get(BPMN_DIRECTORY));
            try (Writer writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(bpmPath)), StandardCharsets.UTF_8)) {
                writer.write(creator.getResult());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to write BPMN of template " + template.getId(), e);
        }
        // The caller's object gets the new path too, so it matches the stored template.
        template.setBpmPath(bpmPath);
        // the stored template is saved, not the caller's copy: merging a copy saved before replays its collection changes
        ProcessTemplate stored = processManagementService().getProcessTemplateById(template.getId());
        stored.setBpmPath(bpmPath);
        processManagementService().saveProcessTemplate(stored);
        logger.info("BPMN of template {} made from its blocks: {}", template.getId(), bpmPath);
        return bpmPath;
    }

    private void deployAllTemplates() {
        for (ProcessTemplate template : processManagementService().getAllProcessTemplates()) {
            // Only templates with an existing file are deployed here; the others get a file and a
            // deployment when one of their instances starts.
            if (template.getBpmPath() == null || !new File(template.getBpmPath()).exists()) {
                continue;
            }
            // A failing template is logged and does not stop the others.
            try {
                deployTemplate(template);
            } catch (Exception ex) {
                logger.error("Unable to deploy BPMN of template {} ({})", template.getId(), template.getBpmPath(), ex);
            }
        }
    }

    private synchronized void startSynchronization() {
        // A second call while running does not start a second thread.
        if (running) {
            return;
        }
        running = true;
        Thread thread = new Thread(() -> {
            // A failed round is logged and the loop goes on; only running turning false or an
            // interrupt during the sleep ends it.
            while (running) {
                try {
                    synchronizeTasks();
                } catch (Exception ex) {
                    logger.error("BPMN synchronisation failed", ex);
                }
                try {
                    Thread.sleep(SYNCHRONIZATION_PERIOD_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt from stop() ends the loop at once.
                    break;
                }
            }
        }, detachedProcessInstances == null ? "bpmn-odg-synchronisation" : "bpmn-odg-sandbox-synchronisation");
        thread.setDaemon(true);
        synchronizationThread = thread;
        thread.start();
    }

    /**
     * Completes the Camunda tasks whose division task was completed without a message to the engine, and
     * handles tasks whose creation was not handled within a minute.
     */
    private void synchronizeTasks() {
        // null means every business key; a detached engine handles only its own instances.
        Set<String> ownBusinessKeys = null;
        if (detachedProcessInstances != null) {
            ownBusinessKeys = new HashSet<>();
            for (ProcessInstance processInstance : detachedProcessInstances) {
                ownBusinessKeys.add(businessKeyOf(processInstance));
            }
        }
        // Caches the business key per Camunda instance for this round, as many tasks share one
        // instance.
        Map<String, String> businessKeys = new HashMap<>();
        // E.g. a task created 90 seconds before this round is older than the deadline and gets
        // bound; one created 30 seconds before does not yet.
        Date linkDeadline = new Date(System.currentTimeMillis() - TASK_LINK_GRACE_MILLIS);
        // Scans the active tasks of every process in the engine.
        for (Task task : taskService().createTaskQuery().active().list()) {
            // Stops in the middle of a round as soon as stop() has been called.
            if (!running) {
                return;
            }
            Long divisionId = divisionIdOf(task.getTaskDefinitionKey());
            if (divisionId == null) {
                continue;
            }
            String businessKey = businessKeys.computeIfAbsent(task.getProcessInstanceId(), this::businessKeyOfCamundaInstance);
            if (businessKey == null || (ownBusinessKeys != null && !ownBusinessKeys.contains(businessKey))) {
                continue;
            }
            // Errors are caught per task, so one failing task does not end the round.
            try {
                Long divisionTaskId = linkedDivisionTaskId(task);
                if (divisionTaskId == null) {
                    // A task with no create time is never bound here.
                    if (task.getCreateTime() != null && task.getCreateTime().before(linkDeadline)) {
                        processNewTask(task);
                    }
                    continue;
                }
                DivisionTask divisionTask = processManagementService().getDivisionTask(divisionTaskId);
                // A division task completed in the program without performNewElementToCamunda gets
                // its Camunda task completed here, with its results.
                if (divisionTask != null && divisionTask.isComplete()) {
                    completeCamundaTask(task, resultVariables(divisionTask));
                }
            } catch (Exception ex) {
                logger.error("Unable to synchronise Camunda task {} of process instance {}", task.getId(), businessKey, ex);
            }
        }
    }

    private void completeCamundaTask(Task task, Map<String, Object> variables) {
        taskService().complete(task.getId(), variables);
        logger.debug("Camunda task {} ({}) completed", task.getId(), task.getTaskDefinitionKey());
    }

    private Map<String, Object> resultVariables(DivisionTask divisionTask) {
        Map<String, Object> variables = new HashMap<>();
        Long divisionId = divisionTask.getDivision().getId();
        // E.g. a complete task of division 5 gives division_complete_5=true and
        // division_active_5=false.
        variables.put("division_complete_" + divisionId, divisionTask.isComplete());
        variables.put("division_active_" + divisionId, !divisionTask.isComplete());
        // the results as stored: the caller's copy of the task may have been read before its last results were saved
        DivisionTask stored = processManagementService().getDivisionTask(divisionTask.getId());
        List<DesktopSweepPointV2> results = stored != null ? stored.getTaskResults() : divisionTask.getTaskResults();
        if (results != null) {
            for (DesktopSweepPointV2 result : results) {
                if (result == null || result.getParentPoint() == null) {
                    continue;
                }
                Object value;
                // One value per point, taken in this order: number, string form, free parameter
                // for TEXT points, date, flag. E.g. result 2.5 for point 9 gives parameter_9=2.5;
                // with two results for one point the later one wins.
                if (result.getDoubleValue() != null) {
                    value = result.getDoubleValue();
                } else if (result.getStringValueRepresentation() != null) {
                    value = result.getStringValueRepresentation();
                } else if (result.getParentPoint().getPointType() == PointType.TEXT) {
                    value = result.getSelectedFreeParameter();
                } else if (result.getDateValue() != null) {
                    value = result.getDateValue();
                } else {
                    value = result.getFlagValue();
                }
                variables.put("parameter_" + result.getParentPoint().getId(), value);
            }
        }
        return variables;
    }

    /**
     * The division task for a new Camunda task of a block: an open one of the block not yet bound to
     * another Camunda task; else, when the block runs again, a new one (multi-instance tasks) or the last
     * one reopened as declined; a new one when the block has none.
     */
    private DivisionTask takeDivisionTask(ProcessInstance processInstance, Division division, Task camundaTask) {
        List<DivisionTask> candidates = new ArrayList<>(
                processManagementService().findDivisionTaskByDivisionAndProcessInstance(division, processInstance));
        // Sorted by id, so the first open candidate is the lowest id and the last element the
        // highest.
        candidates.sort((first, second) -> Long.compare(first.getId(), second.getId()));

        Set<Long> boundToOthers = new HashSet<>();
        // Other Camunda tasks of the same block in the same process, such as multi-instance
        // siblings, mark the division tasks bound to them as taken.
        for (Task other : taskService().createTaskQuery()
                .processInstanceId(camundaTask.getProcessInstanceId())
                .taskDefinitionKey(camundaTask.getTaskDefinitionKey())
                .list()) {
            Long linked = linkedDivisionTaskId(other);
            if (linked != null && !other.getId().equals(camundaTask.getId())) {
                boundToOthers.add(linked);
            }
        }
        for (DivisionTask candidate : candidates) {
            if (!candidate.isComplete() && !boundToOthers.contains(candidate.getId())) {
                return candidate;
            }
        }
        DivisionTask last = candidates.isEmpty() ? null : candidates.get(candidates.size() - 1);
        // Without multi-instance tasks a repeated block reuses its last division task: a completed
        // one is reopened and marked declined, an open one is returned as it is.
        if (last != null && !useMultiinstanceTasks) {
            if (last.isComplete()) {
                last.setComplete(false);
                last.setFullyChecked(false);
                last.setBeenDeclined(true);
            }
            return last;
        }
        // A new division task is made for a block's first run, and for each repeat in
        // multi-instance mode, where it takes over the last task's users.
        DivisionTask divisionTask = new DivisionTask();
        divisionTask.setDivision(division);
        divisionTask.setProcess(processInstance);
        divisionTask.setPseudoname(division.getName());
        if (last != null) {
            divisionTask.getAccessedUsers().addAll(last.getAccessedUsers());
        }
        processManagementService().saveDivisionTask(divisionTask);
        // The new task is added to the instance's list and the instance is saved.
        processInstance.getAssignedUsers().add(divisionTask);
        processManagementService().update(processInstance);
        return divisionTask;
    }

    private Task waitForStoredTask(String taskId) {
        for (int attempt = 0; attempt < STORED_TASK_ATTEMPTS; attempt++) {
            Task stored = taskService().createTaskQuery().taskId(taskId).singleResult();
            if (stored != null) {
                return stored;
            }
            try {
                Thread.sleep(STORED_TASK_WAIT_MILLIS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the caller's thread still sees it; in the
                // synchronisation thread the next sleep then ends the loop.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private Long linkedDivisionTaskId(Task task) {
        Object value = taskService().getVariableLocal(task.getId(), DIVISION_TASK_ID_VARIABLE);
        // Any numeric type is read as a long; a missing or non-numeric value counts as unbound.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    private String businessKeyOfCamundaInstance(String camundaInstanceId) {
        org.camunda.bpm.engine.runtime.ProcessInstance camundaInstance = runtimeService().createProcessInstanceQuery()
                .processInstanceId(camundaInstanceId)
                .singleResult();
        return camundaInstance == null ? null : camundaInstance.getBusinessKey();
    }

    private static Division findDivision(ProcessInstance processInstance, Long divisionId) {
        if (processInstance.getTemplate() == null) {
            return null;
        }
        for (Division division : processInstance.getTemplate().getDivisions()) {
            if (divisionId.equals(division.getId())) {
                return division;
            }
        }
        return null;
    }

    private static String businessKeyOf(ProcessInstance processInstance) {
        return String.valueOf(processInstance.getId());
    }

    /**
     * Fetched through the static DefaultService on each use.
     */
    private static ProcessManagementService processManagementService() {
        return DefaultService.getProcessManagementService();
    }

    private RuntimeService runtimeService() {
        return processEngine.getRuntimeService();
    }

    private TaskService taskService() {
        return processEngine.getTaskService();
    }

    private RepositoryService repositoryService() {
        return processEngine.getRepositoryService();
    }
}
