/*
 * Handles Spring Security's interactive login success events by reading the authenticated user's
 * name from the current security context.
 */
package ru.od.security;

import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.InteractiveAuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class LoginListener implements ApplicationListener<InteractiveAuthenticationSuccessEvent> {

    @Override
    public void onApplicationEvent(InteractiveAuthenticationSuccessEvent event) {
        // The authentication is read from the thread's security context rather than from the event
        // object.
        final Authentication loggedInUser = SecurityContextHolder.getContext().getAuthentication();
        loggedInUser.getName();
    }
}
