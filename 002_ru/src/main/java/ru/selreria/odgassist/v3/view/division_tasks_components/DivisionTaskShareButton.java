/*
 * Builds an external link to one division task and shows it in a modal window with a copy button.
 * The link's host comes from the Spring environment property, with one trailing slash or backslash
 * trimmed, or a fixed local address on any failure. JSClipboard ties the copy button to the text
 * field and reports success or error as a notification.
 */
package ru.selreria.odgassist.v3.view.division_tasks_components;

import com.vaadin.jsclipboard.JSClipboard;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.springframework.boot.context.embedded.AnnotationConfigEmbeddedWebApplicationContext;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.process.DivisionTask;

/**
 * Класс для вывода кнопки поделиться ссылкой
 */
public class DivisionTaskShareButton extends Button {

    private final DivisionTask divisionTask;
    private final ApplicationContext applicationContext;

    /**
     * Only sets the icon, caption and tooltip; the share window opens only when showWindow is
     * called.
     */
    public DivisionTaskShareButton(ApplicationContext applicationContext, DivisionTask divisionTask) {
        setIcon(VaadinIcons.SHARE);
        setCaption("SHARE");
        setDescription("Поделиться ссылкой на задачу");
        this.applicationContext = applicationContext;
        this.divisionTask = divisionTask;
    }

    public void showWindow() {
        TextField textField = new TextField();
        textField.setSizeFull();
        String server;
        // A failed cast, a missing property (null) or an empty value (charAt(-1)) all throw and
        // end in the fallback below.
        try {
            server = ((AnnotationConfigEmbeddedWebApplicationContext) applicationContext).getEnvironment().getProperty("ru.selreria.odgassist.v3.domain");
            // Trims only one character, so "host/" becomes "host" but "host//" becomes "host/".
            if (server.charAt(server.length() - 1) == '/' || server.charAt(server.length() - 1) == '\\') {
                server = server.substring(0, server.length() - 1);
            }
        } catch (Exception ex) {
            server = "localhost:8284";
        }
        // With server "host" and task id 42 this gives "host/#!external_process_open/42".
        String forCopy = String.format("%s/#!external_process_open/%d", server, divisionTask.getId());

        textField.setValue(forCopy);

        JSClipboard clipboard = new JSClipboard();

        textField.setId("tocopie-textfield");

        Button copyButton = new Button("Копировать");

        copyButton.setId("copy_link");

        copyButton.setSizeFull();

        clipboard.apply(copyButton, textField);

        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the Vaadin session.
        clipboard.addSuccessListener((JSClipboard.SuccessListener & Serializable) () -> Notification.show("Скопировано в буфер обмена"));

        clipboard.addErrorListener((JSClipboard.ErrorListener & Serializable) () -> Notification.show("Ошибка при копирование в буфер обмена", Notification.Type.ERROR_MESSAGE));


        Window window = new Window("Ссылка для копирования");
        window.setModal(true);
        window.setWidth("40%");
        window.setResizable(false);

        VerticalLayout horizontalLayout = new VerticalLayout();
        horizontalLayout.addComponent(textField);
        horizontalLayout.addComponent(copyButton);

        window.setContent(horizontalLayout);

        // Needs a current UI, so it must run within a Vaadin request or UI access.
        UI.getCurrent().addWindow(window);
    }
}
