/*
 * Navigator view that hosts a full-size MainResourceBoard in mobile mode. The board is built from
 * the application context obtained through DefaultService.
 */
package ru.selreria.odgassist.v3.view.mobile;

import com.vaadin.annotations.Theme;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.VerticalLayout;

import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.view.resource_view.MainResourceBoard;

/**
 * Every entry builds a new mobile-mode board in place of the previous one.
 */
@SpringView(name = ResourceBoardView.NAME)
@UIScope
@SpringComponent
@Theme("mytheme")
public class ResourceBoardView extends VerticalLayout implements View {

    public static final String NAME = "ResourceBoardView";

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        // Clearing first keeps exactly one board in this layout after repeated navigation to the
        // view.
        removeAllComponents();
        MainResourceBoard mainResourceBoard = new MainResourceBoard(true, DefaultService.getApplicationContext());
        mainResourceBoard.setMobileView(true);
        // setSizeFull lets the board fill the whole area of this view.
        mainResourceBoard.setSizeFull();
        addComponent(mainResourceBoard);
    }
}
