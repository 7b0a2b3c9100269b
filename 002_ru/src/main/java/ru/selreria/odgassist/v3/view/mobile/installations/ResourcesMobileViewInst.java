/*
 * Mobile variant of MainResourceBoard used to start adding a resource installation. After the base
 * enter runs, prepareView hides the position, installation and resource button groups and tabs 2
 * and 3. It then adds two buttons to the selector layout. One opens ResourceInstallationMobileView
 * for the type and storage position currently selected on the board; the other is a go-home
 * button. Both buttons are kept in fields, so the next entry can remove them before adding fresh
 * ones.
 */
package ru.selreria.odgassist.v3.view.mobile.installations;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

@SpringView(name = ResourcesMobileViewInst.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourcesMobileViewInst extends MainResourceBoard {

    /**
     * The registered view name is ResourceInstallationView, not the class name.
     */
    public static final String NAME = "ResourceInstallationView";

    /**
     * Null until the first prepareView; afterwards it holds the button added on the latest entry.
     */
    private Button addResourceInstallationButton;
    private GoBackButton goBackButton;

    public ResourcesMobileViewInst(ApplicationContext applicationContext) {
        super(applicationContext);
        this.setMobileView(true);
    }

    /**
     * This is called on every enter and replaces the button and GoBackButton from the previous
     * enter. Tab indices 2 and 3 assume the tab order built by MainResourceBoard.
     */
    private void prepareView() {
        setMobileView(true);
        positionButtons.setVisible(false);
        resourceInstallationButtons.setVisible(false);
        resourceTabSheet.getTab(2).setVisible(false);
        resourceTabSheet.getTab(3).setVisible(false);
        resourceButtons.setVisible(false);
        // Both buttons are removed together because they are always created together, which keeps
        // repeated entries from adding duplicates.
        if (addResourceInstallationButton != null) {
            selectorLayout.removeComponent(addResourceInstallationButton);
            selectorLayout.removeComponent(goBackButton);
        }
        addResourceInstallationButton = new Button("Добавить установку ресурса", (Button.ClickListener & Serializable)  clickEvent -> {
            // Both selections come from the inherited board; if either is missing, a notification
            // is shown and navigation does not happen.
            if (resourceType != null && resourceStoragePosition != null) {
                ResourceInstallationMobileView resourceInstallationMobileView = new ResourceInstallationMobileView();
                resourceInstallationMobileView.setResourceType(resourceType);
                resourceInstallationMobileView.setResourceStoragePosition(resourceStoragePosition);
                // The name is fixed, so each click registers a new view instance under the same
                // name, replacing the earlier one, and then navigates to it.
                String viewName = "ResourceInstallationMobileView" + "data";
                getUI().getNavigator().addView(viewName, resourceInstallationMobileView);
                getUI().getNavigator().navigateTo(viewName);
            } else {
                Notification.show("Не выбрано место хранения или тип ресурса");
            }
        });
        selectorLayout.addComponent(addResourceInstallationButton);
        Button addResourceOperationButton = new Button("Добавить операцию", (Button.ClickListener & Serializable)  clickEvent -> {

        });
        goBackButton = new GoBackButton();
        selectorLayout.addComponent(goBackButton);
        selectorLayout.setComponentAlignment(goBackButton, Alignment.BOTTOM_RIGHT);
        selectorLayout.setSpacing(true);
        // Stretches every selector item to full width, including items the base board placed
        // there.
        for (int i = 0; i < selectorLayout.getComponentCount(); i++) {
            selectorLayout.getComponent(i).setWidth("100%");
        }
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // The base enter runs before prepareView, so the visibility changes and buttons from
        // prepareView are applied last.
        super.enter(event);
        prepareView();
    }

    @Override
    public void attach() {
        super.attach();
    }
}
