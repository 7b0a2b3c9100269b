/*
 * Registers a UI-scoped navigator view named by NAME that shows a single label and does nothing
 * when entered.
 */
package ru.selreria.odgassist.v3.support;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

@SpringComponent
@UIScope
@SpringView(name = ForgetPasswordView.NAME)
public class ForgetPasswordView extends VerticalLayout
        implements View {

    public static final String NAME = "ForgetPasswordView";

    public ForgetPasswordView() {
        addComponent(new Label("Hello world"));
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
