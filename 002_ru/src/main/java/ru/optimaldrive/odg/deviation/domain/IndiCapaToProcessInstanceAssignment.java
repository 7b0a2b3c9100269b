/*
 * Stores one pairing between a ProcessInstance and a Capa action, both as many-to-one links.
 * Nothing here stops one Capa or one process from appearing in several such rows.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * Links a single CAPA action to the process started for it.
 */
@Entity
public class IndiCapaToProcessInstanceAssignment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many assignments may reference the same process.
     */
    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * Many assignments may reference the same Capa.
     */
    @ManyToOne
    private Capa indiCapa;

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

    public Capa getIndiCapa() {
        return indiCapa;
    }

    public void setIndiCapa(Capa indiCapa) {
        this.indiCapa = indiCapa;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndiCapaToProcessInstanceAssignment)) {
            return false;
        }
        // Equality ignores the linked process and Capa; two unsaved rows with the same links are
        // not equal.
        return id != null && id.equals(((IndiCapaToProcessInstanceAssignment) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until an id exists, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
