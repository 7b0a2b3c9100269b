/*
 * Lets the user pick a point and edit the set of resource types that can be selected on it. On
 * attach it adds a point selector, fills the combo box with all resource types and wires the add
 * and remove buttons. Picking a point stores it and redraws the grid from that point's types. Add
 * takes the type from the combo box, remove takes the grid's selected row, and both change the
 * point's selectable types and then redraw.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.ArrayList;

import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class ResourceToPointSetUp extends _ResourceToPointSetUp {
    private GroupedPointSelectorLine groupedPointSelectorLine;
    private Point point;

    @Override
    public void attach() {
        super.attach();
        groupedPointSelectorLine = new GroupedPointSelectorLine();
        groupedPointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.POINT);
        groupedPointSelectorLine.addPointPickListener(point -> pickPoint(point));
        rootLayout.addComponentAsFirst(groupedPointSelectorLine);

        // The combo box is cleared before it is filled, so attaching again does not list the types
        // twice.
        resourceTypeComboBox.removeAllItems();
        resourceTypeComboBox.addItems(DefaultService.getResourceManagementService().getResourceTypes());

        add.addClickListener((Button.ClickListener & Serializable)click -> clickOnAddButton());
        remove.addClickListener((Button.ClickListener & Serializable)click -> clickOnRemoveButton());
    }

    /**
     * Both buttons show a notification and do nothing until a point has been picked.
     */
    private void clickOnRemoveButton() {
        if (point == null) {
            Notification.show("Точка не выбрана");
            return;
        }
        // Removal acts on the grid's selected row, while addition uses the combo box value.
        ResourceType resourceType = (ResourceType) rootGrid.getSelectedRow();
        if (resourceType == null) {
            Notification.show("Ресурс не выбран");
            return;
        }
        DefaultService.getTransactionService().attachObject(point);
        point.getSelectableResourceTypes().remove(resourceType);
        DefaultService.getTransactionService().attachObject(point);
        drawPointGrid();
    }

    private void clickOnAddButton() {
        if (point == null) {
            Notification.show("Точка не выбрана");
            return;
        }
        ResourceType resourceType = (ResourceType) resourceTypeComboBox.getValue();
        if (resourceType == null) {
            Notification.show("Ресурс не выбран");
            return;
        }
        DefaultService.getTransactionService().attachObject(point);
        point.getSelectableResourceTypes().add(resourceType);
        // Adding any type marks the point as a RESOURCE point; removing types never changes the
        // point type, even when its list becomes empty.
        point.setPointType(PointType.RESOURCE);
        DefaultService.getTransactionService().attachObject(point);
        drawPointGrid();
    }

    private void pickPoint(Point point) {
        this.point = point;
        DefaultService.getTransactionService().attachObject(point);
        drawPointGrid();
    }

    private void drawPointGrid() {
        // The point must be set before this runs, which the pick handler and the null checks in
        // both button handlers ensure. Only the "name" property is kept, so the grid shows just
        // the type names.
        BeanItemContainer container = new BeanItemContainer(ResourceType.class, point.getSelectableResourceTypes());
        // The property ids are copied first so that removing properties does not modify the
        // collection being iterated.
        new ArrayList<>(container.getContainerPropertyIds()).forEach(s -> {
            if (!s.equals("name")) container.removeContainerProperty(s);
        });
        rootGrid.setContainerDataSource(container);
    }
}
