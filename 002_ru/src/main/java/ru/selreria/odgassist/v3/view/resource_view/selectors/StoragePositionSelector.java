/*
 * Searchable grid of the storage positions of one division group, showing each position's group
 * and name. The one-argument constructor loads the group's positions, fills the grid and adds a
 * click listener that stores the clicked row as the current position, which
 * getResourceStoragePosition returns. Typing in the search field refills the grid with the group's
 * positions whose names contain the text. setUpGridSelectionListener and setMultiSelect let a
 * caller change how clicks and selection behave.
 */
package ru.selreria.odgassist.v3.view.resource_view.selectors;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;

public class StoragePositionSelector extends VerticalLayout {
    /**
     * Public, so callers can reach the grid directly as well as through the methods here.
     */
    public Grid resourceStoragePositionGrid = new Grid("Места хранения");
    private ResourceStoragePosition resourceStoragePosition;
    private DivGroup divGroup;
    private List<ResourceStoragePosition> resourceStoragePositions;
    private TextField searchTextField = new TextField();

    /**
     * Only stores the two values. It builds no components, adds no listener and loads no data, so
     * the grid stays empty.
     */
    public StoragePositionSelector(DivGroup divGroup, ResourceStoragePosition resourceStoragePosition){
        this.divGroup = divGroup;
        this.resourceStoragePosition = resourceStoragePosition;
    }

    public StoragePositionSelector(DivGroup divGroup){
        this.divGroup = divGroup;
        resourceStoragePositionGrid.setId("storagePositionSelectorGridId");
        resourceStoragePositionGrid.addItemClickListener(
                (ItemClickEvent.ItemClickListener & Serializable) (e)->{
           // The item id is the ResourceStoragePosition bean itself, and it becomes the current
           // choice.
           resourceStoragePosition = (ResourceStoragePosition) e.getItemId();
           setResourceStoragePosition((ResourceStoragePosition)e.getItemId());
        });
        // Only the positions of this selector's group are loaded at construction.
        resourceStoragePositions = DefaultService.getResourceManagementService().getResourceStoragePositions(divGroup);
        fillStoragePositionGrid(resourceStoragePositions);
        // The field is immediate, so each typed change triggers a new service query and refill.
        searchTextField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) (e)->{
            fillResourceStoragePositionsByName(e.getText());
        });
        searchTextField.setImmediate(true);
        searchTextField.setWidth("100%");
        searchTextField.setInputPrompt("Поиск по имени");
        addComponent(searchTextField);
        resourceStoragePositionGrid.setWidth("100%");
        addComponent(resourceStoragePositionGrid);

    }

    public void fillResourceStoragePositionsByName(String s){
        // Loads all positions from the service, then keeps those whose name contains the text
        // ignoring case and whose group is non-null and equal to this selector's group. For
        // example, "shelf" keeps "Shelf A" and "Top shelf" of this group. Empty text keeps every
        // position of the group.
        List<ResourceStoragePosition> resourceTypes = DefaultService.getResourceManagementService().getResourceStoragePositions();
        resourceTypes = resourceTypes.stream()
                .filter((x)-> x.getPositionName().toLowerCase().contains(s.toLowerCase()))
                .filter((x)-> x.getDivGroup() != null)
                .filter((x)-> x.getDivGroup().equals(divGroup))
                .collect(Collectors.toList());

        fillStoragePositionGrid(resourceTypes);

    }

    /**
     * Switches the grid to multi-row selection. The constructor's click listener still records
     * only the last clicked row.
     */
    public void setMultiSelect(){
        resourceStoragePositionGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        Grid.MultiSelectionModel selection = (Grid.MultiSelectionModel) resourceStoragePositionGrid.getSelectionModel();
    }

    public void fillStoragePositionGrid(List<ResourceStoragePosition> resourceStoragePositions) {
        BeanItemContainer<ResourceStoragePosition> container =
                new BeanItemContainer(ResourceStoragePosition.class, resourceStoragePositions);
        // Property ids are copied into a list so that removing properties does not alter the
        // collection being iterated.
        List<Object> containerProps = new ArrayList<>(container.getContainerPropertyIds());
        containerProps.forEach((propId)->{
            if(!propId.equals("divGroup") && !propId.equals("positionName"))
                container.removeContainerProperty(propId);
        });

        // Only divGroup and positionName remain in the container, and those are the two columns
        // captioned next.
        resourceStoragePositionGrid.setContainerDataSource(container);
        resourceStoragePositionGrid.getColumn("divGroup").setHeaderCaption("Группы");
        resourceStoragePositionGrid.getColumn("positionName").setHeaderCaption("Название места хранения");

    }
    // Replaces all existing item click listeners of the grid with the given one
    public void setUpGridSelectionListener(ItemClickEvent.ItemClickListener itemClickListener){
        // Listeners are copied before removal so the grid's listener collection is not changed
        // during iteration. This also removes the constructor's listener, so afterwards the stored
        // position changes only if the new listener calls setResourceStoragePosition.
        List<Object> listeners = new ArrayList<>(resourceStoragePositionGrid.getListeners(ItemClickEvent.ItemClickListener.class));

        listeners.forEach((ev)->{
           if(ev instanceof ItemClickEvent.ItemClickListener) {
               resourceStoragePositionGrid.removeItemClickListener((ItemClickEvent.ItemClickListener) ev);
           }
        });
        resourceStoragePositionGrid.addItemClickListener(itemClickListener);
    }

    /**
     * Also written by the constructor's click listener. A caller can set a value here without the
     * grid's selection changing.
     */
    public void setResourceStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        this.resourceStoragePosition = resourceStoragePosition;
    }

    public ResourceStoragePosition getResourceStoragePosition() {
        return this.resourceStoragePosition;
    }
}
