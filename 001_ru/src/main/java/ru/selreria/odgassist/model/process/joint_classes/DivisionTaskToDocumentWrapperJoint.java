/*
 * A JPA entity that ties a print-control DocumentWrapper to a DivisionTask and to a process
 * instance. Each reference is a separate many-to-one, and the code does not require any of them to
 * be set. Equality follows the database-generated id, and unsaved joints are equal only to
 * themselves.
 */
package ru.selreria.odgassist.model.process.joint_classes;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.od.print_control.entity.DocumentWrapper;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Связь задачи и экземпляра процесса с документом системы контроля печати.
 */
@Entity
public class DivisionTaskToDocumentWrapperJoint implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many joints may share a task, an instance or a document, because all three are many-to-one.
     */
    @ManyToOne
    private DivisionTask divisionTask;

    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * An entity from the print-control module, linked by foreign key like the other two
     * references.
     */
    @ManyToOne
    private DocumentWrapper documentWrapper;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id means not yet persisted; such a joint equals only itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((DivisionTaskToDocumentWrapperJoint) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
