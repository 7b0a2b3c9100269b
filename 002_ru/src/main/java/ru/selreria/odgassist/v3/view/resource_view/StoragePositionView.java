/*
 * Lists storage positions in a single-select grid, loaded for the group picked in a selector line
 * that init adds at the top. Selecting a row shows a name field and save button. Saving with a
 * non-empty name renames the selected position through the editor, which also writes the audit
 * entry, and then hides the controls. The constructor only sets up columns on an empty container,
 * and enter does nothing, so the owner must call init.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class StoragePositionView extends VerticalLayout implements View {

    public static final String VIEW_NAME = "storage_position_editor";

    private final Grid storagePositionGrid = new Grid("Позиция на складе");
    private final TextField storagePositionNameChange = new TextField("Название позиции");
    private final Button saveButton = new Button("Сохранить данные в системе");
    /**
     * The editor is built with the session's user, so audit entries carry that user.
     */
    StoragePositionEditor storagePositionEditor = new StoragePositionEditor(MainView.getMasterUser(VaadinSession.getCurrent()));

    public StoragePositionView(){
        storagePositionGrid.setWidth("100%");
        storagePositionGrid.setHeight("100%");

        setSpacing(true);
        setMargin(true);

        addComponents(storagePositionGrid, storagePositionNameChange, saveButton);

        // Columns "id" and "positionName" come from the storage position container set here;
        // getColumn returns null for an unknown property.
        storagePositionGrid.setContainerDataSource(new BeanItemContainer<>(ResourceStoragePosition.class));
        storagePositionGrid.getColumn("id").setHidden(true);
        storagePositionGrid.getColumn("positionName").setHeaderCaption("Название позиции");
        // SINGLE mode is what allows the save handler to use getSelectedRow instead of a
        // collection of rows.
        storagePositionGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
    }

    /**
     * The picked group, not the argument, decides which positions are loaded.
     */
    private void fillStoragePositionGrid (final DivGroup divGroup) {

        final GroupedPointSelectorLine nodeSelector = new GroupedPointSelectorLine();
        addComponentAsFirst(nodeSelector);
        // Reloads the grid for the picked group
        nodeSelector.addGroupPickListener(pickedGroup -> collectedResStoragePosition(pickedGroup));

    }

    /**
     * Replaces the grid's container with the positions returned for the group and binds a new
     * filter to that container.
     */
    private void collectedResStoragePosition (DivGroup divGroup) {
        final BeanItemContainer<ResourceStoragePosition> container =
                new BeanItemContainer<>(ResourceStoragePosition.class,
                        DefaultService.getResourceManagementService().getResourceStoragePositions(divGroup));
        storagePositionGrid.setContainerDataSource(container);
        GridFilter gridFilter = new GridFilter(storagePositionGrid, container);
        gridFilter.fillingGrid();

    }


    /**
     * Call once: each call adds another selector line and another pair of listeners.
     */
    public void init(DivGroup divGroup) {

        fillStoragePositionGrid(divGroup);

        // This listener only toggles visibility; the rename itself happens in the single click
        // listener added below.
        storagePositionGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) e -> {
            if (e.getSelected().isEmpty()) {
                storagePositionNameChange.setVisible(false);
                saveButton.setVisible(false);
            } else {
                storagePositionNameChange.setVisible(true);
                saveButton.setVisible(true);
            }
        });
        // Registered once, apart from the selection listener, so a single click renames one
        // position once.
        saveButton.addClickListener((Button.ClickListener & Serializable) e1 -> {
            // An empty field skips the rename, but the controls are still hidden below.
            if (!storagePositionNameChange.isEmpty()) {
                // The grid is in single selection mode, so getSelectedRow gives the selected row.
                storagePositionEditor.editStoragePosition((ResourceStoragePosition) storagePositionGrid.getSelectedRow(),
                        storagePositionNameChange.getValue());
            }
            // The controls hide after every click, whether or not a rename happened; selecting a
            // row shows them again.
            storagePositionNameChange.setVisible(false);
            saveButton.setVisible(false);
        });

    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
