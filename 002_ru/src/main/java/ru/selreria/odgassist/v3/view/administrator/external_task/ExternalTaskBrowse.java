/*
 * Lists the available external tasks in a grid, currently a single conversion task, showing one
 * column "name" with a Russian caption. Clicking a row stores that task and shows an
 * ExternalTaskLauncher for it as the second component, replacing any launcher shown before. The
 * grid and its click listener are set up when the view is attached.
 */
package ru.selreria.odgassist.v3.view.administrator.external_task;

import com.vaadin.event.ItemClickEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.od.bpmn.task.ConvertDocXToHtml;
import ru.od.bpmn.task.OdgExternalTask;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class ExternalTaskBrowse extends BaseBrowse implements BaseBrowseInterface {

    /**
     * Last task clicked in the grid; only the selection listener sets it, and it is passed
     * straight to the launcher that listener creates.
     */
    private OdgExternalTask selectedExternalTask;

    public ExternalTaskBrowse() {
    }

    @Override
    public void prepareGrid() {
        final List<OdgExternalTask> externalTasks = new ArrayList<>();
        externalTasks.add(new ConvertDocXToHtml());
        final HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("name", "Название");
        setUpGrid(OdgExternalTask.class, externalTasks, columnAndTranslation);
        setUpGridSelectionListener(
                (ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
                    // A click that yields no item id is ignored, so the launcher already on screen
                    // stays in place.
                    if (selectionEvent.getItemId() != null) {
                        selectedExternalTask = (OdgExternalTask) selectionEvent.getItemId();
                        // The previous launcher is removed before a new one is set, so picking
                        // another task replaces it; on the first click there is nothing to remove.
                        if (getSecondComponent() != null) {
                            removeComponent(getSecondComponent());
                        }
                        setSecondComponent(
                                new ExternalTaskLauncher(selectedExternalTask)
                        );
                    }
                }
        );
    }

    @Override
    public void showEditorWindow(Object item) {
    }

    @Override
    public void attach() {
        super.attach();
        // The grid is prepared after the base class has finished attaching, and again on every
        // later attach.
        prepareGrid();
    }

    @Override
    public void detach() {
        super.detach();
    }
}
