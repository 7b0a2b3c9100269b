/*
 * A Vaadin navigator view, registered under the name "about", that shows the application's version
 * string as a label.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

/**
 * Содержание вкладки информания о приложении в браузере
 */
@SpringComponent
@UIScope
@SpringView(name = AboutView.NAME)
public class AboutView extends VerticalLayout implements View {
    /**
     * Navigator name used to reach this view.
     */
    public static final String NAME = "about";
    /**
     * TODO Вынести в конфигурационный файл
     */
    public static final String CURRENT_VERSION_NAME = "2024.09";

    public AboutView() {
        addComponent(new Label(CURRENT_VERSION_NAME));
    }

    /**
     * Does nothing on navigation; the label is added once in the constructor.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
