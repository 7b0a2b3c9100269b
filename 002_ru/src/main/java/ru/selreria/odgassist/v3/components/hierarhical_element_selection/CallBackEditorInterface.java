/*
 * Callback that receives an object after the tree has been updated.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

public interface CallBackEditorInterface {
    void treeUpdated(Object o);
}
