// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): one point; a date x is kept
// as epoch milliseconds, a point without x sits at its index in the series.
package com.vaadin.addon.charts.model;

import java.io.Serializable;
import java.util.Date;

public class DataSeriesItem implements Serializable {

    private Number x;
    private Number y;
    private String name;

    public DataSeriesItem() {
    }

    public DataSeriesItem(Date x, Number y) {
        setX(x);
        this.y = y;
    }

    public DataSeriesItem(String name, Number y) {
        this.name = name;
        this.y = y;
    }

    public DataSeriesItem(Number x, Number y) {
        this.x = x;
        this.y = y;
    }

    public Number getX() {
        return x;
    }

    public void setX(Date x) {
        this.x = x == null ? null : x.getTime();
    }

    public Number getY() {
        return y;
    }

    public void setY(Number y) {
        this.y = y;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
