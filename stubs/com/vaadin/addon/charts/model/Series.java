// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): a named list of points.
package com.vaadin.addon.charts.model;

import java.io.Serializable;
import java.util.List;

public abstract class Series implements Serializable {

    private String name;
    private AbstractPlotOptions plotOptions;

    protected Series(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AbstractPlotOptions getPlotOptions() {
        return plotOptions;
    }

    protected void setPlotOptions(AbstractPlotOptions plotOptions) {
        this.plotOptions = plotOptions;
    }

    /** The points in the order they were added. */
    public abstract List<DataSeriesItem> getItems();
}
