/*
 * Keeps only the path and display name of an uploaded file, plus optional links to the uploading
 * user, an investigation and a CAPA action. setFile and getFile convert between File and the
 * stored path string. The constructor goes through the same conversion. Equality and hashing
 * follow the generated id once it exists.
 */
package ru.optimaldrive.odg.deviation.domain;

import java.io.File;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A file uploaded to an investigation or a CAPA action; the file itself stays on disk, its path is
 * stored.
 */
@Entity
public class FileForStaff {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the only stored form of the file; getFile builds a new File object from it on every
     * call.
     */
    private String filePath;

    private String fileName;

    @ManyToOne
    private UserForDev userForDev;

    @ManyToOne
    private DeviationsInvestigation deviationsInvestigation;

    @ManyToOne
    private Capa capa;

    public FileForStaff() {
    }

    public FileForStaff(File file, String fileName, UserForDev userForDev) {
        // Going through setFile means a null file leaves filePath null instead of throwing.
        setFile(file);
        this.fileName = fileName;
        this.userForDev = userForDev;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public File getFile() {
        // A null path is mapped back to null, because new File((String) null) would throw a
        // NullPointerException.
        return filePath != null ? new File(filePath) : null;
    }

    public void setFile(File file) {
        this.filePath = file != null ? file.getPath() : null;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public UserForDev getUserForDev() {
        return userForDev;
    }

    public void setUserForDev(UserForDev userForDev) {
        this.userForDev = userForDev;
    }

    public DeviationsInvestigation getDeviationsInvestigation() {
        return deviationsInvestigation;
    }

    public void setDeviationsInvestigation(DeviationsInvestigation deviationsInvestigation) {
        this.deviationsInvestigation = deviationsInvestigation;
    }

    public Capa getCapa() {
        return capa;
    }

    public void setCapa(Capa capa) {
        this.capa = capa;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileForStaff)) {
            return false;
        }
        // Unsaved instances (id null) are equal only to themselves; saved ones compare by id
        // alone.
        return id != null && id.equals(((FileForStaff) o).getId());
    }

    @Override
    public int hashCode() {
        // While id is null the identity hash is used, so the hash changes once an id is assigned;
        // keep unsaved instances out of hash-based sets and maps until then.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns an empty string rather than "null" when no name is set.
        return fileName != null ? fileName : "";
    }
}
