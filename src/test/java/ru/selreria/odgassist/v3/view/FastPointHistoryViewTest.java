/*
 * Checks the machine data history view end to end: the test stores a point, writes three rows
 * straight into the fastfloatresult table with JdbcTemplate, opens the view in a PlainTestUI as
 * the administrator, picks the point, presses Показать and reads the grid. Try-with-resources
 * closes the PlainTestUI after the assertions, also when one fails.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;

import java.sql.Timestamp;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.fast_results.FastFloatResult;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.PlainTestUI;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

import static org.junit.Assert.assertEquals;

/**
 * The machine data view (menu raw.hard.data / значения.и.графики) as MainView opens it.
 */
public class FastPointHistoryViewTest extends ApplicationTestBase {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /** The machine values of the point in the period are listed, oldest first; older ones are not. */
    @Test
    public void machineValuesOfThePointInThePeriodAreListed() {
        Point point = new Point();
        point.setName("T " + UUID.randomUUID());
        point = DefaultService.getPointManagementService().savePoint(point);
        long now = System.currentTimeMillis();
        // Each pair is days before now and the value in tenths: {3, 205} becomes a row dated 3
        // days ago (3 × 24 × 3600 × 1000 = 259,200,000 ms, computed in long) with value 20.5, and
        // the 40-day-old row is the one the view must leave out.
        for (long[] value : new long[][]{{3, 205}, {1, 197}, {40, 990}}) {
            jdbcTemplate.update("insert into fastfloatresult(point_id, date, result_value) values (?, ?, ?)",
                    point.getId(), new Timestamp(now - value[0] * 24 * 3600 * 1000), value[1] / 10.0);
        }
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            FastPointHistoryView view = ui.show(new FastPointHistoryView());
            PlainTestUI.find(view, GroupedPointSelectorLine.class, null).setPoint(point);
            PlainTestUI.find(view, Button.class, "Показать").click();
            Grid grid = PlainTestUI.find(view, Grid.class, null);
            // Only the 3- and 1-day-old rows are expected, and in date order, so 20.5 comes before
            // 19.7.
            assertEquals(2, grid.getContainerDataSource().size());
            assertEquals(20.5, ((FastFloatResult) grid.getContainerDataSource().getIdByIndex(0)).getValue(), 1e-9);
            assertEquals(19.7, ((FastFloatResult) grid.getContainerDataSource().getIdByIndex(1)).getValue(), 1e-9);
        }
    }
}
