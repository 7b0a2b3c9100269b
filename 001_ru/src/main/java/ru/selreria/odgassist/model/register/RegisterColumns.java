/*
 * Persists one extra column of a register: a query whose rows map a key to a cell value, the
 * result labels to read, and a sort position among the register's columns.
 */
package ru.selreria.odgassist.model.register;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Колонка реестра: её запрос sqlString даёт пары ключ (keyColumnName) - значение (valueColumnName).
 */
@Entity
public class RegisterColumns implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * RegisterController uses this as the column's header text.
     */
    private String columnName;

    @Column(columnDefinition = "text")
    private String sqlString;

    /**
     * A blank or unmatched label falls back to result column 1 for the key.
     */
    private String keyColumnName;

    /**
     * A blank or unmatched label falls back to result column 2; if the query returns only one
     * column, every cell of this column comes out null.
     */
    private String valueColumnName;

    /**
     * Columns run and appear in ascending position; RegisterController counts null as 0, and the
     * stable sort keeps the register's list order on ties.
     */
    private Integer position = 0;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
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

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id makes this instance equal only to itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((RegisterColumns) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned, then the id's hash.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return columnName;
    }
}
