/*
 * Builds a modal confirmation dialog showing a message, an extra layout and Yes/No buttons, plus a
 * Cancel button in the five-argument form. Every shorter constructor delegates to the
 * four-argument one, supplying an empty VerticalLayout or a null no-listener. Each button has the
 * caller's listener registered first and then a listener that closes the window.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import static com.vaadin.event.ShortcutAction.KeyCode.ENTER;
import static com.vaadin.event.ShortcutAction.KeyCode.ESCAPE;

public class ConfirmWindow extends Window {

    private final HorizontalLayout horizontalLayout;
    private final Button yes = new Button("Да");
    private final Button no = new Button("Нет");

    public ConfirmWindow(String messageToConfirm, Button.ClickListener confirmClick) {
        this(messageToConfirm, new VerticalLayout(), confirmClick, null);
    }

    public ConfirmWindow(String messageToConfirm, Button.ClickListener confirmClick, Button.ClickListener noClick) {
        this(messageToConfirm, new VerticalLayout(), confirmClick, noClick);
    }

    public ConfirmWindow(String messageToConfirm, VerticalLayout verticalLayout, Button.ClickListener confirmClick) {
        this(messageToConfirm, verticalLayout, confirmClick, null);
    }

    public ConfirmWindow(String messageToConfirm, VerticalLayout verticalLayout, Button.ClickListener confirmClick, Button.ClickListener noClick, Button.ClickListener cancelClick) {
        // Cancel is added after the four-argument constructor has built the layout, so it sits to
        // the right of Yes and No.
        this(messageToConfirm, verticalLayout, confirmClick, noClick);
        Button cancel = new Button("Отмена");
        horizontalLayout.addComponent(cancel);
        cancel.addClickListener(cancelClick);
        cancel.setId("confirm_dialog_cancel_id");
        // The intersection cast makes the lambda Serializable, as listeners attached to Vaadin
        // components must be for the session to serialize.
        cancel.addClickListener((Button.ClickListener & Serializable) clickEvent -> close());
    }

    public ConfirmWindow(String messageToConfirm, VerticalLayout additionalLayout, Button.ClickListener confirmClick, Button.ClickListener noClick) {
        super("Требуется подтверждение");
        yes.setStyleName("primary");
        // Enter triggers Yes and Escape triggers No, so keyboard answers run the same listeners as
        // clicks.
        yes.setClickShortcut(ENTER);
        horizontalLayout = new HorizontalLayout(yes, no);
        horizontalLayout.setSpacing(true);
        VerticalLayout dublicateConfirm = new VerticalLayout(new Label(messageToConfirm), additionalLayout, horizontalLayout);
        dublicateConfirm.setSpacing(true);
        dublicateConfirm.setMargin(true);
        this.setContent(new Panel(dublicateConfirm));
        this.setModal(true);
        // With a null noClick, No only closes the window.
        if (noClick != null) {
            no.addClickListener(noClick);
        }
        no.addClickListener((Button.ClickListener & Serializable) clickEvent -> close());

        yes.setClickShortcut(ENTER);
        yes.addClickListener(confirmClick);
        yes.addClickListener((Button.ClickListener & Serializable) clickEvent -> close());

        yes.setId("confirm_dialog_yes_id");
        no.setId("reject_dialog_no_id");
        no.setClickShortcut(ESCAPE);
    }

    /**
     * Hiding No leaves a Yes-only dialog.
     */
    public void setNoButtonVisible(boolean visible) {
        no.setVisible(visible);
    }
}
