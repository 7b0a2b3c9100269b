/*
 * Shows the calibration settings of one resource type in a grid beside a
 * CalibrationPropertiesEditor, and lets the user pick, add or deactivate them. edit stores the
 * resource type and loads its settings. Clicking a row sends that row to the editor, the add
 * button sends it a new record bound to the current type, and the block button deactivates the
 * selected record. Blocking and the editor's save both end in drawGrid, which reloads from the
 * service, so the grid shows stored data after each change.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.List;

import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

public class CalibrationPropertiesListView extends Panel {
    private final HorizontalLayout mainLayout;
    private final VerticalLayout mainLeftLayout = new VerticalLayout();
    private final CalibrationPropertiesEditor calibrationPropertiesEditor = new CalibrationPropertiesEditor();
    private final Grid calibrationPropertiesGrid;
    private final Button addButton;
    private final Button block;
    private ResourceType resourceType;

    public CalibrationPropertiesListView() {
        // The left side holds the grid and buttons inside their own panel; the right side holds
        // the editor.
        mainLayout = new HorizontalLayout(new Component[]{new Panel(mainLeftLayout), calibrationPropertiesEditor});
        setContent(mainLayout);
        calibrationPropertiesGrid = new Grid();
        mainLeftLayout.addComponent(calibrationPropertiesGrid);
        // Each row's item id is the settings bean itself, hence the direct cast.
        calibrationPropertiesGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            calibrationPropertiesEditor.edit((ResourceTypeCalibrationSettings) itemClickEvent.getItemId());
        });
        addButton = new Button("Добавить");
        // Lets the editor call drawGrid after it saves.
        calibrationPropertiesEditor.setGridElement(this);
        block = new Button("Заблокировать");
        mainLeftLayout.addComponent(new HorizontalLayout(new Component[]{addButton, block}));
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> addNewElement());
        block.addClickListener((Button.ClickListener & Serializable) clickEvent -> blockElement());
        mainLeftLayout.setMargin(true);
        mainLeftLayout.setSpacing(true);
    }

    private void blockElement() {
        // With no row selected this is null, and only a notification is shown.
        ResourceTypeCalibrationSettings resourceTypeCalibrationSettings = (ResourceTypeCalibrationSettings) calibrationPropertiesGrid.getSelectedRow();
        if (resourceTypeCalibrationSettings == null) {
            Notification.show("Выберите элемент из списка");
            return;
        }
        // Fetches the stored record by id before flagging it inactive, then saves it and redraws
        // so the grid shows the stored state.
        resourceTypeCalibrationSettings = DefaultService.getResourceManagementService().findResourceTypeCalibrationSettingsById(resourceTypeCalibrationSettings.getId());
        resourceTypeCalibrationSettings.setActive(false);
        DefaultService.getResourceManagementService().save(resourceTypeCalibrationSettings);
        drawGrid();
    }

    /**
     * The new record carries the current resourceType and has no id, so the editor leaves it
     * editable; edit(ResourceType) must run first, or the type is still null.
     */
    private void addNewElement() {
        ResourceTypeCalibrationSettings resourceTypeCalibrationSettings = new ResourceTypeCalibrationSettings();
        resourceTypeCalibrationSettings.setResourceType(resourceType);
        calibrationPropertiesEditor.edit(resourceTypeCalibrationSettings);
    }

    public void edit(ResourceType resourceT) {
        resourceType = resourceT;
        drawGrid();
    }

    public void drawGrid() {
        // Each call builds a fresh container from the service's list for the current type and
        // replaces whatever the grid showed before.
        List<ResourceTypeCalibrationSettings> elements = DefaultService.getResourceManagementService().findCalibrationSettings(resourceType);
        // Only the name and description properties are shown as columns, each given a header
        // caption.
        calibrationPropertiesGrid.setColumns("name", "calibrationDescription");
        calibrationPropertiesGrid.getColumn("name").setHeaderCaption("Имя");
        calibrationPropertiesGrid.getColumn("calibrationDescription").setHeaderCaption("Описание");
        calibrationPropertiesGrid.setContainerDataSource(new HibernateBeanItemContainer<>(ResourceTypeCalibrationSettings.class, elements));
    }
}
