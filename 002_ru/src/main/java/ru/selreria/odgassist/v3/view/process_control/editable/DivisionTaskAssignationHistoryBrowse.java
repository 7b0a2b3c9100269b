/*
 * Shows a read-only grid of the assignation history of one division task. Each attach hides the
 * buttons, loads the history entries for the task, sets up columns for the date and the assigned
 * users with translated headers, and then sets the split position to 100 percent. The editor
 * window is a no-op, so rows cannot be edited.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.server.Sizeable;

import java.util.HashMap;
import java.util.List;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class DivisionTaskAssignationHistoryBrowse  extends BaseBrowse implements BaseBrowseInterface {

    private final DivisionTask divisionTask;

    public DivisionTaskAssignationHistoryBrowse(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    @Override
    public void prepareGrid() {
        this.setGridId("divisionTaskAssignationHistoryBrowseGrid");
        List<DivisionTaskAssignationHistory> divisionTaskAssignationHistoryList = DefaultService.getProcessManagementService().findAssignationHistoryForDivision(divisionTask);
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("date", I18nSupport.i18n_str("date"));
        columnAndTranslation.put("assignedUsersString", I18nSupport.i18n_str("users.list"));
        setUpGrid(DivisionTaskAssignationHistory.class, divisionTaskAssignationHistoryList, columnAndTranslation);
    }

    @Override
    public void showEditorWindow(Object bean) {
        // Nothing opens, so selecting a row does not start any editing.
        return;
    }

    @Override
    public void attach() {
        // The buttons are hidden before the base attach runs.
        this.setButtonsLayoutVisible(false);
        super.attach();
        // The history is queried again on every attach, so reopening the view shows current
        // entries.
        prepareGrid();
        setSplitPosition(100f, Sizeable.Unit.PERCENTAGE);
    }

    @Override
    public void detach() {
        super.detach();
    }
}
