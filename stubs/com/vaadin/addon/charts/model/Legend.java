// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts).
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class Legend implements Serializable {

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
