/*
 * JPA entity for one pairwise comparison. For a decision task (parentDivisionTask), an expert
 * (masterUser) compares firstDivisionTask with secondDivisionTask and records a mark. The database
 * generates the id, and equality and hashing follow it as in Decision.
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
 * An expert's comparison of two alternatives of a decision task; the mark is the preference of the first one (0..1).
 */
@Entity
public class DivisionTaskPairWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private DivisionTask parentDivisionTask;

    @ManyToOne
    private DivisionTask firstDivisionTask;

    @ManyToOne
    private DivisionTask secondDivisionTask;

    @ManyToOne
    private MasterUser masterUser;

    /**
     * Boxed, so it stays null until set.
     */
    private Double mark;

    public DivisionTaskPairWrapper() {
    }

    /**
     * Sets only the pair, leaving the parent, expert, mark and id null for the caller to fill
     * before saving. The argument order matters, because the mark refers to the first task, so
     * swapping the arguments changes what a mark means.
     */
    public DivisionTaskPairWrapper(DivisionTask firstDivisionTask, DivisionTask secondDivisionTask) {
        this.firstDivisionTask = firstDivisionTask;
        this.secondDivisionTask = secondDivisionTask;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getParentDivisionTask() {
        return parentDivisionTask;
    }

    public void setParentDivisionTask(DivisionTask parentDivisionTask) {
        this.parentDivisionTask = parentDivisionTask;
    }

    public DivisionTask getFirstDivisionTask() {
        return firstDivisionTask;
    }

    public void setFirstDivisionTask(DivisionTask firstDivisionTask) {
        this.firstDivisionTask = firstDivisionTask;
    }

    public DivisionTask getSecondDivisionTask() {
        return secondDivisionTask;
    }

    public void setSecondDivisionTask(DivisionTask secondDivisionTask) {
        this.secondDivisionTask = secondDivisionTask;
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
        // An unsaved comparison equals only itself. Saved ones are equal exactly when their ids
        // match.
        if (!(o instanceof DivisionTaskPairWrapper) || id == null) {
            return false;
        }
        return id.equals(((DivisionTaskPairWrapper) o).getId());
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash while the id is null, so the value changes once the
        // comparison is saved.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
