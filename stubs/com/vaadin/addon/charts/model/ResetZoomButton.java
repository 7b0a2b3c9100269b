// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): the static SVG has no zoom, so
// the button carries no options.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class ResetZoomButton implements Serializable {
}
