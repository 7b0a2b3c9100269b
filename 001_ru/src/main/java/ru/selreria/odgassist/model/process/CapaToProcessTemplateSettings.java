/*
 * Persists, for one CAPA stage, the process template to start for each of four CAPA events:
 * closing an element, changing an element's date, an element becoming overdue, and closing a plan.
 * Each template link is an independent many-to-one reference and may stay null. The mapping
 * declares no uniqueness on capaDivision, so a lookup by stage can find more than one row.
 * Equality and hashing follow the generated id.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;

/**
 * Шаблоны процессов, запускаемые для событий CAPA стадии capaDivision.
 */
@Entity
public class CapaToProcessTemplateSettings implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Division capaDivision;

    /**
     * Each of these four links holds a foreign key to ProcessTemplate; a null link leaves that
     * event without a configured template.
     */
    @ManyToOne
    private ProcessTemplate capaElementCloseProcessTemplate;

    @ManyToOne
    private ProcessTemplate capaElementDateChangeProcessTemplate;

    @ManyToOne
    private ProcessTemplate capaElementOverdueProcessTemplate;

    @ManyToOne
    private ProcessTemplate capaPlanCloseProcessTemplate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getCapaDivision() {
        return capaDivision;
    }

    public void setCapaDivision(Division capaDivision) {
        this.capaDivision = capaDivision;
    }

    public ProcessTemplate getCapaElementCloseProcessTemplate() {
        return capaElementCloseProcessTemplate;
    }

    public void setCapaElementCloseProcessTemplate(ProcessTemplate capaElementCloseProcessTemplate) {
        this.capaElementCloseProcessTemplate = capaElementCloseProcessTemplate;
    }

    public ProcessTemplate getCapaElementDateChangeProcessTemplate() {
        return capaElementDateChangeProcessTemplate;
    }

    public void setCapaElementDateChangeProcessTemplate(ProcessTemplate capaElementDateChangeProcessTemplate) {
        this.capaElementDateChangeProcessTemplate = capaElementDateChangeProcessTemplate;
    }

    public ProcessTemplate getCapaElementOverdueProcessTemplate() {
        return capaElementOverdueProcessTemplate;
    }

    public void setCapaElementOverdueProcessTemplate(ProcessTemplate capaElementOverdueProcessTemplate) {
        this.capaElementOverdueProcessTemplate = capaElementOverdueProcessTemplate;
    }

    public ProcessTemplate getCapaPlanCloseProcessTemplate() {
        return capaPlanCloseProcessTemplate;
    }

    public void setCapaPlanCloseProcessTemplate(ProcessTemplate capaPlanCloseProcessTemplate) {
        this.capaPlanCloseProcessTemplate = capaPlanCloseProcessTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match and a non-null id; unsaved settings equal only themselves
        // through the identity check above.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((CapaToProcessTemplateSettings) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash before the id exists and the id's hash after, matching equals; the value
        // changes once the row is saved.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
