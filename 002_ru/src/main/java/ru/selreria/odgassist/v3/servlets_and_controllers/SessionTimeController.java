/*
 * Tracks user inactivity for one Vaadin UI, since the bean is UI-scoped. updateTime records each
 * user action. isTimeToNotification reports once per idle period that the warning threshold has
 * passed, and isTimeToStopSession reports whether the session limit has passed. All checks return
 * false while inProgress is false. printControlMode pauses the checks until the next action, while
 * turnOff also makes updateTime ignore actions until turnOn is called.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

@UIScope
@SpringComponent
public class SessionTimeController implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(SessionTimeController.class);

    private AtomicLong lastAction;

    private AtomicBoolean notified;

    public SessionTimeController() {
        lastAction = new AtomicLong(System.currentTimeMillis());
        notified = new AtomicBoolean();
        logger.debug("Create new time controller");
    }

    @Value("${ru.selreria.odgassist.sessionTimeInSeconds}")
    private Long sessionTime = 600L; // секунды
    @Value("${ru.selreria.odgassist.notifyTimeInSeconds}")
    private Long timeToNotify = 300L; // секунды


    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    private final AtomicBoolean isIncluded = new AtomicBoolean(true);

    /**
     * When switched off, actions are ignored entirely. Otherwise each action restarts the idle
     * clock, re-arms the one-shot warning by clearing notified, and resumes checks paused by
     * printControlMode.
     */
    public void updateTime() {
        if (isIncluded.get()) {
            lastAction.set(System.currentTimeMillis());
            notified.set(false);
            inProgress.set(true);
        }
    }

    public boolean isTimeToNotification() {
        if (inProgress.get()) {
            // Integer division truncates to whole seconds. With timeToNotify = 300, an idle time
            // of 300.9 s becomes 300, which is not greater than 300, so the first true result
            // comes at 301 s.
            boolean timeToNotification = (System.currentTimeMillis() - lastAction.get()) / 1000 > timeToNotify;
            // getAndSet stores this check's result and returns the previous one, so true is
            // returned only on the first check past the threshold. Trace: idle 299 s gives false;
            // idle 301 s gives previous false, so it returns true; idle 310 s gives previous true,
            // so it returns false. This repeats until updateTime clears notified.
            if (notified.getAndSet(timeToNotification)) {
                return false;
            } else {
                return timeToNotification;
            }
        } else {
            return false;
        }
    }

    public boolean isTimeToStopSession() {
        if (inProgress.get()) {
            // This result is not latched and stays true on every check once the limit passes. It
            // uses the same whole-second truncation, so with a 600 s limit the first true comes at
            // 601 s.
            return (System.currentTimeMillis() - lastAction.get()) / 1000 > sessionTime;
        } else {
            return false;
        }
    }

    public Long getLastActionTime() {
        return lastAction.get();
    }

    public void setSessionTime(Long sessionTime) {
        this.sessionTime = sessionTime;
    }

    public void setTimeToNotify(Long timeToNotify) {
        this.timeToNotify = timeToNotify;
    }

    public void printControlMode() {
        inProgress.set(false);
    }

    /**
     * Unlike printControlMode, this also blocks updateTime, so only turnOn can resume tracking.
     */
    public void turnOff() {
        isIncluded.set(false);
        inProgress.set(false);
    }

    /**
     * lastAction is not reset here, so idle time still counts from the last action recorded before
     * turnOff and may already exceed the limits.
     */
    public void turnOn() {
        isIncluded.set(true);
        inProgress.set(true);
    }

    /**
     * Returns the live flag itself, so a caller that sets it changes this controller's state
     * directly.
     */
    public AtomicBoolean getInProgress() {
        return inProgress;
    }
}
