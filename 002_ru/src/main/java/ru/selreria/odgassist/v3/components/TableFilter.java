/*
 * A split panel for filtering a register table. It shows one filter row per register header above
 * an apply button that takes the lower tenth of the panel. createFilters builds the filter rows
 * from the controller's headers, and it must run before filterTable is useful. Clicking the button
 * refills the given Table from the controller's values, keyed by ids parsed as long. It then
 * removes every row whose enabled-filter columns do not match the filter texts exactly.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.data.Item;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.VerticalSplitPanel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;

import ru.selreria.odgassist.model.register.RegisterControllerInterface;
import ru.selreria.test_annotations.UrsElement;
import ru.selreria.test_annotations.UrsType;

@UrsElement(description = "Отображаются сгенерированные на основе настроек реестра фильтры",
ursType = UrsType.UI)
public class TableFilter extends VerticalSplitPanel {

    /**
     * Rows of this table are added, overwritten and removed in place by filterTable.
     */
    private final Table tableToFilter;
    private final RegisterControllerInterface registerController;

    private final GridLayout gridLayout = new GridLayout();

    /**
     * Filled by createFilters in header order; filterTable relies on that order when it compares
     * lists.
     */
    private final List<Filter> filters = new ArrayList<>();

    private final Button acceptFilter = new Button("Применить фильтр");

    private final VerticalLayout mainLayout = new VerticalLayout();

    private final Panel firstPanel = new Panel();

    private final Panel secondPanel = new Panel();

    public TableFilter(Table tableToFilter, RegisterControllerInterface registerController) {
        this.tableToFilter = tableToFilter;
        this.registerController = registerController;
        mainLayout.addComponent(gridLayout);
        mainLayout.setSpacing(true);
        firstPanel.setSizeFull();
        secondPanel.setContent(acceptFilter);
        gridLayout.setWidth("100%");
        gridLayout.setHeightUndefined();
        setFirstComponent(mainLayout);
        setSecondComponent(secondPanel);
        this.setSplitPosition(90, Sizeable.Unit.PERCENTAGE);
        acceptFilter.setWidth("100%");
        acceptFilter.setId("acceptFilter_id");
        // The intersection cast makes the click lambda Serializable, so it can be stored with the
        // component.
        acceptFilter.addClickListener((Button.ClickListener & Serializable) clickEvent -> filterTable());
    }

    /**
     * Every register row is re-added and its cells are rewritten. The row is then removed unless
     * the values of its enabled-filter columns equal the enabled filter texts, column by column in
     * header order. Those texts are lower-cased unless the case checkbox is ticked.
     */
    public void filterTable() {
        for (String key : registerController.getValues().keySet()) {
            // Each value key must parse as a long, otherwise NumberFormatException stops the
            // filtering. Re-adding the id lets rows removed by an earlier run come back.
            long id = Long.parseLong(key);
            tableToFilter.addItem(id);
            Item row = tableToFilter.getItem(id);

            boolean hasHintString = false;

            List<String> values = registerController.getValues().get(key);

            // Taken from the filters list in header order; these texts do not depend on the row.
            List<String> filterValues = filters.stream().
                    filter(filter -> filter.getAcceptFilter().getValue())
                    .map(filter -> {
                        String value = filter.getFilterTextField().getValue();
                        if (!filter.getExactMatch().getValue()) {
                            value = value.toLowerCase();
                        }
                        return value;
                    })
                    .collect(Collectors.toList());


            List<Filter> acceptedFilters = filters.stream().


                    filter(filter -> filter.getAcceptFilter().getValue())
                    .collect(Collectors.toList());


            List<String> rowValues = new ArrayList<>();

            // Each value list must hold at least as many entries as there are headers.
            for (int i = 0; i < registerController.getHeaders().size(); i++) {

                String s = values.get(i);

                if (s == null)

                    s = "";

                // Strip HTML markup from the cell value
                String value = s.trim();
                // Jsoup's text() keeps only the visible text, so "<b>12</b>" becomes "12".
                value = Jsoup.parse(value).text();

                row.getItemProperty(registerController.getHeaders().get(i)).setValue(value);


                String headerName = registerController.getHeaders().get(i);

                // A filter applies to a column when its property name equals that header.
                for (Filter filter : acceptedFilters) {

                    if (filter.getPropertyName().equals(headerName)) {
                        if (filter.getExactMatch().getValue()) {
                            rowValues.add(value);
                        } else {
                            rowValues.add(value.toLowerCase());
                        }
                    }
                }
            }

            // Both lists follow header order, so each filter text is compared with its own column.


            if (filterValues.equals(rowValues)) {
                hasHintString = true;
            }

            if (!hasHintString) {
                tableToFilter.removeItem(id);
            }
        }

    }


    /**
     * Places one Filter per header in a single-column grid, using the header name as its component
     * id.
     */
    public void createFilters() {
        int rows = registerController.getHeaders().size();
        gridLayout.setRows(rows);
        gridLayout.setColumns(1);
        for (int i = 0; i < rows; i++) {
            String propertyName = registerController.getHeaders().get(i);
            Filter filter = new Filter(propertyName);
            filter.setId(propertyName);
            gridLayout.addComponent(filter, 0, i);
            filters.add(filter);
        }
    }

    /**
     * One row of the filter panel: a text field that takes the spare width, a checkbox that
     * enables the filter and a checkbox for case-sensitive matching.
     */
    public static class Filter extends HorizontalLayout {

        private final TextField filterTextField = new TextField("");

        private final CheckBox acceptFilter = new CheckBox("Учитывать");

        private final CheckBox exactMatch = new CheckBox("Учитывать регистр");

        /**
         * Compared with the register header names in filterTable.
         */
        private String propertyName;

        @Override
        public void setId(String id) {
            super.setId(id);
        }

        public Filter(String propertyName) {
            this.propertyName = propertyName;
            filterTextField.setCaption(propertyName);
            filterTextField.setId(propertyName);
            // The checkbox ids are derived from the property name, so each filter row's controls
            // can be told apart.
            acceptFilter.setId("acceptFilter_" + propertyName);
            exactMatch.setId("exactMatch" + "_" + propertyName);
            prepareLayout();
        }

        private void prepareLayout() {
            setSizeFull();
            setSpacing(true);
            filterTextField.setWidth("100%");
            addComponent(filterTextField);
            addComponent(acceptFilter);
            addComponent(exactMatch);
            setComponentAlignment(acceptFilter, Alignment.BOTTOM_CENTER);
            setComponentAlignment(exactMatch, Alignment.BOTTOM_CENTER);
            setExpandRatio(filterTextField, 1f);
        }

        public String getPropertyName() {
            return propertyName;
        }

        public TextField getFilterTextField() {
            return filterTextField;
        }

        public CheckBox getAcceptFilter() {
            return acceptFilter;
        }

        public CheckBox getExactMatch() {
            return exactMatch;
        }
    }

}
