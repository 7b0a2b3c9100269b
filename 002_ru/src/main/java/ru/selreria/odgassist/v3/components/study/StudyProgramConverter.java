/*
 * Turns a study programme into its display text, which is its name, for Vaadin fields with model
 * type StudyProgramm and presentation type String.
 */
package ru.selreria.odgassist.v3.components.study;

import com.vaadin.data.util.converter.Converter;

import java.util.Locale;

import ru.selreria.odgassist.model.learning.StudyProgramm;

public class StudyProgramConverter implements Converter<String, StudyProgramm> {
    @Override
    public StudyProgramm convertToModel(String s, Class<? extends StudyProgramm> aClass, Locale locale) throws ConversionException {
        return null;
    }

    @Override
    public String convertToPresentation(StudyProgramm studyProgramm, Class<? extends String> aClass, Locale locale) throws ConversionException {
        // A null programme is shown as an empty value.
        return studyProgramm == null ? "" : studyProgramm.getProgrammName();
    }

    @Override
    public Class<StudyProgramm> getModelType() {
        return StudyProgramm.class;
    }

    @Override
    public Class<String> getPresentationType() {
        return String.class;
    }
}
