/*
 * JPA entity for a mnemonic-scheme panel. It holds a title, a width and a height, a dynamic-image
 * flag and an optional link to a DivGroup. It has no logic beyond accessors. Identity is by
 * database id, and toString gives the title.
 */
package ru.selreria.odgassist.model.ui;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;

/**
 * Мнемосхема: изображение заданного размера с параметрами группы searchInDivGroup.
 */
@Entity
public class MnemoSchematicContainer implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String title;

    /**
     * Width is a primitive int, so an unset width is stored as 0 rather than null. Height behaves
     * the same way.
     */
    private int width;

    private int height;

    /**
     * Defaults to false for new instances. Because it is a primitive boolean, it is never null.
     */
    private boolean dynamicImage = false;

    /**
     * Many containers may point at the same DivGroup, and the link may be left null.
     */
    @ManyToOne
    private DivGroup searchInDivGroup;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean getDynamicImage() {
        return dynamicImage;
    }

    public void setDynamicImage(boolean dynamicImage) {
        this.dynamicImage = dynamicImage;
    }

    public DivGroup getSearchInDivGroup() {
        return searchInDivGroup;
    }

    public void setSearchInDivGroup(DivGroup searchInDivGroup) {
        this.searchInDivGroup = searchInDivGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Unsaved containers, which have a null id, equal only themselves.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((MnemoSchematicContainer) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the identity hash before the first save and the id's hash after it.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no title is set.
        return title;
    }
}
