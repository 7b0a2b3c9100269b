/*
 * Builds the mobile start screen: a quick-navigation field above a column of buttons, each of
 * which either leads to another view through the UI's navigator or logs the session out. All
 * layout work happens in enter, which refills the same root layout on every visit. Click and
 * shortcut listeners are attached only on the first visit, which is detected by whether the exit
 * button already has a listener. Pressing Enter in the text field parses a resource installation
 * and opens an operation view for it.
 */
package ru.selreria.odgassist.v3.view.mobile.primary_views;

import com.vaadin.annotations.Theme;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.view.mobile.operations.ResourceOperationMobileView;
import ru.selreria.odgassist.v3.view.mobile.operations.ResourcesMobileViewOp;
import ru.selreria.odgassist.v3.view.mobile.tasks.UserTasksBrowseMobileView;

@SpringView(name = MobileView.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class MobileView extends VerticalLayout implements View {

    /**
     * Navigator name for this view; the task editor returns here with it after a task is
     * completed.
     */
    public static final String NAME = "mobileView";

    /**
     * Single container for every control; it is cleared and refilled on each enter, while the
     * controls themselves are final fields that keep their identity across visits.
     */
    private final VerticalLayout rootVerticalLayout = new VerticalLayout();

    private final TextField fastNavigation = new TextField("Быстрый переход");

    private final Button goToClassicUiBtn = new Button("Перейти к режиму ПК");
    private final Button addResourceOperationBtn = new Button("Отметить использование/списание ресурса");
    private final Button addResourceInstallationBtn = new Button("Добавить новый ресурс");
    private final Button fillProductionCard = new Button("Заполнить методику или карту приготовления");
    private final Button goToMainResourceBoardBtn = new Button("Перейти к ресурсам");
    private final Button exitBtn = new Button("Выход");

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

        // Clearing first stops repeated visits from stacking duplicate copies of the same controls
        // in the layout.
        rootVerticalLayout.removeAllComponents();
        rootVerticalLayout.setSpacing(true);
        rootVerticalLayout.setSizeFull();

        rootVerticalLayout.addComponent(fastNavigation);

        rootVerticalLayout.addComponent(goToClassicUiBtn);
        rootVerticalLayout.addComponent(addResourceOperationBtn);
        rootVerticalLayout.addComponent(addResourceInstallationBtn);
        rootVerticalLayout.addComponent(fillProductionCard);
        rootVerticalLayout.addComponent(goToMainResourceBoardBtn);
        rootVerticalLayout.addComponent(exitBtn);

        // The view is UI-scoped and entered again on every visit, so listeners are added on the
        // first enter only.
        boolean firstEnter = exitBtn.getListeners(Button.ClickEvent.class).isEmpty();
        if (firstEnter) goToMainResourceBoardBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                getUI().getNavigator().navigateTo("ResourceBoardView"));

        if (firstEnter) goToClassicUiBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                getUI().getNavigator().navigateTo(""));

        if (firstEnter) addResourceOperationBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                getUI().getNavigator().navigateTo("resourcesMobileViewOp"));

        if (firstEnter) addResourceInstallationBtn.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                getUI().getNavigator().navigateTo("ResourceInstallationView"));

        // Each click creates a new task-list view and registers it under the fixed name
        // userTasksBrowseMobileViewdata before navigating. Because the list's one-time attach
        // setup runs per instance, the current open tasks are loaded again on every click.
        if (firstEnter) fillProductionCard.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            UserTasksBrowseMobileView tasksBrowseMobileView = new UserTasksBrowseMobileView();
            String viewName = UserTasksBrowseMobileView.NAME + "data";

            getUI().getNavigator().addView(viewName, tasksBrowseMobileView);
            getUI().getNavigator().navigateTo(viewName);

        });

        // Logout is handed to MainView with the current session; this listener itself performs no
        // navigation.
        if (firstEnter) exitBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            MainView.makeLogout(getSession());

        });

        // Enter in the quick navigation field opens the operation view for the entered resource installation
        ShortcutListener shortcut = new ShortcutListener("navigation_short", ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object o, Object o1) {

                String resourceInstallationValue = fastNavigation.getValue();

                // Null, empty or whitespace-only input is ignored, so Enter on a blank field does
                // nothing; for example "   " trims to empty and skips the lookup.
                if(resourceInstallationValue != null && !resourceInstallationValue.trim().isEmpty()) {

                    ResourceInstallation searchResult = ResourceInstallation.convertFromString(resourceInstallationValue);

                    // A null result from the conversion means no installation matched, so a
                    // message is shown instead of navigating.
                    if (searchResult != null) {

                        // Every match gets a new operation view bound to that installation,
                        // registered under one fixed name and navigated to at once.
                        ResourceOperationMobileView resourceOperationMobileView = new ResourceOperationMobileView();
                        resourceOperationMobileView.setResourceInstallation(searchResult);

                        String viewName = "ResourceOperationMobileViewdata";

                        getUI().getNavigator().addView(viewName, resourceOperationMobileView);
                        getUI().getNavigator().navigateTo(viewName);
                    } else {
                        ResourcesMobileViewOp.showNoResourceInstallationFoundMessage();
                    }
                }
            }
        };

        rootVerticalLayout.addComponentAsFirst(fastNavigation);
        // The shortcut object is built on every enter but attached only on the first, so the field
        // keeps a single Enter handler.
        if (firstEnter) fastNavigation.addShortcutListener(shortcut);

        addComponent(rootVerticalLayout);

        // Sets every child, the field and all six buttons, to the full width of the layout.
        for(int i=0;i<rootVerticalLayout.getComponentCount();i++){
            rootVerticalLayout.getComponent(i).setWidth("100%");
        }
    }

}
