// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): the chart title.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class Title implements Serializable {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
