/*
 * A JPA entity that attaches a source document to a process instance, held in parentInstance. It
 * has two source references, another process instance and a Capa, and links to the template slot
 * it fills. The code does not require either source reference to be set. Identity rests on the
 * database-generated id, and equals and hashCode handle the unsaved state, when the id is still
 * null.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Экземпляр процесса (или CAPA), приложенный к экземпляру процесса parentInstance как исходный документ.
 */
@Entity
public class ProcessSourceInformationInstance implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * The database fills this on insert, so it stays null until the entity is persisted; equals
     * and hashCode depend on that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The process instance that receives the document; several rows may point to the same parent.
     */
    @ManyToOne
    private ProcessInstance parentInstance;

    @ManyToOne
    private ProcessInstance informationInstance;

    @ManyToOne
    private Capa informationCapa;

    /**
     * The template slot this document fills, as described by
     * ProcessTemplateSourceInformationProperties.
     */
    @ManyToOne
    private ProcessTemplateSourceInformationProperties processTemplateSourceInformationProperties;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProcessInstance getParentInstance() {
        return parentInstance;
    }

    public void setParentInstance(ProcessInstance parentInstance) {
        this.parentInstance = parentInstance;
    }

    public ProcessInstance getInformationInstance() {
        return informationInstance;
    }

    public void setInformationInstance(ProcessInstance informationInstance) {
        this.informationInstance = informationInstance;
    }

    public Capa getInformationCapa() {
        return informationCapa;
    }

    public void setInformationCapa(Capa informationCapa) {
        this.informationCapa = informationCapa;
    }

    public ProcessTemplateSourceInformationProperties getProcessTemplateSourceInformationProperties() {
        return processTemplateSourceInformationProperties;
    }

    public void setProcessTemplateSourceInformationProperties(ProcessTemplateSourceInformationProperties processTemplateSourceInformationProperties) {
        this.processTemplateSourceInformationProperties = processTemplateSourceInformationProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved entity (null id) equals only itself, so two new attachments never collapse
        // into one inside a set.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((ProcessSourceInformationInstance) o).id);
    }

    @Override
    public int hashCode() {
        // Before persisting this is the identity hash; after the id is assigned it is the id's
        // hash, so the value differs across the save.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
