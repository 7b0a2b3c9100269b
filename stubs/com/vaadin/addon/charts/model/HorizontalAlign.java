// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model;

public enum HorizontalAlign {
    RIGHT
}
