// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model.style;

import java.io.Serializable;

public class SolidColor implements Serializable {

    private final String css;

    public SolidColor(int red, int green, int blue) {
        css = String.format("#%02x%02x%02x", red, green, blue);
    }

    /** The colour as CSS/SVG text, e.g. #ffffff. */
    @Override
    public String toString() {
        return css;
    }
}
