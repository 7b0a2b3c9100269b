/*
 * Extends the division table with one extra numeric column whose values come from a
 * caller-supplied map keyed by row item id. The caller first registers the column name and map
 * through addAdditionColumn. The next redraw rebuilds the base table, then adds that column and
 * fills it.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.data.Item;

import java.util.Map;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.register.RegisterController;
import ru.selreria.odgassist.service.ResultsManagementService;

public class AdditionalColumnDivisionTable extends DivisionTableView {
    private Map<Object, Object> additionalValues;
    private String             columnName;

    public AdditionalColumnDivisionTable(Division division, ResultsManagementService resultsManagementService) {
        super(division, resultsManagementService);
    }

    public AdditionalColumnDivisionTable(Division division, ResultsManagementService resultsManagementService, DivisionTask divisionTask) {
        super(division, resultsManagementService, divisionTask);
    }

    public AdditionalColumnDivisionTable(RegisterController registerController, ResultsManagementService resultsManagementService) {
        super(registerController, resultsManagementService);
    }

    /**
     * Only stores the column name and map; nothing appears until redrawTableBasedOnDivGroup runs,
     * and a later call overwrites both fields.
     */
    public void addAdditionColumn(String name, Map map) {
        columnName = name;
        additionalValues = map;
    }

    @Override
    protected void redrawTableBasedOnDivGroup() {
        super.redrawTableBasedOnDivGroup();
        // Each row gets the column with default 0, so rows absent from the map show 0.
        mainTable.addContainerProperty(columnName, Number.class, 0);
        if (additionalValues != null) {
            additionalValues.forEach((id, value) -> {
                Item item = mainTable.getItem(id);
                // A map id with no matching row gets a new row, so its value is never dropped.
                if (item == null) {
                    item = mainTable.addItem(id);
                }
                item.getItemProperty(columnName).setValue(value);
            });
        }
    }
}
