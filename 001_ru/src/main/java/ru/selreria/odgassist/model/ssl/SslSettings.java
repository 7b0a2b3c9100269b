/*
 * Persistent named group of SslProperty rows; it owns the links, which JPA writes to the
 * sslsettings_properties join table. Equality and hashing use the database id.
 */
package ru.selreria.odgassist.model.ssl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;

/**
 * Именованный набор свойств почтовой (SSL) рассылки.
 */
@Entity
public class SslSettings implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * No cascade is set, so each SslProperty must be persisted on its own; with no order column,
     * list order after reload is not guaranteed to match insertion order.
     */
    @OneToMany
    @JoinTable(name = "sslsettings_properties")
    private List<SslProperty> properties = new ArrayList<>();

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

    /**
     * Returns the live list; adding to it changes the set of links saved with this entity.
     */
    public List<SslProperty> getProperties() {
        return properties;
    }

    public void setProperties(List<SslProperty> properties) {
        this.properties = properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((SslSettings) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
