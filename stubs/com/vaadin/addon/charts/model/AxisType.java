// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): how x values are labelled.
package com.vaadin.addon.charts.model;

public enum AxisType {
    LINEAR, DATETIME
}
