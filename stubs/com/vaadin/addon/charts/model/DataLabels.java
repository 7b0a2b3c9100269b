// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): value labels on points.
package com.vaadin.addon.charts.model;

import com.vaadin.addon.charts.model.style.SolidColor;

import java.io.Serializable;

public class DataLabels implements Serializable {

    private boolean enabled;
    private int rotation;
    private SolidColor color;
    private HorizontalAlign align;
    private int x;
    private int y;
    private String formatter;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public SolidColor getColor() {
        return color;
    }

    public void setColor(SolidColor color) {
        this.color = color;
    }

    public HorizontalAlign getAlign() {
        return align;
    }

    public void setAlign(HorizontalAlign align) {
        this.align = align;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getFormatter() {
        return formatter;
    }

    /** A JavaScript formatter; kept with the options, the SVG label shows the point's y value. */
    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }
}
