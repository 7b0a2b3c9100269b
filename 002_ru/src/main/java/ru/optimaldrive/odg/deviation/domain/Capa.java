/*
 * JPA entity for one CAPA action, holding texts, dates, notification settings, a state with its
 * closed flag, the people involved, links to a deviation, bucket, process and task, and several
 * self-references through explicit join tables. setCapaState is the one setter that moves
 * capaState, closed and realClosingDate together. The copy constructor produces detached content
 * snapshots for capasHistory or for comparing edits. Equality and hashing use the generated id
 * once it exists and object identity before that.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.jsoup.Jsoup;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A CAPA action: what has to be done, by whom and until when. Edits are kept as copies in
 * capasHistory.
 */
@Entity
public class Capa {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Rich text; toString strips the markup for plain display.
     */
    @Column(columnDefinition = "text")
    private String description;

    @Column(columnDefinition = "text")
    private String comments;

    @Column(columnDefinition = "text")
    private String reasonNonCompliance;

    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date dateOfEnding;

    /**
     * Has no setter: it is changed only by setCapaState, copied by the copy constructor or loaded
     * by JPA.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date realClosingDate;

    private Integer taskDurationInDays;

    private Short notifyBeforeHours;

    private Short notiryBeforeDays;

    /**
     * Stored by constant name, so renaming a CapaState constant affects existing rows while
     * reordering does not. The initializer sets OPEN directly, bypassing setCapaState, so closed
     * and realClosingDate keep their defaults.
     */
    @Enumerated(EnumType.STRING)
    private CapaState capaState = CapaState.OPEN;

    /**
     * Stored by name like capaState, and may be null.
     */
    @Enumerated(EnumType.STRING)
    private ActionPriority actionPriority;

    @ManyToOne
    private UserForDev responsibleUserForDev;

    @ManyToOne
    private UserForDev creationUserForDev;

    @ManyToOne
    private UserForDev responsibleManager;

    @ManyToOne
    private Deviation deviation;

    @ManyToOne
    private DeviationBucket deviationBucket;

    @ManyToOne
    private ProcessInstance processInstance;

    @ManyToOne
    private DivisionTask parentDivisionTask;

    /**
     * The explicit join table and column names fix the database schema; renaming the field does
     * not change them.
     */
    @ManyToMany
    @JoinTable(name = "capa_fileforstaff",
            joinColumns = @JoinColumn(name = "capa_id"),
            inverseJoinColumns = @JoinColumn(name = "fileforstaff_id"))
    private List<FileForStaff> fileForStaff = new ArrayList<>();

    /**
     * Other actions linked to this one; the copy constructor copies this list, unlike
     * capasHistory.
     */
    @ManyToMany
    @JoinTable(name = "capa_capas",
            joinColumns = @JoinColumn(name = "capa_id"),
            inverseJoinColumns = @JoinColumn(name = "capas_id"))
    private List<Capa> capas = new ArrayList<>();

    /**
     * Each snapshot starts with its own empty history list, so entries do not nest.
     */
    @ManyToMany
    @JoinTable(name = "capa_capashistory",
            joinColumns = @JoinColumn(name = "capa_id"),
            inverseJoinColumns = @JoinColumn(name = "capashistory_id"))
    private List<Capa> capasHistory = new ArrayList<>();

    /**
     * A Set, so duplicates are dropped by equals: two saved actions with the same id count once,
     * unsaved ones only if they are the same object.
     */
    @ManyToMany
    @JoinTable(name = "capa_shouldbefinishedbefore",
            joinColumns = @JoinColumn(name = "capa_id"),
            inverseJoinColumns = @JoinColumn(name = "shouldbefinishedbefore_id"))
    private Set<Capa> shouldBeFinishedBefore = new HashSet<>();

    /**
     * Set by setCapaState from isFinal of the state, but setClosed can change it without touching
     * the state.
     */
    private boolean closed;

    private boolean complete;

    private boolean changed;

    /**
     * True for a new action; the copy constructor sets it to false.
     */
    private boolean firstSave = true;

    /**
     * True by default and copied by the copy constructor.
     */
    private boolean notInList = true;

    private boolean active = true;

    private boolean takenFromAnotherDev;

    /**
     * Needed by JPA; the field initializers give an OPEN, active, first-save action with empty
     * collections.
     */
    public Capa() {
    }

    /**
     * Copy of the content of an action, as kept in its history or to detect edits. The copy has no
     * id, process, task, deviation or history of its own, and is not a first save.
     */
    public Capa(Capa source) {
        // The collections are new lists and sets holding the same elements, so adding to the
        // copy's lists leaves the source's unchanged. deviationBucket is not copied either, and
        // takenFromAnotherDev stays false.
        this.description = source.description;
        this.comments = source.comments;
        this.reasonNonCompliance = source.reasonNonCompliance;
        this.date = source.date;
        this.creationDate = source.creationDate;
        this.dateOfEnding = source.dateOfEnding;
        this.realClosingDate = source.realClosingDate;
        this.taskDurationInDays = source.taskDurationInDays;
        this.notifyBeforeHours = source.notifyBeforeHours;
        this.notiryBeforeDays = source.notiryBeforeDays;
        this.capaState = source.capaState;
        this.actionPriority = source.actionPriority;
        this.responsibleUserForDev = source.responsibleUserForDev;
        this.creationUserForDev = source.creationUserForDev;
        this.responsibleManager = source.responsibleManager;
        this.fileForStaff = new ArrayList<>(source.fileForStaff);
        this.capas = new ArrayList<>(source.capas);
        this.shouldBeFinishedBefore = new HashSet<>(source.shouldBeFinishedBefore);
        this.closed = source.closed;
        this.complete = source.complete;
        this.active = source.active;
        this.notInList = source.notInList;
        // A fresh copy starts unchanged, whatever the source's changed flag says.
        this.changed = false;
        this.firstSave = false;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getReasonNonCompliance() {
        return reasonNonCompliance;
    }

    public void setReasonNonCompliance(String reasonNonCompliance) {
        this.reasonNonCompliance = reasonNonCompliance;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getDateOfEnding() {
        return dateOfEnding;
    }

    public void setDateOfEnding(Date dateOfEnding) {
        this.dateOfEnding = dateOfEnding;
    }

    public Date getRealClosingDate() {
        return realClosingDate;
    }

    public Integer getTaskDurationInDays() {
        return taskDurationInDays;
    }

    public void setTaskDurationInDays(Integer taskDurationInDays) {
        this.taskDurationInDays = taskDurationInDays;
    }

    public Short getNotifyBeforeHours() {
        return notifyBeforeHours;
    }

    public void setNotifyBeforeHours(Short notifyBeforeHours) {
        this.notifyBeforeHours = notifyBeforeHours;
    }

    public Short getNotiryBeforeDays() {
        return notiryBeforeDays;
    }

    public void setNotiryBeforeDays(Short notiryBeforeDays) {
        this.notiryBeforeDays = notiryBeforeDays;
    }

    public CapaState getCapaState() {
        return capaState;
    }

    /**
     * Sets the state and follows it with the closed flag: an action is closed while it is CLOSED or
     * NULLED. Entering CLOSED records the real closing date; leaving it clears the date.
     */
    public void setCapaState(CapaState capaState) {
        // The old state is read before the assignment below, which is why this check comes first.
        // Example: OPEN to CLOSED stamps the current time; CLOSED to CLOSED keeps the first stamp
        // unless it was null; CLOSED to OPEN or to null clears it.
        if (capaState == CapaState.CLOSED) {
            if (this.capaState != CapaState.CLOSED || realClosingDate == null) {
                realClosingDate = new Date();
            }
        } else {
            realClosingDate = null;
        }
        this.capaState = capaState;
        // A null state gives closed false.
        this.closed = capaState != null && capaState.isFinal();
    }

    public ActionPriority getActionPriority() {
        return actionPriority;
    }

    public void setActionPriority(ActionPriority actionPriority) {
        this.actionPriority = actionPriority;
    }

    public UserForDev getResponsibleUserForDev() {
        return responsibleUserForDev;
    }

    public void setResponsibleUserForDev(UserForDev responsibleUserForDev) {
        this.responsibleUserForDev = responsibleUserForDev;
    }

    public UserForDev getCreationUserForDev() {
        return creationUserForDev;
    }

    public void setCreationUserForDev(UserForDev creationUserForDev) {
        this.creationUserForDev = creationUserForDev;
    }

    public UserForDev getResponsibleManager() {
        return responsibleManager;
    }

    public void setResponsibleManager(UserForDev responsibleManager) {
        this.responsibleManager = responsibleManager;
    }

    public Deviation getDeviation() {
        return deviation;
    }

    public void setDeviation(Deviation deviation) {
        this.deviation = deviation;
    }

    public DeviationBucket getDeviationBucket() {
        return deviationBucket;
    }

    public void setDeviationBucket(DeviationBucket deviationBucket) {
        this.deviationBucket = deviationBucket;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public DivisionTask getParentDivisionTask() {
        return parentDivisionTask;
    }

    public void setParentDivisionTask(DivisionTask parentDivisionTask) {
        this.parentDivisionTask = parentDivisionTask;
    }

    public List<FileForStaff> getFileForStaff() {
        // The collection getters return the entity's own collections, so changes made through them
        // change this entity's mapped collection.
        return fileForStaff;
    }

    public void setFileForStaff(List<FileForStaff> fileForStaff) {
        // Replaces the collection reference; the list passed in is used as is.
        this.fileForStaff = fileForStaff;
    }

    public List<Capa> getCapas() {
        return capas;
    }

    public void setCapas(List<Capa> capas) {
        this.capas = capas;
    }

    public List<Capa> getCapasHistory() {
        return capasHistory;
    }

    public void setCapasHistory(List<Capa> capasHistory) {
        this.capasHistory = capasHistory;
    }

    public Set<Capa> getShouldBeFinishedBefore() {
        return shouldBeFinishedBefore;
    }

    public void setShouldBeFinishedBefore(Set<Capa> shouldBeFinishedBefore) {
        this.shouldBeFinishedBefore = shouldBeFinishedBefore;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        // Leaves capaState and realClosingDate untouched; setCapaState moves all three together.
        this.closed = closed;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isFirstSave() {
        return firstSave;
    }

    public void setFirstSave(boolean firstSave) {
        this.firstSave = firstSave;
    }

    public boolean isNotInList() {
        return notInList;
    }

    public void setNotInList(boolean notInList) {
        this.notInList = notInList;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isTakenFromAnotherDev() {
        return takenFromAnotherDev;
    }

    public void setTakenFromAnotherDev(boolean takenFromAnotherDev) {
        this.takenFromAnotherDev = takenFromAnotherDev;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Capa)) {
            return false;
        }
        // An entity without an id equals only itself, even against a copy with the same content.
        return id != null && id.equals(((Capa) o).getId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals in both cases, identity-based before an id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    /**
     * The description as plain text (it is stored as rich text).
     */
    @Override
    public String toString() {
        if (description == null) {
            return "";
        }
        // Jsoup drops tags and decodes entities, e.g. <p>Fix <b>pump</b> &amp; valve</p> gives Fix
        // pump & valve.
        return Jsoup.parse(description).text();
    }
}
