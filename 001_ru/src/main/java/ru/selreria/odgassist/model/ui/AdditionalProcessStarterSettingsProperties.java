/*
 * JPA entity that links one Point to one ProcessTemplate. ProcessStarterSettings holds these as
 * extra entries in its list. Apart from accessors, it only defines identity by database id.
 */
package ru.selreria.odgassist.model.ui;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.process.ProcessTemplate;

/**
 * Дополнительный шаблон процесса для стартовой настройки; pointToShowId - параметр, значение которого показывается как номер.
 */
@Entity
public class AdditionalProcessStarterSettingsProperties implements Serializable {

    private static final long serialVersionUID = 0L;

    /**
     * The database assigns the id on insert through an identity column, so a new instance has a
     * null id until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Point pointToShowId;

    @ManyToOne
    private ProcessTemplate processTemplate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Point getPointToShowId() {
        return pointToShowId;
    }

    public void setPointToShowId(Point pointToShowId) {
        this.pointToShowId = pointToShowId;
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
        // Two instances with null ids are never equal unless they are the same object. Only
        // instances of exactly the same class with equal ids match.
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((AdditionalProcessStarterSettingsProperties) o).id);
    }

    @Override
    public int hashCode() {
        // An unsaved instance hashes by identity and a saved one by its id, which keeps hashCode
        // consistent with equals.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
