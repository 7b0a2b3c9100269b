// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): chart-wide options.
package com.vaadin.addon.charts.model;

import java.io.Serializable;

public class ChartModel implements Serializable {

    private ChartType type = ChartType.LINE;
    private ZoomType zoomType;
    private ResetZoomButton resetZoomButton;

    public ChartType getType() {
        return type;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public ZoomType getZoomType() {
        return zoomType;
    }

    /**
     * Stored only: this stub's SVG never zooms, unlike Vaadin Charts' drag zoom.
     */
    public void setZoomType(ZoomType zoomType) {
        this.zoomType = zoomType;
    }

    public ResetZoomButton getResetZoomButton() {
        return resetZoomButton;
    }

    public void setResetZoomButton(ResetZoomButton resetZoomButton) {
        this.resetZoomButton = resetZoomButton;
    }
}
