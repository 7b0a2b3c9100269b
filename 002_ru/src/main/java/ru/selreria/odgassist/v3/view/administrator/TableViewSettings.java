/*
 * Admin screen that lists every stored table element setting in a grid, with an editing form in a
 * panel beside it. Clicking a row loads that record into the form, the add button opens a blank
 * record, and the delete button removes the row last clicked. The form gets a callback that
 * rebuilds the grid after each save. Each attach clears the selection, disables the form and
 * reloads the grid, so the view starts fresh whenever it is shown again.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.ui.TableElementSettings;
import ru.selreria.odgassist.service.spring_implementation.repository.TableElementSettingsRepository;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@SpringComponent
@UIScope
public class TableViewSettings extends HorizontalLayout {

    private final TableElementSettingsRepository tableElementSettingsRepository;

    private final Grid grid = new Grid();
    private final Button addButton;
    private final Button deleteButton;
    private final VerticalLayout verticalLayout;
    private final TableViewSettingsEditor tableViewSettingsEditor;
    /**
     * Row last clicked in the grid; null until a click and reset on every attach, and the delete
     * button needs it to be non-null.
     */
    private TableElementSettings selectedTableElement;

    @Autowired
    public TableViewSettings(TableElementSettingsRepository tableElementSettingsRepository) {
        setMargin(true);
        this.tableElementSettingsRepository = tableElementSettingsRepository;

        addButton = new Button("Добавить");
        deleteButton = new Button("Удалить");
        deleteButton.setId("deleteBtn_tableViewSettings");

        grid.setId("grid_tableViewSettings");

        verticalLayout = new VerticalLayout(grid, new CssLayout(addButton, deleteButton));
        verticalLayout.setSizeFull();
        grid.setSizeFull();
        verticalLayout.setExpandRatio(grid, 1);
        addComponent(verticalLayout);

        tableViewSettingsEditor = new TableViewSettingsEditor(
                tableElementSettingsRepository,
                (o, arg) -> fillGrid()
        );
        Panel panel = new Panel(tableViewSettingsEditor);
        panel.setSizeFull();
        tableViewSettingsEditor.setWidth("100%");
        tableViewSettingsEditor.setMargin(true);
        addComponent(panel);

        fillGrid();
        // The intersection cast makes the lambda Serializable, because Vaadin may serialize
        // listeners along with the session.
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> addNewTableElementSettings());
        deleteButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedTableElement != null) {
                // The form is disabled after deleting because it may still hold the deleted
                // record.
                tableElementSettingsRepository.delete(selectedTableElement);
                fillGrid();
                tableViewSettingsEditor.setEnabled(false);
                Notification.show("Успешно удалено", Notification.Type.HUMANIZED_MESSAGE);
            } else {
                Notification.show("Выберите элемент в таблице", Notification.Type.HUMANIZED_MESSAGE);
            }
        });

        grid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // The item id is the entity itself, because the container is built from the entity
            // list returned by findAll.
            selectedTableElement = (TableElementSettings) itemClickEvent.getItemId();
            if (selectedTableElement != null) {
                tableViewSettingsEditor.edit(selectedTableElement);
            }
        });

        // Iterates this layout's own children, the vertical layout and the panel, giving both full
        // width.
        for (Component component : this) {
            component.setWidth("100%");
        }

        verticalLayout.forEach(component -> component.setWidth("100%"));
    }

    private void addNewTableElementSettings() {
        // A new entity has a null id, so edit uses it as is and the repository save inserts it.
        TableElementSettings tableElementSettings = new TableElementSettings();
        tableElementSettings.setCaption("");
        tableViewSettingsEditor.edit(tableElementSettings);
    }

    private void fillGrid() {
        // Builds a new container from findAll on each call, so the grid shows current repository
        // state; any grid selection is dropped.
        grid.setContainerDataSource(new HibernateBeanItemContainer<>(
                TableElementSettings.class,
                tableElementSettingsRepository.findAll()
        ));
    }

    @Override
    public void attach() {
        super.attach();

        if (selectedTableElement != null) {
            selectedTableElement = null;
        }
        tableViewSettingsEditor.setEnabled(false);
        fillGrid();
    }
}
