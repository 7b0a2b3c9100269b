/*
 * Ties a DivisionTask to a list of FMECARating rows and a method type. setDivisionTask copies the
 * template id of the task's process into the plain processTemplateId column, so listing by
 * template needs no walk through task, process and template. Equality and hashing use the
 * generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * The risk analysis of a division task: its FMECA ratings. It records the id of the process
 * template the task runs in, so analyses can be listed per template.
 */
@Entity
public class RiskAnalyze {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private DivisionTask divisionTask;

    /**
     * A plain copy of the id, not a link; it changes only through setDivisionTask or
     * setProcessTemplateId.
     */
    private Long processTemplateId;

    /**
     * Saved by constant name, so renaming FMEA would leave existing rows unreadable, while adding
     * constants does not affect them.
     */
    @Enumerated(EnumType.STRING)
    private RiskAnalyzeType riskAnalyzeType;

    /**
     * Ratings are joined through their own table; the list starts empty.
     */
    @ManyToMany
    @JoinTable(name = "riskanalyze_fmecaelements",
            joinColumns = @JoinColumn(name = "riskanalyze_id"),
            inverseJoinColumns = @JoinColumn(name = "fmecaelements_id"))
    private List<FMECARating> fmecaElements = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    /**
     * Also records the template of the task's process, if the task has one.
     */
    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
        // If any link in the chain is null, processTemplateId keeps its earlier value: setting a
        // task whose process has template 7, then a task with no process, leaves it at 7.
        if (divisionTask != null && divisionTask.getProcess() != null && divisionTask.getProcess().getTemplate() != null) {
            this.processTemplateId = divisionTask.getProcess().getTemplate().getId();
        }
    }

    public Long getProcessTemplateId() {
        return processTemplateId;
    }

    public void setProcessTemplateId(Long processTemplateId) {
        // Can set a value that disagrees with the current task; the next setDivisionTask with a
        // full chain overwrites it.
        this.processTemplateId = processTemplateId;
    }

    public RiskAnalyzeType getRiskAnalyzeType() {
        return riskAnalyzeType;
    }

    public void setRiskAnalyzeType(RiskAnalyzeType riskAnalyzeType) {
        this.riskAnalyzeType = riskAnalyzeType;
    }

    public List<FMECARating> getFmecaElements() {
        return fmecaElements;
    }

    public void setFmecaElements(List<FMECARating> fmecaElements) {
        this.fmecaElements = fmecaElements;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RiskAnalyze)) {
            return false;
        }
        // Unsaved analyses are equal only to themselves.
        return id != null && id.equals(((RiskAnalyze) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes once the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
