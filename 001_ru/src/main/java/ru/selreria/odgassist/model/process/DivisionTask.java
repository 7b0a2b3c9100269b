/*
 * Persists the work item of one stage within a process instance. It holds the stage and the
 * instance it belongs to, an optional parent task, completion and review flags, planned and actual
 * dates, and its users, results, created tasks and templates, resource operations and assigned
 * instances. Besides accessors, it offers a printable code, DT followed by the id, which
 * convertFromString turns back into the stored task through the process management service.
 * Equality, hashing and the code all rest on the primitive id, which is 0 until the entity is
 * saved.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Задача стадии (division) экземпляра процесса: исполнители, результаты, состояние и сроки.
 */
@Entity
public class DivisionTask implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * Prefix of the code text (see getCodeText).
     */
    public static final String CODE_PREFIX = "DT";

    /**
     * A primitive long, so an unsaved task has id 0 rather than null. equals and hashCode treat 0
     * as not yet saved, and getCodeText then yields DT0.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne
    private Division division;

    /**
     * This field is the owning side of ProcessInstance.tasks: a task enters an instance's task set
     * only when setProcess is called and the task is saved.
     */
    @ManyToOne
    private ProcessInstance process;

    /**
     * Points to another DivisionTask, so tasks can form a chain; null when no parent is set.
     */
    @ManyToOne
    private DivisionTask parentDivisionTask;

    @ManyToOne
    private DivisionReferences divisionReferences;

    private String pseudoname;

    /**
     * All state flags start false for a new task; a task loaded from the database gets its stored
     * values instead.
     */
    private boolean complete = false;

    private boolean canBeRun = false;

    private boolean beenDeclined = false;

    private boolean noProblems = false;

    private boolean fullyChecked = false;

    /**
     * creationDate and planningStartDate default to the moment the object is built; the dates
     * below stay null until set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    private Date planningStartDate = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    private Date bpmnStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date realStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date deadLine;

    @Temporal(TemporalType.TIMESTAMP)
    private Date notificationTime;

    @Temporal(TemporalType.TIMESTAMP)
    private Date closeTime;

    @ManyToOne
    private MasterUser closeUser;

    /**
     * As a Set, this holds each field user once; its join table is divisiontask_accessedusers.
     */
    @ManyToMany
    @JoinTable(name = "divisiontask_accessedusers")
    private Set<FieldUser> accessedUsers = new HashSet<>();

    /**
     * Unlike the Set-typed links, the List links accept duplicates, and with no order column
     * mapped, their loaded order is not fixed by this mapping.
     */
    @ManyToMany
    @JoinTable(name = "divisiontask_checkdelegates")
    private List<MasterUser> checkDelegates = new ArrayList<>();

    /**
     * A one-to-many link through a join table, so a result point belongs to at most one task in
     * this link, and the point's own table carries no column for it.
     */
    @OneToMany
    @JoinTable(name = "divisiontask_taskresults")
    private List<DesktopSweepPointV2> taskResults = new ArrayList<>();

    /**
     * Linked through its own join table, independent of parentDivisionTask; setting one does not
     * fill the other.
     */
    @OneToMany
    @JoinTable(name = "divisiontask_createddivisiontasks")
    private List<DivisionTask> createdDivisionTasks = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "divisiontask_createdprocesstemplates")
    private List<ProcessTemplate> createdProcessTemplates = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "divisiontask_resourceoperations")
    private List<ResourceOperation> connectedResourceOperations = new ArrayList<>();

    /**
     * A Set-typed many-to-many link to process instances, kept apart from the process field that
     * places this task in one instance.
     */
    @ManyToMany
    @JoinTable(name = "divisiontask_assignedprocessinstances")
    private Set<ProcessInstance> assignedProcessInstances = new HashSet<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public ProcessInstance getProcess() {
        return process;
    }

    public void setProcess(ProcessInstance process) {
        this.process = process;
    }

    public DivisionTask getParentDivisionTask() {
        return parentDivisionTask;
    }

    public void setParentDivisionTask(DivisionTask parentDivisionTask) {
        this.parentDivisionTask = parentDivisionTask;
    }

    public DivisionReferences getDivisionReferences() {
        return divisionReferences;
    }

    public void setDivisionReferences(DivisionReferences divisionReferences) {
        this.divisionReferences = divisionReferences;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    public void setPseudoname(String pseudoname) {
        this.pseudoname = pseudoname;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean getCanBeRun() {
        return canBeRun;
    }

    public void setCanBeRun(boolean canBeRun) {
        this.canBeRun = canBeRun;
    }

    public boolean getBeenDeclined() {
        return beenDeclined;
    }

    public void setBeenDeclined(boolean beenDeclined) {
        this.beenDeclined = beenDeclined;
    }

    public boolean getNoProblems() {
        return noProblems;
    }

    public void setNoProblems(boolean noProblems) {
        this.noProblems = noProblems;
    }

    public boolean isFullyChecked() {
        return fullyChecked;
    }

    public void setFullyChecked(boolean fullyChecked) {
        this.fullyChecked = fullyChecked;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getPlanningStartDate() {
        return planningStartDate;
    }

    public void setPlanningStartDate(Date planningStartDate) {
        this.planningStartDate = planningStartDate;
    }

    public Date getBpmnStartDate() {
        return bpmnStartDate;
    }

    public void setBpmnStartDate(Date bpmnStartDate) {
        this.bpmnStartDate = bpmnStartDate;
    }

    public Date getRealStartDate() {
        return realStartDate;
    }

    public void setRealStartDate(Date realStartDate) {
        this.realStartDate = realStartDate;
    }

    public Date getDeadLine() {
        return deadLine;
    }

    public void setDeadLine(Date deadLine) {
        this.deadLine = deadLine;
    }

    public Date getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(Date notificationTime) {
        this.notificationTime = notificationTime;
    }

    public Date getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Date closeTime) {
        this.closeTime = closeTime;
    }

    public MasterUser getCloseUser() {
        return closeUser;
    }

    public void setCloseUser(MasterUser closeUser) {
        this.closeUser = closeUser;
    }

    public Set<FieldUser> getAccessedUsers() {
        return accessedUsers;
    }

    public void setAccessedUsers(Set<FieldUser> accessedUsers) {
        this.accessedUsers = accessedUsers;
    }

    public List<MasterUser> getCheckDelegates() {
        return checkDelegates;
    }

    public void setCheckDelegates(List<MasterUser> checkDelegates) {
        this.checkDelegates = checkDelegates;
    }

    public List<DesktopSweepPointV2> getTaskResults() {
        return taskResults;
    }

    public void setTaskResults(List<DesktopSweepPointV2> taskResults) {
        this.taskResults = taskResults;
    }

    public List<DivisionTask> getCreatedDivisionTasks() {
        return createdDivisionTasks;
    }

    public void setCreatedDivisionTasks(List<DivisionTask> createdDivisionTasks) {
        this.createdDivisionTasks = createdDivisionTasks;
    }

    public List<ProcessTemplate> getCreatedProcessTemplates() {
        return createdProcessTemplates;
    }

    public void setCreatedProcessTemplates(List<ProcessTemplate> createdProcessTemplates) {
        this.createdProcessTemplates = createdProcessTemplates;
    }

    public List<ResourceOperation> getConnectedResourceOperations() {
        return connectedResourceOperations;
    }

    public void setConnectedResourceOperations(List<ResourceOperation> connectedResourceOperations) {
        this.connectedResourceOperations = connectedResourceOperations;
    }

    public Set<ProcessInstance> getAssignedProcessInstances() {
        return assignedProcessInstances;
    }

    public void setAssignedProcessInstances(Set<ProcessInstance> assignedProcessInstances) {
        this.assignedProcessInstances = assignedProcessInstances;
    }

    /**
     * Built from CODE_PREFIX, anchored at both ends and case-insensitive: "dt42" and "DT42" match,
     * while "DT42x" and "DT-42" do not. Without further flags, \d matches only ASCII digits.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^" + CODE_PREFIX + "(\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Text of the code printed for this task (e.g. "DT42"); convertFromString reads it back.
     */
    public String getCodeText() {
        // An unsaved task yields DT0, which convertFromString would look up as id 0.
        return CODE_PREFIX + id;
    }

    /**
     * The task whose code text is given, or null when the text is no task code or no such task
     * exists.
     */
    public static DivisionTask convertFromString(String code) {
        // A null input returns null before any trimming is attempted.
        if (code == null) {
            return null;
        }
        // Surrounding whitespace is trimmed first, so " dt42 " matches and group 1 is "42".
        Matcher matcher = CODE_PATTERN.matcher(code.trim());
        if (!matcher.matches()) {
            return null;
        }
        // A digit run beyond the long range, such as twenty nines, makes parseLong throw
        // NumberFormatException instead of returning null. The lookup goes through the static
        // DefaultService accessor, so that service must be reachable when this runs.
        return DefaultService.getProcessManagementService().getDivisionTask(Long.parseLong(matcher.group(1)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Id 0 marks an unsaved task, which equals only itself through the identity check above;
        // the getClass test rejects subclasses.
        if (o == null || getClass() != o.getClass() || id == 0) {
            return false;
        }
        return id == ((DivisionTask) o).id;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits of the id; unsaved tasks fall back to the
        // identity hash, which changes once the id is assigned.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Gives the stage name, then the process batch number when present, then the id in
        // brackets: stage "Mixing", batch "B-7" and id 42 give "Mixing B-7 (42)". With neither
        // name part, the result is " (42)" with a leading space.
        return (division != null ? division.getName() : "") + (process != null && process.getBatchNumber() != null ? " " + process.getBatchNumber() : "") + " (" + id + ")";
    }
}
