/*
 * Spring-managed, UI-scoped navigator view named "heartbeat" whose only effect is to refresh the
 * session activity time. Navigating to it calls the injected controller's updateTime, and the
 * panel itself shows nothing.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Panel;

import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.v3.servlets_and_controllers.SessionTimeController;

/**
 * Служебное представление: при переходе на него обновляется время активности сессии
 * */

@SpringComponent
@UIScope
@SpringView(name = "heartbeat")
public class HeartBeatUI extends Panel implements View {

    /**
     * Constructor-injected; its updateTime call is the single action of this view.
     */
    private final SessionTimeController sessionTimeController;

    @Autowired
    public HeartBeatUI(SessionTimeController sessionTimeController) {
        this.sessionTimeController = sessionTimeController;
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent event) {
        sessionTimeController.updateTime();
    }
}
