/*
 * A window whose close can require confirmation: with requiredClose set, close() only opens a
 * ConfirmWindow, and the actual close runs from that window's OK listener. An optional extra
 * layout is passed into the confirmation.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

/**
 * Окно, от которого требуется подтверждение о закрытии
 */
public class RequiredCloseWindow extends Window {
    // требует ли подтверждения
    private boolean requiredClose = false;

    private VerticalLayout additionalLayout;

    public RequiredCloseWindow(String caption) {
        super(caption);
    }

    @Override
    public void close() {
        // Without the flag, the window closes directly.
        if (requiredClose) {
            ConfirmWindow confirmWindow;
            // The confirmation includes additionalLayout only if one was set before close() is
            // called.
            if (additionalLayout == null) {
                confirmWindow = new ConfirmWindow("Вы уверены?", (Button.ClickListener & Serializable) ok -> {
                    super.close();
                });
            } else {
                confirmWindow = new ConfirmWindow("Вы уверены?", additionalLayout, (Button.ClickListener & Serializable) ok -> {
                    super.close();
                });
            }
            UI.getCurrent().addWindow(confirmWindow);
        } else {
            super.close();
        }
    }

    public boolean isRequiredClose() {
        return requiredClose;
    }

    public void setRequiredClose(boolean requiredClose) {
        this.requiredClose = requiredClose;
    }

    public void setAdditionalLayout(VerticalLayout additionalLayout) {
        this.additionalLayout = additionalLayout;
    }

}
