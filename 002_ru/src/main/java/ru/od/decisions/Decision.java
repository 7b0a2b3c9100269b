/*
 * JPA entity for one expert's mark on one alternative within a decision task. primaryDivisionTask
 * is the decision task, divisionTask is the alternative being marked and masterUser is the expert.
 * The database generates the id on insert, and equality follows that id.
 */
package ru.od.decisions;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * The mark an expert gave to one alternative (task) of a decision task.
 */
@Entity
public class Decision implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY generation the id stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private DivisionTask primaryDivisionTask;

    @ManyToOne
    private DivisionTask divisionTask;

    @ManyToOne
    private MasterUser masterUser;

    /**
     * A boxed Double, so null is possible when no mark has been set.
     */
    private Double mark;

    public Decision() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getPrimaryDivisionTask() {
        return primaryDivisionTask;
    }

    public void setPrimaryDivisionTask(DivisionTask primaryDivisionTask) {
        this.primaryDivisionTask = primaryDivisionTask;
    }

    public DivisionTask getDivisionTask() {
        return divisionTask;
    }

    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public Double getMark() {
        return mark;
    }

    public void setMark(Double mark) {
        this.mark = mark;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved entity equals only itself. Once ids exist, two instances with the same id are
        // equal whatever their other fields hold.
        if (!(o instanceof Decision) || id == null) {
            return false;
        }
        return id.equals(((Decision) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while the id is null, so the hash changes when saving assigns the
        // id. This matters for unsaved instances kept in hash-based collections.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
