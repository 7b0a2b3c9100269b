/*
 * Browses a fixed list of division resource installations in a grid and opens a resource type
 * selector for a clicked row. The grid and its click listener are only set up on attach. On each
 * click, the installation given through setResourceInstallation is first validated by the resource
 * management service. A ResourceTypeSelectorImpl is then built for the clicked row and given the
 * reinstall interface and the session's master user. The installation is preselected in it. The
 * listener reads the fields at click time, so the setters should be called before rows are
 * clicked.
 */
package ru.od.odg_assist.resource_type_process_ui;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class DivisionResourceInstallationsBrowse extends BaseBrowse implements BaseBrowseInterface {

    /**
     * The list passed at construction is the grid's only data source.
     */
    private final List<DivisionResourceInstallations> divisionResourceInstallations;

    private DivisionResourceInstallations selectedDivisionResourceInstallations;

    private ResourceReinstallationInterface resourceReinstallationInterface;

    private ResourceInstallation resourceInstallation;

    private Window window;

    public DivisionResourceInstallationsBrowse(List<DivisionResourceInstallations> divisionResourceInstallations) {
        this.divisionResourceInstallations = divisionResourceInstallations;
    }

    @Override
    public void prepareGrid() {
        setGridId("divisionResourceInstallationsGrid");
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        // Only the divisionResourceProperties column is mapped, with its displayed header text as
        // its translation.
        columnAndTranslation.put("divisionResourceProperties","Псевдоним");

        setUpGrid(DivisionResourceInstallations.class, divisionResourceInstallations , columnAndTranslation);
        setColumnOrder("divisionResourceProperties");
    }

    @Override
    public void showEditorWindow(Object objectToEdit) {
    }

    @Override
    public void attach() {
        super.attach();
        setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        prepareGrid();
        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            // Clicks that carry no item id do nothing.
            if (e.getItemId() != null) {
                // Validation takes the stored installation and two null arguments. The Pair's
                // first value is the pass flag and the second is the message shown on failure.
                Pair<Boolean, String> validateResourceInstallation = DefaultService.getResourceManagementService()
                        .validateResourceInstallation(resourceInstallation, null, null);
                // When validation fails, the message is shown and no selector is created.
                if (!validateResourceInstallation.getFirst()) {
                    Notification.show(validateResourceInstallation.getSecond());
                    return;
                }
                selectedDivisionResourceInstallations = (DivisionResourceInstallations) e.getItemId();
                ResourceTypeSelectorImpl resourceTypeSelector = new ResourceTypeSelectorImpl(selectedDivisionResourceInstallations);
                resourceTypeSelector.setReinstallInterface(resourceReinstallationInterface);
                resourceTypeSelector.setMasterUser(ResourceTypeSelectorImpl.getMasterUser(getSession()));
                // Preselects the stored installation in the selector's installation grid.
                resourceTypeSelector.getSelectInstallationGrid().select(resourceInstallation);

                // The selector calls this when it finishes. It closes the window given through
                // setWindow, or does nothing if none was set.
                resourceTypeSelector.setWaitForCloseObserver(() -> {
                    if (window != null) {
                        window.close();
                    }
                });
            }
        });
    }

    public void setResourceReinstallationInterface(ResourceReinstallationInterface resourceReinstallationInterface) {
        this.resourceReinstallationInterface = resourceReinstallationInterface;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    public void setWindow(Window window) {
        this.window = window;
    }
}
