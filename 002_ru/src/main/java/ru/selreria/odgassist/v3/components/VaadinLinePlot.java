/*
 * A Vaadin Charts spline plot of one point's values over time. It is 450 px high and full width,
 * with a datetime x-axis and a day-month-year hour:minute tooltip. The point's name is the title,
 * and the name followed by its dimensions is the y-axis label. Values and dates are paired by
 * index into one series before the chart is drawn.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.VerticalAlign;
import com.vaadin.addon.charts.model.YAxis;

import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Point;

public class VaadinLinePlot extends Chart {

    /**
     * Loaded when the class is initialized; if the bundle is missing, that initialization fails.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(VaadinLinePlot.class);

    /**
     * Строит график
     *
     * @param point Точка
     * @param valueToShow Значение
     * @param datesToShow Даты меток
     */
    public VaadinLinePlot (Point point, List<Float> valueToShow, List<Date> datesToShow) {
        setHeight("450px");
        setWidth("100%");
        Configuration configuration = this.getConfiguration();
        configuration.getChart().setType(ChartType.SPLINE);
        configuration.getxAxis().setType(AxisType.DATETIME);
        configuration.getTooltip().setXDateFormat("%d.%m. %Y %H:%M");
        configuration.getTitle().setText(point.getName());
        YAxis yAxis = configuration.getyAxis();
        // For example, name "Level" with dimensions "m" gives "Level m"; when dimensions are null
        // the label ends with a trailing space.
        yAxis.setTitle(new AxisTitle(point.getName() + " " + (point.getDimensions() != null ? point.getDimensions() : "")));
        yAxis.getTitle().setAlign(VerticalAlign.MIDDLE);

        DataSeries dataSeries = new DataSeries();
        // Pairs values and dates by index, so datesToShow must be at least as long as valueToShow;
        // extra dates are ignored.
        for (int i = 0; i < valueToShow.size(); i++) {
            DataSeriesItem item = new DataSeriesItem();
            item.setX(datesToShow.get(i));
            item.setY(valueToShow.get(i));
            dataSeries.add(item);
        }

        configuration.addSeries(dataSeries);
        drawChart(configuration);
    }
}
