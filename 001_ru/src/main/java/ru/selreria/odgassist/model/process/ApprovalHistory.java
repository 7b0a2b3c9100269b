/*
 * Persists one reviewer's decision on a division task: who decided, when, with what comment, and
 * whether it was a rejection. Equality and hashing follow the generated id, and unsaved instances
 * equal only themselves.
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

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Запись о согласовании или отклонении задачи проверяющим.
 */
@Entity
public class ApprovalHistory implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Mapped to a text column, so long reviewer comments are not bound by a default column length.
     */
    @Column(columnDefinition = "text")
    private String comment;

    /**
     * The field date is stored under the column approvaldate, so native SQL must use that column
     * name while JPQL keeps the field name date.
     */
    @Column(name = "approvaldate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date date;

    @ManyToOne
    private DivisionTask divisionTask;

    @ManyToOne
    private MasterUser masterUser;

    /**
     * False records an approval and true a rejection; a new record defaults to false.
     */
    private boolean rejected;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison rejects subclasses and other entities. A null id means unsaved,
        // and an unsaved record matches only itself through the identity check above.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((ApprovalHistory) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is set, then the id's hash; the value changes on save, so put
        // records into hash sets after saving.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
