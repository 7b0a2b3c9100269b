/*
 * A ColorPicker that keeps its disabled state as read-only, so setEnabled only toggles read-only.
 * setColor lifts read-only for its own call, which lets code still change the colour, and then
 * restores the previous state.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.special_components;

import com.vaadin.data.Property;
import com.vaadin.shared.ui.colorpicker.Color;
import com.vaadin.ui.ColorPicker;

public class GoodViewColorPicker extends ColorPicker {
    public GoodViewColorPicker() {
    }

    public GoodViewColorPicker(String popupCaption) {
        super(popupCaption);
    }

    public GoodViewColorPicker(String popupCaption, Color initialColor) {
        super(popupCaption, initialColor);
    }

    @Override
    public void setColor(Color color) throws Property.ReadOnlyException {
        // Read-only before the call counts as disabled. This state is put back after the colour is
        // set.
        boolean enabled = !isReadOnly();
        if(!enabled){
            setEnabled(true);
        }
        super.setColor(color);
        setEnabled(enabled);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setReadOnly(!enabled);
    }

}
