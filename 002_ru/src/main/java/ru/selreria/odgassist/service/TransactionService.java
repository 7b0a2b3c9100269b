package ru.selreria.odgassist.service;

import java.util.function.Consumer;

import org.springframework.transaction.TransactionStatus;

public interface TransactionService {

    /**
     * Runs the action inside one transaction: entities loaded by the services during the action
     * stay attached until it ends, and their changes are written when it commits.
     */
    void wrapWithTransaction(Consumer<TransactionStatus> action);

    /**
     * Attaches a detached entity to the current transaction (a new one when none runs), so its
     * lazy relations load and its changes are written on commit.
     */
    void attachObject(Object entity);
}
