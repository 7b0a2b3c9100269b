/*
 * Persistent named recipe that holds its versions. The version list is the inverse side of the
 * link, so a version is tied to a recipe in the database through its own formula field, not
 * through this list. Identity follows the database id once one is assigned.
 */
package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A recipe; its versions list the elements with their proportions.
 */
@Entity
public class Formula implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    @OneToMany(mappedBy = "formula")
    private List<FormulaVersion> formulaVersions = new ArrayList<>();

    public Formula() {
    }

    @Override
    public String toString() {
        // A recipe without a name prints as an empty string, so lists and combo boxes show nothing
        // instead of "null".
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

    public List<FormulaVersion> getFormulaVersions() {
        return formulaVersions;
    }

    public void setFormulaVersions(List<FormulaVersion> formulaVersions) {
        this.formulaVersions = formulaVersions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Two distinct instances are equal only when both carry the same non-null id; an unsaved
        // one (null id) equals only itself.
        if (!(o instanceof Formula) || id == null) {
            return false;
        }
        return id.equals(((Formula) o).getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash before the id is assigned and the id's hash after, so the value
        // changes when the entity receives its id.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
