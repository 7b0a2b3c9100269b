/*
 * Wraps a given component in a modal, centered, closable window and adds that window to the
 * current UI while it is being constructed. The component sits in a margined vertical layout
 * inside a full-size panel, so it scrolls when taller than the window. getWindow lets callers
 * close it, for example by passing it to an editor's setWindow.
 */
package ru.od.deviation_control.services.editors;

import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowForEditors {
    public final org.slf4j.Logger logger = LoggerFactory.getLogger(this.getClass());
    private final Window window = new Window("Окно");

    private Component componentForWindow;

    public WindowForEditors(Component componentForWindow) {
        this.componentForWindow = componentForWindow;
        setWindowSettings(window);
        // Settings are applied first because this step ends by adding the window to the UI, which
        // needs a current UI on the calling thread.
        setFormLayout(window, componentForWindow);
    }

    private void setFormLayout(Window window, Component componentForWindow) {
        VerticalLayout verticalLayout = new VerticalLayout(componentForWindow);
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        verticalLayout.setWidth("100%");
        Panel panel = new Panel(verticalLayout);
        panel.setSizeFull();
        window.setContent(panel);
        window.setWidth("80%");
        window.setHeight("90%");
        UI.getCurrent().addWindow(window);
    }

    private void setWindowSettings(Window window) {
        window.setModal(true);
        window.center();
        window.setClosable(true);
    }

    public Window getWindow() {

        return window;
    }
}
