/*
 * Draws a Shewhart control chart as a Vaadin spline chart. setBasePlotSequence draws the base
 * series, plus upper and lower limit lines when sigma is known, and addPlotSequence overlays
 * further sequences by aligning each one's first sign with the base. setBasePlotSequence must run
 * first, because the overlay offsets are looked up in basePlotSequence. The series order is fixed,
 * with the base at index 0 and the limits at 1 and 2, and both clear and addAllPlotSequence depend
 * on it.
 */
package ru.selreria.shewhart_chart.view;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.PlotOptionsSpline;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;
import com.vaadin.addon.charts.model.ZoomType;

import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.shewhart_chart.controller.PlotSequence;

public class ShewhartChart extends Chart {

    public Chart getChart() {
        return chart;
    }

    public void setChart(Chart chart) {
        this.chart = chart;
    }

    /**
     * Field initializers run in order, so configuration below is read from this chart; setChart
     * changes only this field, not which configuration is used.
     */
    Chart chart = this;

    private final Configuration configuration = chart.getConfiguration();

    private PlotSequence basePlotSequence;

    public ShewhartChart() {
        chart.setHeight("600px");
        chart.setWidth("100%");
        configuration.getChart().setType(ChartType.SPLINE);
        configuration.getTitle().setText("Аналитика");
        // The formatter is a JavaScript snippet run in the browser, which shows the point's y
        // value.
        configuration.getTooltip().setFormatter(" 'значение: '+ this.y ");
        configuration.getxAxis().setType(AxisType.LINEAR);
        YAxis yAxis = configuration.getyAxis();
        yAxis.setTitle(new AxisTitle("Значение параметра"));
        XAxis xaxis = configuration.getxAxis();
        xaxis.setTitle("Серии");

        configuration.getChart().setZoomType(ZoomType.XY);
    }

    /**
     * @brief sets basePlotSequence
     */
    public void setBasePlotSequence(PlotSequence plotSequence) {

        this.basePlotSequence = plotSequence;

        DataSeries mainSeries = new DataSeries();
        mainSeries.setPlotOptions(new PlotOptionsSpline());
        mainSeries.setName(plotSequence.getName());

        for (int i = 0; i < plotSequence.getValues().size(); i++) {
            DataSeriesItem item = new DataSeriesItem(plotSequence.getSigns().get(i), plotSequence.getValues().get(i));
            mainSeries.add(item);
        }
        // Any series already drawn is dropped, so calling this again replaces everything, overlays
        // included.
        if (configuration.getSeries().size() != 0) {
            configuration.setSeries(new ArrayList<>());
        }

        configuration.addSeries(mainSeries);

        Double sigmaValue = basePlotSequence.getSigmaValue();

        // The limit lines are drawn only when sigma is known; without them only the base series
        // remains, which is why clear keeps one series in that case.
        if (sigmaValue != null) {
            DataSeries hiSeries = new DataSeries("UCH");
            DataSeries loSeries = new DataSeries("UCL");
            configuration.addSeries(hiSeries);
            configuration.addSeries(loSeries);
            DataSeriesItem itemHi;
            DataSeriesItem itemLo;
            for (int i = 0; i < plotSequence.getValues().size(); i++) {
                itemHi = new DataSeriesItem(i, basePlotSequence.getAverageLine() + 3 * sigmaValue);

                ReferenceValue referenceValue = basePlotSequence.getReferenceValue();
                // As in the report, an explicit high level wins and the fallback is average + 3
                // sigma, so with average 10 and sigma 0.5 UCH is 11.5 at every point.
                if (referenceValue != null && referenceValue.getHiLevel() != null) {
                    itemHi = new DataSeriesItem(i, referenceValue.getHiLevel());
                } else {
                    itemHi = new DataSeriesItem(i, basePlotSequence.getAverageLine() + 3 * sigmaValue);
                }
                // Each limit point is named after its series sign, so its tooltip matches the base
                // point at the same x.
                itemHi.setName(basePlotSequence.getSigns().get(i));
                hiSeries.add(itemHi);

                itemLo = new DataSeriesItem(i, basePlotSequence.getAverageLine() - 3 * sigmaValue);

                // The low side works the same way: with average 10 and sigma 0.5 and no low level,
                // UCL is 8.5.
                if (referenceValue != null && referenceValue.getLoLevel() != null) {
                    itemLo = new DataSeriesItem(i, referenceValue.getLoLevel());
                } else {
                    itemLo = new DataSeriesItem(i, basePlotSequence.getAverageLine() - 3 * sigmaValue);
                }
                itemLo.setName(basePlotSequence.getSigns().get(i));
                loSeries.add(itemLo);
            }
        }

        String[] cats = new String[plotSequence.getSigns().size()];
        for (int i = 0; i < plotSequence.getSigns().size(); i++) {
            cats[i] = plotSequence.getSigns().get(i);
        }
        // The categories are the base signs, so the integer x positions used by every series are
        // labelled with series signs.
        configuration.getxAxis().setCategories(cats);
        chart.drawChart();
    }

    public void addPlotSequence(PlotSequence plotSequence, String name) {
        List<String> signs = plotSequence.getSigns();
        if (signs.isEmpty()) {
            return;
        }
        String firstItem = signs.get(0);
        // The overlay starts at the base position of its first sign, so point i lands at x = i +
        // offset. For example, with base signs A, B, C, D and an overlay starting at C, the
        // overlay points go to x 2 and 3.
        int offset = basePlotSequence.getSigns().indexOf(firstItem);
        DataSeries mainSeries = new DataSeries();
        mainSeries.setPlotOptions(new PlotOptionsSpline());
        for (int i = 0; i < plotSequence.getValues().size(); i++) {
            DataSeriesItem item = new DataSeriesItem(i + offset, plotSequence.getValues().get(i));
            item.setName(plotSequence.getSigns().get(i));
            mainSeries.add(item);
        }
        mainSeries.setName(name);
        // Nothing is redrawn here; addAllPlotSequence redraws once after adding all overlays.
        configuration.addSeries(mainSeries);
    }

    /**
     * Keeps only the base series and its two limits, when drawn, and removes the rest. It
     * does not redraw the chart.
     */
    public void clear() {
        List<Series> existingSeries = configuration.getSeries();
        configuration.setSeries(new ArrayList<>());
        Series[] seriesArray = new Series[existingSeries.size()];
        // One series is kept when a base is set without sigma; otherwise three are kept, which
        // matches the base plus its two limits.
        int keep = basePlotSequence != null && basePlotSequence.getSigmaValue() == null ? 1 : 3;
        int i = 0;
        for (Series series : existingSeries) {
            if (i < keep) {
                configuration.addSeries(series);
            }
            i++;
        }
    }


    /**
     * @brief Adds all given sequences to the chart under the given name and redraws it.
     */
    public void addAllPlotSequence(List<PlotSequence> results, String value) {
        // When overlays already exist, the series list is replaced by a fresh list holding the
        // same series in the same order, so earlier overlays are kept and new ones are added after
        // them.
        if (configuration.getSeries().size() > 3) {
            List<Series> existingSeries = configuration.getSeries();
            configuration.setSeries(new ArrayList<>());
            Series[] seriesArray = new Series[existingSeries.size()];
            int i = 0;
            for (Series series : existingSeries) {
                configuration.addSeries(series);
                i++;
            }
        }
        results.forEach(result -> {
            addPlotSequence(result,value);
        });
        chart.drawChart();
    }
}
