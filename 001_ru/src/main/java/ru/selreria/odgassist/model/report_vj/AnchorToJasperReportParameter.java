/*
 * Persists a mapping from a report parameter name to the anchor that supplies its value, compared
 * by generated id.
 */
package ru.selreria.odgassist.model.report_vj;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.wordreportgenerator.domain.Anchor;

/**
 * Which anchor fills a parameter of a report template.
 */
@Entity
public class AnchorToJasperReportParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String parameterName;

    @ManyToOne
    private Anchor anchor;

    public AnchorToJasperReportParameter() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getParameterName() {
        return parameterName;
    }

    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof also admits subclasses; a null id on this side makes it unequal to any other
        // object.
        if (!(o instanceof AnchorToJasperReportParameter) || id == null) {
            return false;
        }
        // A null id on the other side gives false, since Long.equals(null) is false.
        return id.equals(((AnchorToJasperReportParameter) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash while unsaved, the id's hash afterwards.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
