/*
 * Tracks Vaadin sessions. The init listener adds each new session to a shared static list read by
 * broadcasts, stores the client IP, saves a session-information record with the current count, and
 * sets the Russian locale. The destroy listener removes the session, lowers the counter and stamps
 * an end date on the stored record. Both listeners depend on the session attributes "ip_address"
 * and "id_sessionInfo", so init must have run for a session before its destroy event.
 */
package ru.selreria.odgassist.v3.session_utils;

import com.vaadin.server.ServiceException;
import com.vaadin.server.SessionDestroyEvent;
import com.vaadin.server.SessionDestroyListener;
import com.vaadin.server.SessionInitEvent;
import com.vaadin.server.SessionInitListener;
import com.vaadin.server.VaadinSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.VaadinSessionInformation;
import ru.selreria.odgassist.service.DefaultService;

public class VaadinSessionListener {

    private static final Logger sessionLogger = LoggerFactory.getLogger(VaadinSessionListener.class);
    /**
     * volatile lets getActiveSessions see the latest value; changes go through synchronized
     * methods because ++ and -- are not atomic.
     */
    private static volatile int activeSessions = 0;

    public static class VaadinSessionInitListener implements SessionInitListener {

        public static List<VaadinSession> vaadinSessionList = new ArrayList<>();

        @Override
        public void sessionInit(SessionInitEvent event) throws ServiceException {
            vaadinSessionList.add(event.getSession());
            String ip = event.getRequest().getRemoteAddr();
            sessionLogger.info("New session from host ip " + ip);
            event.getSession().setAttribute("ip_address", ip);
            incSessionCounter();
            sessionLogger.info("Current count is: {} ", activeSessions);

            event.getSession().setLocale(new Locale("ru", "RU"));

            VaadinSessionInformation sessionInformation = new VaadinSessionInformation(new Date(), ip);
            // The saved record holds the count after this session's own increment.
            sessionInformation.setCurrentCount(activeSessions);
            DefaultService.getViewService().save(sessionInformation);

            // The id is read after save and kept on the session so the destroy listener can load
            // and update the same record.
            event.getSession().setAttribute("id_sessionInfo", sessionInformation.getId());
            sessionLogger.debug("session start and save to db {}", sessionInformation.getId());


        }
    }


    public static class VaadinSessionDestroyListener implements SessionDestroyListener {
        public void sessionDestroy(SessionDestroyEvent event) {
            // Removal from the list happens before the null check. Only sessions whose underlying
            // wrapped session still exists lower the counter and update the database.
            VaadinSessionInitListener.vaadinSessionList.remove(event.getSession());
            if (event.getSession() != null  && event.getSession().getSession() != null) {
                sessionLogger.info("End session from host ip " + event.getSession().getAttribute("ip_address"));
                decSessionCounter();

                VaadinSessionInformation sessionInformation = DefaultService.getViewService().findSessionsById((Long) event.getSession().getAttribute("id_sessionInfo"));
                sessionInformation.setEndDate(new Date());
                DefaultService.getViewService().save(sessionInformation);
                sessionLogger.debug("session end and save to db {}", sessionInformation.getId());
            }
        }

    }


    public static Integer getActiveSessions() {
        return activeSessions;
    }


    private static synchronized void decSessionCounter() {
        // The counter never drops below zero, e.g. a destroy event with no matching increment
        // leaves it at 0.
        if (activeSessions > 0) {
            activeSessions--;
        }
    }

    private static synchronized void incSessionCounter() {
        activeSessions++;
    }
}
