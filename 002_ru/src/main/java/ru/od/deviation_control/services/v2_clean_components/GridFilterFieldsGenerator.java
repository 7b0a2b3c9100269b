/*
 * Adds a header row of text fields to a grid, one field per container property, that filter the
 * rows as the user types. Each field's listener removes that property's existing
 * SimpleStringFilter from the GeneratedPropertyContainer, adds a new one when the text is not
 * empty, and sets that container back on the grid. The grid's current container is used only to
 * list property ids; filters always go to the container given to the constructor. Each call to
 * generateFilterFields appends one more header row.
 */
package ru.od.deviation_control.services.v2_clean_components;

import com.vaadin.data.Container;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;

class GridFilterFieldsGenerator {

    private GeneratedPropertyContainer generatedPropertyContainer;
    private Grid grid;

    public GridFilterFieldsGenerator(GeneratedPropertyContainer generatedPropertyContainer, Grid grid) {
        this.generatedPropertyContainer = generatedPropertyContainer;
        this.grid = grid;
    }

    public void generateFilterFields() {
        Grid.HeaderRow filterRow = null;
        if (filterRow == null) {
            filterRow = grid.appendHeaderRow();
        }
        // Fields are created for every property of the container. A property with no header cell
        // in this row gets a listener but is never shown.
        for (Object pid : grid.getContainerDataSource().getContainerPropertyIds()) {
            Grid.HeaderCell cell = filterRow.getCell(pid);

            // Have an input field to use for filter
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.setHeight("32");
            filterField.setInputPrompt("Фильтр");
            filterField.addStyleName("tiny");
            // Update filter When the filter input is changed
            filterField.addTextChangeListener(
                    (FieldEvents.TextChangeListener & Serializable) (FieldEvents.TextChangeEvent change) -> {
                        // Can't modify filters so need to replace
                        for (Container.Filter filter : new ArrayList<>(generatedPropertyContainer.getContainerFilters())) {
                            // Only this column's SimpleStringFilter is removed, so filters on
                            // other columns stay active and combine with the new one.
                            if (filter instanceof SimpleStringFilter
                                    && pid.equals(((SimpleStringFilter) filter).getPropertyId())) {
                                generatedPropertyContainer.removeContainerFilter(filter);
                            }
                        }

                        // (Re)create the filter if necessary
                        if (!change.getText().isEmpty()) {
                            // The filter ignores case and does not require a prefix, so typing
                            // "ab" keeps a row whose value is "xABy". Empty text leaves the column
                            // unfiltered.
                            generatedPropertyContainer.addContainerFilter(
                                    new SimpleStringFilter(pid,
                                            change.getText(), true, false));
                        }
                        grid.setContainerDataSource(generatedPropertyContainer);
                    });

            if (cell != null) {
                cell.setComponent(filterField);
            }

            grid.cancelEditor();
        }
    }
}
