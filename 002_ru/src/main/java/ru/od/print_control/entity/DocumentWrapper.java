/*
 * JPA entity that groups the versions of one document under a work group, with a root name, a
 * deleted flag and one separately held Document reference; equality and hashing rest on the
 * database id.
 */
package ru.od.print_control.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A controlled document of a work group, with all its versions.
 */
@Entity
public class DocumentWrapper {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String rootDocName;

    @ManyToOne
    private WorkGroup workGroup;

    /**
     * A single Document kept apart from the version list; nothing in this class ties it to that
     * list.
     */
    @ManyToOne
    private Document document;

    /**
     * Inverse side mapped by Document.documentWrapper: changes to this list alone are not stored,
     * so the Document's own field has to be set.
     */
    @OneToMany(mappedBy = "documentWrapper")
    private List<Document> documentTestArray = new ArrayList<>();

    private boolean deleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRootDocName() {
        return rootDocName;
    }

    public void setRootDocName(String rootDocName) {
        this.rootDocName = rootDocName;
    }

    public WorkGroup getWorkGroup() {
        return workGroup;
    }

    public void setWorkGroup(WorkGroup workGroup) {
        this.workGroup = workGroup;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public List<Document> getDocumentTestArray() {
        return documentTestArray;
    }

    public void setDocumentTestArray(List<Document> documentTestArray) {
        this.documentTestArray = documentTestArray;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DocumentWrapper)) {
            return false;
        }
        // Same id rule as Document.equals: unsaved wrappers equal only themselves.
        return id != null && id.equals(((DocumentWrapper) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash before the id is assigned, so the value changes once the wrapper is saved.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // The root document name, or an empty string when there is none.
        return rootDocName != null ? rootDocName : "";
    }
}
