/*
 * Shows, as a navigator view, a grid of resource installations whose resources will soon expire,
 * filtered by a division group chosen in a GroupPicker, plus a button that exports the shown rows
 * to Excel. The layout is built once in the constructor, while the picker and export listener are
 * wired in attach. Picking a group loads that group's installations from the resource management
 * service, and picking none loads them without a group filter. Either list replaces the grid's
 * container, with only eight display columns kept.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.data.Container;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.AuditTrailComponent;

public class ConsolidateResourceView extends VerticalLayout implements View {

    final VerticalLayout mainLayout = new VerticalLayout();

    DivGroup divGroup1 = new DivGroup();
    final Grid resourceInstallationGrid = new Grid();

    public final static String VIEW_NAME = "CONSOLIDATE_RESOURCE_VIEW";

    private GroupPicker picker;

    private final VerticalLayout pickerLayout = new VerticalLayout();

    private final Button excelExportButton = new Button("Экспорт в Excel");

    public ConsolidateResourceView(){

        init();
    }

    public void init() {

        mainLayout.addComponent(pickerLayout);
        mainLayout.addComponent(resourceInstallationGrid);
        resourceInstallationGrid.setSizeFull();
        mainLayout.setEnabled(true);
        this.setSpacing(true);
        mainLayout.setSpacing(true);
        this.addComponent(mainLayout);
        mainLayout.setSizeFull();
        // Gives the grid all spare height in mainLayout, so the picker and the export button keep
        // their natural size.
        mainLayout.setExpandRatio(resourceInstallationGrid, 1);

        mainLayout.addComponent(excelExportButton);
        excelExportButton.setWidth(100, Sizeable.Unit.PERCENTAGE);

        setMargin(true);
    }

    @Override
    public void attach() {
        super.attach();
        // Rebuilds the group picker each time the view is attached.
        setUpGroupedPointSelectorLine();

        excelExportButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Exports the container the grid currently shows, so it follows the last picked group.
            // An empty container gives a notification instead, and any exception from the export
            // shows an error notification.
            Container.Indexed containerDataSource = resourceInstallationGrid.getContainerDataSource();
            if (containerDataSource.getItemIds().size() == 0) {
                Notification.show("Нет элементов для экспорта");
            } else {
                try {
                    AuditTrailComponent.generateConvertWindow(containerDataSource, this, ResourceInstallation.class);
                    Notification.show("Экспортировано успешно");
                } catch (Exception ex) {
                    Notification.show("Ошибка экспорта");
                }
            }
        });
    }

    private void setUpGroupedPointSelectorLine() {

        // Cleared first so that attaching again replaces the previous picker rather than adding a
        // second one.
        pickerLayout.removeAllComponents();

        picker = new GroupPicker(DivGroupTagsEnum.LIMS_RESOURCE_GROUP);
        pickerLayout.addComponent(picker);

        // Group picks from the selector line go straight to pickUpGroup.
        picker.getGroupedPointSelectorLine().addGroupPickListener(this::pickUpGroup);

        for (GroupPicker.ButtonWrapper button : picker.getButtonWrappers()) {
            // A button click highlights the clicked button and reloads the group by id from the
            // division group service before filtering, so the grid uses the group as the service
            // returns it.
            button.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                picker.setStyleForClickedButton(button);
                DivGroup divGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(button.getDivGroup().getId());
                this.pickUpGroup(divGroup);
            });
        }
    }

    /**
     * Null means no group, and the grid then shows soon-expiring installations without a group
     * filter.
     */
    private void pickUpGroup(DivGroup divGroup){
        if (divGroup != null) {
            fillResourceInstallationsByDivGroup(divGroup);
        } else {
            fillResourceInstallations();
        }
    }

    public void fillResourceInstallations(){
        List<ResourceInstallation> resourceInstallationsWhereResourcesWillSoonExpire = DefaultService.getResourceManagementService()
                .getResourceInstallationsWhereResourcesWillSoonExpire();
        fillGridWithListOfResourceInstallations(resourceInstallationsWhereResourcesWillSoonExpire);
    }

    public void fillResourceInstallationsByDivGroup(DivGroup divGroup){
        List<ResourceInstallation> resourceInstallationsWhereResourcesWillSoonExpireByDivGroup = DefaultService.getResourceManagementService()
                .getResourceInstallationsWhereResourcesWillSoonExpireByDivGroup(divGroup);
        fillGridWithListOfResourceInstallations(resourceInstallationsWhereResourcesWillSoonExpireByDivGroup);
    }

    private void fillGridWithListOfResourceInstallations(List<ResourceInstallation> resourceInstallationsWhereResourcesWillSoonExpireByDivGroup) {
        BeanItemContainer<ResourceInstallation> container = new BeanItemContainer<>(ResourceInstallation.class, resourceInstallationsWhereResourcesWillSoonExpireByDivGroup);
        // Property ids are copied into a new list so that properties can be removed from the
        // container while walking the list.
        List<String> columnsToRemove = new ArrayList<>(container.getContainerPropertyIds());
        // Keeps only the eight properties named here and removes every other one, so the grid gets
        // just these columns.
        columnsToRemove.forEach(property -> {if(!property.equals("installationDate")
                &&!property.equals("removalDate")
                &&!property.equals("currentValue")
                &&!property.equals("dimensions")
                &&!property.equals("fieldUser")
                &&!property.equals("resourceType")
                &&!property.equals("resourceStoragePosition")
                &&!property.equals("expireTimeDays")) container.removeContainerProperty(property);});

        // Old columns are dropped before the new container is set.
        resourceInstallationGrid.removeAllColumns();
        resourceInstallationGrid.setContainerDataSource(container);

        // These caption calls need all eight kept names to be properties of ResourceInstallation,
        // or getColumn finds no column to caption.
        resourceInstallationGrid.getColumn("installationDate").setHeaderCaption("Дата установки");
        resourceInstallationGrid.getColumn("removalDate").setHeaderCaption("Дата снятия");
        resourceInstallationGrid.getColumn("dimensions").setHeaderCaption("Единицы измерения");
        resourceInstallationGrid.getColumn("currentValue").setHeaderCaption("Текущее значение");
        resourceInstallationGrid.getColumn("fieldUser").setHeaderCaption("Пользователь");
        resourceInstallationGrid.getColumn("resourceType").setHeaderCaption("Тип ресурса");
        resourceInstallationGrid.getColumn("resourceStoragePosition").setHeaderCaption("Позиция на складе");
        resourceInstallationGrid.getColumn("expireTimeDays").setHeaderCaption("До истечения срока годности(д)");

        // Puts resource type, current value and units first, and the remaining five columns follow
        // after them.
        resourceInstallationGrid.setColumnOrder("resourceType", "currentValue", "dimensions");
    }

    /**
     * Nothing happens on navigation; the grid is filled only when a group is picked.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
