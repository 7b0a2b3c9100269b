/*
 * Creates, stops, queries and saves process instances, their per-block tasks, resource slots and
 * related records, using JPA repositories and query helpers inherited from JpaServiceSupport.
 * Starting, stopping and completing also send the entity as a message on a named channel bean, so
 * work outside this class follows each step. A normal start builds and stores the instance, its
 * tasks and its slots, then sends it, then reads it back by id. Trial runs build sandbox instances
 * directly and send nothing. The class keeps no state of its own; repositories and channels are
 * looked up through the application context on every call.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.IsikawaDataElementJson;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.fast_results.PlotPreset;
import ru.selreria.odgassist.model.investigations.FiveWhyElement;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessSourceInformationInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.model.process.ProcessTemplateSourceInformationProperties;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.model.trace.TraceInformation;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.hibernate.Hibernate;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SurrogateCapaPlanAdapterRepository;

/**
 * Processes and their tasks. Starting, stopping and completing go to the BPM engine
 * (ru.od.bpmn.BpmnOdgProcessEngine) through the messaging channels that MessageObtainer serves:
 * "newProcessInstanceChannel" starts the Camunda instance, "stopProcessInstanceChannel" stops it,
 * "odgtaskCompleteChannel" moves the process on after a completed task.
 */
public class SpringProcessManagementService extends JpaServiceSupport implements ProcessManagementService {

    /**
     * The context goes to JpaServiceSupport; send later reads the inherited applicationContext
     * field to find channel beans by name.
     */
    public SpringProcessManagementService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Looks the channel up by bean name on each call and wraps the payload unchanged in a message
     * with no extra headers. Spring throws if no MessageChannel bean has that name, and the
     * boolean result of send is not checked.
     */
    private void send(String channel, Object payload) {
        applicationContext.getBean(channel, MessageChannel.class).send(MessageBuilder.withPayload(payload).build());
    }

    /**
     * Repositories are fetched through the inherited repository() on every call instead of being
     * held in fields; the two helpers below do the same for instances and templates.
     */
    private DivisionTaskRepository taskRepository() {
        return repository(DivisionTaskRepository.class);
    }

    private ProcessInstanceRepository instanceRepository() {
        return repository(ProcessInstanceRepository.class);
    }

    private ProcessTemplateRepository templateRepository() {
        return repository(ProcessTemplateRepository.class);
    }

    /**
     * Shared prefix for the per-user task queries: callers append a where clause that uses the
     * alias u for the joined accessed user. The leading and trailing spaces keep the concatenation
     * valid, and distinct keeps each task to one row.
     */
    private static final String USER_TASKS_SELECT = " select distinct t from " + DivisionTask.class.getName() + " t join t.accessedUsers u ";

    // ---------------------------------------------------------------- process instances

    @Override
    public ProcessInstance getById(int id) {
        // Widens to long, which holds every int value, and delegates.
        return getById((long) id);
    }

    @Override
    public ProcessInstance getById(long id) {
        return instanceRepository().findOne(id);
    }

    @Override
    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, MasterUser masterUser) {
        // The template's name becomes the instance name, which create stores as the batch number.
        return startNewProcess(processTemplate, processTemplate.getName(), masterUser);
    }

    @Override
    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser masterUser) {
        // Defaults to a real run, not a sandbox one.
        return startNewProcess(processTemplate, name, masterUser, false);
    }

    /**
     * Starts a process that prepares (registers) the resource installation; the installation keeps
     * the process that created it.
     */
    @Override
    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser masterUser, ResourceInstallation resourceInstallation) {
        // The instance and all its tasks and slots are stored before the installation is linked,
        // so the link points at a persisted row.
        ProcessInstance processInstance = create(processTemplate, name, masterUser, false);
        // The installation is optional. When it is given, it is stored before the message is sent,
        // so anything reacting to the message can already find the link.
        if (resourceInstallation != null) {
            resourceInstallation.setStartedCreationProcessInstance(processInstance);
            store(resourceInstallation);
        }
        notifyBpmnAboutNewInstance(processInstance);
        // Returns a fresh read by id instead of the locally built object.
        return getById(processInstance.getId());
    }

    /**
     * Stores a new running instance of the template, with a task (not yet runnable) and an empty
     * resource slot per enabled resource property for each block, and has the BPM engine start it;
     * the instance returned holds its tasks as the engine left them, the first ones runnable. A
     * sandbox instance is a trial run, closed by the nightly sandbox routine.
     */
    @Override
    public ProcessInstance startNewProcess(ProcessTemplate processTemplate, String name, MasterUser masterUser, boolean sandbox) {
        // The instance must be stored, and so have an id, before it is sent and before it is read
        // back below.
        ProcessInstance processInstance = create(processTemplate, name, masterUser, sandbox);
        notifyBpmnAboutNewInstance(processInstance);
        // The read-back gives whatever the repository holds after the message was sent.
        return getById(processInstance.getId());
    }

    /**
     * Builds one task per block of the template and one slot per enabled resource property of that
     * block. For example, a template with two blocks, the first having three properties of which
     * two are enabled and the second having none, gives two tasks and two slots. The instance is
     * stored once first, so tasks and slots can reference it. It is stored again at the end to
     * keep the tasks added to it.
     */
    private ProcessInstance create(ProcessTemplate processTemplate, String name, MasterUser masterUser, boolean sandbox) {
        ProcessInstance processInstance = new ProcessInstance();
        processInstance.setTemplate(processTemplate);
        processInstance.setBatchNumber(name);
        processInstance.setProcessCreator(masterUser);
        // A null creator is still set as creator, but it is not added to the owners.
        if (masterUser != null) {
            processInstance.getOwners().add(masterUser);
        }
        processInstance.setSandboxParameter(sandbox);
        processInstance.setStartDate(new Date());
        processInstance.setState(ProcessState.RUN);
        store(processInstance);
        for (Division division : processTemplate.getDivisions()) {
            DivisionTask divisionTask = new DivisionTask();
            divisionTask.setDivision(division);
            divisionTask.setProcess(processInstance);
            divisionTask.setPseudoname(division.getName());
            // The task returned by save, not the unsaved object, is added to the instance's
            // assignedUsers collection.
            processInstance.getAssignedUsers().add(taskRepository().save(divisionTask));
            // Resource properties come from the division management service, reached statically
            // through DefaultService. Disabled ones get no slot.
            for (DivisionResourceProperties properties : DefaultService.getDivisionManagementService().getResourceProperties(division)) {
                if (properties.getEnabled()) {
                    DivisionResourceInstallations slot = new DivisionResourceInstallations();
                    slot.setDivision(division);
                    slot.setProcessInstance(processInstance);
                    slot.setDivisionResourceProperties(properties);
                    store(slot);
                }
            }
        }
        // The second store persists the assignedUsers additions made in the loop.
        return store(processInstance);
    }

    @Override
    public void notifyBpmnAboutNewInstance(ProcessInstance processInstance) {
        // Only sends; nothing is changed or stored. It is public, so a stored instance can be
        // announced again.
        send("newProcessInstanceChannel", processInstance);
    }

    /**
     * Marks the instance stopped and has the BPM engine stop its Camunda instance.
     */
    @Override
    public void stopProcessInstance(ProcessInstance processInstance) {
        // State and stop date are stored first, and the stored copy returned by store is what gets
        // sent.
        processInstance.setState(ProcessState.STOP);
        processInstance.setStopDate(new Date());
        ProcessInstance stored = store(processInstance);
        send("stopProcessInstanceChannel", stored);
    }

    @Override
    public void update(ProcessInstance processInstance) {
        // Stores the instance as given, with no checks and no message.
        store(processInstance);
    }

    @Override
    public void saveProcessInstance(ProcessInstance processInstance, MasterUser masterUser) {
        // Sets the creator only when it is missing, so an existing creator is never replaced; the
        // owners are not touched here.
        if (processInstance.getProcessCreator() == null) {
            processInstance.setProcessCreator(masterUser);
        }
        store(processInstance);
    }

    @Override
    public List<ProcessInstance> findProcessInstanceByState(ProcessState processState) {
        return instanceRepository().findByState(processState);
    }

    @Override
    public List<ProcessInstance> findByProcessTemplateAndSerialNumber(ProcessTemplate processTemplate, String serialNumber) {
        // The serial number is matched exactly against batchNumber, which the start methods fill
        // with the instance name. Several instances may match.
        return where(ProcessInstance.class, "where e.template = ?1 and e.batchNumber = ?2", processTemplate, serialNumber);
    }

    @Override
    public List<ProcessInstance> findProcessInstancesBySpecification(Specification specification, Date from, Date to) {
        // Only the specification's template is used. JPQL between includes both bounds of
        // startDate.
        return getProcessInstanceByProcessTemplateAndCreationDateBetween(specification.getProcessTemplate(), from, to);
    }

    /**
     * Super users see every instance; the others those they created, own or have a task in.
     */
    @Override
    public List<ProcessInstance> getAllAccessibleProcessInstances(MasterUser masterUser, Date from, Date to, ProcessState processState) {
        // State and period are applied first for every user, so super users also see only
        // instances in that state and period.
        List<ProcessInstance> inPeriod = where(ProcessInstance.class, "where e.state = ?1 and e.startDate between ?2 and ?3", processState, from, to);
        if (masterUser.isSuperUser()) {
            return inPeriod;
        }
        // Related instances are gathered from three sources: instances the user owns, instances
        // the user created, and instances in which the user's linked field user has a task. The
        // set merges repeats, and contains relies on ProcessInstance's equals and hashCode.
        Set<ProcessInstance> related = new HashSet<>(query(ProcessInstance.class, "select distinct p from " + entity(ProcessInstance.class)
                + " p join p.owners o where o = ?1", masterUser));
        related.addAll(getUserCreatedInstances(masterUser));
        // A master user with no linked field user is matched by ownership and creation only.
        if (masterUser.getAccessedUser() != null) {
            related.addAll(query(ProcessInstance.class, "select distinct t.process from " + entity(DivisionTask.class)
                    + " t join t.accessedUsers u where u = ?1", masterUser.getAccessedUser()));
        }
        // Keeps the order of inPeriod. For example, inPeriod [A, B, C] with related {C, A, X}
        // gives [A, C]; X is left out because it is outside the state or period.
        List<ProcessInstance> result = new ArrayList<>();
        for (ProcessInstance processInstance : inPeriod) {
            if (related.contains(processInstance)) {
                result.add(processInstance);
            }
        }
        return result;
    }

    @Override
    public List<ProcessInstance> getCreatedProcessInstances(ProcessTemplate processTemplate) {
        // Every instance of the template, in any state.
        return where(ProcessInstance.class, "where e.template = ?1", processTemplate);
    }

    @Override
    public List<ProcessInstance> getProcessInstanceByDivGroupAndCreationDateBetween(DivGroup divGroup, Date from, Date to) {
        // Cross-joins instances with the group's templates. An instance matches when its template
        // is one of them and it started within the period; distinct keeps one row per instance.
        return query(ProcessInstance.class, "select distinct p from " + entity(ProcessInstance.class) + " p, " + entity(DivGroup.class)
                + " g join g.processTemplates t where g = ?1 and p.template = t and p.startDate between ?2 and ?3", divGroup, from, to);
    }

    @Override
    public List<ProcessInstance> getProcessInstanceByOwnerAndCreationDateBetween(MasterUser masterUser, Date from, Date to) {
        // Matches on the creator only, not on the owners collection that create also fills.
        return where(ProcessInstance.class, "where e.processCreator = ?1 and e.startDate between ?2 and ?3", masterUser, from, to);
    }

    @Override
    public List<ProcessInstance> getProcessInstanceByProcessTemplateAndCreationDateBetween(ProcessTemplate processTemplate, Date from, Date to) {
        return where(ProcessInstance.class, "where e.template = ?1 and e.startDate between ?2 and ?3", processTemplate, from, to);
    }

    @Override
    public List<ProcessInstance> getUserCreatedInstances(MasterUser masterUser) {
        // Instances in any state that the user created.
        return where(ProcessInstance.class, "where e.processCreator = ?1", masterUser);
    }

    @Override
    public Set<ProcessInstance> getUserRelatedOpenInstances(FieldUser fieldUser) {
        // Only running instances in which the field user has a task. The LinkedHashSet keeps query
        // order and drops repeats.
        return new LinkedHashSet<>(query(ProcessInstance.class, "select distinct t.process from " + entity(DivisionTask.class)
                + " t join t.accessedUsers u where u = ?1 and t.process.state = ?2", fieldUser, ProcessState.RUN));
    }

    /**
     * The running instances the user created or has a task in.
     */
    @Override
    public Set<ProcessInstance> getUserRelatedOpenInstances(MasterUser masterUser) {
        // Instances the user created come first in insertion order, and task-based ones are added
        // after them. The set keeps an instance found both ways only once.
        Set<ProcessInstance> result = new LinkedHashSet<>(where(ProcessInstance.class, "where e.processCreator = ?1 and e.state = ?2", masterUser, ProcessState.RUN));
        if (masterUser.getAccessedUser() != null) {
            result.addAll(getUserRelatedOpenInstances(masterUser.getAccessedUser()));
        }
        return result;
    }

    @Override
    public List<ProcessSourceInformationInstance> getSourceDocuments(ProcessInstance processInstance) {
        return where(ProcessSourceInformationInstance.class, "where e.parentInstance = ?1", processInstance);
    }

    @Override
    public List<ProcessTemplateSourceInformationProperties> getProcessTemplateSourceInformationProperties(ProcessTemplate processTemplate) {
        return where(ProcessTemplateSourceInformationProperties.class, "where e.processTemplate = ?1", processTemplate);
    }

    // ---------------------------------------------------------------- templates

    @Override
    public Collection<ProcessTemplate> getProcessTemplates() {
        // Same query as getAllProcessTemplates, returned through the wider Collection type.
        return templateRepository().findAll();
    }

    @Override
    public List<ProcessTemplate> getAllProcessTemplates() {
        return templateRepository().findAll();
    }

    @Override
    public List<ProcessTemplate> getProcessTemplatesByName(String name) {
        // Exact name match; templates may share a name, hence a list.
        return templateRepository().findByName(name);
    }

    @Override
    public ProcessTemplate getProcessTemplateById(Long id) {
        // A null id is answered with null, and the repository is never given a null key.
        return id == null ? null : templateRepository().findOne(id);
    }

    @Override
    public DivGroup getProcessTemplateDivGroup(ProcessTemplate processTemplate) {
        // The query has no order by, so when a template belongs to several groups, which one comes
        // first is not fixed. The method returns null when the template belongs to none.
        List<DivGroup> groups = query(DivGroup.class, "select distinct g from " + entity(DivGroup.class)
                + " g join g.processTemplates t where t = ?1", processTemplate);
        return groups.isEmpty() ? null : groups.get(0);
    }

    @Override
    public void saveProcessTemplate(ProcessTemplate processTemplate) {
        templateRepository().save(processTemplate);
    }

    @Override
    public void delete(ProcessTemplate processTemplate) {
        templateRepository().delete(processTemplate);
    }

    @Override
    public ProcessTemplateReportProperties findProcessTemplateReportPropertiesByProcessTemplate(ProcessTemplate processTemplate) {
        return first(ProcessTemplateReportProperties.class, "where e.processTemplate = ?1", processTemplate);
    }

    @Override
    public PlotPreset getPlotPresetById(Long id) {
        return byId(PlotPreset.class, id);
    }

    // ---------------------------------------------------------------- tasks

    @Override
    public DivisionTask getDivisionTask(Long id) {
        // Same null-id guard as for templates.
        return id == null ? null : taskRepository().findOne(id);
    }

    /**
     * Saves the task; saving is all, moving the process on is done by completing. Its results are
     * stored as they are now (see SpringResultsManagementService#save(DivisionTask)); a process
     * that the caller holds with its tasks read lists the task too.
     */
    @Override
    public void saveDivisionTask(DivisionTask divisionTask) {
        // The results are copied into a new ArrayList holding the current elements before saving,
        // so the entity is saved with that list rather than the collection instance it had.
        divisionTask.setTaskResults(new ArrayList<>(divisionTask.getTaskResults()));
        taskRepository().save(divisionTask);
        // Hibernate.isInitialized is true only once the tasks collection has been loaded. The task
        // is added only then, so no lazy load is triggered here, and a process without loaded
        // tasks is left as it is.
        if (divisionTask.getProcess() != null && Hibernate.isInitialized(divisionTask.getProcess().getTasks())) {
            divisionTask.getProcess().getTasks().add(divisionTask);
        }
    }

    /**
     * Marks the task complete (closing time now) without storing it, and tells the BPM engine,
     * which reloads the task until the caller's save is visible.
     */
    @Override
    public void completeDivisionTaskWithOutPersist(DivisionTask divisionTask, MasterUser masterUser) {
        // Only the object passed in is changed. The message carries that same object, with these
        // in-memory values.
        divisionTask.setComplete(true);
        divisionTask.setCloseTime(new Date());
        divisionTask.setCloseUser(masterUser);
        send("odgtaskCompleteChannel", divisionTask);
    }

    /**
     * A new, open copy of the task in the same process and block, for the same users.
     */
    @Override
    public void dublicate(DivisionTask divisionTask, MasterUser masterUser) {
        // Only the listed fields are copied. Closing time, closing user and other fields keep
        // whatever a new DivisionTask starts with. The accessed users are the same user entities,
        // held in the copy's own collection.
        DivisionTask copy = new DivisionTask();
        copy.setDivision(divisionTask.getDivision());
        copy.setProcess(divisionTask.getProcess());
        copy.setParentDivisionTask(divisionTask.getParentDivisionTask());
        copy.setPseudoname(divisionTask.getPseudoname());
        copy.getAccessedUsers().addAll(divisionTask.getAccessedUsers());
        copy.setDeadLine(divisionTask.getDeadLine());
        copy.setCanBeRun(divisionTask.getCanBeRun());
        // Set explicitly, so the copy is open even when the source task is complete.
        copy.setComplete(false);
        // the copied row keeps the values of the row it copies
        divisionTask.getTaskResults().forEach(result -> copy.getTaskResults().add(store(new DesktopSweepPointV2(result))));
        // Saved after each copied result has been stored, so the copy refers to persisted result
        // rows.
        taskRepository().save(copy);
    }

    @Override
    public List<DivisionTask> findDivisionTaskByDivisionAndProcessInstance(Division division, ProcessInstance processInstance) {
        return taskRepository().findByDivisionAndProcess(division, processInstance);
    }

    @Override
    public List<DivisionTask> findDivisionTaskByDateAndDivision(Date from, Date to, Division division) {
        // Filters on the task's creationDate, with both bounds included.
        return where(DivisionTask.class, "where e.division = ?1 and e.creationDate between ?2 and ?3", division, from, to);
    }

    /**
     * The user's open tasks: not complete, ready to run, in running processes.
     */
    @Override
    public List<DivisionTask> getUserOpenedDivisionTasks(FieldUser fieldUser) {
        // Example: a task with complete false and canBeRun true in a running process is listed.
        // The same task with canBeRun false, or in a stopped process, is not.
        return query(DivisionTask.class, USER_TASKS_SELECT + "where u = ?1 and t.complete = false and t.canBeRun = true and t.process.state = ?2",
                fieldUser, ProcessState.RUN);
    }

    @Override
    public List<DivisionTask> getFieldUserActiveFilteredDivisionTasks(FieldUser fieldUser) {
        // Same result as getUserOpenedDivisionTasks.
        return getUserOpenedDivisionTasks(fieldUser);
    }

    /**
     * The user's unfinished tasks in running processes, ready to run or not yet.
     */
    @Override
    public List<DivisionTask> findActiveAndNotActiveTasksByFieldUser(FieldUser fieldUser) {
        // Same as the opened-tasks query without the canBeRun condition.
        return query(DivisionTask.class, USER_TASKS_SELECT + "where u = ?1 and t.complete = false and t.process.state = ?2",
                fieldUser, ProcessState.RUN);
    }

    @Override
    public List<DivisionTask> findAllDivisionTaskByFieldUser(FieldUser fieldUser) {
        // Every task the user has access to, whatever its completion or its process state.
        return query(DivisionTask.class, USER_TASKS_SELECT + "where u = ?1", fieldUser);
    }

    /**
     * The user's completed tasks in the process.
     */
    @Override
    public List<DivisionTask> findByFieldUserAndCompleteAndProcess(FieldUser fieldUser, ProcessInstance processInstance) {
        // The process state is not checked, so this also works for stopped processes.
        return query(DivisionTask.class, USER_TASKS_SELECT + "where u = ?1 and t.complete = true and t.process = ?2", fieldUser, processInstance);
    }

    /**
     * Open multi-task blocks of running processes, which MultiInstanceResetter closes once all their
     * tasks are done.
     */
    @Override
    public List<DivisionTask> findForMultipleResetter() {
        // No user filter: every open task of a multi-task block in every running process.
        return where(DivisionTask.class, "where e.division.divisionType = ?1 and e.complete = false and e.process.state = ?2",
                DivisionType.MULTIPLE_TASK_VIEW, ProcessState.RUN);
    }

    /**
     * Completed tasks, not fully checked yet, for which the user is a check delegate.
     */
    @Override
    public List<DivisionTask> findTaskWaitingForCheck(MasterUser masterUser) {
        // Joins on checkDelegates, so only tasks that list the user as a delegate are returned;
        // distinct keeps one row per task.
        return query(DivisionTask.class, "select distinct t from " + entity(DivisionTask.class)
                + " t join t.checkDelegates d where d = ?1 and t.complete = true and t.fullyChecked = false", masterUser);
    }

    /**
     * The task that holds the users chosen in a user-selection result: a child of the task, of the
     * same block and process, named after the result. Created on first use.
     */
    @Override
    public DivisionTask getPlaceHolderForPointUsers(DesktopSweepPointV2 desktopSweepPointV2, DivisionTask divisionTask) {
        // The key comes from the result's id; for example, result 42 gives "point_users_42". Later
        // calls with the same parent task and result find the same placeholder through this
        // lookup.
        String key = "point_users_" + desktopSweepPointV2.getId();
        DivisionTask placeHolder = first(DivisionTask.class, "where e.parentDivisionTask = ?1 and e.pseudoname = ?2", divisionTask, key);
        if (placeHolder == null) {
            // The new placeholder gets only parent, block, process and name. No users are set, and
            // canBeRun and completion keep their defaults.
            placeHolder = new DivisionTask();
            placeHolder.setParentDivisionTask(divisionTask);
            placeHolder.setDivision(divisionTask.getDivision());
            placeHolder.setProcess(divisionTask.getProcess());
            placeHolder.setPseudoname(key);
            placeHolder = taskRepository().save(placeHolder);
        }
        return placeHolder;
    }

    @Override
    public List<DivisionTaskAssignationHistory> findAssignationHistoryForDivision(DivisionTask divisionTask) {
        return where(DivisionTaskAssignationHistory.class, "where e.divisionTask = ?1", divisionTask);
    }

    @Override
    public void addAssignationHistory(DivisionTaskAssignationHistory history) {
        store(history);
    }

    /**
     * Users that may be given the block's tasks: the users not blocked.
     */
    @Override
    public List<FieldUser> getPotentialUsersForProcess(ProcessInstance processInstance, Division division) {
        // A user whose blocked flag was never set (null) is included along with those whose flag
        // is false.
        return where(FieldUser.class, "where e.blocked = false or e.blocked is null");
    }

    @Override
    public Set<FieldUser> getUsersRelatedToProcessPart(ProcessInstance processInstance, Division division) {
        // Union of the accessed users of every task of the block in the process, in task order and
        // without repeats. It is empty when the block has no tasks.
        Set<FieldUser> users = new LinkedHashSet<>();
        for (DivisionTask divisionTask : findDivisionTaskByDivisionAndProcessInstance(division, processInstance)) {
            users.addAll(divisionTask.getAccessedUsers());
        }
        return users;
    }

    /**
     * Gives the block's tasks in the process to exactly these users.
     */
    @Override
    public void saveUsersForProcess(ProcessInstance processInstance, Division division, Set<FieldUser> users) {
        // Each task gets the same user set and is saved on its own. An empty set removes every
        // user from the block's tasks.
        for (DivisionTask divisionTask : findDivisionTaskByDivisionAndProcessInstance(division, processInstance)) {
            divisionTask.getAccessedUsers().clear();
            divisionTask.getAccessedUsers().addAll(users);
            taskRepository().save(divisionTask);
        }
    }

    /**
     * Whether a task of the block can be worked on now: ready to run and not complete.
     */
    @Override
    public boolean checkDivisionExecutability(Division division, ProcessInstance processInstance) {
        // False when the block has no task in the process.
        return findDivisionTaskByDivisionAndProcessInstance(division, processInstance).stream()
                .anyMatch(task -> task.getCanBeRun() && !task.isComplete());
    }

    /**
     * A trial run of one block: a sandbox instance (of a template of its own) with one ready task of the block for the user.
     */
    @Override
    public void testDivision(Division division, MasterUser masterUser) {
        // Passing no template makes testInstance create one. No message is sent, so nothing
        // outside this class is told about the run.
        ProcessInstance processInstance = testInstance("Тест: " + division.getName(), null, masterUser);
        testTask(processInstance, division, masterUser);
    }

    /**
     * A trial run of a specification version: a sandbox instance under the specification's template, so that the
     * specification applies, with a ready task for each block the version refers to.
     */
    @Override
    public void testSpecificationVersion(SpecificationVersion specificationVersion, MasterUser masterUser) {
        // The name joins the specification's string form and the version number.
        ProcessInstance processInstance = testInstance("Тест: " + specificationVersion.getSpecification() + " " + specificationVersion.getVersionNumber(),
                specificationVersion.getSpecification().getProcessTemplate(), masterUser);
        for (DivisionReferences divisionReferences : specificationVersion.getDivisionReferences()) {
            // References without a block are skipped.
            if (divisionReferences.getDivision() != null) {
                testTask(processInstance, divisionReferences.getDivision(), masterUser);
            }
        }
    }

    /**
     * Unlike create, this adds no owner, makes no tasks or resource slots and sends nothing. A
     * template it makes holds only the name.
     */
    private ProcessInstance testInstance(String name, ProcessTemplate processTemplate, MasterUser masterUser) {
        if (processTemplate == null) {
            processTemplate = new ProcessTemplate();
            processTemplate.setName(name);
            processTemplate = store(processTemplate);
        }
        ProcessInstance processInstance = new ProcessInstance();
        processInstance.setTemplate(processTemplate);
        processInstance.setBatchNumber(name);
        processInstance.setProcessCreator(masterUser);
        processInstance.setSandboxParameter(true);
        processInstance.setStartDate(new Date());
        processInstance.setState(ProcessState.RUN);
        return store(processInstance);
    }

    private void testTask(ProcessInstance processInstance, Division division, MasterUser masterUser) {
        DivisionTask divisionTask = new DivisionTask();
        divisionTask.setProcess(processInstance);
        divisionTask.setDivision(division);
        divisionTask.setPseudoname(division.getName());
        // Ready at once, so the task shows among the user's opened tasks while the sandbox
        // instance is running.
        divisionTask.setCanBeRun(true);
        // A master user without a linked field user gets a task that no user is assigned to.
        if (masterUser.getAccessedUser() != null) {
            divisionTask.getAccessedUsers().add(masterUser.getAccessedUser());
        }
        taskRepository().save(divisionTask);
    }

    // ---------------------------------------------------------------- resources of processes

    /** The dependency slots of an installation being made. */
    @Override
    public List<DivisionResourceInstallations> findInformationByInstallation(ResourceInstallation resourceInstallation) {
        // Matches on the installation field, while the method below matches on
        // resourceInstallation.
        return where(DivisionResourceInstallations.class, "where e.installation = ?1", resourceInstallation);
    }

    /** The slots that use the installation. */
    @Override
    public List<DivisionResourceInstallations> findInformationByResourceInstallation(ResourceInstallation resourceInstallation) {
        return where(DivisionResourceInstallations.class, "where e.resourceInstallation = ?1", resourceInstallation);
    }

    @Override
    public List<DivisionResourceInstallations> getProcessInstanceResourceInstallations(ProcessInstance processInstance, Division division) {
        // The slots create made for this block of this instance.
        return where(DivisionResourceInstallations.class, "where e.processInstance = ?1 and e.division = ?2", processInstance, division);
    }

    @Override
    public void save(DivisionResourceInstallations divisionResourceInstallations) {
        store(divisionResourceInstallations);
    }

    // ---------------------------------------------------------------- CAPA, investigations, codes

    @Override
    public Capa findCapaById(Long id) {
        return byId(Capa.class, id);
    }

    @Override
    public List<Capa> findCapaByProcessInstance(ProcessInstance processInstance) {
        return where(Capa.class, "where e.processInstance = ?1", processInstance);
    }

    @Override
    public List<Capa> findCapaByResposibleUserForDev(UserForDev userForDev) {
        return where(Capa.class, "where e.responsibleUserForDev = ?1", userForDev);
    }

    @Override
    public SurrogateCapaPlanAdapter findSurrogateCapaPlanByProcessInstance(ProcessInstance processInstance) {
        // The first adapter the repository returns, or null when there is none.
        List<SurrogateCapaPlanAdapter> adapters = repository(SurrogateCapaPlanAdapterRepository.class).findByTargetProcessInstance(processInstance);
        return adapters.isEmpty() ? null : adapters.get(0);
    }

    @Override
    public IsikawaDataElementJson findByProcessInstance(ProcessInstance processInstance) {
        // The first matching record, as chosen by the inherited first helper.
        return first(IsikawaDataElementJson.class, "where e.parentProcessInstance = ?1", processInstance);
    }

    /**
     * The task's five-why elements that no other element holds as a child, removed ones left out.
     */
    @Override
    public List<FiveWhyElement> findRootFiveWhyElements(DivisionTask divisionTask) {
        // The subquery takes children from every parent element, in any task and whether removed
        // or not. For example, if A has children B and C and B has child D, the only root is A. An
        // element that is the child of a removed element is still not a root.
        return query(FiveWhyElement.class, "select e from " + entity(FiveWhyElement.class) + " e where e.parentDivisionTask = ?1 "
                + "and e.removed = false and e not in (select c from " + entity(FiveWhyElement.class) + " p join p.childrens c)", divisionTask);
    }

    /**
     * The generated code whose id is the text (as read from a scanned code), or null when the text
     * is no such id.
     */
    @Override
    public GeneratedCode findByString(String code) {
        // Null counts as empty text, and surrounding spaces are dropped before matching.
        String text = code == null ? "" : code.trim();
        // At most 18 digits always fits a long, so Long.valueOf cannot throw here. For example, "
        // 0042 " finds id 42, while "12a", an empty text or a 19-digit text give null without a
        // lookup.
        return text.matches("\\d{1,18}") ? byId(GeneratedCode.class, Long.valueOf(text)) : null;
    }

    @Override
    public List<GeneratedCode> findAllGeneratedCodes() {
        // Every stored code, with no filter.
        return all(GeneratedCode.class);
    }

    @Override
    public List<TraceInformation> findAllTraceInformation() {
        return all(TraceInformation.class);
    }

    /**
     * Each save overload here hands its entity to the inherited store, except the
     * SurrogateCapaPlanAdapter one, which goes through its repository.
     */
    @Override
    public void save(Capa capa) {
        store(capa);
    }

    @Override
    public void save(DivisionDefaultRole divisionDefaultRole) {
        store(divisionDefaultRole);
    }

    @Override
    public void save(FiveWhyElement fiveWhyElement) {
        store(fiveWhyElement);
    }

    @Override
    public void save(GeneratedCode generatedCode) {
        store(generatedCode);
    }

    @Override
    public void save(IsikawaDataElementJson isikawaDataElementJson) {
        store(isikawaDataElementJson);
    }

    @Override
    public void save(ProcessSourceInformationInstance processSourceInformationInstance) {
        store(processSourceInformationInstance);
    }

    @Override
    public void save(ProcessTemplateReportProperties processTemplateReportProperties) {
        store(processTemplateReportProperties);
    }

    @Override
    public void save(SurrogateCapaPlanAdapter surrogateCapaPlanAdapter) {
        // Saved through its own repository, the same one that
        // findSurrogateCapaPlanByProcessInstance reads.
        repository(SurrogateCapaPlanAdapterRepository.class).save(surrogateCapaPlanAdapter);
    }

    @Override
    public void save(TraceInformation traceInformation) {
        store(traceInformation);
    }
}
