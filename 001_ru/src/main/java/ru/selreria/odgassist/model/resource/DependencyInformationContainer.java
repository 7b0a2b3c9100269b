package ru.selreria.odgassist.model.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a dependency tree: an element (a resource installation or a task) reached through a
 * dependency of the given type, with the nodes it depends on in turn.
 */
public class DependencyInformationContainer implements Serializable {

    private static final long serialVersionUID = 1L;

    private DependencyType dependencyType;

    /**
     * Typed as Object, so the element must itself be serializable for the node to serialize.
     */
    private Object element;

    /**
     * The list starts empty. The setter stores the given list as it is, and a null list is not
     * replaced.
     */
    private List<DependencyInformationContainer> dependencyInformationContainerList = new ArrayList<>();

    public DependencyInformationContainer() {
    }

    public DependencyInformationContainer(DependencyType dependencyType, Object element) {
        this.dependencyType = dependencyType;
        this.element = element;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }

    public void setDependencyType(DependencyType dependencyType) {
        this.dependencyType = dependencyType;
    }

    public Object getElement() {
        return element;
    }

    public void setElement(Object element) {
        this.element = element;
    }

    public List<DependencyInformationContainer> getDependencyInformationContainerList() {
        return dependencyInformationContainerList;
    }

    public void setDependencyInformationContainerList(List<DependencyInformationContainer> dependencyInformationContainerList) {
        this.dependencyInformationContainerList = dependencyInformationContainerList;
    }

    /**
     * This yields the text "null" when element is unset.
     */
    @Override
    public String toString() {
        return String.valueOf(element);
    }
}
