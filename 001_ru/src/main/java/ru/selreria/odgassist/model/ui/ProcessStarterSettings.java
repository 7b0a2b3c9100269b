/*
 * JPA entity for one starter entry bound to a master user role. It holds a caption, a StarterType
 * that chooses the action, and the targets that action may use: a process template and starting
 * division, a Jasper report container, a URL and a list of extra template and point entries. All
 * target fields are independent nullable links, and the entity does not tie them to the starter
 * type. Identity is the database id, and toString yields the caption.
 */
package ru.selreria.odgassist.model.ui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;

/**
 * Пункт меню роли masterUserRole: запуск процесса, ссылка или иное действие по starterType.
 */
@Entity
public class ProcessStarterSettings implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String caption;

    /**
     * Stored by enum name, so renaming a StarterType constant breaks existing rows, while
     * reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private StarterType starterType;

    @ManyToOne
    private ProcessTemplate processTemplateToStart;

    @ManyToOne
    private Division startDivision;

    /**
     * Many entries may belong to one role. This many-to-one side holds the foreign key.
     */
    @ManyToOne
    private MasterUserRole masterUserRole;

    @ManyToOne
    private JasperReportContainer jasperReportContainer;

    /**
     * Boxed Boolean that defaults to false for new objects. A row loaded with a null column can
     * still yield null here.
     */
    private Boolean nameRequired = false;

    /**
     * Declared as a text column, so URL length is not bound by a varchar size.
     */
    @Column(columnDefinition = "text")
    private String url;

    /**
     * Unidirectional one-to-many through the named join table, so each properties row can belong
     * to at most one settings entry. The list starts empty for new objects.
     */
    @OneToMany
    @JoinTable(name = "processstartersettings_additionalproperties")
    private List<AdditionalProcessStarterSettingsProperties> additionalProcessStarterSettingsPropertiesSet = new ArrayList<>();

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

    public StarterType getStarterType() {
        return starterType;
    }

    public void setStarterType(StarterType starterType) {
        this.starterType = starterType;
    }

    public ProcessTemplate getProcessTemplateToStart() {
        return processTemplateToStart;
    }

    public void setProcessTemplateToStart(ProcessTemplate processTemplateToStart) {
        this.processTemplateToStart = processTemplateToStart;
    }

    public Division getStartDivision() {
        return startDivision;
    }

    public void setStartDivision(Division startDivision) {
        this.startDivision = startDivision;
    }

    public MasterUserRole getMasterUserRole() {
        return masterUserRole;
    }

    public void setMasterUserRole(MasterUserRole masterUserRole) {
        this.masterUserRole = masterUserRole;
    }

    public JasperReportContainer getJasperReportContainer() {
        return jasperReportContainer;
    }

    public void setJasperReportContainer(JasperReportContainer jasperReportContainer) {
        this.jasperReportContainer = jasperReportContainer;
    }

    public Boolean getNameRequired() {
        return nameRequired;
    }

    public void setNameRequired(Boolean nameRequired) {
        this.nameRequired = nameRequired;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<AdditionalProcessStarterSettingsProperties> getAdditionalProcessStarterSettingsPropertiesSet() {
        return additionalProcessStarterSettingsPropertiesSet;
    }

    /**
     * Replaces the list reference itself, and passing null makes the getter return null.
     */
    public void setAdditionalProcessStarterSettingsPropertiesSet(List<AdditionalProcessStarterSettingsProperties> additionalProcessStarterSettingsPropertiesSet) {
        this.additionalProcessStarterSettingsPropertiesSet = additionalProcessStarterSettingsPropertiesSet;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id means the entry is unsaved, and such an entry equals only itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((ProcessStarterSettings) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until an id exists and the id's hash after that.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no caption is set.
        return caption;
    }
}
