/*
 * Persists one main-menu group as a JPA entity: a display name, an icon stored by its constant
 * name, and an ordered list of item names kept in a separate collection table. Equality is decided
 * by the database id once the row is saved, and by object identity before that. The group prints
 * as its name.
 */
package ru.selreria.odgassist.model;

import org.vaadin.teemu.VaadinIcons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * Группа главного меню: имя, значок и имена подгрупп (пунктов), которые в неё входят.
 */
@Entity
public class MenuGroupProperty implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Stored as the constant's name, so a row holding a name that VaadinIcons no longer has cannot
     * be loaded.
     */
    @Enumerated(EnumType.STRING)
    private VaadinIcons vaadinIcons;

    /**
     * Rows live in menugroupproperty_names_for_groups, keyed by this group's id; the list starts
     * empty rather than null.
     */
    @ElementCollection
    @CollectionTable(name = "menugroupproperty_names_for_groups")
    private List<String> namesForGroups = new ArrayList<>();

    public MenuGroupProperty() {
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

    public VaadinIcons getVaadinIcons() {
        return vaadinIcons;
    }

    public void setVaadinIcons(VaadinIcons vaadinIcons) {
        this.vaadinIcons = vaadinIcons;
    }

    public List<String> getNamesForGroups() {
        return namesForGroups;
    }

    /**
     * Replaces the list object itself; passing null leaves the group with no list, and
     * getNamesForGroups then returns null.
     */
    public void setNamesForGroups(List<String> namesForGroups) {
        this.namesForGroups = namesForGroups;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MenuGroupProperty)) return false;
        MenuGroupProperty other = (MenuGroupProperty) o;
        // Unsaved groups (null id) are equal only to themselves; saved ones compare by id alone,
        // whatever their names.
        return id != null && id.equals(other.getId());
    }

    @Override
    public int hashCode() {
        // Uses the identity hash while the id is null; once an id is assigned, the hash follows
        // the id.
        return id != null ? id.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return name;
    }
}
