/*
 * Persists one question and its answer as text, linked to an evaluation report; equality follows
 * the generated id and the question is its display text.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A question answered in an evaluation report.
 */
@Entity
public class EvalutionsQuestions {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(columnDefinition = "text")
    private String question;

    @Column(columnDefinition = "text")
    private String answer;

    /**
     * Many questions can point at one report, and the report holds no list of them.
     */
    @ManyToOne
    private EvaluationReport evaluationReport;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public EvaluationReport getEvaluationReport() {
        return evaluationReport;
    }

    public void setEvaluationReport(EvaluationReport evaluationReport) {
        this.evaluationReport = evaluationReport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EvalutionsQuestions)) {
            return false;
        }
        // Unsaved questions (null id) equal only themselves.
        return id != null && id.equals(((EvalutionsQuestions) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns an empty string rather than null when no question is set.
        return question != null ? question : "";
    }
}
