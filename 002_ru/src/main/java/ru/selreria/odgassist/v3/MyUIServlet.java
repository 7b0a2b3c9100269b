/*
 * Registers the Vaadin Spring servlet for every URL and configures each new session. init first
 * lets the parent build the Vaadin service, then adds the session lifecycle listeners. It also
 * adds a per-session hook that installs custom system messages and an empty bootstrap listener.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.BootstrapFragmentResponse;
import com.vaadin.server.BootstrapListener;
import com.vaadin.server.BootstrapPageResponse;
import com.vaadin.server.CustomizedSystemMessages;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.SystemMessagesProvider;
import com.vaadin.spring.server.SpringVaadinServlet;

import java.io.Serializable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;

import org.springframework.beans.factory.annotation.Value;

import ru.selreria.odgassist.v3.session_utils.VaadinSessionListener;

@WebServlet(
        urlPatterns = "/*",
        name = "MyUIServlet",
        asyncSupported = true)
@VaadinServletConfiguration(ui = MainUIController.class,
        productionMode = true,
        closeIdleSessions = true)
public class MyUIServlet extends SpringVaadinServlet {

    /**
     * Address the client is sent to after a communication error, filled from the domain property.
     */
    @Value("${ru.selreria.odgassist.v3.domain}")
    private String http;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        // Must run first, because the getService() calls below use the service the parent creates
        // here.
        super.init(servletConfig);
        getService().addSessionInitListener(new VaadinSessionListener.VaadinSessionInitListener());
        getService().addSessionDestroyListener(new VaadinSessionListener.VaadinSessionDestroyListener());
        // The intersection casts make the lambdas Serializable, so Vaadin can serialize the
        // sessions that hold them.
        getService().addSessionInitListener((SessionInitListener & Serializable) sessionInitEvent -> {
            // Set on the shared service each time a session starts, replacing the previous
            // provider with an identical one.
            sessionInitEvent.getService().setSystemMessagesProvider((SystemMessagesProvider & Serializable) systemMessagesInfo -> {
                CustomizedSystemMessages messages = new CustomizedSystemMessages();
                messages.setCommunicationErrorCaption("Сервер отключен?");
                messages.setCommunicationErrorMessage("Сервер не отвечает, попробуйте позже");
                messages.setCommunicationErrorNotificationEnabled(true);
                messages.setCommunicationErrorURL(http);
                messages.setSessionExpiredCaption("Долгое время бездействия?");
                messages.setSessionExpiredMessage("Сессия истекла, нажмите для обновления");
                // An expired session sends the user to /logout when they click the notice.
                messages.setSessionExpiredURL("/logout");
                messages.setSessionExpiredNotificationEnabled(true);
                return messages;
            });
            // Both hooks are empty, so bootstrap pages are served unchanged.
            sessionInitEvent.getSession().addBootstrapListener(new BootstrapListener() {
                @Override
                public void modifyBootstrapFragment(BootstrapFragmentResponse response) {
                }

                @Override
                public void modifyBootstrapPage(BootstrapPageResponse response) {
                }
            });
        });
    }
}
