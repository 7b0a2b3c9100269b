/*
 * A DateField that keeps its disabled state as read-only, so setEnabled only flips read-only.
 * setValue lifts read-only for its own call, so code can still set a date on a field the user
 * cannot change, then restores the earlier state.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components;

import com.vaadin.data.Property;
import com.vaadin.data.util.converter.Converter;
import com.vaadin.ui.DateField;

import java.util.Date;

public class GoodViewDateField extends DateField {
    public GoodViewDateField() {
    }

    public GoodViewDateField(String caption) {
        super(caption);
    }

    public GoodViewDateField(String caption, Property dataSource) {
        super(caption, dataSource);
    }

    public GoodViewDateField(Property dataSource) throws IllegalArgumentException {
        super(dataSource);
    }

    public GoodViewDateField(String caption, Date value) {
        super(caption, value);
    }

    @Override
    public void setValue(Date newFieldValue) throws Property.ReadOnlyException, Converter.ConversionException {
        // Read-only before the call counts as disabled. The value is written with read-only
        // lifted, and this state is restored afterwards.
        boolean enabled = !isReadOnly();
        if(!enabled){
            setEnabled(true);
        }
        super.setValue(newFieldValue);
        setEnabled(enabled);
    }


    @Override
    public void setEnabled(boolean enabled) {
        setReadOnly(!enabled);
    }
}
