/*
 * Builds a panel where the user picks a storage position for a resource type and creates a new
 * resource installation there. Each attach loads the storage positions of the type's division
 * group into the combo box and wires the create button. A click checks that a position is chosen
 * and makes a dated installation carrying the type's purity. It then makes sure every preparation
 * dependency has an enabled division property and links the installation to the enabled
 * properties. Finally it shows a ResourceInstallationEditor for that installation below the
 * picker, replacing any editor shown earlier.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components;

import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditor;
import ru.selreria.odgassist.v3.view.resource_view.lims.ResourceInstallationEditorUtils;

public class ResourceInstallationPointEditor extends VerticalLayout {

    private static final Logger logger = LoggerFactory.getLogger(ResourceInstallationPointEditor.class);
    private Window window;
    /**
     * Does nothing until attach has registered its click listener.
     */
    private final Button createInstallation = new Button("Создать в выбранном месте");
    private final ComboBox storagePositions = new ComboBox("Места хранения");

    private ResourceType resourceType;
    /**
     * Replaced on each click, so it holds the installation created by the latest click.
     */
    private ResourceInstallation resourceInstallation = null;
    /**
     * Kept so a later attach can remove this listener before registering a new one.
     */
    private Button.ClickListener createInstallationListener = null;

    /**
     * The window may be null, as passed by the one-argument constructor; it is only handed on to
     * the editor created on click.
     */
    public ResourceInstallationPointEditor(ResourceType resourceType, Window window) {
        this.resourceType = resourceType;
        this.window = window;
    }
    public ResourceInstallationPointEditor(ResourceType resourceType) {
        this(resourceType, null);
    }

    @Override
    public void attach() {
        super.attach();
        DivGroup divGroup = resourceType.getDivGroup();
        // Positions are fetched on every attach, so they reflect the current division group of the
        // resource type.
        List<ResourceStoragePosition> ResourceStoragePositions = DefaultService.getResourceManagementService().getResourceStoragePositions(divGroup);
        storagePositions.addItems(ResourceStoragePositions);

        VerticalLayout mainLayout = new VerticalLayout();
        HorizontalLayout topLayout = new HorizontalLayout();

        topLayout.addComponent(storagePositions);
        topLayout.addComponent(createInstallation);

        topLayout.setComponentAlignment(createInstallation, Alignment.BOTTOM_CENTER);
        mainLayout.addComponent(topLayout);

        VerticalLayout resourceInstallationVerticalLayout = new VerticalLayout();
        mainLayout.addComponent(resourceInstallationVerticalLayout);

        // Without this removal, attaching again would leave two listeners on the button, and one
        // click would create two installations.
        if (createInstallationListener != null) {
            createInstallation.removeClickListener(createInstallationListener);
        }
        // The intersection cast makes the lambda serializable, so it can be stored with the
        // component in a serialized Vaadin session.
        createInstallationListener = (Button.ClickListener & Serializable) clickEvent -> {
            if(this.storagePositions.getValue() == null) {
                Notification.show("Выберите место хранения");
                return;
            }

            // Clearing first keeps at most one installation editor on screen; the previous editor
            // is dropped together with its installation.
            if(resourceInstallationVerticalLayout.getComponentCount() != 0) {
                resourceInstallationVerticalLayout.removeAllComponents();
            }

            resourceInstallation = new ResourceInstallation();
            resourceInstallation.setInstallationDate(new Date());
            resourceInstallation.setResourceType(this.resourceType);
            resourceInstallation.setPurity(resourceType.getPurity());

            // create missing enabled properties for every dependency
            for(ResourceType resourceTypeDependency: resourceType.getPreparationResourceTypeSources()) {
                List<DivisionResourceProperties> resourceProperties =
                        DefaultService.getDivisionManagementService().getResourceProperties(resourceType, resourceTypeDependency).stream().filter(resourceProperty-> resourceProperty.getEnabled()).collect(Collectors.toList());
                // Only when a dependency has no enabled property at all is one created, named
                // after the dependency, pointing back to this type and allowing only the
                // dependency as its type.
                if(resourceProperties.isEmpty()) {
                    DivisionResourceProperties divisionResourceProperties = new DivisionResourceProperties();
                    divisionResourceProperties.getPossibleTypes().add(resourceTypeDependency);
                    divisionResourceProperties.setResourceType(resourceType);
                    divisionResourceProperties.setDependencyResourceType(resourceTypeDependency);
                    divisionResourceProperties.setResourcePropertyName(resourceTypeDependency.getName());
                    DefaultService.getDivisionManagementService().save(divisionResourceProperties);
                }
            }

            List<ResourceType> preparationResourceTypeSources = resourceType.getPreparationResourceTypeSources();
            List<DivisionResourceProperties> divisionResourceProperties = new ArrayList<>();
            for (ResourceType rt : preparationResourceTypeSources) {
                List<DivisionResourceProperties> resourceProperties = DefaultService.getDivisionManagementService().getResourceProperties(resourceType, rt);
                for(DivisionResourceProperties drp: resourceProperties) {
                    // The contains check uses equals, so a property returned for two dependencies
                    // is linked only once.
                    if(!divisionResourceProperties.contains(drp)) {
                        if(drp.getEnabled()) {
                            divisionResourceProperties.add(drp);
                        }
                    }
                }
            }
            // When the type has no preparation dependencies, nothing is saved here and the editor
            // receives the new installation unsaved.
            if (!preparationResourceTypeSources.isEmpty()) {
                // The installation is saved before the link rows so that each link refers to a
                // stored installation.
                DefaultService.getResourceManagementService().save(resourceInstallation);
                for (DivisionResourceProperties drp : divisionResourceProperties) {
                    DivisionResourceInstallations divisionResourceInstallations = new DivisionResourceInstallations();
                    divisionResourceInstallations.setInstallation(resourceInstallation);
                    divisionResourceInstallations.setDivisionResourceProperties(drp);
                    DefaultService.getProcessManagementService().save(divisionResourceInstallations);
                }
            }

            // The cast holds because the combo box only holds the storage positions added on
            // attach, and the null check above has already passed.
            ResourceInstallationEditor resourceInstallationEditor =
                    new ResourceInstallationEditor(resourceInstallation, resourceType, (ResourceStoragePosition) storagePositions.getValue());
            resourceInstallationEditor.setWindow(window);
            // The editor is told to close the window after saving, using the window passed to this
            // panel's constructor.
            resourceInstallationEditor.setCloseWindowAfterSave(true);

            resourceInstallationVerticalLayout.addComponent(resourceInstallationEditor);
        };
        createInstallation.addClickListener(createInstallationListener);

        ResourceInstallationEditorUtils.setMaxWidth(mainLayout);
        ResourceInstallationEditorUtils.setMaxWidth(resourceInstallationVerticalLayout);
        ResourceInstallationEditorUtils.setMaxWidth(topLayout);
        ResourceInstallationEditorUtils.setMaxWidth(this);

        addComponent(mainLayout);
    }
}
