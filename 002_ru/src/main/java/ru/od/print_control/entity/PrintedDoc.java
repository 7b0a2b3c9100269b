/*
 * Records one printed copy: which document version, the serial it was given, who printed it and
 * when. The print time defaults to the moment the object is created. Its text form combines the
 * document's wrapper and the version, and Request builds its own text on top of it.
 */
package ru.od.print_control.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A printed copy of a document version.
 */
@Entity
public class PrintedDoc {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Document document;

    private String serial;

    @ManyToOne
    private User printedBy;

    /**
     * Set when the object is constructed, not when it is saved; setPrintDate overwrites it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date printDate = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public User getPrintedBy() {
        return printedBy;
    }

    public void setPrintedBy(User printedBy) {
        this.printedBy = printedBy;
    }

    public Date getPrintDate() {
        return printDate;
    }

    public void setPrintDate(Date printDate) {
        this.printDate = printDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PrintedDoc)) {
            return false;
        }
        return id != null && id.equals(((PrintedDoc) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Without a document there is nothing to describe, so the text is empty rather than null.
        if (document == null) {
            return "";
        }
        DocumentWrapper wrapper = document.getDocumentWrapper();
        // Adds the wrapper's text and a space in front only when a wrapper exists; for example,
        // wrapper "W" and document "D" give "W D", and with no wrapper the result is just "D".
        return (wrapper != null ? wrapper.toString() + " " : "") + document.toString();
    }
}
