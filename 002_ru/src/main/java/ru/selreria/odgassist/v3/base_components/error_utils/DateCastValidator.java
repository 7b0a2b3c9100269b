/*
 * Ignores the value it is given and reads the date field's current value instead, reporting any
 * exception from that read as an invalid value.
 */
package ru.selreria.odgassist.v3.base_components.error_utils;

import com.vaadin.data.Validator;
import com.vaadin.ui.DateField;

import java.util.Date;

public class DateCastValidator implements Validator {

    private DateField dateField;
    public DateCastValidator(DateField dateField) {
        this.dateField = dateField;
    }

    @Override
    public void validate(Object o) throws InvalidValueException {
        try
        {
            Date value = dateField.getValue();
        }
        catch (Exception e)
        {
            throw new InvalidValueException("Некорректное значение");
        }
    }
}
