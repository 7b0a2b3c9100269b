/*
 * Shows resource types in a multi-select grid whose rows are loaded for whichever group is picked
 * in a selector line that init places at the top of the layout. The constructor only sets up
 * columns on an empty container, and enter does nothing, so the owner must call init before the
 * view is useful. Selecting rows reveals the name field and save button, and clearing the
 * selection hides them again.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class ResourceTypeView extends VerticalLayout implements View {

    public static final String VIEW_NAME = "resource_type_editor";

    private final Grid resourceTypeGrid = new Grid("Типы ресурсов");
    private final TextField nameChange = new TextField("Тип ресурса");
    private final Button saveButton = new Button("Сохранить");

    /**
     * Kept per view instance; nothing in this class calls it.
     */
    private ResourceTypeEditor resourceTypeEditor = new ResourceTypeEditor();

    public ResourceTypeView() {
        resourceTypeGrid.setSizeFull();

        setSpacing(true);
        setMargin(true);

        addComponents(resourceTypeGrid, nameChange, saveButton);

        // Columns "id" and "name" come from the resource type container set here; getColumn
        // returns null for an unknown property, so setHidden would throw.
        resourceTypeGrid.setContainerDataSource(new BeanItemContainer(ResourceType.class));
        // The id property stays in the container but is not shown as a column.
        resourceTypeGrid.getColumn("id").setHidden(true);
        resourceTypeGrid.getColumn("name").setHeaderCaption("Тип ресурса");
        // In MULTI mode a selection event can carry several rows at once.
        resourceTypeGrid.setSelectionMode(Grid.SelectionMode.MULTI);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }

    /**
     * Each call adds one selector line at the top and one selection listener, so it is meant to
     * run once per view.
     */
    public void init(DivGroup divGroup) {

        fillResourceTypes(divGroup);

        // The intersection cast makes the lambda Serializable, so the listener can be stored with
        // the serializable component tree.
        resourceTypeGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) e -> {
            // An empty selection, for example after every row is deselected, hides the editing
            // controls.
            if (e.getSelected().isEmpty()) {
                nameChange.setVisible(false);
                saveButton.setVisible(false);
            } else {
                nameChange.setVisible(true);
                saveButton.setVisible(true);
                saveButton.addClickListener((Button.ClickListener & Serializable) e1 -> {
                    if (!nameChange.isEmpty()) {
                    }
                    nameChange.setVisible(false);
                    saveButton.setVisible(false);
                });

            }
        });

    }

    /**
     * Picking a group in the selector is the only path that loads data into the grid.
     */
    protected void fillResourceTypes(final DivGroup divGroup) {

        final GroupedPointSelectorLine nodeSelector = new GroupedPointSelectorLine();
        addComponentAsFirst(nodeSelector);
        // Reloads the grid for the picked group
        nodeSelector.addGroupPickListener(pickedGroup -> collectedResourceTypes(pickedGroup));

    }

    /**
     * Builds a new container from the service's resource types for the group and swaps it into the
     * grid, so rows from an earlier pick are dropped.
     */
    private void collectedResourceTypes (DivGroup divGroup) {
        final BeanItemContainer container =
                new BeanItemContainer(ResourceType.class, DefaultService.getResourceManagementService().getResourceTypes(divGroup));
        resourceTypeGrid.setContainerDataSource(container);
        // The filter is bound to the container that was just set, so a new filter is made on every
        // pick.
        GridFilter gridFilter = new GridFilter(resourceTypeGrid, container);
        gridFilter.fillingGrid();
    }
}
