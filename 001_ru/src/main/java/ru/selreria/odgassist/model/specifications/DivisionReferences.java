/*
 * JPA entity tying one Division to a list of metadata and a list of ReferenceValue rows. It also
 * holds an optional MasterUserRole, a display name, a position and a used flag. Equality and
 * hashing rely on the generated id.
 */
package ru.selreria.odgassist.model.specifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.master_user.MasterUserRole;

/**
 * The reference values of one block (division) in a specification version.
 */
@Entity
public class DivisionReferences implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Division division;

    @ManyToMany
    private List<DivisionMetadata> divisionMetadatas = new ArrayList<>();

    /**
     * This OneToMany has no mappedBy, so under JPA's default the list is kept in a join table, not
     * through ReferenceValue.division.
     */
    @OneToMany
    private List<ReferenceValue> referenceValue = new ArrayList<>();

    /**
     * New instances start with this flag set to true.
     */
    private Boolean used = true;

    private String pseudoname;

    @ManyToOne
    private MasterUserRole masterUserRole;

    /**
     * Starts at 0. The value is stored as given, and nothing here keeps positions unique.
     */
    private Integer orderInSpecification = 0;

    public DivisionReferences() {
    }

    @Override
    public String toString() {
        // A null or empty pseudoname falls back to the division, which prints as "null" when no
        // division is set.
        return pseudoname != null && !pseudoname.isEmpty() ? pseudoname : String.valueOf(division);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public List<DivisionMetadata> getDivisionMetadatas() {
        return divisionMetadatas;
    }

    public void setDivisionMetadatas(List<DivisionMetadata> divisionMetadatas) {
        this.divisionMetadatas = divisionMetadatas;
    }

    public List<ReferenceValue> getReferenceValue() {
        return referenceValue;
    }

    public void setReferenceValue(List<ReferenceValue> referenceValue) {
        this.referenceValue = referenceValue;
    }

    public Boolean getUsed() {
        return used;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    public void setPseudoname(String pseudoname) {
        this.pseudoname = pseudoname;
    }

    public MasterUserRole getMasterUserRole() {
        return masterUserRole;
    }

    public void setMasterUserRole(MasterUserRole masterUserRole) {
        this.masterUserRole = masterUserRole;
    }

    public Integer getOrderInSpecification() {
        return orderInSpecification;
    }

    public void setOrderInSpecification(Integer orderInSpecification) {
        this.orderInSpecification = orderInSpecification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclasses. An unsaved instance equals only itself.
        if (!(o instanceof DivisionReferences) || id == null) {
            return false;
        }
        return id.equals(((DivisionReferences) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash until the entity is saved, so its hash changes when the id is
        // assigned. Unsaved instances should not be kept in hash-based sets across a save.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
