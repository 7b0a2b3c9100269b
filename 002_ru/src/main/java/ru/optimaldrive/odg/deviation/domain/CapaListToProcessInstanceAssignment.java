/*
 * JPA entity holding one pair of a process instance and a deviation, each as a many-to-one
 * reference, so a process or a deviation can appear in several rows. Equality and hashing depend
 * on the generated id only.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Links the deviation whose CAPA plan a process works on to that process.
 */
@Entity
public class CapaListToProcessInstanceAssignment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private ProcessInstance processInstance;

    @ManyToOne
    private Deviation deviation;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public Deviation getDeviation() {
        return deviation;
    }

    public void setDeviation(Deviation deviation) {
        this.deviation = deviation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CapaListToProcessInstanceAssignment)) {
            return false;
        }
        // The referenced process and deviation are not compared: two rows with the same pair but
        // different ids are different, and unsaved instances equal only themselves.
        return id != null && id.equals(((CapaListToProcessInstanceAssignment) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
