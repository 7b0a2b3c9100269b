// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): everything a chart draws.
package com.vaadin.addon.charts.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Configuration implements Serializable {

    private final ChartModel chart = new ChartModel();
    private final Title title = new Title();
    private final Tooltip tooltip = new Tooltip();
    private final List<XAxis> xAxes = new ArrayList<>();
    private final List<YAxis> yAxes = new ArrayList<>();
    private Legend legend = new Legend();
    private List<Series> series = new ArrayList<>();
    private Runnable changeListener;

    public ChartModel getChart() {
        return chart;
    }

    public Title getTitle() {
        return title;
    }

    public void setTitle(String text) {
        title.setText(text);
        changed();
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    /** The first x axis, made on first use. */
    public XAxis getxAxis() {
        if (xAxes.isEmpty()) {
            xAxes.add(new XAxis());
        }
        return xAxes.get(0);
    }

    public void addxAxis(XAxis axis) {
        xAxes.add(axis);
        changed();
    }

    /** The first y axis, made on first use. */
    public YAxis getyAxis() {
        if (yAxes.isEmpty()) {
            yAxes.add(new YAxis());
        }
        return yAxes.get(0);
    }

    public void addyAxis(YAxis axis) {
        yAxes.add(axis);
        changed();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setLegend(Legend legend) {
        this.legend = legend;
        changed();
    }

    public List<Series> getSeries() {
        return series;
    }

    public void setSeries(List<Series> series) {
        this.series = series;
        changed();
    }

    public void addSeries(Series newSeries) {
        series.add(newSeries);
        changed();
    }

    /** Called on every change of the configuration's own lists and title (the chart redraws). */
    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    private void changed() {
        if (changeListener != null) {
            changeListener.run();
        }
    }
}
