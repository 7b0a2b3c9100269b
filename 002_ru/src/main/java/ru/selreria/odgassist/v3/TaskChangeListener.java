/*
 * Callback for task changes. Implementors handle status changes and second-check requests on
 * division tasks, while the inventory-task change does nothing by default.
 */
package ru.selreria.odgassist.v3;

import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.process.DivisionTask;

//Интерфейс изменения статуса задачи

public interface TaskChangeListener {
    void change(DivisionTask task, String status);

    void needSecondCheck(DivisionTask task, String status);


    default void change(InventoryTask task) {
    }

}
