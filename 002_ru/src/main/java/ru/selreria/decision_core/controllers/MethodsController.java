/*
 * Contract for a named decision method that computes its results in calculate.
 */
package ru.selreria.decision_core.controllers;

public interface MethodsController {

    public String getName();

    public void calculate();

}
