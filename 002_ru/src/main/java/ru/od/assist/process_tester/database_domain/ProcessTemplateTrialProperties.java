/*
 * JPA entity for one named trial run of a process template, holding the per-point settings of that
 * run. The settings list is the inverse side of the link, filled from each TrialPointProperties'
 * processTemplateTrialProperties field. Equality and hash go by database id, so before it is saved
 * an object equals only itself.
 */
package ru.od.assist.process_tester.database_domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Settings of a trial run of a process template: the answer variants of its points.
 */
@Entity
public class ProcessTemplateTrialProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so it is null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String trialName;

    @ManyToOne
    private ProcessTemplate processTemplate;

    /**
     * Inverse side: adding an element here does not store the link unless that element's
     * processTemplateTrialProperties field is also set.
     */
    @OneToMany(mappedBy = "processTemplateTrialProperties")
    private List<TrialPointProperties> trialPointProperties = new ArrayList<>();

    public ProcessTemplateTrialProperties() {
    }

    @Override
    public String toString() {
        // A null name shows as an empty string, so captions never read "null".
        return trialName == null ? "" : trialName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTrialName() {
        return trialName;
    }

    public void setTrialName(String trialName) {
        this.trialName = trialName;
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    public List<TrialPointProperties> getTrialPointProperties() {
        return trialPointProperties;
    }

    public void setTrialPointProperties(List<TrialPointProperties> trialPointProperties) {
        this.trialPointProperties = trialPointProperties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved object (null id) equals nothing but itself, not even another unsaved one with
        // the same fields.
        if (!(o instanceof ProcessTemplateTrialProperties) || id == null) {
            return false;
        }
        return id.equals(((ProcessTemplateTrialProperties) o).getId());
    }

    @Override
    public int hashCode() {
        // Unsaved objects hash by identity, in line with equals; the hash changes once the id is
        // set on save, so such an object put in a hash-based collection before saving should be
        // re-added after.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
