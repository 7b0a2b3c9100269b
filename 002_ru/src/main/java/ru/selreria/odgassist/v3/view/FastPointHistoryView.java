/*
 * A settings column on the left holds the parameter selector, the dates and the button. A tab
 * sheet on the right holds a placeholder until the first show. show checks the choices, loads the
 * parameter's fast results, and replaces all tabs with a trend chart and a grid whose tab caption
 * carries the number of values. The period is preset to the last 14 days.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.fast_results.FastFloatResult;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.chart.ChartFastPoint;

/**
 * History of a parameter's machine values over a period: a trend chart of the numeric values with the
 * warning and action levels of the parameter, and the table of all values.
 */
public class FastPointHistoryView extends CustomComponent {

    private final GroupedPointSelectorLine pointSelector = new GroupedPointSelectorLine("Параметр", GroupedPointSelectorLine.SelectorType.POINT);
    private final DateField fromDate = new DateField("С");
    private final DateField toDate = new DateField("По");
    private final Button showButton = new Button("Показать");
    private final TabSheet resultTabs = new TabSheet();

    public FastPointHistoryView() {
        Calendar calendar = Calendar.getInstance();
        toDate.setValue(calendar.getTime());
        calendar.add(Calendar.DATE, -14);
        fromDate.setValue(calendar.getTime());
        // Both date fields use the application's date format from DefaultService.
        fromDate.setDateFormat(DefaultService.getDateFormat());
        toDate.setDateFormat(DefaultService.getDateFormat());
        fromDate.setWidth("100%");
        toDate.setWidth("100%");
        showButton.setWidth("100%");
        showButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> show());

        VerticalLayout settings = new VerticalLayout(pointSelector, fromDate, toDate, showButton);
        settings.setSpacing(true);
        settings.setMargin(true);

        resultTabs.setSizeFull();
        resultTabs.addTab(new Label("Выберите параметр и период"), "Тренд");

        HorizontalSplitPanel splitPanel = new HorizontalSplitPanel(settings, resultTabs);
        splitPanel.setSplitPosition(25, Sizeable.Unit.PERCENTAGE);
        splitPanel.setSizeFull();
        setCompositionRoot(splitPanel);
    }

    /**
     * The checks run in order: a missing parameter or a missing date stops here with a warning,
     * and no tabs are changed.
     */
    private void show() {
        Point point = pointSelector.getPoint();
        if (point == null) {
            Notification.show("Выберите параметр", Notification.Type.WARNING_MESSAGE);
            return;
        }
        if (fromDate.getValue() == null || toDate.getValue() == null) {
            Notification.show("Укажите период", Notification.Type.WARNING_MESSAGE);
            return;
        }
        // The query's upper bound is one day after the chosen end date. The chart, however,
        // receives the unshifted end date.
        Calendar end = Calendar.getInstance();
        end.setTime(toDate.getValue());
        end.add(Calendar.DATE, 1);
        Date from = fromDate.getValue();
        List<FastFloatResult> results = DefaultService.getResultManagementService().getFastResults(point, from, end.getTime());

        // Removing all tabs first drops the placeholder and the previous chart and grid, so
        // repeated clicks do not add tabs.
        resultTabs.removeAllComponents();
        ChartFastPoint chart = new ChartFastPoint(from, toDate.getValue());
        chart.setSpreadSheetTitle(point.getName());
        if (point.getDimensions() != null) {
            chart.setDimensions(point.getDimensions());
        }
        // The two lists are parallel, so the date and the value of one result share the same
        // index. Each value is cast to float for the chart.
        List<Date> dates = new ArrayList<>();
        List<Float> values = new ArrayList<>();
        for (FastFloatResult result : results) {
            dates.add(result.getDate());
            values.add((float) result.getValue());
        }
        // The levels are passed in the order low action, low warning, high warning, high action.
        chart.addData(point.getName(), dates, values, point.getLoActionLevel(), point.getLoWarningLevel(),
                point.getHiWarningLevel(), point.getHiActionLevel());
        resultTabs.addTab(chart, "Тренд");

        Grid grid = new Grid(new BeanItemContainer<>(FastFloatResult.class, results));
        grid.setSizeFull();
        grid.setColumns("date", "value");
        grid.getColumn("date").setHeaderCaption("Дата");
        grid.getColumn("date").setRenderer(new DateRenderer(DefaultService.getDateTimeFormatClass(), ""));
        grid.getColumn("value").setHeaderCaption("Значение");
        // The tab caption carries the number of loaded values, for example "Значения (42)".
        resultTabs.addTab(grid, "Значения (" + results.size() + ")");
    }
}
