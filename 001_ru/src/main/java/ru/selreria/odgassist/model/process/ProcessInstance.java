/*
 * Persists a running or finished process started from a template: its state, priority, dates,
 * batch number and users, and the tasks, result points, child instances and source documents tied
 * to it. Tasks and points are linked from their own side through their process field, while source
 * documents are owned here and saved and deleted with the instance. It offers a printable code, PI
 * followed by the id, which convertFromString turns back into a stored instance, and it orders
 * instances by id. Equality, hashing, ordering and the code all use the primitive id, which is 0
 * before saving.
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

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Экземпляр процесса, запущенный по шаблону template: задачи стадий, результаты, состояние и даты.
 */
@Entity
public class ProcessInstance implements Serializable, Comparable<ProcessInstance> {

    private static final long serialVersionUID = 0L;

    /**
     * Prefix of the code text (see getCodeText).
     */
    public static final String CODE_PREFIX = "PI";

    /**
     * A primitive long that stays 0 until the instance is saved; equals, hashCode and compareTo
     * rely on that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne
    private ProcessTemplate template;

    /**
     * New instances start in state RUN with MEDIUM priority. Both enums are stored by constant
     * name, so renaming a constant leaves stored rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private ProcessState state = ProcessState.RUN;

    @Enumerated(EnumType.STRING)
    private ProcessPriority processPriority = ProcessPriority.MEDIUM;

    /**
     * startDate and prefferableStartTime default to construction time, while stopDate stays null
     * until set.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date startDate = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    private Date stopDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date prefferableStartTime = new Date();

    private String batchNumber;

    private String controlPoint;

    @Column(columnDefinition = "text")
    private String closeReason;

    /**
     * Watching users are held as one text value rather than a relation, so this class does not
     * resolve them to users.
     */
    @Column(columnDefinition = "text")
    private String watchingUsers;

    private boolean sandboxParameter = false;

    @ManyToOne
    private MasterUser processCreator;

    @ManyToOne
    private MasterUser closeUser;

    @ManyToMany
    @JoinTable(name = "processinstance_owners")
    private List<MasterUser> owners = new ArrayList<>();

    /**
     * Child instances use their own join table. The link is one-way, so through this mapping a
     * child holds no reference back to this instance.
     */
    @ManyToMany
    @JoinTable(name = "processinstance_childinstances")
    private List<ProcessInstance> childInstances = new ArrayList<>();

    /**
     * This is the inverse side of the process field on the point and task entities. Adding to
     * these collections alone stores nothing, so set the element's process and save the element
     * for the link to persist.
     */
    @OneToMany(mappedBy = "process")
    private List<DesktopSweepPointV2> points = new ArrayList<>();

    @OneToMany(mappedBy = "process")
    private Set<DivisionTask> tasks = new HashSet<>();

    /**
     * Holds DivisionTask entities through the join table processinstance_assignedusers, separately
     * from tasks.
     */
    @OneToMany
    @JoinTable(name = "processinstance_assignedusers")
    private Set<DivisionTask> assignedUsers = new HashSet<>();

    /**
     * Owned and cascaded: persisting, merging or removing the instance does the same to these
     * entries, and removing an entry from the list deletes it. Each entry needs parentInstance set
     * to this instance, since that field holds the link.
     */
    @OneToMany(mappedBy = "parentInstance", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProcessSourceInformationInstance> sourceProcessDocuments = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ProcessTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ProcessTemplate template) {
        this.template = template;
    }

    public ProcessState getState() {
        return state;
    }

    public void setState(ProcessState state) {
        this.state = state;
    }

    public ProcessPriority getProcessPriority() {
        return processPriority;
    }

    public void setProcessPriority(ProcessPriority processPriority) {
        this.processPriority = processPriority;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStopDate() {
        return stopDate;
    }

    public void setStopDate(Date stopDate) {
        this.stopDate = stopDate;
    }

    public Date getPrefferableStartTime() {
        return prefferableStartTime;
    }

    public void setPrefferableStartTime(Date prefferableStartTime) {
        this.prefferableStartTime = prefferableStartTime;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public void setBatchNumber(String batchNumber) {
        this.batchNumber = batchNumber;
    }

    public String getControlPoint() {
        return controlPoint;
    }

    public void setControlPoint(String controlPoint) {
        this.controlPoint = controlPoint;
    }

    public String getCloseReason() {
        return closeReason;
    }

    public void setCloseReason(String closeReason) {
        this.closeReason = closeReason;
    }

    public String getWatchingUsers() {
        return watchingUsers;
    }

    public void setWatchingUsers(String watchingUsers) {
        this.watchingUsers = watchingUsers;
    }

    public boolean getSandboxParameter() {
        return sandboxParameter;
    }

    public void setSandboxParameter(boolean sandboxParameter) {
        this.sandboxParameter = sandboxParameter;
    }

    public MasterUser getProcessCreator() {
        return processCreator;
    }

    public void setProcessCreator(MasterUser processCreator) {
        this.processCreator = processCreator;
    }

    public MasterUser getCloseUser() {
        return closeUser;
    }

    public void setCloseUser(MasterUser closeUser) {
        this.closeUser = closeUser;
    }

    public List<MasterUser> getOwners() {
        return owners;
    }

    public void setOwners(List<MasterUser> owners) {
        this.owners = owners;
    }

    public List<ProcessInstance> getChildInstances() {
        return childInstances;
    }

    public void setChildInstances(List<ProcessInstance> childInstances) {
        this.childInstances = childInstances;
    }

    public List<DesktopSweepPointV2> getPoints() {
        return points;
    }

    public void setPoints(List<DesktopSweepPointV2> points) {
        this.points = points;
    }

    public Set<DivisionTask> getTasks() {
        return tasks;
    }

    public void setTasks(Set<DivisionTask> tasks) {
        this.tasks = tasks;
    }

    public Set<DivisionTask> getAssignedUsers() {
        return assignedUsers;
    }

    public void setAssignedUsers(Set<DivisionTask> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    public List<ProcessSourceInformationInstance> getSourceProcessDocuments() {
        return sourceProcessDocuments;
    }

    public void setSourceProcessDocuments(List<ProcessSourceInformationInstance> sourceProcessDocuments) {
        this.sourceProcessDocuments = sourceProcessDocuments;
    }

    /**
     * Has the same form as the task code: anchored, case-insensitive, with ASCII digits after PI,
     * so "pi7" matches and "PI 7" does not.
     */
    private static final Pattern CODE_PATTERN = Pattern.compile("^" + CODE_PREFIX + "(\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * Text of the code printed for this instance (e.g. "PI42"); convertFromString reads it back.
     */
    public String getCodeText() {
        // An unsaved instance prints as PI0.
        return CODE_PREFIX + id;
    }

    /**
     * The process instance whose code text is given, or null when the text is no process
     * instance code or no such instance exists.
     */
    public static ProcessInstance convertFromString(String code) {
        if (code == null) {
            return null;
        }
        // Trims before matching, so " PI12 " gives group "12" and a lookup of id 12.
        Matcher matcher = CODE_PATTERN.matcher(code.trim());
        if (!matcher.matches()) {
            return null;
        }
        // A digit run too long for a long makes parseLong throw NumberFormatException rather than
        // return null.
        return DefaultService.getProcessManagementService().getById(Long.parseLong(matcher.group(1)));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Id 0 means unsaved, and such an instance equals only itself; subclasses never match
        // because of the getClass test.
        if (o == null || getClass() != o.getClass() || id == 0) {
            return false;
        }
        return id == ((ProcessInstance) o).id;
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then Long.hashCode of the id; add instances to
        // hash sets after saving, as the value changes then.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    /** Instances sort in the order they were started (by id), as the registers sort them. */
    @Override
    public int compareTo(ProcessInstance o) {
        // Ids 5 and 12 give a negative result, so PI5 sorts first. Unsaved instances all have id 0
        // and compare as 0 though they are not equal, so a sorted set keeps only one of them. A
        // null argument throws NullPointerException.
        return Long.compare(id, o.id);
    }

    @Override
    public String toString() {
        // Gives the template name, the batch number when set, and the id in brackets: template
        // "Granulation", batch "L-3" and id 7 give "Granulation L-3 (7)". Without a template or
        // batch, the result is " (7)".
        return (template != null ? template.getName() : "") + (batchNumber != null ? " " + batchNumber : "") + " (" + id + ")";
    }
}
