/*
 * Persists a configurable SQL register: a main query, the labels of its key and value result
 * columns, and a list of extra column definitions reached through a join table. RegisterController
 * reads these fields to run the queries and build rows. Equality of stored instances rests on the
 * generated id.
 */
package ru.selreria.odgassist.model.register;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

/**
 * SQL-реестр: запрос sqlString и, при наличии, колонки со своими запросами.
 */
@Entity
public class Register implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * The database assigns the id on insert, so it stays null until the entity is saved, and the
     * equals and hashCode below depend on that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String registerName;

    /**
     * Mapped to a text column so a long query is not bound by the default string column length.
     */
    @Column(columnDefinition = "text")
    private String sqlString;

    /**
     * Label of the result column that holds the row key; RegisterController matches it ignoring
     * case and falls back to the first column when it is blank or not found.
     */
    private String keyColumnName;

    /**
     * Optional: when blank, rows get no main value and no header for it.
     */
    private String valueColumnName;

    private String pathToDescription;

    /**
     * A one-way link kept in the named join table; RegisterController sorts these by position
     * before running them.
     */
    @OneToMany
    @JoinTable(name = "register_registercolumns")
    private List<RegisterColumns> registerColumns = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getSqlString() {
        return sqlString;
    }

    public void setSqlString(String sqlString) {
        this.sqlString = sqlString;
    }

    public String getKeyColumnName() {
        return keyColumnName;
    }

    public void setKeyColumnName(String keyColumnName) {
        this.keyColumnName = keyColumnName;
    }

    public String getValueColumnName() {
        return valueColumnName;
    }

    public void setValueColumnName(String valueColumnName) {
        this.valueColumnName = valueColumnName;
    }

    public String getPathToDescription() {
        return pathToDescription;
    }

    public void setPathToDescription(String pathToDescription) {
        this.pathToDescription = pathToDescription;
    }

    public List<RegisterColumns> getRegisterColumns() {
        return registerColumns;
    }

    public void setRegisterColumns(List<RegisterColumns> registerColumns) {
        this.registerColumns = registerColumns;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved instance with a null id equals only itself, because id is the only thing
        // compared.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((Register) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while id is null, so the hash changes once the entity is saved;
        // put it into hash-based collections only after that.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return registerName;
    }
}
