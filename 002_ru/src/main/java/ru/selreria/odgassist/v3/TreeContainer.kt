/*
 * Named tree item whose string form is its name.
 */
package ru.selreria.odgassist.v3

class TreeContainer(val name: String) {

    override fun toString(): String {
        return name
    }
}
