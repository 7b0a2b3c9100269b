/*
 * Runs a window where a user links one resource type, fixed at construction, to other resource
 * types it is prepared from. Picking a division group in the selector line fills the upper
 * candidate grid. Selecting a candidate and pressing add stores the link through
 * ResourceTypeEditor, writes an audit entry and rebuilds the lower grid of linked types. Selecting
 * a row in either grid writes the same resourceTypeDependency field, and both add and remove act
 * on it. init must run after construction to build the selector and wire every listener, and
 * setMasterUser must be called before add or remove is used.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.SelectionEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class ResourceTypeDependencyWindow extends _ResourceTypeDependencyWindow implements View {
    /**
     * Division group from the selector line; stays null until the user picks one, and
     * fillResourceTypeGrid passes it to the service as is.
     */
    private DivGroup divGroup;
    private ResourceType resourceType;
    /**
     * Last row selected in either grid; the add and remove handlers both read it, so it always
     * holds the most recent selection from whichever grid was clicked last.
     */
    private ResourceType resourceTypeDependency;
    private ResourceType resourceTypeToDelete;
    private ResourceTypeEditor resourceTypeEditor;
    /**
     * Its toString is the user name in audit records; both the add and remove handlers call it, so
     * it has to be set before either button is pressed.
     */
    private MasterUser masterUser;
    /**
     * Bound to the edited type's allowSelectCustomResources flag in init; each change is saved at
     * once.
     */
    private final CheckBox allowSelectCustomResources = new CheckBox("Разрешен выбор ненастроенных ресурсов");


    /**
     * Only stores the type and creates its own editor; no component is built or wired until init
     * runs.
     */
    public ResourceTypeDependencyWindow(ResourceType resourceType) {
        this.resourceType = resourceType;
        resourceTypeEditor = new ResourceTypeEditor();
    }

// ##################################################################    GroupedPointSelectorLine    ##########################################################################################################

    private void setUpGroupedPointSelectorLine() {
        // Configured to pick a division group rather than a point.
        GroupedPointSelectorLine groupedPointSelectorLine = new GroupedPointSelectorLine();
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.DIV_GROUP);
        selectorLineLayout.addComponent(groupedPointSelectorLine);
        // Each pick replaces the stored group and reloads the candidate grid for it.
        groupedPointSelectorLine.addGroupPickListener(divGroup -> {
            this.divGroup = divGroup;
            fillResourceTypeGrid();
        });
    }

// ##################################################################    работа с гридом возможных вид ресурса    ##########################################################################################################
    void fillResourceTypeGrid() {
        // Candidates are every resource type the service returns for the current group.
        List<ResourceType> resourceTypes = DefaultService.getResourceManagementService().getResourceTypes(divGroup);
        fillResourceTypeGridByList(resourceTypes);
    }

    /**
     * Order matters: the selector and the lower grid are set up first, then listeners are
     * attached, and the checkbox gets its initial value before its change listener exists.
     */
    public void init() {
        setUpGroupedPointSelectorLine();
        fillSelectedSourceTypes();
        // The intersection cast makes the lambda Serializable, as the Vaadin session may be
        // serialized; the same pattern is used for every listener below.
        possibleVariantsGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) e -> {
            addNewResourceType.setEnabled(true);
            // Stores the selected candidate, or null when the row is deselected, so the null guard
            // in the add handler applies.
            resourceTypeDependency = (ResourceType) possibleVariantsGrid.getSelectedRow();
        });
        addNewResourceType.addClickListener((Button.ClickListener & Serializable) e -> {
            // Three guards in turn: nothing selected, a type depending on itself, and a link that
            // already exists, checked with equals against the current sources.
            if (resourceTypeDependency == null){
                Notification.show("Не выбран ресурс для добавления");
                return;
            }
            if (resourceTypeDependency.equals(resourceType)) {
                Notification.show("Внимание - зависимость ресурса от самого себя");
                return;
            }
            if (resourceType.getPreparationResourceTypeSources().contains(resourceTypeDependency)) {
                Notification.show("Уже привязано");
                return;
            }
            // The editor adds the link and saves the type before the notification and audit run.
            resourceTypeEditor.addNewPreparationResourceTypeSource(resourceType, resourceTypeDependency);
            Notification.show("Типу ресурса: " + resourceType.toString() + " назначен зависимый тип ресурса: " + resourceTypeDependency.toString(), Notification.Type.HUMANIZED_MESSAGE);
            DefaultService.getAuditTrailService().addNewPreparationResourceTypeSource(resourceType, resourceTypeDependency, masterUser.toString());
            // Rebuilds the lower grid from the type's updated source list so the new link shows.
            fillSelectedSourceTypes();

        });

        removeResourceType.setId("removeResourceType");
        removeResourceType.addClickListener((Button.ClickListener & Serializable) e -> {
            // resourceTypeDependency may have come from the candidate grid too, since both grids
            // write it, so remove unlinks whichever type was selected last.
            if (resourceTypeDependency == null) {
                Notification.show("Для отвязки не выбран зависимый тип ресурса");
                return;
            }
            // The editor removes the link and saves; the audit entry follows.
            resourceTypeEditor.removeDependentResourceType(resourceType, resourceTypeDependency);
            DefaultService.getAuditTrailService().removeDependentResourceType(resourceType, resourceTypeDependency, masterUser.toString());
            possibleVariantsGrid.removeAllColumns();
            fillSelectedSourceTypes();
            // After unlinking, every division property for this pair that is still enabled is
            // disabled and saved one by one; properties already disabled are not saved again.
            List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(resourceType, resourceTypeDependency);
            for (DivisionResourceProperties propertyToRemove:resourceProperties){
                if (propertyToRemove.getEnabled()) {
                    propertyToRemove.setEnabled(false);
                    DefaultService.getDivisionManagementService().save(propertyToRemove);
                }
            }

        });

        // Selecting a linked type in the lower grid overwrites the same field used by add and
        // remove.
        selectedSourceTypes.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent -> resourceTypeDependency = (ResourceType) selectedSourceTypes.getSelectedRow());
        searchResourceTypeButton.addClickListener((Button.ClickListener & Serializable) e -> {
            // Empty text reloads candidates for the picked group; any other text searches by name
            // alone, without the group.
            if (searchResourceTypeTextField.getValue().equals("")) {
                fillResourceTypeGrid();
            }else fillResourceTypeGridByNames(searchResourceTypeTextField.getValue());
        });
        // The checkbox goes at the top of the root layout.
        rootVerticalLayout.addComponentAsFirst(allowSelectCustomResources);
        // Set before the listener below is attached, so showing the stored value does not trigger
        // a save.
        allowSelectCustomResources.setValue(resourceType.getAllowSelectCustomResources());
        allowSelectCustomResources.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // Casts the new value straight to Boolean and saves the type on every toggle.
            Boolean value = (Boolean) valueChangeEvent.getProperty().getValue();
            resourceType.setAllowSelectCustomResources(value);
            DefaultService.getResourceManagementService().save(resourceType);
        });

    }

    /**
     * Shows the edited type's current preparation sources, keeping only four columns: group, name,
     * shelf-life hours and preparation hours.
     */
    private void fillSelectedSourceTypes() {
        BeanItemContainer container = new BeanItemContainer<>(ResourceType.class, resourceType.getPreparationResourceTypeSources());
        selectedSourceTypes.setContainerDataSource(container);
        // Loops over a copy of the property ids, because properties are removed from the container
        // inside the loop.
        ArrayList arrayList = new ArrayList(container.getContainerPropertyIds());
        arrayList.forEach((property) -> {
            if (!property.equals("divGroup") && !property.equals("name") && !property.equals("shelfLifeHours") && !property.equals("preparationTimeHours")) {
                container.removeContainerProperty(property);
            }
        });
        // Set again after pruning, so the grid's columns match the four remaining properties
        // before captions are assigned by id.
        selectedSourceTypes.setContainerDataSource(container);
        selectedSourceTypes.getColumn("divGroup").setHeaderCaption("Группы");
        selectedSourceTypes.getColumn("name").setHeaderCaption("Название типа ресурса");
        selectedSourceTypes.getColumn("shelfLifeHours").setHeaderCaption("Срок годности (ч.)");
        selectedSourceTypes.getColumn("preparationTimeHours").setHeaderCaption("Время приготовления (ч.)");

    }


    /**
     * Shared by the group load and the name search; it replaces the grid's data and columns and
     * builds a fresh filter row each time.
     */
    private void fillResourceTypeGridByList(List<ResourceType> resourceTypes) {
        // Header row 1 is the filter row from an earlier fill; dropping it keeps filter rows from
        // piling up on each reload.
        if(possibleVariantsGrid.getHeaderRowCount() > 1) {
            possibleVariantsGrid.removeHeaderRow(1);
        }
        BeanItemContainer container = new BeanItemContainer<>(ResourceType.class, resourceTypes);
        ArrayList arrayList = new ArrayList<>(container.getContainerPropertyIds());
        arrayList.forEach((property) -> {
            if (!property.equals("divGroup") && !property.equals("name") && !property.equals("shelfLifeHours") && !property.equals("preparationTimeHours")) {
                container.removeContainerProperty(property);
            }
        });
        // Old columns are removed before the new container is set, so only the four pruned
        // properties become columns.
        possibleVariantsGrid.removeAllColumns();
        possibleVariantsGrid.setContainerDataSource(container);
        possibleVariantsGrid.getColumn("divGroup").setHeaderCaption("Группы");
        possibleVariantsGrid.getColumn("name").setHeaderCaption("Название типа ресурса");
        possibleVariantsGrid.getColumn("shelfLifeHours").setHeaderCaption("Срок годности (ч.)");
        possibleVariantsGrid.getColumn("preparationTimeHours").setHeaderCaption("Время приготовления (ч.)");
        // добавляем возможность фильтрации
        Grid.HeaderRow headerRow = possibleVariantsGrid.appendHeaderRow();
        // Each remaining column gets one filter field in the new header row; a property without a
        // cell is skipped.
        for (Object pid : container.getContainerPropertyIds()) {
            Grid.HeaderCell cell = headerRow.getCell(pid);
            if (cell == null) {
                continue;
            }
            // Have an input field to use for filter
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.setInputPrompt(String.format("Фильтр"));
            filterField.setColumns(8);

            // Update filter When the filter input is changed
            filterField.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) change -> {
                // Can't modify filters so need to replace
                container.removeContainerFilters(pid);

                // (Re)create the filter if necessary
                if (!change.getText().isEmpty())
                    container.addContainerFilter(
                            new SimpleStringFilter(pid, change.getText(), true, false));
            });
            cell.setComponent(filterField);
        }
    }

    /**
     * The search button uses this for non-empty text and feeds the results into the same grid
     * rebuild.
     */
    private void fillResourceTypeGridByNames(String name) {
        List<ResourceType> resourceTypesByName = DefaultService.getResourceManagementService().getResourceTypesByName(name);
        fillResourceTypeGridByList(resourceTypesByName);
    }


    /**
     * Nothing runs on navigation; all setup is in init.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    /**
     * Must be called before add or remove, since their audit calls use this user.
     */
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
