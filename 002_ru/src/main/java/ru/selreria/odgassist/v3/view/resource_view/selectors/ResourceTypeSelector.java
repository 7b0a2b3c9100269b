/*
 * Searchable, single-selection grid of the resource types that belong to one division group. The
 * one-argument constructor loads the group's types, fills the grid and adds a click listener that
 * stores the clicked row as the current type, which getResourceType returns. Typing in the search
 * field refills the grid with the group's types whose names contain the text. Each fill builds a
 * new container that keeps five properties, captions them and attaches a time formatter to the
 * shelf-life and preparation-time columns.
 */
package ru.selreria.odgassist.v3.view.resource_view.selectors;

import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.view.resource_view.ResourceTypeTimeColumnFormatter;

public class ResourceTypeSelector extends VerticalLayout {
    private Grid resourceTypeGrid = new Grid("Типы ресурсов");
    private ResourceType resourceType;
    private DivGroup divGroup;
    private List<ResourceType> resourceTypes;
    private TextField searchTextField = new TextField();

    /**
     * Only stores the two values. It builds no components, adds no listener and loads no data, so
     * the grid stays empty.
     */
    public ResourceTypeSelector(
        DivGroup divGroup,
        ResourceType resourceType
    ){
        this.resourceType = resourceType;
        this.divGroup = divGroup;
    }

    public ResourceTypeSelector(DivGroup divGroup){
        this.divGroup = divGroup;
        resourceTypeGrid.setId("resourceTypeSelectorGridId");
        // The item id is the ResourceType bean itself. It becomes the current choice without
        // reading the grid's own selection state.
        resourceTypeGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) (e)->{
            resourceType = (ResourceType) e.getItemId();
            setResourceType((ResourceType)e.getItemId());
        });
        // Holds the initial list for the group and is not changed by searches.
        resourceTypes = DefaultService.getResourceManagementService().getResourceTypes(divGroup);
        fillResourceTypeGrid(resourceTypes);
        // The field is immediate, so this fires as the user types, and each change queries the
        // service again.
        searchTextField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) (e)->{
            fillResourceTypeGridByNames(e.getText());
        });
        searchTextField.setImmediate(true);
        searchTextField.setWidth("100%");
        searchTextField.setInputPrompt("Поиск по имени");
        addComponent(searchTextField);
        resourceTypeGrid.setWidth("100%");
        addComponent(resourceTypeGrid);

    }


    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }
    /**
     * Loads all types from the service, not only this group's, and filters them in memory. Types
     * with a null name are dropped, names must contain the text ignoring case, and the group must
     * be non-null and equal to this selector's group. For example, "sal" keeps "Salt" and "Sea
     * salt" of this group but skips a "Salt" of another group. Empty text keeps every named type
     * of the group.
     */
    public void fillResourceTypeGridByNames(String s){
        List<ResourceType> resourceTypes = DefaultService.getResourceManagementService().getResourceTypes();
        resourceTypes = resourceTypes.stream()
                .filter((x)->x.getName() != null)
                .filter((x)-> x.getName().toLowerCase().contains(s.toLowerCase()))
                .filter((x)-> x.getDivGroup() != null)
                .filter((x)-> x.getDivGroup().equals(divGroup))
                .collect(Collectors.toList());

        fillResourceTypeGrid(resourceTypes);
    }
    public void fillResourceTypeGrid(List<ResourceType> resourceTypes) {
        HibernateBeanItemContainer<ResourceType> container = new HibernateBeanItemContainer<ResourceType>(ResourceType.class, resourceTypes);
        // Property ids are copied into a list so that removing properties does not alter the
        // collection being iterated.
        List<Object> containerProps = new ArrayList<>(container.getContainerPropertyIds());
        containerProps.forEach((propId) -> {
            // Every property except these five is removed. The captions set below refer to exactly
            // these five.
            if (!propId.equals("divGroup")
                    && !propId.equals("name")
                    && !propId.equals("shelfLifeHours")
                    && !propId.equals("preparationTimeHours")
                    && !propId.equals("validityCheckType")) {
                container.removeContainerProperty(propId);
            }
        });
        // Existing columns are removed before the new container is attached. Each caption call
        // below expects a column for its kept property.
        resourceTypeGrid.removeAllColumns();
        resourceTypeGrid.setContainerDataSource(container);
        resourceTypeGrid.getColumn("divGroup").setHeaderCaption("Группы");
        resourceTypeGrid.getColumn("name").setHeaderCaption("Название типа ресурса");
        resourceTypeGrid.getColumn("shelfLifeHours").setHeaderCaption("Срок годности");
        resourceTypeGrid.getColumn("preparationTimeHours").setHeaderCaption("Время приготовления");
        resourceTypeGrid.getColumn("validityCheckType").setHeaderCaption("Тип учета");
        resourceTypeGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        Grid.Column shelfLifeHours = resourceTypeGrid.getColumn("shelfLifeHours");
        // A formatter is set only when the column has none. If setting it fails, the error is
        // logged and the column keeps its default display.
        if (shelfLifeHours.getConverter() == null) {
            try {
                shelfLifeHours.setConverter(new ResourceTypeTimeColumnFormatter());
            } catch (Exception e) {
                ActionLogger.logger.error("Error during the grid creating ", e);
            }
        }
        Grid.Column preparationTimeHours = resourceTypeGrid.getColumn("preparationTimeHours");
        if (preparationTimeHours.getConverter() == null) {
            try {
                preparationTimeHours.setConverter(new ResourceTypeTimeColumnFormatter());
            } catch (Exception e) {
                ActionLogger.logger.error("Error during grid creating ", e);
            }
        }
    }

    // Replaces all existing item click listeners of the grid with the given one
    public void setUpGridSelectionListener(ItemClickEvent.ItemClickListener itemClickListener) {
        // Listeners are copied before removal so the grid's listener collection is not changed
        // during iteration. This also removes the constructor's listener, so afterwards the stored
        // type changes only if the new listener calls setResourceType.
        List<Object> listeners = new ArrayList<>(resourceTypeGrid.getListeners(ItemClickEvent.ItemClickListener.class));
        listeners.forEach((ev) -> {
            if (ev instanceof ItemClickEvent.ItemClickListener) {
                resourceTypeGrid.removeItemClickListener((ItemClickEvent.ItemClickListener) ev);
            }
        });
        resourceTypeGrid.addItemClickListener(itemClickListener);
    }

}
