// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): point tooltips. The SVG
// renderer shows them as <title> hints; xDateFormat takes Highcharts' strftime-like codes.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class Tooltip implements Serializable {

    private String formatter;
    private String xDateFormat;

    public String getFormatter() {
        return formatter;
    }

    /** A JavaScript formatter; kept with the options, the SVG hint shows x and y. */
    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getXDateFormat() {
        return xDateFormat;
    }

    public void setXDateFormat(String xDateFormat) {
        this.xDateFormat = xDateFormat;
    }
}
