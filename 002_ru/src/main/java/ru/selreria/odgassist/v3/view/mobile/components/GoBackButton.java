/*
 * Button with a home icon and a fixed element id that, when clicked, sends the current UI's
 * navigator to the mobileView view.
 */
package ru.selreria.odgassist.v3.view.mobile.components;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;

import java.io.Serializable;

import org.vaadin.teemu.VaadinIcons;

public class GoBackButton extends Button {
    public GoBackButton() {
        super();
        this.setIcon(VaadinIcons.HOME);
        this.setCaption("В главное меню");
        this.setId("goBackMobile");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the Vaadin session.
        this.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            UI.getCurrent().getNavigator().navigateTo("mobileView");
        });
    }
}
