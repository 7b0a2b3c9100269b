package ru.selreria.odgassist.v3.components.points_editor_view;

import java.util.ArrayList;
import java.util.Date;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResultsManagementService;

/**
 * Stores parameter values in the database and links them to the division task (and its process).
 * Without a task, or with a task that is not stored yet, the values are stored unlinked.
 */
public class DatabaseExecutorInterface implements DataSourceExecutorInterface {

    private final DivisionTask divisionTask;

    /**
     * divisionTask may be null; values are then stored with no task and no process.
     */
    public DatabaseExecutorInterface(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    @Override
    public void save(DesktopSweepPointV2 desktopSweepPointV2) {
        ResultsManagementService resultsManagementService = DefaultService.getResultManagementService();
        // A value with no date gets the time of its first save; a date already set is kept.
        if (desktopSweepPointV2.getFixDate() == null) {
            desktopSweepPointV2.setFixDate(new Date());
        }
        // Only a task with a non-zero id gives a process to link; the process of an unsaved task
        // is left off.
        ProcessInstance process = hasStoredTask() ? divisionTask.getProcess() : null;
        // A process already set on the value is never replaced.
        if (desktopSweepPointV2.getProcess() == null && process != null) {
            desktopSweepPointV2.setProcess(process);
        }
        resultsManagementService.saveResult(desktopSweepPointV2);

        if (hasStoredTask()) {
            int index = divisionTask.getTaskResults().indexOf(desktopSweepPointV2);
            if (index >= 0) {
                // An edited result is a fresh copy: the task lists it in place of the old one, as the specification check reads it.
                divisionTask.getTaskResults().set(index, desktopSweepPointV2);
            } else {
                // A new result is added and the task stored, so the link to the task is saved as
                // well.
                divisionTask.getTaskResults().add(desktopSweepPointV2);
                resultsManagementService.save(divisionTask);
                // A plain list, so the next save of this detached task does not insert the stored rows again.
                divisionTask.setTaskResults(new ArrayList<>(divisionTask.getTaskResults()));
            }
            // The value is added to the process points only once; a value already listed causes no
            // update.
            if (process != null && !process.getPoints().contains(desktopSweepPointV2)) {
                process.getPoints().add(desktopSweepPointV2);
                DefaultService.getProcessManagementService().update(process);
                // Same reason as for the task results: the stored list is swapped for a plain copy
                // after the update.
                process.setPoints(new ArrayList<>(process.getPoints()));
            }
        }
    }

    @Override
    public void edit(DesktopSweepPointV2 desktopSweepPointV2, String reason, MasterUser masterUser) {
        ResultsManagementService resultsManagementService = DefaultService.getResultManagementService();
        // The copy is made before anything is changed, so the history keeps the value as it was.
        DesktopSweepPointV2 previousState = new DesktopSweepPointV2(desktopSweepPointV2);
        // The old state stands in the history only, as entered: it is no result of the process.
        previousState.setProcess(null);
        // The history entry keeps the date of the original value, not the time of the edit.
        previousState.setFixDate(desktopSweepPointV2.getFixDate());
        // Saved before it is added to the history, so the history refers to a stored row.
        resultsManagementService.saveResult(previousState);
        desktopSweepPointV2.getCorrectionsHistory().add(previousState);
        desktopSweepPointV2.setEditReason(reason);
        // Without a user the previous maker stays on the value.
        if (masterUser != null) {
            desktopSweepPointV2.setMaker(masterUser.getAccessedUser());
        }
        resultsManagementService.updateResult(desktopSweepPointV2);
    }

    @Override
    public void remove(DesktopSweepPointV2 desktopSweepPointV2, String reason, MasterUser masterUser) {
        // Null is ignored: nothing is unlinked or stored.
        if (desktopSweepPointV2 == null) {
            return;
        }
        // Unlinking applies only to a stored task; the value is updated in any case.
        if (hasStoredTask()) {
            // The task is saved only if the value was among its results.
            if (divisionTask.getTaskResults().remove(desktopSweepPointV2)) {
                DefaultService.getResultManagementService().save(divisionTask);
            }
            ProcessInstance process = divisionTask.getProcess();
            if (process != null && process.getPoints().remove(desktopSweepPointV2)) {
                DefaultService.getProcessManagementService().update(process);
            }
        }
        // The value is not deleted: it stays stored with the removal reason and the user who
        // removed it.
        desktopSweepPointV2.setEditReason(reason);
        if (masterUser != null) {
            desktopSweepPointV2.setMaker(masterUser.getAccessedUser());
        }
        DefaultService.getResultManagementService().updateResult(desktopSweepPointV2);
    }

    /**
     * An id of 0 counts as a task that is not stored yet.
     */
    private boolean hasStoredTask() {
        return divisionTask != null && divisionTask.getId() != 0;
    }
}
