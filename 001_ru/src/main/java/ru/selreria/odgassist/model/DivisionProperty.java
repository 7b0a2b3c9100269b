package ru.selreria.odgassist.model;

import java.io.Serializable;

/**
 * Дополнительное свойство дивизиона определённого типа. Значение хранится в карте свойств
 * дивизиона под ключом key; type задаёт вид поля редактора (Boolean - флажок, иначе текст).
 */
public class DivisionProperty implements Serializable {

    private static final long serialVersionUID = 0L;

    public final String key;
    /**
     * The label shown to the user; toString returns it.
     */
    public final String name;
    public final Class<?> type;
    /**
     * Should be an instance of type, as with showFilePath, which is Boolean and defaults to
     * Boolean.TRUE.
     */
    public final Object defaultValue;

    public DivisionProperty(String key, String name, Class<?> type, Object defaultValue) {
        this.key = key;
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
