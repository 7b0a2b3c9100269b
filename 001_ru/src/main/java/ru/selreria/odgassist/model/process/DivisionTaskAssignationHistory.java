package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Запись о (пере)назначении исполнителей задачи.
 */
@Entity
public class DivisionTaskAssignationHistory implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private DivisionTask divisionTask;

    @Column(columnDefinition = "text")
    private String assignedUsersString;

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

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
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
