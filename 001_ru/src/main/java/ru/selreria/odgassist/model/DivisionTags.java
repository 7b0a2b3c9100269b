package ru.selreria.odgassist.model;

/**
 * Теги дивизиона; getValue() даёт текст, который хранится в поле tags.
 */
public enum DivisionTags {
    RESPONSIBLE_ENGINEER_SET_UP("responsible_engineer_set_up"),
    RESPONSIBLE_ENGINEER_TARGET("responsible_engineer_target"),
    IGNORE_NO_ASSIGNMENT("ignore_no_assignment");

    /**
     * Stored rows hold these strings, so changing one detaches tags that are already saved.
     */
    private final String value;

    DivisionTags(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
