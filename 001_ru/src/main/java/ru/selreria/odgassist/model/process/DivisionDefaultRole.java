/*
 * Persists a pairing of a process stage id with the field user role that stage gets by default.
 * Both are kept as raw Long ids rather than entity relations, so loading a row yields numbers that
 * callers resolve themselves.
 */
package ru.selreria.odgassist.model.process;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Роль полевого пользователя, назначаемая по умолчанию на стадию (divisionId) шаблона процесса.
 */
@Entity
public class DivisionDefaultRole implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * A plain Long column with no relation mapping, so reading it gives only the id, with no stage
     * object loaded.
     */
    private Long divisionId;

    private Long fieldUserRoleId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDivisionId() {
        return divisionId;
    }

    public void setDivisionId(Long divisionId) {
        this.divisionId = divisionId;
    }

    public Long getFieldUserRoleId() {
        return fieldUserRoleId;
    }

    public void setFieldUserRoleId(Long fieldUserRoleId) {
        this.fieldUserRoleId = fieldUserRoleId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved rows (null id) equal only themselves; the hash below switches from identity to
        // the id once the id is assigned.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((DivisionDefaultRole) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
