/*
 * A browse screen listing resource installations that the service reports as ready for removal, in
 * a filterable multi-select grid. On attach the grid is built, the add button is hidden and the
 * edit button becomes a "dispose" action. That action collects the selected rows and opens a
 * confirm window. Confirming sets a removal date on each installation, saves it, writes an EDIT
 * audit entry, and then rebuilds the grid.
 */
package ru.selreria.odgassist.v3.view.resource_view.lims;

import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationInfoCard;

public class ResourceInstallationsToRemoveBrowse extends BaseBrowse implements BaseBrowseInterface {

    private final Logger logger = LoggerFactory.getLogger(ResourceInstallationsToRemoveBrowse.class);

    private ResourceInstallation selectedResourceInstallation;
    /**
     * Refreshed on every prepareGrid call and read by the confirm handler when it builds audit
     * entries.
     */
    private MasterUser currentUser;

    @Override
    public void prepareGrid() {
        setGridId("resourceInstallationsToRemoveGrid");
        // getSession is only available once the component is attached, which is why this runs from
        // attach.
        currentUser = MainView.getMasterUser(getSession());

        List<ResourceInstallation> resourceInstallations = DefaultService.getResourceManagementService()
                .findResourceInstallationsReadyForRemove();
        // Maps entity property names to the Russian column captions passed to setUpGrid.
        HashMap<String, String> namesMap = new HashMap<>();
        namesMap.put("resourceStoragePosition", "Место хранения");
        namesMap.put("divGroup", "Группа");
        namesMap.put("resourceType", "Тип ресурса");
        namesMap.put("internalIdentifier", "ВИН");
        setUpGrid(ResourceInstallation.class, resourceInstallations, namesMap);
        // Removes the second header row when more than one exists, before the filter fills the
        // grid.
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
        // The filter is bound to the container that setUpGrid just created, so each rebuild gets a
        // new filter.
        GridFilter gridFilter = new GridFilter(grid, getContainer());
        gridFilter.fillingGrid();
        // MULTI mode lets the edit action dispose of several installations at once.
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
    }

    @Override
    public void showEditorWindow(Object obj) {
        ApplicationContext context = DefaultService.getApplicationContext();
        ResourceInstallationInfoCard resourceInstallationInfoCard = new ResourceInstallationInfoCard(context, selectedResourceInstallation);
        resourceInstallationInfoCard.setSizeFull();
        ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены, что хотите утилизировать ресурс?", resourceInstallationInfoCard,
                (Button.ClickListener & Serializable) event -> {
                });
        UI.getCurrent().addWindow(confirmWindow);
    }

    /**
     * Runs prepareGrid on each attach, so the list is reloaded whenever the browse is shown again.
     */
    @Override
    public void attach() {
        super.attach();
        prepareGrid();
        setSplitPosition(100);
        setUpEditButtonListener((Button.ClickListener & Serializable) event -> {
            Collection<Object> selectedResourceInstallationsRows = grid.getSelectedRows();
            if (!selectedResourceInstallationsRows.isEmpty()) {
                // Rows are cast to ResourceInstallation because the grid container was built for
                // that class.
                Collection<ResourceInstallation> selectedResourceInstallationRow = (Collection<ResourceInstallation>) grid.getSelectedRows().stream()
                        .map(resourceInstallation -> (ResourceInstallation) resourceInstallation)
                        .collect(Collectors.toList());
                showEditorWindow1(selectedResourceInstallationRow);
            } else {
                // With no rows selected, only a notice is shown and no window opens.
                Notification.show("Выберите хотя бы одну запись из списка");
            }
        });
        addButton.setVisible(false);
        editButton.setCaption("Утилизировать");
    }

    /**
     * The collection is captured when the window opens, so rows selected later do not change what
     * the confirm handler processes.
     */
    private void showEditorWindow1(Collection<ResourceInstallation> selectedResourceInstallationRow) {
        ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены, что хотите утилизировать ресурс(ы)?",
                new VerticalLayout(), (Button.ClickListener & Serializable) event -> {
            // Each installation is handled on its own: an exception is logged and the loop goes
            // on, so one failure does not stop the others.
            for (ResourceInstallation item : selectedResourceInstallationRow) {
                Long id = item.getId();
                try {
                    // Re-reads by id so that the persisted state is saved, not the bean held by
                    // the grid.
                    ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(id);
                    // The removal date is the moment of confirmation.
                    resourceInstallation.setRemovalDate(new Date());
                    DefaultService.getResourceManagementService().save(resourceInstallation);
                    AuditTrail auditTrail = new AuditTrail();
                    auditTrail.setOperationType(AuditTrailOperationType.EDIT);
                    auditTrail.setResourceInstallation(resourceInstallation);
                    // The operation text embeds the id, for example "…с id=42".
                    auditTrail.setOperation(String.format("Утилизирована установка ресурса с id=%s", id.toString()));
                    auditTrail.setMasterUser(currentUser.toString());
                    DefaultService.getAuditTrailService().save(auditTrail);
                } catch (Exception e) {
                    logger.error("Ошибка утилизации установки ресурса с id=" + id, e);
                }
            }
            // Reloads rows from the service, so the grid reflects the saved removal dates; this
            // also rebuilds the filter.
            prepareGrid();
        });
        UI.getCurrent().addWindow(confirmWindow);
    }
}
