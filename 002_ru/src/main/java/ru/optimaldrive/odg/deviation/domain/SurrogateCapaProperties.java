/*
 * Links one Division and one ProcessTemplate as a settings row. Both are many-to-one links, so
 * several rows may share a division or a template. Equality and hashing use the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Settings of a CAPA selection block: the process template whose CAPA plans it offers.
 */
@Entity
public class SurrogateCapaProperties {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many settings rows may point to the same division.
     */
    @ManyToOne
    private Division parentDivision;

    /**
     * Many settings rows may use the same template.
     */
    @ManyToOne
    private ProcessTemplate sourceProcessTemplate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getParentDivision() {
        return parentDivision;
    }

    public void setParentDivision(Division parentDivision) {
        this.parentDivision = parentDivision;
    }

    public ProcessTemplate getSourceProcessTemplate() {
        return sourceProcessTemplate;
    }

    public void setSourceProcessTemplate(ProcessTemplate sourceProcessTemplate) {
        this.sourceProcessTemplate = sourceProcessTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SurrogateCapaProperties)) {
            return false;
        }
        // Two unsaved rows with the same division and template are not equal.
        return id != null && id.equals(((SurrogateCapaProperties) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes once the id is assigned, so unsaved rows should stay out of hash-based
        // collections.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
