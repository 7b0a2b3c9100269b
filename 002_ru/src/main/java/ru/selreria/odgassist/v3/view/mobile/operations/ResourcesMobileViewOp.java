/*
 * Mobile MainResourceBoard variant for picking a resource installation and starting an operation
 * on it. The constructor builds the whole layout once. It hides the position and installation
 * button groups, tabs 1 and 3, and every resource button. It then fills the selector layout with a
 * fast-navigation field and buttons for go, create operation, show card and go home, all at full
 * width. Fast navigation parses the typed text into a ResourceInstallation. On success it selects
 * that installation on the board and opens the operation view through createOperation.
 * createOperation registers a new ResourceOperationMobileView under a fixed name and navigates to
 * it.
 */
package ru.selreria.odgassist.v3.view.mobile.operations;

import com.vaadin.annotations.Theme;
import com.vaadin.event.ShortcutAction;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.Page;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;

import java.io.Serializable;

import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

@SpringView(name = ResourcesMobileViewOp.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourcesMobileViewOp extends MainResourceBoard {

    public static final String NAME = "resourcesMobileViewOp";

    public ResourcesMobileViewOp(ApplicationContext applicationContext) {
        super(applicationContext);

        positionButtons.setVisible(false);
        resourceInstallationButtons.setVisible(false);
        setMobileView(true);
        resourceTabSheet.getTab(1).setVisible(false);
        resourceTabSheet.getTab(3).setVisible(false);
        // Hides each child one by one, while the resourceButtons container itself stays visible.
        for (int i = 0; i < resourceButtons.getComponentCount(); i++) {
            resourceButtons.getComponent(i).setVisible(false);
        }

        TextField fastNavigation = new TextField("Быстрый переход");
        fastNavigation.setInputPrompt(I18nSupport.i18n_str("поле.быстрого.перехода"));
        // EAGER mode fires text change events on each keystroke instead of waiting for a pause.
        fastNavigation.setTextChangeEventMode(AbstractTextField.TextChangeEventMode.EAGER);
        Button performFastNavigation = new Button("Перейти", (Button.ClickListener & Serializable)  clickEvent -> {
            // Unlike the Enter shortcut, this button has no blank check, so an empty field is
            // passed straight to convertFromString.
            ResourceInstallation searchInstallation = ResourceInstallation.convertFromString(fastNavigation.getValue());
            performFastNavigation(searchInstallation);
        });

        Button createResourceOperation = new Button("Создать операцию", (Button.ClickListener & Serializable)  clickEvent -> {
            createOperation();
        });
        Button showResourceInstallationCardButton = new Button("Карточка ресурса", (Button.ClickListener & Serializable)  clickEvent -> {
            // The card opens only when an installation is selected; otherwise a notice asks the
            // user to choose one.
            if (getResourceInstallation() != null) {
                showResourceInstallationCard();
            } else {
                  Notification.show("Выберите установку ресурса");
              }
          });
        // The listener is attached to the fast-navigation field, so Enter triggers it only while
        // that field has focus.
        ShortcutListener shortcut = new ShortcutListener("navigation_short", ShortcutAction.KeyCode.ENTER, null) {
            @Override
            public void handleAction(Object sender, Object target) {
                String value = fastNavigation.getValue();
                // Blank or null input is ignored, with no not-found notice.
                if (value == null || value.trim().isEmpty()) return;
                ResourceInstallation searchInstallation = ResourceInstallation.convertFromString(value);
                performFastNavigation(searchInstallation);
            }
        };
        // addComponentAsFirst puts the field above everything the base board already placed in the
        // selector layout.
        selectorLayout.addComponentAsFirst(fastNavigation);
        fastNavigation.addShortcutListener(shortcut);
        selectorLayout.addComponent(performFastNavigation);
        selectorLayout.setComponentAlignment(performFastNavigation, Alignment.BOTTOM_CENTER);
        selectorLayout.addComponent(createResourceOperation);
        selectorLayout.setComponentAlignment(createResourceOperation, Alignment.BOTTOM_CENTER);
        selectorLayout.addComponent(showResourceInstallationCardButton);
        selectorLayout.setComponentAlignment(showResourceInstallationCardButton, Alignment.BOTTOM_CENTER);
        GoBackButton goBackButton = new GoBackButton();
        selectorLayout.addComponent(goBackButton);
        selectorLayout.setComponentAlignment(goBackButton, Alignment.BOTTOM_CENTER);
        selectorLayout.setSpacing(true);
        // Runs after all additions, so each selector item, including the base board's, is
        // stretched to full width.
        for (int i = 0; i < selectorLayout.getComponentCount(); i++) {
            selectorLayout.getComponent(i).setWidth("100%");
        }
    }

    /**
     * A null result from the parser leads to the not-found notice. A found installation is
     * selected on the board first, so createOperation can read it back through
     * getResourceInstallation.
     */
    private void performFastNavigation(ResourceInstallation searchInstallation) {
        if (searchInstallation != null) {
            selectResourceInstallation(searchInstallation);
            createOperation();
        } else {
            showNoResourceInstallationFoundMessage();
        }
    }

    /**
     * The description gives the expected input format, r_i_ followed by the installation id. A
     * delay of -1 keeps the notification open until the user clicks it.
     */
    public static void showNoResourceInstallationFoundMessage() {
        Notification notification = new Notification("Не найдена установка ресурса");
        notification.setDescription("Проверьте ввод. Формат r_i_*, где * - id установки ресурса");
        notification.setHtmlContentAllowed(true);
        notification.setDelayMsec(-1);
        notification.setHtmlContentAllowed(true);
        notification.show(Page.getCurrent());
    }

    /**
     * Each call builds a new view instance, and setResourceInstallation runs before navigateTo
     * because that view builds its content on attach. Re-registering under the same fixed name
     * replaces the previous instance, so the target shows the installation selected at click time.
     * With no selection, only a notice is shown.
     */
    private void createOperation() {
        if (getResourceInstallation() != null) {
            ResourceOperationMobileView resourceOperationMobileView = new ResourceOperationMobileView();
            resourceOperationMobileView.setResourceInstallation(getResourceInstallation());
            String viewName = "ResourceOperationMobileView" + "data";
            getUI().getNavigator().addView(viewName, resourceOperationMobileView);
            getUI().getNavigator().navigateTo(viewName);
        } else {
            Notification.show("Выберите установку ресурса");
        }
    }

    @Override
    public void attach() {
        super.attach();
    }
}
