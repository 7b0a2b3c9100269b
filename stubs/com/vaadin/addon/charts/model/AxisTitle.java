// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class AxisTitle implements Serializable {

    private String text;
    private VerticalAlign align = VerticalAlign.MIDDLE;

    public AxisTitle(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public VerticalAlign getAlign() {
        return align;
    }

    public void setAlign(VerticalAlign align) {
        this.align = align;
    }
}
