/*
 * Callback that receives the DivGroup picked in a selection tree.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import ru.selreria.odgassist.model.DivGroup;

public interface GroupPickEventListener {
    void groupPicked(DivGroup divGroup);
}
