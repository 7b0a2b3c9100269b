/*
 * Contract for starting an addition window for given division resource installations, reporting
 * back through a java.util Observer.
 */
package ru.od.odg_assist.resource_type_process_ui;

import java.util.Observer;

import ru.selreria.odgassist.model.process.DivisionResourceInstallations;

public interface ResourceTypeProcessUIStartAdditionInterface {

    void startAdditionWindow(DivisionResourceInstallations divisionResourceInstallations);

    void setObserver(Observer observer);

}
