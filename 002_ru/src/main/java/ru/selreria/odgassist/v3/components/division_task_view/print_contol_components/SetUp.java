/*
 * Lets a component create its own default element on demand, which it does only when the element
 * is missing.
 */
package ru.selreria.odgassist.v3.components.division_task_view.print_contol_components;

public interface SetUp {
    default boolean createElementIsNecessary(Object object){
        return object == null;
    }
    Object create();
}
