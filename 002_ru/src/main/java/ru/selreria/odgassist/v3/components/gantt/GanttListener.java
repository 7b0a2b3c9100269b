/*
 * Callbacks run when a Gantt step is modified, deleted or moved between rows.
 */
package ru.selreria.odgassist.v3.components.gantt;

import org.tltv.gantt.client.shared.Step;

public interface GanttListener {

	void stepModified(final Step step);

	void stepDeleted(Step step);

	void stepMoved(Step step, int oldRowOffset, int newRowOffset);

}
