/*
 * JPA entity that ties one label to an ordered list of DivGroup entities through a many-to-many
 * link. Its id is generated by the database on insert and has no accessor here.
 */
package ru.selreria.odgassist.model.role_navigation_settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;

import ru.selreria.odgassist.model.DivGroup;

/**
 * Пользовательский пункт меню: заголовок name с группами groups в качестве подпунктов.
 */
@Entity
public class CustomViewMenuItemFromGroup implements Serializable {

    private static final long serialVersionUID = 0L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Many-to-many, so one group may sit under several such items. It starts as an empty list, so
     * getGroups returns null only if the constructor or setGroups was given null.
     */
    @ManyToMany
    private List<DivGroup> groups = new ArrayList<>();

    public CustomViewMenuItemFromGroup() {
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list show up in this entity.
     */
    public CustomViewMenuItemFromGroup(String name, List<DivGroup> groups) {
        this.name = name;
        this.groups = groups;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<DivGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<DivGroup> groups) {
        this.groups = groups;
    }

    /**
     * Returns the label alone, which is null when name is unset.
     */
    @Override
    public String toString() {
        return name;
    }
}
