/*
 * Creation modes for the wizard's combo box, each shown by its caption through toString.
 */
package ru.selreria.odgassist.v3.components.specification_components.wizard;

public enum CreationType {
    FROM_TEMPLATE("Из шаблона"), FROM_SCRATCH("С нуля");

    private final String name;

    CreationType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
