/*
 * Persists an Excel file's name, stored path, creation and edit times and owning MasterUser. It
 * also keeps a list called history of other rows of this same entity type. The history list is a
 * many-to-many link from this table back to itself through excelreference_history, so each history
 * entry is a full ExcelReference with its own path and dates. Equality and hashing go by the id.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Файл Excel, редактируемый в приложении, с историей сохранённых версий.
 */
@Entity
public class ExcelReference implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @Column(columnDefinition = "text")
    private String path;

    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    @Temporal(TemporalType.TIMESTAMP)
    private Date editDate;

    @ManyToOne
    private MasterUser masterUser;

    @ManyToMany
    @JoinTable(name = "excelreference_history")
    private List<ExcelReference> history = new ArrayList<>();

    public ExcelReference() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getEditDate() {
        return editDate;
    }

    public void setEditDate(Date editDate) {
        this.editDate = editDate;
    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public List<ExcelReference> getHistory() {
        return history;
    }

    public void setHistory(List<ExcelReference> history) {
        this.history = history;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ExcelReference)) return false;
        ExcelReference other = (ExcelReference) o;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }


    @Override
    public String toString() {
        // Returns name, which can be null.
        return name;
    }

}
