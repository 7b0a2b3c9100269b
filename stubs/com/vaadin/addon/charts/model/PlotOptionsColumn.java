// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model;

public class PlotOptionsColumn extends AbstractPlotOptions {

    private DataLabels dataLabels;

    @Override
    public ChartType getChartType() {
        return ChartType.COLUMN;
    }

    public DataLabels getDataLabels() {
        return dataLabels;
    }

    public void setDataLabels(DataLabels dataLabels) {
        this.dataLabels = dataLabels;
    }
}
