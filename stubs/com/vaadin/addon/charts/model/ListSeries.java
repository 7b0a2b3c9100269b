// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): y values at x = 0, 1, 2, ...
package com.vaadin.addon.charts.model;

import java.util.ArrayList;
import java.util.List;

public class ListSeries extends Series {

    private final List<Number> data = new ArrayList<>();

    public ListSeries(String name) {
        super(name);
    }

    /**
     * Only appends; Vaadin Charts also sends the new value to the chart.
     */
    public void addData(Number value) {
        data.add(value);
    }

    public void setPlotOptions(PlotOptionsColumn plotOptions) {
        super.setPlotOptions(plotOptions);
    }

    @Override
    public List<DataSeriesItem> getItems() {
        List<DataSeriesItem> items = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            items.add(new DataSeriesItem(i, data.get(i)));
        }
        return items;
    }
}
