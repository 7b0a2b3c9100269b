/*
 * Callback that receives the Division picked in a selection tree.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import ru.selreria.odgassist.model.Division;

public interface DivisionPickEventListener {
    void divisionPick(Division division);
}
