/*
 * JPA entity for a named external dashboard link. The name is also its display text through
 * toString, and identity is by database id.
 */
package ru.selreria.odgassist.model.ui;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Внешний дашборд, открываемый по url.
 */
@Entity
public class Dashboard implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Declared as a text column, so a long URL is not limited by a varchar length.
     */
    @Column(columnDefinition = "text")
    private String url;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id means the dashboard is unsaved, and an unsaved dashboard equals only itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((Dashboard) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until an id exists and the id's hash after that, matching equals.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }
}
