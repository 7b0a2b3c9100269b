/*
 * Shows a component supplied through static hooks as a navigator view inside a full-size panel.
 * When the view is entered, componentFunction builds the component from the injected Spring
 * context, the component becomes the panel's content and fills it, and componentProcessor, if set,
 * then receives it.
 */
package ru.belsanor;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Component;
import com.vaadin.ui.Panel;

import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

@SpringComponent
@SpringView (name = ComponentTester.name)
@UIScope
public class ComponentTester extends Panel implements View {

    private final ApplicationContext applicationContext;

    // Static, so shared by every instance; it must be assigned before navigation reaches this
    // view, because enter calls it without a null check.
    public static Function<ApplicationContext, Component> componentFunction;
    // Optional; whatever it returns is discarded.
    public static Function<Component, Object> componentProcessor;
    public static final String name = "component_executor_test";

    @Autowired
    public ComponentTester (ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
        Component component = componentFunction.apply(applicationContext);
        setSizeFull();
        setContent(component);
        component.setSizeFull();
        if (componentProcessor != null) {
            componentProcessor.apply(component);
        }
    }
}
