/*
 * Contract for browse views: preparing their grid and opening an editor for a clicked object.
 */
package ru.selreria.odgassist.v3.base_components;

public interface BaseBrowseInterface {

    void prepareGrid();
    void showEditorWindow(Object clickedObject);
}
