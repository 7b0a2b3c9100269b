/*
 * Persistent tree node for a five-whys analysis: each node links to two DivisionTask records and
 * keeps its children in an ordered list. The depth number lives in a field, and addChildren sets
 * it when a child is attached. Equality and hashing rest on the generated id, so an unsaved node
 * equals only itself.
 */
package ru.selreria.odgassist.model.investigations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * A node of a "five whys" tree: the task answering one "why", under its parent node.
 */
@Entity
public class FiveWhyElement implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private DivisionTask container;

    @ManyToOne
    private DivisionTask parentDivisionTask;

    /**
     * A fresh node starts at level 1, the root depth; addChildren overwrites this for nodes placed
     * under a parent.
     */
    private int level = 1;

    private boolean removed;

    /**
     * With no mappedBy, JPA keeps this list in a join table of its own rather than in a column on
     * the child.
     */
    @OneToMany
    private List<FiveWhyElement> childrens = new ArrayList<>();

    public FiveWhyElement() {
    }

    /** Adds an answer one level deeper. */
    public void addChildren(FiveWhyElement child) {
        // The level is copied once, at add time: root 1, child 2, grandchild 3. It is not
        // recomputed if this node's level changes later, and nothing stops the same child being
        // added twice.
        child.setLevel(level + 1);
        childrens.add(child);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public DivisionTask getContainer() {
        return container;
    }

    public void setContainer(DivisionTask container) {
        this.container = container;
    }

    public DivisionTask getParentDivisionTask() {
        return parentDivisionTask;
    }

    public void setParentDivisionTask(DivisionTask parentDivisionTask) {
        this.parentDivisionTask = parentDivisionTask;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public List<FiveWhyElement> getChildrens() {
        return childrens;
    }

    public void setChildrens(List<FiveWhyElement> childrens) {
        this.childrens = childrens;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FiveWhyElement) || id == null) {
            return false;
        }
        return id.equals(((FiveWhyElement) o).getId());
    }

    @Override
    public int hashCode() {
        // Identity hash until the id is generated, then the id's hash, so a node put in a hash set
        // before its first save is not found there after it.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
