/*
 * Persists a named report template placed under a DivGroup, with a counter that starts at zero and
 * the list of its versions. The link to the versions is stored on the version side.
 */
package ru.selreria.odgassist.model.report_vj;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.DivGroup;

/**
 * A report template with its versions and the running number of printed reports.
 */
@Entity
public class JasperReportContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @ManyToOne
    private DivGroup parentGroup;

    /**
     * Starts at 0 for a new container and changes only through setLastId.
     */
    private Long lastId = 0L;

    /**
     * mappedBy makes JasperReportVersion.jasperReportContainer the owning side, so adding a
     * version to this list alone stores no link; set the version's container as well.
     */
    @OneToMany(mappedBy = "jasperReportContainer")
    private List<JasperReportVersion> reportVersions = new ArrayList<>();

    public JasperReportContainer() {
    }

    @Override
    public String toString() {
        // Gives an empty string instead of null, so display code always gets text.
        return name == null ? "" : name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DivGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(DivGroup parentGroup) {
        this.parentGroup = parentGroup;
    }

    public Long getLastId() {
        return lastId;
    }

    public void setLastId(Long lastId) {
        this.lastId = lastId;
    }

    public List<JasperReportVersion> getReportVersions() {
        return reportVersions;
    }

    public void setReportVersions(List<JasperReportVersion> reportVersions) {
        this.reportVersions = reportVersions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof admits subclasses; an unsaved container with a null id equals only itself.
        if (!(o instanceof JasperReportContainer) || id == null) {
            return false;
        }
        return id.equals(((JasperReportContainer) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is assigned.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
