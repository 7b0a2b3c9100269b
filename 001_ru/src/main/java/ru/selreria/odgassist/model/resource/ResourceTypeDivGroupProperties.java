/*
 * Persisted settings for one group: a default process template and an ordered list of formula
 * strings kept in their own collection table. The class only holds these values and gives out the
 * live list.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Settings shared by the resource types of a group: default process and formulas that add lines to the labels.
 */
@Entity
public class ResourceTypeDivGroupProperties implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The link is many-to-one, so nothing in this mapping stops two settings rows for the same
     * group.
     */
    @ManyToOne
    private DivGroup divGroup;

    @ManyToOne
    private ProcessTemplate defaultProcessTemplate;

    /**
     * Element collection with one row per formula in the explicitly named table, so renaming the
     * field does not move the data. It starts empty, so formulas can be appended without a null
     * check.
     */
    @ElementCollection
    @CollectionTable(name = "ResourceTypeDivGroupProperties_formulas")
    private List<String> formulasToGenerateAdditionalLines = new ArrayList<>();

    public ResourceTypeDivGroupProperties() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public ProcessTemplate getDefaultProcessTemplate() {
        return defaultProcessTemplate;
    }

    public void setDefaultProcessTemplate(ProcessTemplate defaultProcessTemplate) {
        this.defaultProcessTemplate = defaultProcessTemplate;
    }

    public List<String> getFormulasToGenerateAdditionalLines() {
        return formulasToGenerateAdditionalLines;
    }

    /**
     * Stores the given list itself; changes the caller makes to it afterwards reach this entity.
     */
    public void setFormulasToGenerateAdditionalLines(List<String> formulasToGenerateAdditionalLines) {
        this.formulasToGenerateAdditionalLines = formulasToGenerateAdditionalLines;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality follows the non-null id only; unsaved instances equal nothing but themselves.
        if (!(o instanceof ResourceTypeDivGroupProperties) || id == null) {
            return false;
        }
        return id.equals(((ResourceTypeDivGroupProperties) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
