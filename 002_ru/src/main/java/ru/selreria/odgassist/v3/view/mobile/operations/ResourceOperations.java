/*
 * Mobile MainResourceBoard variant that, on each entry, hides tabs 0 through 2 and puts a go-home
 * button at the start of the selector layout.
 */
package ru.selreria.odgassist.v3.view.mobile.operations;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.v3.view.mobile.components.GoBackButton;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

@SpringView(name = ResourceOperations.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourceOperations extends MainResourceBoard {

    public static final String NAME = "resourceOperations";

    public ResourceOperations(ApplicationContext applicationContext) {
        super(applicationContext);
        setMobileView(true);
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // The base enter runs first, so the tab hiding below is applied after whatever it sets up.
        super.enter(event);

        resourceTabSheet.getTab(0).setVisible(false);
        resourceTabSheet.getTab(1).setVisible(false);
        resourceTabSheet.getTab(2).setVisible(false);
        // Checking the first component keeps repeated entries from stacking extra go-home buttons;
        // an empty layout also gets one.
        if (selectorLayout.getComponentCount() == 0 || !(selectorLayout.getComponent(0) instanceof GoBackButton)) {
            selectorLayout.addComponentAsFirst(new GoBackButton());
        }
    }
}
