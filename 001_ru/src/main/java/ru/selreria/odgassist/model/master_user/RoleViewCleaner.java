/*
 * JPA entity that attaches two lists of menu label strings to one role, and JPA stores each list
 * in its own collection table. The lists are plain strings with no check against each other, so a
 * label may sit in both lists or appear twice. Equality is by generated id with the exact runtime
 * class.
 */
package ru.selreria.odgassist.model.master_user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Настройка меню для роли: пункты, которые роль видит (accepted), и пункты, которые у неё убираются
 * (removed).
 */
@Entity
public class RoleViewCleaner implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many cleaners may point at the same role; nothing here limits it to one per role.
     */
    @ManyToOne
    private MasterUserRole role;

    /**
     * Element collection rows belong to this entity, so replacing or clearing the list replaces
     * the stored rows.
     */
    @ElementCollection
    @CollectionTable(name = "roleviewcleaner_acceptedlabels")
    private List<String> acceptedLabels = new ArrayList<>();

    @ElementCollection
    @CollectionTable(name = "roleviewcleaner_removedlabels")
    private List<String> removedLabels = new ArrayList<>();

    public RoleViewCleaner() {
    }

    /**
     * Binds the role at creation; both label lists start empty.
     */
    public RoleViewCleaner(MasterUserRole role) {
        this.role = role;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MasterUserRole getRole() {
        return role;
    }

    public void setRole(MasterUserRole role) {
        this.role = role;
    }

    public List<String> getAcceptedLabels() {
        return acceptedLabels;
    }

    public void setAcceptedLabels(List<String> acceptedLabels) {
        this.acceptedLabels = acceptedLabels;
    }

    public List<String> getRemovedLabels() {
        return removedLabels;
    }

    public void setRemovedLabels(List<String> removedLabels) {
        this.removedLabels = removedLabels;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass() || id == null) {
            return false;
        }
        return id.equals(((RoleViewCleaner) o).id);
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is generated.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }
}
