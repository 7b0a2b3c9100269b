package ru.selreria.odgassist.model.role_navigation_settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.DivGroup;

/**
 * Пользовательский пункт меню: заголовок name с группами groups в качестве подпунктов.
 */
public class CustomViewMenuItemFromGroup implements Serializable {

    private static final long serialVersionUID = 0L;

    private String name;

    private List<DivGroup> groups = new ArrayList<>();

    public CustomViewMenuItemFromGroup() {
    }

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

    @Override
    public String toString() {
        return name;
    }
}
