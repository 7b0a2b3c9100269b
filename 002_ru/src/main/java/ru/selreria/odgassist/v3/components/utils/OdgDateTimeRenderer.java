package ru.selreria.odgassist.v3.components.utils;

import com.vaadin.ui.renderers.DateRenderer;

import java.util.Locale;

/**
 * Расширение класса DateRenderer для использования на русском языке
 */
public class OdgDateTimeRenderer extends DateRenderer {
    public OdgDateTimeRenderer() {
        // Only the locale is set; the default date format of the locale is used, time included.
        super(new Locale("ru", "RU"));
    }
}
