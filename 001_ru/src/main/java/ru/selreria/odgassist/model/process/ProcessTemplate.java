/*
 * A JPA entity describing a process template: its name, BPMN path, validity and usage flags, and
 * its links to stages, other templates, report containers, joints and default roles. Instances
 * created in Java start with canBeUsed true, every boolean flag false, and empty collections.
 * Equality and hashing use the generated primitive id, and id 0 means not yet persisted. toString
 * returns the name, so a template shows up under its name wherever it is printed.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;

/**
 * Шаблон процесса: набор стадий (divisions), BPMN-схема bpmPath и настройки запуска.
 */
@Entity
public class ProcessTemplate implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * A primitive, so an unsaved template has id 0 rather than null; equals and hashCode treat 0
     * as unsaved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    private String name;

    /**
     * A wrapper type, so it starts as true only for objects built in Java; a value read from the
     * database or passed to the setter may be null.
     */
    private Boolean canBeUsed = true;

    /**
     * Stored with both date and time, not just the day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    private String bpmPath;

    /**
     * Mapped to an unbounded text column rather than a default-length varchar.
     */
    @Column(columnDefinition = "text")
    private String importantNotes;

    @Column(columnDefinition = "text")
    private String tags;

    /**
     * Stored by constant name, so renaming a NotificationLevel constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private NotificationLevel notificationLevel;

    private boolean alreadyUsed = false;

    private boolean hasActionPriority = false;

    private boolean hasControlPoint = false;

    private boolean stashed = false;

    private boolean uniqueSerialNumber = false;

    /**
     * Each collection below has a named join table, so the same target type can appear in several
     * relations without clashing.
     */
    @ManyToMany
    @JoinTable(name = "processtemplate_divisions")
    private Set<Division> divisions = new HashSet<>();

    /**
     * These are self-references: template-to-template links held in their own join tables, in list
     * order.
     */
    @ManyToMany
    @JoinTable(name = "processtemplate_processtemplatesjoints")
    private List<ProcessTemplate> processTemplatesJoints = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "processtemplate_childtemplates")
    private List<ProcessTemplate> childTemplates = new ArrayList<>();

    @ManyToMany
    @JoinTable(name = "processtemplate_reportcontainers")
    private List<JasperReportContainer> reportContainers = new ArrayList<>();

    /**
     * A one-to-many through a join table, so DivisionJoint rows carry no foreign key back to the
     * template.
     */
    @OneToMany
    @JoinTable(name = "processtemplate_processjoints")
    private Set<DivisionJoint> processJoints = new HashSet<>();

    @OneToMany
    @JoinTable(name = "processtemplate_defaultroles")
    private Set<DivisionDefaultRole> defaultRolesForUserSet = new HashSet<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getCanBeUsed() {
        return canBeUsed;
    }

    public void setCanBeUsed(Boolean canBeUsed) {
        this.canBeUsed = canBeUsed;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getBpmPath() {
        return bpmPath;
    }

    public void setBpmPath(String bpmPath) {
        this.bpmPath = bpmPath;
    }

    public String getImportantNotes() {
        return importantNotes;
    }

    public void setImportantNotes(String importantNotes) {
        this.importantNotes = importantNotes;
    }

    /**
     * The template's tags; a template without tags has an empty text.
     */
    public String getTags() {
        return tags == null ? "" : tags;
    }

    public void setTags(String tags) {
        // null is stored as given; only getTags turns it into an empty string.
        this.tags = tags;
    }

    public NotificationLevel getNotificationLevel() {
        return notificationLevel;
    }

    public void setNotificationLevel(NotificationLevel notificationLevel) {
        this.notificationLevel = notificationLevel;
    }

    public boolean getAlreadyUsed() {
        return alreadyUsed;
    }

    public void setAlreadyUsed(boolean alreadyUsed) {
        this.alreadyUsed = alreadyUsed;
    }

    public boolean getHasActionPriority() {
        return hasActionPriority;
    }

    public void setHasActionPriority(boolean hasActionPriority) {
        this.hasActionPriority = hasActionPriority;
    }

    public boolean getHasControlPoint() {
        return hasControlPoint;
    }

    public void setHasControlPoint(boolean hasControlPoint) {
        this.hasControlPoint = hasControlPoint;
    }

    public boolean getStashed() {
        return stashed;
    }

    public void setStashed(boolean stashed) {
        this.stashed = stashed;
    }

    public boolean getUniqueSerialNumber() {
        return uniqueSerialNumber;
    }

    public void setUniqueSerialNumber(boolean uniqueSerialNumber) {
        this.uniqueSerialNumber = uniqueSerialNumber;
    }

    /**
     * Returns the managed collection itself, so adding or removing through it changes what JPA
     * persists.
     */
    public Set<Division> getDivisions() {
        return divisions;
    }

    /**
     * Replaces the whole collection, so the relation is rewritten from the new set.
     */
    public void setDivisions(Set<Division> divisions) {
        this.divisions = divisions;
    }

    public List<ProcessTemplate> getProcessTemplatesJoints() {
        return processTemplatesJoints;
    }

    public void setProcessTemplatesJoints(List<ProcessTemplate> processTemplatesJoints) {
        this.processTemplatesJoints = processTemplatesJoints;
    }

    public List<ProcessTemplate> getChildTemplates() {
        return childTemplates;
    }

    public void setChildTemplates(List<ProcessTemplate> childTemplates) {
        this.childTemplates = childTemplates;
    }

    public List<JasperReportContainer> getReportContainers() {
        return reportContainers;
    }

    public void setReportContainers(List<JasperReportContainer> reportContainers) {
        this.reportContainers = reportContainers;
    }

    public Set<DivisionJoint> getProcessJoints() {
        return processJoints;
    }

    public void setProcessJoints(Set<DivisionJoint> processJoints) {
        this.processJoints = processJoints;
    }

    public Set<DivisionDefaultRole> getDefaultRolesForUserSet() {
        return defaultRolesForUserSet;
    }

    public void setDefaultRolesForUserSet(Set<DivisionDefaultRole> defaultRolesForUserSet) {
        this.defaultRolesForUserSet = defaultRolesForUserSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved template (id 0) equals only itself, even if every other field matches.
        if (o == null || getClass() != o.getClass() || id == 0) {
            return false;
        }
        return id == ((ProcessTemplate) o).id;
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while id is 0 and the id's hash afterwards, so the value differs
        // before and after saving.
        return id != 0 ? Long.hashCode(id) : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns the name directly, which is null while no name is set.
        return name;
    }
}
