/*
 * Turns a total-hours string from a resource type into Russian days-and-hours text for a grid
 * column, showing only the days or only the hours when the other part is zero.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.converter.Converter;

import java.util.Locale;

public class ResourceTypeTimeColumnFormatter implements Converter<String, String> {
    @Override
    public String convertToModel(String s, Class<? extends String> aClass, Locale locale) throws ConversionException {
        // Every input maps to null; only the presentation direction produces text.
        return null;
    }

    @Override
    public String convertToPresentation(String s, Class<? extends String> aClass, Locale locale) throws ConversionException {
        // Null shows as "-".
        if(s == null){
            return  "-";
        }
        try {
            // Hours become seconds and are split into days and hours: "53" gives 190800 s, 2 days
            // and 5 hours.
            int i = Integer.valueOf(s) * 60 * 60;
            int days = i / (60 * 60 * 24);
            i %= (60*60*24);
            int hours = i/ (60*60);

            String result = String.valueOf(days) + " дней " + String.valueOf(hours) + " часов";
            // Tested before days, so "0" shows as "0 дней".
            if(hours == 0){
                return String.valueOf(days) + " дней";
            }
            if (days == 0){
                return String.valueOf(hours) + " часов";
            }
            return result;
        }catch (Exception e)
        {
            // Non-numeric input, such as the unlimited shelf-life label, shows as
            // "Неограниченный".
            return "Неограниченный";
        }
    }

    @Override
    public Class<String> getModelType() {
        return String.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
