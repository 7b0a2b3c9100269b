package ru.selreria.odgassist.v3.base_components.error_utils;

import com.vaadin.data.Validator;
import com.vaadin.ui.DateField;

import java.util.Date;

/**
 * Rejects an empty date field, also when the entered text could not be read as a date.
 */
public class EmptyDateValidator implements Validator {
    private final DateField dateField;

    public EmptyDateValidator(DateField dateField) {
        this.dateField = dateField;
    }

    @Override
    public void validate(Object value) throws InvalidValueException {
        // A value that is not a Date also fails, so text the field could not parse is reported as
        // missing rather than accepted.
        if (!(value instanceof Date) || dateField.isEmpty()) {
            throw new InvalidValueException("Укажите дату");
        }
    }
}
