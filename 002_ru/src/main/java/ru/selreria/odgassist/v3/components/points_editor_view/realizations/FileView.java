/*
 * Declares an empty public class with no fields or methods.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

public class FileView{

}
