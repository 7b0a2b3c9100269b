// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.List;

public class DataSeries extends Series {

    private final List<DataSeriesItem> items = new ArrayList<>();

    public DataSeries() {
        super(null);
    }

    public DataSeries(String name) {
        super(name);
    }

    /**
     * Only appends; Vaadin Charts also notifies the chart of the addition.
     */
    public void add(DataSeriesItem item) {
        items.add(item);
    }

    public void setPlotOptions(PlotOptionsSpline plotOptions) {
        super.setPlotOptions(plotOptions);
    }

    @Override
    public List<DataSeriesItem> getItems() {
        return items;
    }
}
