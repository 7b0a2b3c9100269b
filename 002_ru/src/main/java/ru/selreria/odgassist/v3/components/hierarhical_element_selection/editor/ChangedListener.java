/*
 * A single-method contract that callers query to learn whether something has changed.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

public interface ChangedListener {
	boolean isChanged();
}
