/*
 * Vaadin editor form for one DivisionResourceProperties entity: its name, imputed expense, order
 * number and list of allowed resource types. The caller hands in the entity with
 * setDivisionResourceProperty and the owning view with setCallBack, and attach then wires the
 * validators and listeners. The upper grid lists resource types filtered by a name search and by a
 * group picked in the selector line. Clicking a row remembers that type, and Add copies it into
 * the entity's possible types, shown in the lower grid. Save validates the fields, copies them
 * into the entity, persists it, refreshes the calling view and closes the editor's window.
 */
package ru.od.odg_assist.resource_type_process_ui.administrator;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupPickEventListener;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class DivisionResourcePropertyEditorImpl extends _DivisionResourcePropertyEditor implements GroupPickEventListener {


    /**
     * Selector limited to division groups; its picks come back through groupPicked.
     */
    private final GroupedPointSelectorLine components = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.DIV_GROUP);

    /**
     * Entity being edited; the Add, Delete, Save and anchor handlers dereference it without a null
     * check, so setDivisionResourceProperty must run before the form is shown.
     */
    private DivisionResourceProperties divisionResourceProperty;
    /**
     * Last type clicked in the upper grid; it stays set after Add, so repeated Add clicks target
     * the same type.
     */
    private ResourceType resorceType;
    private DivisionResourcesSetUpView callback;
    /**
     * Division passed to the callback after saving; when null the callback is skipped.
     */
    private Division selectedDivision;
    /**
     * Group filter for the upper grid; null means no group restriction.
     */
    private DivGroup selectedDivGroupToFilter;

    public DivisionResourcePropertyEditorImpl() {
        placeForSelectorLine.addComponent(components);
        components.addGroupPickListener(this);
    }

    @Override
    public void attach() {
        super.attach();
        sortedResourceTypesGrid.setId("sortedResourceTypesGrid");
        divisionResourceTypeName.setRequired(true);
        // Collapses runs of whitespace and trims, so "  Iron   ore " becomes "Iron ore"; the
        // nested setValue re-enters this listener once with text that already maps to itself.
        divisionResourceTypeName.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            if (valueChangeEvent.getProperty().getValue() != null) {
                String s = valueChangeEvent.getProperty().getValue().toString();
                divisionResourceTypeName.setValue(s.replaceAll("\\s+", " ").trim());
            }
        });
        divisionResourceTypeName.addValidator(new StringLengthValidator("Укажите псевдоним", 1, 255, false));
        // Accepts a leading 0 only with a fraction, otherwise an integer without leading zeros,
        // with comma or dot as separator: "12", "1,5" and "0.25" pass, while "0", "007" and "-1"
        // fail.
        imputedExpense.addValidator(new RegexpValidator("^([0]([.,]\\d+)|[1-9]\\d*)([.,]\\d+)?$", "Проверьте введенное значение"));
        imputedExpense.addValidator(new StringLengthValidator("Укажите значение",1,255,false));
        imputedExpense.setRequired(true);
        Grid grid = sortedResourceTypesGrid;
        prepareResourceTypeGrid(grid);
        prepareResourceTypeGrid(accessibleResourceTypes);
        accessibleResourceTypes.setDescription("Укажите хотя бы один тип ресурса");
        // Digit strings only: "3" passes, "-3" and "3.5" fail.
        orderTextField.addValidator(new RegexpValidator("^\\d+$", "Должно быть положительное число"));
        // Initially the upper grid shows every resource type, trimmed to its name and group
        // properties.
        BeanItemContainer<ResourceType> container = new BeanItemContainer<>(ResourceType.class, DefaultService.getResourceManagementService().getResourceTypes());
        prepareResourceTypeContainer(container);
        sortedResourceTypesGrid.setContainerDataSource(container);
        searchButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> searchButtonClick());
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> addButtonClick());
        // A click only records the type; addButtonClick acts on it.
        sortedResourceTypesGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnSortedItem((ResourceType) itemClickEvent.getItemId()));
        saveButton.addClickListener((Button.ClickListener & Serializable) i -> saveClick());
        generateAnchor.addClickListener((Button.ClickListener & Serializable) i -> generateAnchor());
        // Removes the selected lower-grid row from the entity's in-memory list and rebuilds that
        // grid; nothing is persisted here.
        buttonsHorizontalLayout.addComponent(new Button("Удалить", (Button.ClickListener & Serializable) clickEvent -> {
            Object selectedRow = accessibleResourceTypes.getSelectedRow();
            if (selectedRow != null) {
                ResourceType selectedResourceType = (ResourceType) selectedRow;
                divisionResourceProperty.getPossibleTypes().remove(selectedResourceType);
                redrawProperties(divisionResourceProperty);
            }
        }));
    }

    private void prepareResourceTypeGrid(Grid grid) {
        grid.setColumns("name", "divGroup");
        grid.getColumn("name").setHeaderCaption("Имя");
        grid.getColumn("divGroup").setHeaderCaption("Группа");
    }

    /**
     * Opens the anchor editor in an 80% window, working on the same entity instance this form
     * edits.
     */
    private void generateAnchor() {
        ResourceAnchorCreator resourceAnchorCreator = new ResourceAnchorCreator(divisionResourceProperty);
        Window window = new Window("Настройка якоря", resourceAnchorCreator);
        resourceAnchorCreator.setSizeFull();
        window.setWidth("80%");
        window.setHeight("80%");
        getUI().addWindow(window);

    }

    /**
     * Collects every invalid field, highlights them together, then throws a bare RuntimeException
     * that saveClick uses only as a stop signal. The expense is checked after removing spaces and
     * turning a comma into a dot, so "1 000,5" is parsed as 1000.5.
     */
    private void validationEvent() {
        List<Component> components = new ArrayList<>();
        if (divisionResourceProperty.getPossibleTypes().size() == 0)
            components.add(accessibleResourceTypes);
        String name = divisionResourceTypeName.getValue().replaceAll("\\s+", " ").trim();
        if (name.isEmpty()) components.add(divisionResourceTypeName);
        try {
            String value = imputedExpense.getValue().replaceAll("\\s+", "").replace(",", ".").trim();
            if (imputedExpense.isValid()) {
                // парсинг только для проверки числа
                Double.parseDouble(value);
            } else {
                components.add(imputedExpense);
            }
        } catch (Exception e) {
            components.add(imputedExpense);
        }
        if (!orderTextField.isValid()) {
            components.add(orderTextField);
        }
        if (!components.isEmpty()) {
            ErrorUtils errorUtils = new ErrorUtils();
            errorUtils.showComponentsError(components);
            throw new RuntimeException();
        }
    }

    /**
     * Validation failure just returns. Any exception while copying or persisting falls to the
     * catch below and shows an error instead.
     */
    private void saveClick() {
        try {
            validationEvent();
        } catch (RuntimeException e) {
            // the invalid fields have already been highlighted
            return;
        }
        try {
            // Order text that passes the digit regex can still overflow int, e.g. "99999999999";
            // the NumberFormatException lands in the catch below.
            divisionResourceProperty.setOrder(Integer.valueOf(orderTextField.getValue()));
            String name = divisionResourceTypeName.getValue().replaceAll("\\s+", " ").trim(); // схлопываем повторяющиеся пробелы
            divisionResourceProperty.setResourcePropertyName(name);
            String value = imputedExpense.getValue().replaceAll("\\s+", "").replace(",", ".").trim();
            divisionResourceProperty.setImputedExpense(Double.parseDouble(value));
            DefaultService.getDivisionManagementService().save(divisionResourceProperty);
            // Makes the calling view reload its table for this division so the saved entity
            // appears there.
            if (selectedDivision != null) {
                callback.externalClick(selectedDivision);
            }
            Notification.show("Успешно сохранено");
            // Closes the editor by matching the caption given to its window by
            // DivisionResourcesSetUpView; changing either string breaks the close.
            getUI().getWindows().forEach(w -> {
                if (w.getCaption().equals("Добавление типов ресурсов")){
                    getUI().removeWindow(w);
                }
            });
        } catch (Exception e) {
            Notification.show("Не удалось сохранить", Notification.Type.ERROR_MESSAGE);
        }
    }

    private void clickOnSortedItem(ResourceType itemId) {
        resorceType = itemId;
    }

    /**
     * A new entity is saved once with the current name before its first type is added. A duplicate
     * type only shows a notice, leaving the list unchanged, but the lower grid is rebuilt either
     * way.
     */
    private void addButtonClick() {
        if (resorceType == null) {
            Notification.show("Выберите тип ресурса");
            return;
        }
        if (divisionResourceProperty.getId() == null) {
            divisionResourceProperty.setResourcePropertyName(divisionResourceTypeName.getValue());
            DefaultService.getDivisionManagementService().save(divisionResourceProperty);
        }
        if (!divisionResourceProperty.getPossibleTypes().contains(resorceType))
            divisionResourceProperty.getPossibleTypes().add(resorceType);
        else
            Notification.show("Тип ресурса уже добавлен");
        redrawProperties(divisionResourceProperty);
    }

    /**
     * Case-insensitive substring match on trimmed names, so empty search text keeps every type.
     * With a group filter set, types without a group are dropped.
     */
    private void searchButtonClick() {
        String nameForSearchValue = nameForSearch.getValue();
        List<ResourceType> resourceTypesByName = DefaultService.getResourceManagementService().getResourceTypes()
                .stream().filter(resourceType -> resourceType.getName().toLowerCase().trim().contains(nameForSearchValue.toLowerCase().trim())).collect(Collectors.toList());

        if (selectedDivGroupToFilter != null) {
            resourceTypesByName = resourceTypesByName.stream()
                    .filter(c -> c.getDivGroup() != null)
                    .filter(a -> a.getDivGroup().equals(selectedDivGroupToFilter))
                    .collect(Collectors.toList());
        }
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceType.class, resourceTypesByName);
        prepareResourceTypeContainer(container);
        sortedResourceTypesGrid.setContainerDataSource(container);
    }

    /**
     * A persisted entity is reloaded by id and that fresh copy is edited, not the caller's object.
     * A new one is used as given, and its lower grid stays empty until something is added.
     * getOrder() is dereferenced, so the entity must carry a non-null order.
     */
    public void setDivisionResourceProperty(DivisionResourceProperties divisionReso) {
        if (divisionReso.getId() != null) {
            this.divisionResourceProperty = DefaultService.getDivisionManagementService().getResourceProperty(divisionReso.getId());
        } else {
            this.divisionResourceProperty = divisionReso;
        }
        String resourcePropertyName = this.divisionResourceProperty.getResourcePropertyName();
        this.orderTextField.setValue(this.divisionResourceProperty.getOrder().toString());
        this.divisionResourceTypeName.setValue(resourcePropertyName == null ? "" : resourcePropertyName);
        this.imputedExpense.setValue(String.valueOf(divisionResourceProperty.getImputedExpense()));
        if (this.divisionResourceProperty.getId() != null) {
            redrawProperties(this.divisionResourceProperty);
        }
    }

    /**
     * Rebuilds the lower grid from the entity's current list each time, so it reflects additions
     * and removals at once.
     */
    private void redrawProperties(DivisionResourceProperties divisionResourceProperty) {
        BeanItemContainer<ResourceType> container = new HibernateBeanItemContainer<>(ResourceType.class, divisionResourceProperty.getPossibleTypes());
        prepareResourceTypeContainer(container);
        accessibleResourceTypes.setContainerDataSource(container);
    }

    /**
     * Iterates over a copy of the property ids because removal changes the container's own id
     * collection. Only "name" and "divGroup" remain, matching the columns set in
     * prepareResourceTypeGrid.
     */
    private void prepareResourceTypeContainer(BeanItemContainer container) {
        new ArrayList<>(container.getContainerPropertyIds())
                .forEach((prop) -> {
                    if (!prop.equals("divGroup") && !prop.equals("name")) {
                        container.removeContainerProperty(prop);
                    }
                });
    }


    /**
     * The view is used only in saveClick, and only when the division is non-null.
     */
    public void setCallBack(DivisionResourcesSetUpView components, Division selectedDivision) {
        this.callback = components;
        this.selectedDivision = selectedDivision;
    }

    /**
     * Stores the picked group first, then filters exactly like searchButtonClick; a null group
     * clears the group filter.
     */
    @Override
    public void groupPicked(DivGroup divGroup) {
        String nameForSearchValue = nameForSearch.getValue();
        selectedDivGroupToFilter = divGroup;
        List<ResourceType> resourceTypes = DefaultService.getResourceManagementService().getResourceTypes()
                .stream().filter(resourceType -> resourceType.getName().toLowerCase().trim().contains(nameForSearchValue.toLowerCase().trim())).collect(Collectors.toList());
        if (selectedDivGroupToFilter != null) {
            resourceTypes = resourceTypes.stream()
                    .filter(c -> c.getDivGroup() != null)
                    .filter(d -> d.getDivGroup().equals(selectedDivGroupToFilter))
                    .collect(Collectors.toList());
        }
        BeanItemContainer container = new HibernateBeanItemContainer<>(ResourceType.class, resourceTypes);
        prepareResourceTypeContainer(container);
        sortedResourceTypesGrid.setContainerDataSource(container);
    }

}
