/*
 * Defines what a view exposes: binding to a process instance, setup, click handling, list and map
 * preparation, and starting the calculation.
 */
package ru.selreria.decision_core.controllers;

import ru.selreria.odgassist.model.process.ProcessInstance;

public interface ViewController {

    public void setProcessInstance(ProcessInstance piGuid);
    public void initView();
    public void clickEvent();
    public void proceedCalculation();
    public void prepareList();
    public void prepareMap();
}
