/*
 * Shows a fixed list of Capa objects in a full-size grid inside a panel. The grid is built when
 * the panel is attached, not in the constructor. Four bean properties are shown: responsible user,
 * description rendered as HTML, creation date, and process instance.
 */
package ru.od.deviation_control.services.v2_clean_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.renderers.HtmlRenderer;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.optimaldrive.odg.deviation.domain.Capa;

public class SimpleCapaView extends Panel {

    private List<Capa> capaList;

    private final Grid grid = new Grid();

    public SimpleCapaView(List<Capa> capaList) {
        this.capaList = capaList;
    }

    /**
     * Every attach runs prepareLayouts again, resetting the container from capaList and the
     * panel's content.
     */
    @Override
    public void attach() {
        super.attach();
        prepareLayouts();

    }

    private void prepareLayouts() {
        prepareGrid();
        setContent(grid);
        setSizeFull();
        grid.setSizeFull();
    }

    private void prepareGrid() {

        BeanItemContainer<Capa> container = new BeanItemContainer<>(Capa.class, capaList);
        grid.setContainerDataSource(container);
        List<String> columns = Arrays.asList("responsibleUserForDev", "description", "date", "processInstance");

        // Columns are added only while the grid has none, so a repeated attach does not add them a
        // second time.
        if (grid.getColumns().isEmpty()) {
            columns.forEach(e -> {
                if (e.equals("date") | e.equals("dateOfEnding")) {
                    grid.addColumn(e, Date.class);
                } else {
                    grid.addColumn(e);
                }
            });
        }
        grid.getColumn("description").setHeaderCaption("Описание действия");
        // The description text is inserted into the grid cell as HTML rather than as plain text.
        grid.getColumn("description").setRenderer(new HtmlRenderer());
        grid.getColumn("responsibleUserForDev").setHeaderCaption("Ответственный");
        grid.getColumn("processInstance").setHeaderCaption("Процесс ");
        Grid.Column date = grid.getColumn("date");
        date.setHeaderCaption("Дата создания ");

        // Fixes the visible columns and their order to exactly these four properties, whatever
        // columns the container or earlier calls produced.
        grid.setColumns("responsibleUserForDev", "description", "date", "processInstance");

    }
}
