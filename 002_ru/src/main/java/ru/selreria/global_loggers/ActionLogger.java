package ru.selreria.global_loggers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Journal of user actions (logins, menu clicks, task state changes), kept apart from the technical logs
 * under its own logger name.
 */
public final class ActionLogger {

    /**
     * The logger name is a literal, so logging configuration can route this journal by that name.
     */
    public static final Logger logger = LoggerFactory.getLogger("ru.selreria.global_loggers.ActionLogger");

    private ActionLogger() {
    }
}
