/*
 * JPA entity for one version of a controlled document. It links to the wrapper it belongs to, a
 * mixture and the print counts held through a join table, and stores its validity timestamps,
 * watermark and serial-number settings, flags and file paths. Equality and hashing rest on the
 * database id.
 */
package ru.od.print_control.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A version of a controlled document: validity period, print settings and the file.
 */
@Entity
public class Document {

    /**
     * Assigned by the database on insert, so it is null until the entity has been saved and
     * flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of DocumentWrapper.documentTestArray; setting this field is what stores the
     * link.
     */
    @ManyToOne
    private DocumentWrapper documentWrapper;

    @ManyToOne
    private Mixture mixture;

    /**
     * The join table document_printcounts holds one row per link; the list starts empty rather
     * than null.
     */
    @ManyToMany
    @JoinTable(name = "document_printcounts",
            joinColumns = @JoinColumn(name = "document_id"),
            inverseJoinColumns = @JoinColumn(name = "printcounts_id"))
    private List<PrintCount> printCounts = new ArrayList<>();

    /**
     * Stored with both date and time, not the date alone.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date startOrderDate;

    @Temporal(TemporalType.TIMESTAMP)
    private Date outOfOrderDate;

    /**
     * Stored by constant name, so renaming a constant leaves existing rows holding a name that no
     * longer matches.
     */
    @Enumerated(EnumType.STRING)
    private WatermarkType watermarkType;

    @Enumerated(EnumType.STRING)
    private SerialNumberType serialNumberType;

    private String version;

    /**
     * Primitive booleans start as false on new instances.
     */
    private boolean printOnEdge;

    private boolean deleted;

    private String pathToFile;

    private String fullPath;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DocumentWrapper getDocumentWrapper() {
        return documentWrapper;
    }

    public void setDocumentWrapper(DocumentWrapper documentWrapper) {
        this.documentWrapper = documentWrapper;
    }

    public Mixture getMixture() {
        return mixture;
    }

    public void setMixture(Mixture mixture) {
        this.mixture = mixture;
    }

    public List<PrintCount> getPrintCounts() {
        return printCounts;
    }

    public void setPrintCounts(List<PrintCount> printCounts) {
        this.printCounts = printCounts;
    }

    public Date getStartOrderDate() {
        return startOrderDate;
    }

    public void setStartOrderDate(Date startOrderDate) {
        this.startOrderDate = startOrderDate;
    }

    public Date getOutOfOrderDate() {
        return outOfOrderDate;
    }

    public void setOutOfOrderDate(Date outOfOrderDate) {
        this.outOfOrderDate = outOfOrderDate;
    }

    public WatermarkType getWatermarkType() {
        return watermarkType;
    }

    public void setWatermarkType(WatermarkType watermarkType) {
        this.watermarkType = watermarkType;
    }

    public SerialNumberType getSerialNumberType() {
        return serialNumberType;
    }

    public void setSerialNumberType(SerialNumberType serialNumberType) {
        this.serialNumberType = serialNumberType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean getPrintOnEdge() {
        return printOnEdge;
    }

    public void setPrintOnEdge(boolean printOnEdge) {
        this.printOnEdge = printOnEdge;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getPathToFile() {
        return pathToFile;
    }

    public void setPathToFile(String pathToFile) {
        this.pathToFile = pathToFile;
    }

    public String getFullPath() {
        return fullPath;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    /**
     * Unsaved instances with a null id equal only themselves; saved ones are equal when their ids
     * match, whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Document)) {
            return false;
        }
        return id != null && id.equals(((Document) o).getId());
    }

    /**
     * Uses the identity hash until an id exists, so the value changes when the entity is saved; an
     * unsaved instance put into a hash-based set will not be found there after saving.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // The version text, or an empty string when there is none.
        return version != null ? version : "";
    }
}
