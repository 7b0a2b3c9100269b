/*
 * A two-valued yes or no answer held as an enum constant.
 */
package ru.selreria.odgassist.model.inventory;

public enum MatchEnum {
    YES, NO
}
