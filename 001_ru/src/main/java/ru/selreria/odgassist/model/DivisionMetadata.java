/*
 * Persists a named, ordered metadata value of a division together with a list of attachment
 * strings. The copy constructor builds a new unsaved row from an existing one. A copy carries
 * every value except the id, so saving it creates a separate entity. Equality and hashing go by
 * the id, with the identity hash used until one exists.
 */
package ru.selreria.odgassist.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Метаданные дивизиона: именованное значение с порядком показа и вложениями.
 */
@Entity
public class DivisionMetadata implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String parameterName;

    private String fastName;

    @Column(name = "metadata_value", columnDefinition = "text")
    private String value;

    @Column(name = "metadata_order")
    private Integer order = 0;

    /**
     * Defaults to false. As a Boolean it can still be set to null.
     */
    private Boolean showInReport = false;

    @ElementCollection
    @CollectionTable(name = "divisionmetadata_attachments")
    private List<String> attachments = new ArrayList<>();

    public DivisionMetadata() {
    }

    /**
     * An unsaved copy with the same values and attachment paths.
     */
    public DivisionMetadata(DivisionMetadata other) {
        // The id is left null, so the copy is saved as a new row and equals treats it as different
        // from the source.
        this.parameterName = other.parameterName;
        this.fastName = other.fastName;
        this.value = other.value;
        this.order = other.order;
        this.showInReport = other.showInReport;
        // Copies the entries into this instance's own list instead of sharing the source's list.
        // Adding or removing attachments on one object therefore leaves the other unchanged.
        this.attachments.addAll(other.attachments);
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

    public String getFastName() {
        return fastName;
    }

    public void setFastName(String fastName) {
        this.fastName = fastName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getShowInReport() {
        return showInReport;
    }

    public void setShowInReport(Boolean showInReport) {
        this.showInReport = showInReport;
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DivisionMetadata)) return false;
        DivisionMetadata other = (DivisionMetadata) o;
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }


    @Override
    public String toString() {
        // Returns parameterName, which can be null, so string concatenation would print "null".
        return parameterName;
    }

}
