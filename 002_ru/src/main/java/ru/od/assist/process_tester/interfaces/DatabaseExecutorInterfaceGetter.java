/*
 * Returns a data-source executor for the given division task.
 */
package ru.od.assist.process_tester.interfaces;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;

public interface DatabaseExecutorInterfaceGetter {

    DataSourceExecutorInterface getInterface(DivisionTask divisionTask);
}
