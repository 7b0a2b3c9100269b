/*
 * A JPA entity for one source-document slot of a process template. It links the owning template,
 * the template whose instance serves as the source, and an optional flag, which is false by
 * default. ProcessSourceInformationInstance rows point back here to record which slot they fill.
 * Equality follows the generated id.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Слот исходного документа шаблона процесса: экземпляр шаблона typeOfInformationProcessTemplate,
 * прикладываемый к каждому экземпляру processTemplate (обязательный, если не optional).
 */
@Entity
public class ProcessTemplateSourceInformationProperties implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The template whose instances receive the source document.
     */
    @ManyToOne
    private ProcessTemplate processTemplate;

    /**
     * The template whose instances may be attached in this slot.
     */
    @ManyToOne
    private ProcessTemplate typeOfInformationProcessTemplate;

    /**
     * A primitive, so the slot is required unless this is set to true.
     */
    private boolean optional;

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

    public ProcessTemplate getTypeOfInformationProcessTemplate() {
        return typeOfInformationProcessTemplate;
    }

    public void setTypeOfInformationProcessTemplate(ProcessTemplate typeOfInformationProcessTemplate) {
        this.typeOfInformationProcessTemplate = typeOfInformationProcessTemplate;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved slot (null id) equals only itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((ProcessTemplateSourceInformationProperties) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
