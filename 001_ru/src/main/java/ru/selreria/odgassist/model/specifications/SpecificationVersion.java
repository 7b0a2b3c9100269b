/*
 * Persistent version of a specification: its number, author, creation time, normative document,
 * validity window, change text and the division references it carries. The specification field
 * owns the link that Specification.listOfSpecifications only mirrors, so it must be set for the
 * version to belong to a specification. Equality and hashing follow the database id.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import ru.optimaldrive.odg.deviation.domain.NormativeDocument;
import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * One version of a specification.
 */
@Entity
public class SpecificationVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of the version-to-specification link; this column decides membership in the
     * parent's list after reload.
     */
    @ManyToOne
    private Specification specification;

    private String versionNumber;

    @ManyToOne
    private MasterUser creator;

    /**
     * Holds the time the object was constructed; when JPA loads a row it overwrites this with the
     * stored value.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date creationDate = new Date();

    @ManyToOne
    private NormativeDocument normativeDocument;

    /**
     * validFrom and validTo are not checked against each other here, and either may be null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date validFrom;

    @Temporal(TemporalType.TIMESTAMP)
    private Date validTo;

    /**
     * columnDefinition makes the generated column type text instead of the default length-limited
     * string column.
     */
    @Column(columnDefinition = "text")
    private String changes;

    /**
     * Unidirectional with no cascade: JPA keeps these links in a join table by default, and each
     * DivisionReferences must be persisted on its own.
     */
    @OneToMany
    private List<DivisionReferences> divisionReferences = new ArrayList<>();

    public SpecificationVersion() {
    }

    @Override
    public String toString() {
        return versionNumber == null ? "" : versionNumber;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Specification getSpecification() {
        return specification;
    }

    public void setSpecification(Specification specification) {
        this.specification = specification;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public MasterUser getCreator() {
        return creator;
    }

    public void setCreator(MasterUser creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public NormativeDocument getNormativeDocument() {
        return normativeDocument;
    }

    public void setNormativeDocument(NormativeDocument normativeDocument) {
        this.normativeDocument = normativeDocument;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public String getChanges() {
        return changes;
    }

    public void setChanges(String changes) {
        this.changes = changes;
    }

    public List<DivisionReferences> getDivisionReferences() {
        return divisionReferences;
    }

    public void setDivisionReferences(List<DivisionReferences> divisionReferences) {
        this.divisionReferences = divisionReferences;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A version with a null id equals only itself; otherwise the ids decide, so two loaded
        // copies of the same row are equal.
        if (!(o instanceof SpecificationVersion) || id == null) {
            return false;
        }
        return id.equals(((SpecificationVersion) o).getId());
    }

    @Override
    public int hashCode() {
        // Switches from the identity hash to the id hash once the id is assigned.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
