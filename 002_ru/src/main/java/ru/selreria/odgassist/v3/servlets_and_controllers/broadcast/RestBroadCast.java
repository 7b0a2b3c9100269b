/*
 * Exposes an HTTP endpoint that hands the request's header, message, type and password to the
 * shared ShutDownController, together with the configured broadCastPassword, so the controller
 * decides whether every Vaadin session gets a notification.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.broadcast;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RestBroadCast {

    // Пароль от сервиса
    @Value("${broadCastPassword}")
    private String pass;

    /**
     * Omitted header and message both fall back to the same default text; omitted type and pw
     * become empty strings.
     */
    @RequestMapping("/notify")
    public void notify(@RequestParam(value = "header", defaultValue = "Это уведомление видят все пользователи") String header,
                       @RequestParam(value = "message", defaultValue = "Это уведомление видят все пользователи") String message,
                       @RequestParam(value = "type", defaultValue = "") String type,
                       @RequestParam(value = "pw", defaultValue = "") String password){
        ShutDownController.getInstance().sentNotificationForAllUsers(header, message, type, password, pass);

    }
}
