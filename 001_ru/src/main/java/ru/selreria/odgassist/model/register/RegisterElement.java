/*
 * Persists one column definition of an automatic register: a caption, an anchor type, and
 * references to a point and a process template, with equality based on the generated id.
 */
package ru.selreria.odgassist.model.register;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.wordreportgenerator.domain.AnchorType;

/**
 * Колонка автоматического реестра: значение параметра point из экземпляров шаблона processTemplate.
 */
@Entity
public class RegisterElement implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String caption;

    /**
     * Stored as the constant's name, so renaming an AnchorType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private AnchorType anchorType;

    /**
     * Many elements may share one point; only a foreign key to it is stored.
     */
    @ManyToOne
    private Point point;

    /**
     * Likewise a foreign key, so one process template can serve several elements.
     */
    @ManyToOne
    private ProcessTemplate processTemplate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public AnchorType getAnchorType() {
        return anchorType;
    }

    public void setAnchorType(AnchorType anchorType) {
        this.anchorType = anchorType;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public ProcessTemplate getProcessTemplate() {
        return processTemplate;
    }

    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An unsaved element with a null id equals only itself.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((RegisterElement) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is set, so the hash changes after saving.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no caption is set.
        return caption;
    }
}
