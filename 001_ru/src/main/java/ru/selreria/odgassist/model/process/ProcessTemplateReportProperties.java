/*
 * A JPA entity holding report display settings for one process template: whether signatures,
 * "unget" data and metadata are shown, and which divisions are shown by default. It can be built
 * empty for JPA or bound to a template through the second constructor. Equality follows the
 * database id, with unsaved objects equal only to themselves.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;

/**
 * Настройки отчёта по экземплярам шаблона процесса.
 */
@Entity
public class ProcessTemplateReportProperties implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A many-to-one, so the mapping itself allows several settings rows for the same template.
     */
    @ManyToOne
    private ProcessTemplate processTemplate;

    /**
     * showSignatures and showUnget are wrappers that start false for new objects but may be null
     * after loading or setting; showMetadata is a primitive and is never null.
     */
    private Boolean showSignatures = false;

    private Boolean showUnget = false;

    private boolean showMetadata = false;

    /**
     * A join table listing the divisions selected by default, kept in list order.
     */
    @ManyToMany
    @JoinTable(name = "processtemplatereportproperties_divisions")
    private List<Division> divisionsToShowByDefault = new ArrayList<>();

    /**
     * A no-argument constructor is required by JPA to create the entity when loading it.
     */
    public ProcessTemplateReportProperties() {
    }

    /**
     * Binds the settings to a template but leaves the id null; the id appears only after
     * persisting.
     */
    public ProcessTemplateReportProperties(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    public Boolean getShowSignatures() {
        return showSignatures;
    }

    public void setShowSignatures(Boolean showSignatures) {
        this.showSignatures = showSignatures;
    }

    public Boolean getShowUnget() {
        return showUnget;
    }

    public void setShowUnget(Boolean showUnget) {
        this.showUnget = showUnget;
    }

    public boolean getShowMetadata() {
        return showMetadata;
    }

    public void setShowMetadata(boolean showMetadata) {
        this.showMetadata = showMetadata;
    }

    public List<Division> getDivisionsToShowByDefault() {
        return divisionsToShowByDefault;
    }

    public void setDivisionsToShowByDefault(List<Division> divisionsToShowByDefault) {
        this.divisionsToShowByDefault = divisionsToShowByDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved object (null id) equals only itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((ProcessTemplateReportProperties) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
