/*
 * Navigator view that shows the info card of one resource installation, with a go-home button
 * above it. The installation comes from either of two sources. One is the URL parameter, parsed as
 * a Long id and loaded through the resource management service. The other is
 * setResourceInstallation, called before navigation. A non-empty parameter overrides a value set
 * earlier.
 */
package ru.selreria.odgassist.v3.view.mobile.installations;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.VerticalLayout;

import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationInfoCard;

@SpringView(name = ResourceInstallationInfoCardMobile.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourceInstallationInfoCardMobile extends VerticalLayout implements View {

    public static final String NAME = "ResourceInstallationInfoCardMobile";
    /**
     * Kept between entries because the view is UI-scoped, so an empty parameter leaves the
     * previously loaded or set installation in place.
     */
    private ResourceInstallation resourceInstallation;

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        this.removeAllComponents();
        // Opened by URL, the view parameter is the id of the lot.
        if (!event.getParameters().isEmpty()) {
            // Long.valueOf throws NumberFormatException for a non-numeric parameter, so "abc"
            // makes the entry fail, while "42" asks the service for installation 42.
            resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(Long.valueOf(event.getParameters()));
        }
        Button goBack = new GoBackButton();
        goBack.setIcon(VaadinIcons.HOME);
        addComponent(goBack);
        setComponentAlignment(goBack, Alignment.BOTTOM_RIGHT);
        // The card receives whatever the field holds at this point, including null if nothing was
        // ever loaded or set.
        ResourceInstallationInfoCard resourceInstallationInfoCard = new ResourceInstallationInfoCard(DefaultService.getApplicationContext(), resourceInstallation);
        this.addComponent(resourceInstallationInfoCard);
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

}
