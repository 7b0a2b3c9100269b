/*
 * Persists one (re)assignment event of a division task: the task, the assigned users as a single
 * text value, and the moment of the event. Equality and hashing follow the generated id.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Запись о (пере)назначении исполнителей задачи.
 */
@Entity
public class DivisionTaskAssignationHistory implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many records can point at the same task, and together they form its assignment history.
     */
    @ManyToOne
    private DivisionTask divisionTask;

    /**
     * Users are kept as one text column rather than a relation, so the record keeps the string it
     * was given even if the users change later.
     */
    @Column(columnDefinition = "text")
    private String assignedUsersString;

    /** When the users were (re)assigned: the record's creation, as the history browse shows it. */
    @Temporal(TemporalType.TIMESTAMP)
    private Date date = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public String getAssignedUsersString() {
        return assignedUsersString;
    }

    public void setAssignedUsersString(String assignedUsersString) {
        this.assignedUsersString = assignedUsersString;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class and a non-null id; unsaved records equal only themselves, and
        // the hash below switches from identity to id on save.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((DivisionTaskAssignationHistory) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
