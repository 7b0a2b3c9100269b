// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): per-series drawing options.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public abstract class AbstractPlotOptions implements Serializable {

    /** The chart kind a series with these options is drawn as. */
    public abstract ChartType getChartType();
}
