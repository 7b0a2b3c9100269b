/*
 * Stores a question's text and a nullable starting flag; equality and hashing use the generated
 * id.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A question of the deviation questionnaire.
 */
@Entity
public class Question {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A text column, so long question texts are not cut to the default string column length.
     */
    @Column(columnDefinition = "text")
    private String text;

    /**
     * A Boolean wrapper, so it can be true, false or null; callers must handle null separately
     * from false.
     */
    private Boolean startingQuestion;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Boolean getStartingQuestion() {
        return startingQuestion;
    }

    public void setStartingQuestion(Boolean startingQuestion) {
        this.startingQuestion = startingQuestion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Question)) {
            return false;
        }
        // Text and flag are ignored; unsaved questions equal only themselves.
        return id != null && id.equals(((Question) o).getId());
    }

    @Override
    public int hashCode() {
        // The hash changes when the id is assigned.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns an empty string when no text is set.
        return text != null ? text : "";
    }
}
