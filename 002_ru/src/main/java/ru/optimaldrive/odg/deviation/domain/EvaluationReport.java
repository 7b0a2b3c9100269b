/*
 * Persists an evaluation report of a deviation: its text, a changed flag and a history list of
 * rows of this same entity. The copy constructor makes a history entry carrying only the text and
 * the flag. Equality and hashing follow the generated id.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

/**
 * Evaluation report of a deviation; edits are kept as copies in evaluationReportsHistory.
 */
@Entity
public class EvaluationReport {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(columnDefinition = "text")
    private String description;

    @ManyToOne
    private Deviation deviation;

    /**
     * A plain flag stored with the report and carried into snapshots.
     */
    private boolean changed;

    /**
     * Self-referencing join table: history entries live in the same table as current reports.
     */
    @ManyToMany
    @JoinTable(name = "evaluationreport_evaluationreportshistory",
            joinColumns = @JoinColumn(name = "evaluationreport_id"),
            inverseJoinColumns = @JoinColumn(name = "evaluationreportshistory_id"))
    private List<EvaluationReport> evaluationReportsHistory = new ArrayList<>();

    public EvaluationReport() {
    }

    /**
     * Copy of the content of a report for its history; it is tied to no deviation.
     */
    public EvaluationReport(EvaluationReport source) {
        this.description = source.description;
        // id and history are not carried over, so a snapshot has an empty history and gets its own
        // id on insert.
        this.changed = source.changed;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Deviation getDeviation() {
        return deviation;
    }

    public void setDeviation(Deviation deviation) {
        this.deviation = deviation;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public List<EvaluationReport> getEvaluationReportsHistory() {
        return evaluationReportsHistory;
    }

    public void setEvaluationReportsHistory(List<EvaluationReport> evaluationReportsHistory) {
        this.evaluationReportsHistory = evaluationReportsHistory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EvaluationReport)) {
            return false;
        }
        // Reports without an id equal only themselves.
        return id != null && id.equals(((EvaluationReport) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash before insert and the id's hash after.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
