/*
 * Stores a reprint request for one printed copy: the serial, a free-text description and the pages
 * wanted, who created it and who decided on it, and two flags for the decision and for whether the
 * reprint was done. The creation time is stamped when the object is constructed. Identity follows
 * the database id, and the text form builds on PrintedDoc's text.
 */
package ru.od.print_control.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A request to reprint a printed document, approved or rejected by a print user.
 */
@Entity
public class Request {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private PrintedDoc printedDoc;

    private String serial;

    /**
     * Mapped to a text column, so the description is not bound by the default length of a string
     * column.
     */
    @Column(columnDefinition = "text")
    private String description;

    /**
     * Kept as free text; nothing here parses or checks the page list.
     */
    private String pagesToPrint;

    @ManyToOne
    private User createdBy;

    @ManyToOne
    private User approvedBy;

    /**
     * Both this flag and reprinted start false for a new request.
     */
    private boolean accepted;

    private boolean reprinted;

    /**
     * Set at construction time rather than at insert.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PrintedDoc getPrintedDoc() {
        return printedDoc;
    }

    public void setPrintedDoc(PrintedDoc printedDoc) {
        this.printedDoc = printedDoc;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPagesToPrint() {
        return pagesToPrint;
    }

    public void setPagesToPrint(String pagesToPrint) {
        this.pagesToPrint = pagesToPrint;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public User getApprovedBy() {
        return approvedBy;
    }

    public void setApprovedBy(User approvedBy) {
        this.approvedBy = approvedBy;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isReprinted() {
        return reprinted;
    }

    public void setReprinted(boolean reprinted) {
        this.reprinted = reprinted;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public String toString() {
        // Joins the printed copy's text, then a space and the serial if present, then the id in
        // brackets; for example, copy "W D", serial "7" and id 12 give "W D 7 (12)", and an
        // unsaved request ends with "(null)".
        return (printedDoc != null ? printedDoc.toString() : "") + (serial != null ? " " + serial : "") + " (" + id + ")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Request)) {
            return false;
        }
        return id != null && id.equals(((Request) o).getId());
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
