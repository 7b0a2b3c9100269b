/*
 * Persists one role's read, write and execute switches as a JPA entity linked to a MasterUserRole.
 * The three switches are boxed Booleans that start false, map to columns read_access, write_access
 * and execute_access, and can be set to null through the setters or the full constructor. Equality
 * and hashing follow the id once it exists.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.master_user.MasterUserRole;

/**
 * Уровни доступа роли к группе: чтение, изменение, запуск.
 */
@Entity
public class RoleAccessProperties implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many of these rows can point at the same MasterUserRole.
     */
    @ManyToOne
    private MasterUserRole roleName;

    /**
     * The getters return the boxed value, so a caller reading these switches gets null if null was
     * set.
     */
    @Column(name = "read_access")
    private Boolean read = false;

    @Column(name = "write_access")
    private Boolean write = false;

    @Column(name = "execute_access")
    private Boolean execute = false;

    public RoleAccessProperties() {
    }

    /**
     * Takes the id as well, so an instance built with a saved row's id is equal to that row.
     */
    public RoleAccessProperties(Long id, MasterUserRole roleName, Boolean read, Boolean write, Boolean execute) {
        this.id = id;
        this.roleName = roleName;
        this.read = read;
        this.write = write;
        this.execute = execute;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MasterUserRole getRoleName() {
        return roleName;
    }

    public void setRoleName(MasterUserRole roleName) {
        this.roleName = roleName;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Boolean getWrite() {
        return write;
    }

    public void setWrite(Boolean write) {
        this.write = write;
    }

    public Boolean getExecute() {
        return execute;
    }

    public void setExecute(Boolean execute) {
        this.execute = execute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RoleAccessProperties)) return false;
        RoleAccessProperties other = (RoleAccessProperties) o;
        // Compares ids only; the role and the switches play no part.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
