/*
 * Records one file shared for a process instance: its path on the local disk, an edit link, a
 * read-only link and the creation time. It refers to other records of the same type through a
 * self-referencing many-to-many join table. Word365HotseatRepository looks records up by process
 * instance, and identity follows the database id.
 */
package ru.od.print_control.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.process.ProcessInstance;

/**
 * A document shared through Word 365 for a process: its local file, edit link and read-only link, with earlier copies in word365HotseatList.
 */
@Entity
public class Word365Hotseat {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain string; nothing here checks that the path exists.
     */
    private String fullLocalHardDrivePath;

    private String shareLink;

    public String readOnlyShareLink;

    /**
     * Several records may share one process instance, which is why findByProcessInstance returns a
     * list.
     */
    @ManyToOne
    private ProcessInstance processInstance;

    /**
     * Stamped when the object is constructed and stored with both date and time.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createDate = new Date();

    /**
     * Self-reference: both join columns point at this same table, word365hotseat_id for the owner
     * and word365hotseatlist_id for each listed record; the list starts empty.
     */
    @ManyToMany
    @JoinTable(name = "word365hotseat_word365hotseatlist",
            joinColumns = @JoinColumn(name = "word365hotseat_id"),
            inverseJoinColumns = @JoinColumn(name = "word365hotseatlist_id"))
    private List<Word365Hotseat> word365HotseatList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFullLocalHardDrivePath() {
        return fullLocalHardDrivePath;
    }

    public void setFullLocalHardDrivePath(String fullLocalHardDrivePath) {
        this.fullLocalHardDrivePath = fullLocalHardDrivePath;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public void setProcessInstance(ProcessInstance processInstance) {
        this.processInstance = processInstance;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public List<Word365Hotseat> getWord365HotseatList() {
        return word365HotseatList;
    }

    /**
     * Replaces the list object without copying it, so the caller's list becomes the entity's list.
     */
    public void setWord365HotseatList(List<Word365Hotseat> word365HotseatList) {
        this.word365HotseatList = word365HotseatList;
    }

    public String getReadOnlyShareLink() {
        return readOnlyShareLink;
    }

    public void setReadOnlyShareLink(String readOnlyShareLink) {
        this.readOnlyShareLink = readOnlyShareLink;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Word365Hotseat)) {
            return false;
        }
        return id != null && id.equals(((Word365Hotseat) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until an id is assigned, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
