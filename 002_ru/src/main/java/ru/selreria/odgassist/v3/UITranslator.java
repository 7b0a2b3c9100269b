/*
 * Declares a class with no members.
 */
package ru.selreria.odgassist.v3;

public class UITranslator {
}
