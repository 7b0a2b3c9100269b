/*
 * Persists one numbered version of a report template. It points back to its container, holds the
 * path of the file with the template text, and lists which anchors fill which parameters.
 * getReportText reads that file when called, so the text itself is not kept in the database.
 */
package ru.selreria.odgassist.model.report_vj;

import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * One version of a report template; the JRXML is kept in the file at reportPath.
 */
@Entity
public class JasperReportVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the container's reportVersions list; this field decides the stored link.
     */
    @ManyToOne
    private JasperReportContainer jasperReportContainer;

    /**
     * A primitive int, so an unset version reads as 0.
     */
    private int reportVersion;

    /**
     * Resolved with Paths.get, so a relative path depends on the process working directory.
     */
    private String reportPath;

    /**
     * Without mappedBy, JPA keeps this list in a join table.
     */
    @OneToMany
    private List<AnchorToJasperReportParameter> anchorToJasperReportParameters = new ArrayList<>();

    public JasperReportVersion() {
    }

    /** The JRXML of this version, read from its file. */
    public String getReportText() throws IOException {
        // Reads the whole file on each call and decodes it as UTF-8; a missing file throws
        // IOException and a null path a NullPointerException.
        return new String(Files.readAllBytes(Paths.get(reportPath)), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // Shows the bare version number, for example 3 gives "3".
        return String.valueOf(reportVersion);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public JasperReportContainer getJasperReportContainer() {
        return jasperReportContainer;
    }

    public void setJasperReportContainer(JasperReportContainer jasperReportContainer) {
        this.jasperReportContainer = jasperReportContainer;
    }

    public int getReportVersion() {
        return reportVersion;
    }

    public void setReportVersion(int reportVersion) {
        this.reportVersion = reportVersion;
    }

    public String getReportPath() {
        return reportPath;
    }

    public void setReportPath(String reportPath) {
        this.reportPath = reportPath;
    }

    public List<AnchorToJasperReportParameter> getAnchorToJasperReportParameters() {
        return anchorToJasperReportParameters;
    }

    public void setAnchorToJasperReportParameters(List<AnchorToJasperReportParameter> anchorToJasperReportParameters) {
        this.anchorToJasperReportParameters = anchorToJasperReportParameters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A null id makes this version equal only to itself.
        if (!(o instanceof JasperReportVersion) || id == null) {
            return false;
        }
        return id.equals(((JasperReportVersion) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until saved, then the id's hash.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
