/*
 * Persistent name/value pair, referenced from SslSettings through its join table; it holds no
 * back-reference of its own. Equality and hashing use the database id.
 */
package ru.selreria.odgassist.model.ssl;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Одно свойство почтовой (SSL) рассылки: имя и значение.
 */
@Entity
public class SslProperty implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored in column propertyvalue rather than under the field name, with column type text.
     */
    @Column(name = "propertyvalue", columnDefinition = "text")
    private String value;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly the same runtime class, unlike the instanceof checks in the sticker and
        // specification entities; with a null id only the same object is equal.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((SslProperty) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
