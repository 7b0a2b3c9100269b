/*
 * Single-method contract whose next() takes no arguments and returns nothing.
 */
package ru.selreria.odgassist.v3.view.interfaces;

public interface NextItemIterator {

    public void next();

}
