/*
 * Two GET endpoints switch the injected SslSender off and on. Each makes a single call on the
 * sender and returns an empty response body.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.service.SslSender;

@RestController
public class StopMailingServlet {

    private final SslSender sslSender;

    @Autowired
    public StopMailingServlet(SslSender sslSender) {
        this.sslSender = sslSender;
    }

    @RequestMapping(value = "stop_mailing", method = RequestMethod.GET)
    public void stopMailing() {
        sslSender.disable();
    }

    /**
     * This is the counterpart of stop_mailing, and like it can be triggered by a plain GET link.
     */
    @RequestMapping(value = "start_mailing", method = RequestMethod.GET)
    public void startMailing1() {
        sslSender.enable();
    }
}
