/*
 * Turns a Boolean grid value into yes/no text for display, and works in one direction only.
 * Converting text back returns null every time.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.data.util.converter.Converter;

import java.util.Locale;

public class BooleanToFontConverter implements Converter<String, Boolean> {
    @Override
    public Boolean convertToModel(String value, Class<? extends Boolean> targetType, Locale locale) throws ConversionException {
        return null;
    }

    @Override
    public String convertToPresentation(Boolean value, Class<? extends String> targetType, Locale locale) throws ConversionException {
        // Both false and null fall through to "Нет", so only TRUE displays "Да".
        if (Boolean.TRUE.equals(value)){
            return "Да";
        }
        return "Нет";
    }

    @Override
    public Class<Boolean> getModelType() {
        return Boolean.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
