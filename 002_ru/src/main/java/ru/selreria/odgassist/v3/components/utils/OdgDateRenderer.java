package ru.selreria.odgassist.v3.components.utils;

import com.vaadin.ui.renderers.DateRenderer;

import java.util.Locale;

/**
 * Расширение класса DateRenderer для использования на русском языке
 */
public class OdgDateRenderer extends DateRenderer {
    public OdgDateRenderer() {
        // Formats day.month.year with zero padding, for example 05.03.2024.
        super("%1$td.%1$tm.%1$tY", new Locale("ru", "RU"));
    }
}
