/*
 * Stores the text of one rating question; equality and hashing use the generated id, with the
 * identity hash used until it is saved.
 */
package ru.optimaldrive.odg.deviation.domain;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * A rating question.
 */
@Entity
public class RatingsQuestions {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A text column, so long question texts fit without the default length limit.
     */
    @Column(columnDefinition = "text")
    private String question;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RatingsQuestions)) {
            return false;
        }
        // Only the id is compared; two unsaved rows with the same text are not equal.
        return id != null && id.equals(((RatingsQuestions) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns an empty string instead of "null" when no text is set.
        return question != null ? question : "";
    }
}
