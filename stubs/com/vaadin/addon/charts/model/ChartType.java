// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): chart kinds the SVG renderer draws.
package com.vaadin.addon.charts.model;

public enum ChartType {
    LINE, SPLINE, COLUMN
}
