/*
 * JPA entity for a role-bound table entry. It holds a caption, a TableElementSettingsType, a
 * Division in the field named template, an optional default process template and a list of Jasper
 * report containers. Identity is the database id and toString gives the caption, and the class has
 * no other logic.
 */
package ru.selreria.odgassist.model.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;

/**
 * Пункт меню роли masterUserRole с таблицей результатов блока template.
 */
@Entity
public class TableElementSettings implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String caption;

    /**
     * Stored by enum name, so renaming a TableElementSettingsType constant breaks rows already
     * stored.
     */
    @Enumerated(EnumType.STRING)
    private TableElementSettingsType type;

    /**
     * Holds a Division. The ProcessTemplate link of this entity is defaultStartedProcessTemplate.
     */
    @ManyToOne
    private Division template;

    @ManyToOne
    private MasterUserRole masterUserRole;

    @ManyToOne
    private ProcessTemplate defaultStartedProcessTemplate;

    /**
     * Many-to-many through the named join table, so one report container may appear in several
     * entries. The list starts empty, and the getter hands out the same list object, so changes
     * made by callers reach the entity.
     */
    @ManyToMany
    @JoinTable(name = "tableelementsettings_standardreports")
    private List<JasperReportContainer> standardReports = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public TableElementSettingsType getType() {
        return type;
    }

    public void setType(TableElementSettingsType type) {
        this.type = type;
    }

    public Division getTemplate() {
        return template;
    }

    public void setTemplate(Division template) {
        this.template = template;
    }

    public MasterUserRole getMasterUserRole() {
        return masterUserRole;
    }

    public void setMasterUserRole(MasterUserRole masterUserRole) {
        this.masterUserRole = masterUserRole;
    }

    public ProcessTemplate getDefaultStartedProcessTemplate() {
        return defaultStartedProcessTemplate;
    }

    public void setDefaultStartedProcessTemplate(ProcessTemplate defaultStartedProcessTemplate) {
        this.defaultStartedProcessTemplate = defaultStartedProcessTemplate;
    }

    public List<JasperReportContainer> getStandardReports() {
        return standardReports;
    }

    public void setStandardReports(List<JasperReportContainer> standardReports) {
        // Replaces the list reference, and passing null leaves the getter returning null.
        this.standardReports = standardReports;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved entries, which have a null id, equal only themselves.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((TableElementSettings) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash before an id exists and the id's hash after that.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no caption is set.
        return caption;
    }
}
