package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import ru.selreria.odgassist.model.resource.ResourceType;

/**
 * Listener for the resource type chosen in the hierarchical element selection.
 */
public interface ResourceTypePickListener {
    /**
     * Receives the resource type the user picked.
     */
    void resourceTypePick(ResourceType resourceType);
}
