/*
 * Persisted record that names a Word report template and links it to a group; it keeps the
 * template's path, not its content.
 */
package ru.selreria.wordreportgenerator.domain;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;

/**
 * A Word report template kept at templatePath.
 */
@Entity
public class WordReportContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    private String templatePath;

    /**
     * Many containers may point to the same group.
     */
    @ManyToOne
    private DivGroup parentGroup;

    public WordReportContainer() {
    }

    @Override
    public String toString() {
        // A null name gives "", so display and concatenation never show "null".
        return name == null ? "" : name;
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

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }

    public DivGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(DivGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality is by database id: an unsaved container equals only itself, and hashCode falls
        // back to identity to match. The hash changes once the id is assigned.
        if (!(o instanceof WordReportContainer) || id == null) {
            return false;
        }
        return id.equals(((WordReportContainer) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
