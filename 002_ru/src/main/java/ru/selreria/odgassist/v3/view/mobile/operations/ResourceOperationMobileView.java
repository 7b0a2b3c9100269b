/*
 * View that shows the form for adding an operation on one resource installation, with a go-home
 * button row on top. Its content is built in attach, not in enter, so the installation must be set
 * through setResourceInstallation before the view is attached. prepareView loads the open process
 * instances related to the session's master user. It passes them, the installation and the master
 * user's accessed user to AddResourceOperationWindowGenerator, whose layout becomes the view body.
 */
package ru.selreria.odgassist.v3.view.mobile.operations;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.Set;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.resource_view.AddResourceOperationWindowGenerator;

@SpringView(name = ResourceOperationMobileView.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourceOperationMobileView extends VerticalLayout implements View {

    public static final String NAME = "ResourceOperationMobileView";
    private ResourceInstallation resourceInstallation;

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {

    }

    protected void prepareView() {
        // Clearing lets a repeated attach rebuild the content instead of adding a second copy.
        this.removeAllComponents();
        HorizontalLayout topButtonsLayout = new HorizontalLayout();
        GoBackButton goBackButton = new GoBackButton();
        topButtonsLayout.addComponent(goBackButton);
        topButtonsLayout.setComponentAlignment(goBackButton, Alignment.BOTTOM_RIGHT);
        topButtonsLayout.setWidth("100%");
        // addComponentAsFirst keeps the button row above the form added afterwards.
        this.addComponentAsFirst(topButtonsLayout);
        // getSession returns the session only while the component is attached, which is why this
        // runs from attach.
        MasterUser masterUser = MainView.getMasterUser(getSession());
        Set<ProcessInstance> processInstances = DefaultService.getProcessManagementService().getUserRelatedOpenInstances(masterUser);
        AddResourceOperationWindowGenerator addResourceOperationWindowGenerator = new AddResourceOperationWindowGenerator(resourceInstallation, masterUser.getAccessedUser(), processInstances);
        VerticalLayout verticalLayout = addResourceOperationWindowGenerator.prepareLayout(null);
        this.addComponent(verticalLayout);
    }

    @Override
    public void attach() {
        // super.attach must run before prepareView, so getSession inside it already resolves to
        // the UI's session.
        super.attach();
        prepareView();
    }

    @Override
    public void detach() {
        super.detach();
    }

    public ResourceInstallation getResourceInstallation() {
        return resourceInstallation;
    }

    public void setResourceInstallation(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }
}
