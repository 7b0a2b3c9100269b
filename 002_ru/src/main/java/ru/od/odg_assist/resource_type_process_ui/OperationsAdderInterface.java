/*
 * Contract for showing a window that adds operations to a division task, reporting back through a
 * java.util Observer.
 */
package ru.od.odg_assist.resource_type_process_ui;

import java.util.Observer;

import ru.selreria.odgassist.model.process.DivisionTask;

public interface OperationsAdderInterface {

    void showWindow();

    void setDivisionTask(DivisionTask divisionTask);

    void setObserver(Observer observer);
}
