// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): axis label options.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.Style;

import java.io.Serializable;

public class Labels implements Serializable {

    private int rotation;
    private HorizontalAlign align;
    private Style style;

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public HorizontalAlign getAlign() {
        return align;
    }

    public void setAlign(HorizontalAlign align) {
        this.align = align;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }
}
