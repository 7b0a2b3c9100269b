/*
 * Navigator view that shows the panel for adding a resource installation, with a go-home button in
 * a full-width row on top. Callers must set the resource type, and may set a storage position,
 * before the view is entered. On entry, the type's div group is used to load candidate storage
 * positions into a bean container. The type, the container, the preset position, the session
 * master user's accessed user and the session then go to AddResourceInstallationWindowGenerator.
 * Its prepareSources runs before preparePanel, and the panel becomes the view body.
 */
package ru.selreria.odgassist.v3.view.mobile.installations;

import com.vaadin.annotations.Theme;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.resource_view.AddResourceInstallationWindowGenerator;

@SpringView(name = ResourceInstallationMobileView.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourceInstallationMobileView extends VerticalLayout implements View {

    public static final String NAME = "ResourceInstallationMobileView";

    private ResourceType resourceType;
    /**
     * May be null; it is passed to the generator unchanged, without a check.
     */
    private ResourceStoragePosition resourceStoragePosition;

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // Clearing first makes each entry rebuild the layout instead of stacking a second copy
        // under the first.
        this.removeAllComponents();
        HorizontalLayout topButtonsLayout = new HorizontalLayout();
        GoBackButton goBack = new GoBackButton();
        topButtonsLayout.addComponent(goBack);
        topButtonsLayout.setComponentAlignment(goBack, Alignment.BOTTOM_RIGHT);
        topButtonsLayout.setWidth("100%");
        // addComponentAsFirst keeps the button row above the panel added at the end of enter.
        this.addComponentAsFirst(topButtonsLayout);
        // resourceType must be non-null here; if it was never set, getDivGroup throws
        // NullPointerException and the entry fails.
        BeanItemContainer<ResourceStoragePosition> storagePositionContainer = new BeanItemContainer<>(ResourceStoragePosition.class, DefaultService.getResourceManagementService().getResourceStoragePositions(resourceType.getDivGroup()));
        AddResourceInstallationWindowGenerator addResourceInstallationWindowGenerator = new AddResourceInstallationWindowGenerator(resourceType, storagePositionContainer, resourceStoragePosition, MainView.getMasterUser(getSession()).getAccessedUser(), getSession());
        // prepareSources is called before preparePanel, the order this view relies on for the
        // generator.
        addResourceInstallationWindowGenerator.prepareSources();
        this.addComponent(addResourceInstallationWindowGenerator.preparePanel());
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public void setResourceStoragePosition(ResourceStoragePosition resourceStoragePosition) {
        this.resourceStoragePosition = resourceStoragePosition;
    }

    @Override
    public void attach() {
        super.attach();
    }

    @Override
    public void detach() {
        super.detach();
    }
}
