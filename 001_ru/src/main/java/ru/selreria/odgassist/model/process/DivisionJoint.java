/*
 * Persists one entry condition of a process stage: the stage in task may run once the stages
 * listed in shouldBeCompletedBefore are done. The prerequisite list is a many-to-many link held in
 * its own join table, and equality follows the generated id.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;

/**
 * Условие входа в стадию процесса: стадия task выполняется после стадий shouldBeCompletedBefore.
 */
@Entity
public class DivisionJoint implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Division task;

    /**
     * The join table is named explicitly as divisionjoint_shouldbecompletedbefore. As a List, it
     * accepts the same stage twice unless callers prevent it.
     */
    @ManyToMany
    @JoinTable(name = "divisionjoint_shouldbecompletedbefore")
    private List<Division> shouldBeCompletedBefore = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getTask() {
        return task;
    }

    public void setTask(Division task) {
        this.task = task;
    }

    public List<Division> getShouldBeCompletedBefore() {
        return shouldBeCompletedBefore;
    }

    public void setShouldBeCompletedBefore(List<Division> shouldBeCompletedBefore) {
        this.shouldBeCompletedBefore = shouldBeCompletedBefore;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved joints (null id) match only themselves, and the hash below switches from
        // identity to id when the id is set.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((DivisionJoint) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
