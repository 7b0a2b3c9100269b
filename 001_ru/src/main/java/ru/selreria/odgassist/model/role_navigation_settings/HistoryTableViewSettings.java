/*
 * JPA entity holding only a database-generated id, with equality and hashing based on that id once
 * it is assigned.
 */
package ru.selreria.odgassist.model.role_navigation_settings;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Настройка таблицы истории результатов в меню.
 */
@Entity
public class HistoryTableViewSettings implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved instance (id null) equals only itself, and the exact class check keeps
        // subclasses from ever being equal.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((HistoryTableViewSettings) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until an id exists, so the hash changes once the entity is saved.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
