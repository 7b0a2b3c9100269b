/*
 * Admin form that sends one notification with a header, a message and a type to all users. The
 * send button checks the three validators, then opens a modal confirmation window. Only the
 * confirm action in that window hands the values to the shutdown controller singleton.
 */
package ru.selreria.odgassist.v3.view.administrator.broadcast;

import com.vaadin.data.validator.NullValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.servlets_and_controllers.broadcast.ShutDownController;

public class BroadCastView extends VerticalLayout{

    private final TextField header = new TextField("Заголовок");
    private final TextField message = new TextField("Сообщение");
    private final ComboBox type = new ComboBox("Тип уведомления");
    private final Button send = new Button("Отправить уведомление всем пользователям");

    public BroadCastView() {
        setSpacing(true);
        setMargin(true);
        setWidth("100%");

        // Header and message must be 1 to 255 characters; the false flag rejects a null value.
        header.addValidator(new StringLengthValidator("от 1 до 255 символов", 1, 255, false));
        message.addValidator(new StringLengthValidator("от 1 до 255 символов", 1, 255, false));
        // The false flag makes the validator reject null, so a type must be chosen.
        type.addValidator(new NullValidator("Выберите тип", false));

        type.addItems(Notification.Type.values());
        // A default type is set so the type check passes unless the user clears it.
        type.setValue(Notification.Type.WARNING_MESSAGE);

        send.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // If any field is invalid, no window opens and nothing is sent.
            if (header.isValid() && message.isValid() && type.isValid()) {
                // The field values are read when the confirm button is clicked, not when send was
                // clicked, so edits made while the window is open are what get sent.
                ConfirmWindow confirmWindow = new ConfirmWindow("Вы уверены?", (Button.ClickListener & Serializable) clickEvent1 ->
                        ShutDownController.getInstance().sentNotificationForAllUsers(
                                header.getValue(),
                                message.getValue(),
                                (Notification.Type) type.getValue()
                        )
                );
                confirmWindow.center();
                confirmWindow.setModal(true);
                getUI().addWindow(confirmWindow);
            }
        });

        header.setId("header");
        message.setId("message");
        type.setId("type");
        send.setId("send");

        header.setWidth("100%");
        message.setWidth("100%");
        type.setWidth("100%");
        send.setWidth("100%");

        addComponent(header);
        addComponent(message);
        addComponent(type);
        addComponent(send);
    }
}
