/*
 * Shows the division tasks that the process management service reports as waiting for check for
 * the session's master user, with only task and process columns. Clicking a row stores it. The
 * edit button, relabelled for opening, then shows that task in a DivisionTaskView inside a modal
 * confirmation window. Closing the window rebuilds the grid from the service, so the list reflects
 * the state after the check.
 */
package ru.selreria.odgassist.v3.view.division_tasks_components;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

public class DivisionTaskCheckBrowse extends BaseBrowse implements BaseBrowseInterface {


    /**
     * Set only by grid clicks on a row and never cleared, so the edit button reopens the last
     * clicked task.
     */
    private DivisionTask selectedDivisionTask;

    public DivisionTaskCheckBrowse() {
    }

    @Override
    public void prepareGrid() {
        setGridId("divisionTaskCheckGrid");
        MasterUser masterUser = MainView.getMasterUser(getSession());
        List<DivisionTask> divisionTasks = DefaultService.getProcessManagementService()
                .findTaskWaitingForCheck(masterUser);

        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("division", "Задача");
        columnAndTranslation.put("process", "Процесс");

        setUpGrid(DivisionTask.class, divisionTasks, columnAndTranslation);
        /* фикс приколов с двойным заголовком */
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
        GridFilter gridFilter = new GridFilter(grid, getContainer());
        gridFilter.fillingGrid();
    }

    @Override
    public void attach() {
        super.attach();
        prepareGrid();
        setSplitPosition(100);
        this.setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.getItemId() != null) {
                selectedDivisionTask = (DivisionTask) event.getItemId();
            }
        });
        this.setUpEditButtonListener((Button.ClickListener & Serializable) event -> {
            if (selectedDivisionTask != null) {
                showEditorWindow(selectedDivisionTask);
            } else {
                Notification.show("Выберите запись из списка");
            }
        });
        addButton.setVisible(false);
        // Caption change only; the button still runs the edit listener set just above.
        editButton.setCaption("Открыть");
    }

    @Override
    public void showEditorWindow(Object divisionTask) {
        divisionTask = (DivisionTask) divisionTask;
        DivisionTaskView divisionTaskView = new DivisionTaskView();
        // The view receives the task together with the task's own process instance.
        divisionTaskView.setDivisionTask((DivisionTask) divisionTask, ((DivisionTask) divisionTask).getProcess());
        Window window = new Window(I18nSupport.i18n_str("подтверждение"), divisionTaskView);
        window.setModal(true);
        window.setWidth("80%");
        window.setHeight("350px");
        UI.getCurrent().addWindow(window);
        // Rebuilding on close re-queries the service, which picks up any change made in the view.
        window.addCloseListener((Window.CloseListener & Serializable) c -> prepareGrid());
    }

}
