/*
 * Attaches one header row of filter fields to a grid backed by the given container. Each field's
 * listener replaces only its own column's filter, so filters on different columns apply together.
 * Each public call appends another header row.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.themes.ValoTheme;

import java.io.Serializable;
import java.util.Objects;

/**
 * Adds a header row with a text field above each grid column; typing filters the container rows whose
 * value of that column contains the text (case-insensitive).
 */
public class GridFilter {
    private final Grid grid;
    private final BeanItemContainer<?> container;

    public GridFilter(Grid grid, BeanItemContainer<?> container) {
        this.grid = grid;
        this.container = container;
    }

    public void fillingGrid() {
        addFilters(null);
    }

    /**
     * Same as {@link #fillingGrid()}, but the given column gets no filter field.
     */
    public void addFilterToGridIgnoringColumns(String ignoredColumn) {
        addFilters(ignoredColumn);
    }

    private void addFilters(String ignoredColumn) {
        Grid.HeaderRow filterRow = grid.appendHeaderRow();
        for (Grid.Column column : grid.getColumns()) {
            Object propertyId = column.getPropertyId();
            if (Objects.equals(propertyId, ignoredColumn)
                    || !container.getContainerPropertyIds().contains(propertyId)) {
                continue;
            }
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.addStyleName(ValoTheme.TEXTFIELD_TINY);
            filterField.setInputPrompt("Фильтр");
            // LAZY sends the text after a pause in typing rather than on every keystroke.
            filterField.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.LAZY);
            filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
                // Removing first keeps at most one filter per column; blank text therefore just
                // clears it.
                container.removeContainerFilters(propertyId);
                String text = event.getText();
                if (text != null && !text.trim().isEmpty()) {
                    // Ignore case is true and prefix-only is false, so "ab" matches "xAbc".
                    container.addContainerFilter(new SimpleStringFilter(propertyId, text.trim(), true, false));
                }
            });
            filterRow.getCell(propertyId).setComponent(filterField);
        }
    }
}
