// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): what both axes hold.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public abstract class Axis implements Serializable {

    private AxisTitle title;
    private AxisType type = AxisType.LINEAR;

    public AxisTitle getTitle() {
        return title;
    }

    public void setTitle(AxisTitle title) {
        this.title = title;
    }

    public void setTitle(String title) {
        setTitle(new AxisTitle(title));
    }

    public AxisType getType() {
        return type;
    }

    public void setType(AxisType type) {
        this.type = type;
    }
}
