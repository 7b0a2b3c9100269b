/*
 * Administration screen that maps resource property presets to divisions. A tree of division
 * groups is filled lazily: root groups at construction, children on expand. Clicking a division
 * loads its presets into a grid sorted by order. Add and Edit open
 * DivisionResourcePropertyEditorImpl in a modal window, and the editor calls externalClick back
 * after saving. Remove asks for confirmation and deletes the preset. If deleting fails, it unlinks
 * the preset from its division and writes an audit record instead.
 */
package ru.od.odg_assist.resource_type_process_ui.administrator;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;

public class DivisionResourcesSetUpView extends _DivisionResourcesSetUpView {

    /**
     * Division clicked in the tree; null after a group is clicked.
     */
    private Division selectedDivision;
    /**
     * Preset clicked in the grid; cleared on every tree click.
     */
    private DivisionResourceProperties selectedDivisionResourceProperty;
    public DivisionResourcesSetUpView() {
        this.resourcePresetsGrid.setColumns("order", "resourcePropertyName", "possibleTypes");
        this.resourcePresetsGrid.getColumn("order").setHeaderCaption("Порядковый номер");
        this.resourcePresetsGrid.getColumn("resourcePropertyName").setHeaderCaption("Псевдоним ресурса");
        this.resourcePresetsGrid.getColumn("possibleTypes").setHeaderCaption("Типы ресурсов");
        // Only root groups are added here; expandItem adds the deeper levels.
        Set<DivGroup> rootGroups = DefaultService.getDivisionGroupManagementService().getRootGroups();
        divisionSelectionTree.addItems(rootGroups);
        divisionSelectionTree.addExpandListener((Tree.ExpandListener & Serializable) expandEvent -> expandItem((DivGroup) expandEvent.getItemId()));
        divisionSelectionTree.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> itemClick(itemClickEvent.getItemId()));
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAddButton());
        editButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnEditButton());
        // The removal itself runs only from the confirm window's button listener.
        removeButton.addClickListener((Button.ClickListener & Serializable)clickEvent -> {
            ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.уверены.что.хотите.удалить"),
                    (Button.ClickListener & Serializable)i -> clickOnRemoveButton());
            getUI().addWindow(confirmWindow);

        });
        resourcePresetsGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnResourcePreset((DivisionResourceProperties)itemClickEvent.getItemId()));
    }

    @Override
    public void attach() {
        super.attach();
    }

    private void clickOnRemoveButton() {
        if (selectedDivisionResourceProperty == null) {
            Notification.show("Не выбрана настройка");
            return;
        }
        try {
            // Both collections are cleared in memory before remove; if remove throws, the object
            // saved in the catch block still has them cleared.
            selectedDivisionResourceProperty.getInformationJoints().clear();
            selectedDivisionResourceProperty.getPossibleTypes().clear();
            DefaultService.getDivisionManagementService().remove(selectedDivisionResourceProperty);
        } catch (Exception e) {
            // Fallback when removal throws: the preset loses its division link and is saved. A
            // DELETE audit entry then records the user, entity class, id and the former division.
            Division division = selectedDivisionResourceProperty.getDivision();
            Notification.show("Невозможно удалить, элемент будет скрыт", Notification.Type.WARNING_MESSAGE);
            selectedDivisionResourceProperty.setDivision(null);
            DefaultService.getDivisionManagementService().save(selectedDivisionResourceProperty);
            MasterUser masterUser = MainView.getMasterUser(getSession());

            AuditTrail auditTrail = new AuditTrail();
            auditTrail.setOperationType(AuditTrailOperationType.DELETE);
            auditTrail.setConnectedDivision(division);
            auditTrail.setClassName(selectedDivisionResourceProperty.getClass().getName());
            auditTrail.setEntityId(selectedDivisionResourceProperty.getId());
            auditTrail.setMasterUser(masterUser.toString());
            auditTrail.setOperation(String.format("Удаление ресурса %s с id %s из методики с id %s",
                    selectedDivisionResourceProperty, selectedDivisionResourceProperty.getId(),
                    division.getId()));
            DefaultService.getAuditTrailService().save(auditTrail);

        }
        // Reloads the grid after either outcome.
        clickOnDivision();
    }

    private void clickOnResourcePreset(DivisionResourceProperties itemId) {
        selectedDivisionResourceProperty = itemId;
    }

    private void clickOnEditButton() {
        if (selectedDivisionResourceProperty == null) {
            Notification.show("Не выбрана настройка");
            return;
        }
        showWindowWithResourceProperty(selectedDivisionResourceProperty);
    }

    /**
     * A new preset is linked to the selected division before the editor sees it.
     */
    private void clickOnAddButton() {
        if (selectedDivision == null){
            Notification.show("Не выбрано подразделение");
            return;
        }
        DivisionResourceProperties divisionResourceProperties = new DivisionResourceProperties();
        divisionResourceProperties.setDivision(selectedDivision);
        showWindowWithResourceProperty(divisionResourceProperties);
    }

    /**
     * The entity is set before the window opens, and the current division is passed so the editor
     * can refresh this view after saving.
     */
    private void showWindowWithResourceProperty(DivisionResourceProperties divisionResourceProperties) {
        DivisionResourcePropertyEditorImpl component = new DivisionResourcePropertyEditorImpl();
        component.setDivisionResourceProperty(divisionResourceProperties);
        component.setCallBack(this,selectedDivision);
        generateWindowAndShowModal(component);
    }

    private void generateWindowAndShowModal(Component component) {
        // The editor closes its window by this exact caption after a successful save.
        Window window = new Window("Добавление типов ресурсов");
        window.setModal(true);
        window.setWidth("70%");
        window.setHeight("70%");
        window.setContent(component);
        getUI().addWindow(window);
    }

    /**
     * Called by the editor after saving; collapses the split and reloads the table as if the
     * division had been clicked, which also clears the selected preset.
     */
    public void externalClick(Division division) {
        split.setSplitPosition(0);
        itemClick(division);
    }

    /**
     * Runs inside the service's transaction wrapper. Clicking a group clears both selections but
     * leaves the grid showing the previous division's presets.
     */
    private void itemClick(Object itemId) {
        DefaultService.getTransactionService().wrapWithTransaction(t -> {
            selectedDivision = null;
            selectedDivisionResourceProperty = null;
            if (itemId instanceof Division) {
                selectedDivision = (Division)itemId;
                clickOnDivision();
            }

        });
    }

    private void clickOnDivision() {
        redrawTable();
    }

    public void redrawTable() {
        List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(selectedDivision);
        // Ascending by order; Comparator.comparing throws on a null order.
        resourceProperties.sort(Comparator.comparing(DivisionResourceProperties::getOrder));
        BeanItemContainer container = new BeanItemContainer(DivisionResourceProperties.class, resourceProperties);
        container.removeContainerProperty("informationJoints");
        resourcePresetsGrid.setContainerDataSource(container);
    }

    /**
     * The group is re-attached through the transaction service before its child lists are read.
     * Divisions are added as leaves, so they show no expand handle.
     */
    private void expandItem(DivGroup itemId) {
        DefaultService.getTransactionService().attachObject(itemId);
        List<DivGroup> groups = itemId.getGroups();
        divisionSelectionTree.addItems(groups);
        groups.forEach(divGroup -> {
            divisionSelectionTree.setParent(divGroup, itemId);
        });
        List<Division> divisions = itemId.getDivisions();
        divisionSelectionTree.addItems(divisions);
        divisions.forEach(division -> {
            divisionSelectionTree.setParent(division, itemId);
            divisionSelectionTree.setChildrenAllowed(division, false);
        });
    }

}
