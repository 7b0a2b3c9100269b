/*
 * A ComboBox that keeps its disabled state as read-only instead of using Vaadin's disabled state.
 * setValue, select and setContainerDataSource each lift read-only for their own call and restore
 * it afterwards, so code can still change a box that the user cannot edit.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components;

import com.vaadin.data.Container;
import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;

import java.util.Collection;

public class GoodViewComboBox extends ComboBox {
    public GoodViewComboBox() {
    }

    public GoodViewComboBox(String caption, Collection<?> options) {
        super(caption, options);
    }

    public GoodViewComboBox(String caption, Container dataSource) {
        super(caption, dataSource);
    }

    public GoodViewComboBox(String caption) {
        super(caption);
    }

    @Override
    public void setValue(Object newValue) throws Property.ReadOnlyException {
        // Records whether the box was editable before the call, and setEnabled(enabled) below
        // restores that state.
        boolean enabled = !isReadOnly();
        if(!enabled){
            setEnabled(true);
        }
        super.setValue(newValue);
        setEnabled(enabled);
    }

    @Override
    public void setContainerDataSource(Container newDataSource) {
        boolean enabled = !isReadOnly();
        if(!enabled){
            setEnabled(true);
        }
        super.setContainerDataSource(newDataSource);
        setEnabled(enabled);
    }

    @Override
    public void select(Object itemId) throws Property.ReadOnlyException {
        boolean enabled = !isReadOnly();
        if(!enabled){
            setEnabled(true);
        }
        super.select(itemId);
        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setReadOnly(!enabled);
    }
}
