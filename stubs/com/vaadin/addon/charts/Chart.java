// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts), which no registry serves:
// a server-side component that draws its configuration as SVG inside an HTML label.
package com.vaadin.addon.charts;

import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.util.SVGGenerator;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Label;

import java.io.Serializable;

public class Chart extends CustomComponent {

    private final Label canvas = new Label("", ContentMode.HTML);
    private Configuration configuration;

    public Chart() {
        canvas.setSizeFull();
        setCompositionRoot(canvas);
        setHeight("400px");
        useConfiguration(new Configuration());
    }

    public Chart(ChartType type) {
        this();
        configuration.getChart().setType(type);
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /** Replaces the configuration and draws it. */
    public void drawChart(Configuration configuration) {
        useConfiguration(configuration);
        drawChart();
    }

    /** Draws the current configuration now. */
    public void drawChart() {
        // Renders on the server into an HTML label, whereas the add-on draws on the client with
        // Highcharts.
        canvas.setValue(SVGGenerator.getInstance().generate(configuration));
    }

    /** A changed or new chart is drawn once all changes of the request are done. */
    @Override
    public void beforeClientResponse(boolean initial) {
        super.beforeClientResponse(initial);
        drawChart();
    }

    private void useConfiguration(Configuration configuration) {
        this.configuration = configuration;
        configuration.setChangeListener((Runnable & Serializable) this::markAsDirty);
    }
}
