/*
 * Records an approval or a rejection of a division task as an ApprovalHistory entry and updates
 * the task to match. On approval the task is marked fully checked, its accessed users are cleared
 * and it is completed through the process management service without being persisted there. On
 * rejection it is marked incomplete and not fully checked. editApprovalHistory changes an existing
 * entry, and addApprovalHistory makes a new dated one for a task loaded again by id.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import java.util.Date;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ApprovalHistory;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

public class ApprovalHistoryController {
    static public void editApprovalHistory(ApprovalHistory approvalHistory, String description, DivisionTask divisionTask, MasterUser masterUser, boolean reject) {
        // An empty or null description leaves the entry's existing comment in place.
        if (description != null && !description.isEmpty())
            approvalHistory.setComment(description);
        approvalHistory.setDivisionTask(divisionTask);
        approvalHistory.setMasterUser(masterUser);
        approvalHistory.setRejected(reject);

        // The task is attached before it is changed and again before saving.
        DefaultService.getTransactionService().attachObject(divisionTask);

        if(!reject) {
            divisionTask.setFullyChecked(true);
            divisionTask.getAccessedUsers().clear();
            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTask, masterUser);
        } else {
            divisionTask.setComplete(false);
            divisionTask.setFullyChecked(false);
        }
        DefaultService.getTransactionService().attachObject(divisionTask);
        DefaultService.getDivisionManagementService().saveApprovalHistory(approvalHistory);
    }

    static public void addApprovalHistory(String description, DivisionTask divisionTask, MasterUser masterUser, boolean reject) {
        // Loads the task again by id, so all changes go to that copy and not to the caller's
        // object.
        divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
        ApprovalHistory approvalHistory = new ApprovalHistory();
        if (description != null && !description.isEmpty())
            approvalHistory.setComment(description);
        else
            approvalHistory.setComment("нет комментария");
        approvalHistory.setDivisionTask(divisionTask);
        approvalHistory.setMasterUser(masterUser);
        approvalHistory.setRejected(reject);
        approvalHistory.setDate(new Date());
        if (!reject) {
            divisionTask.setFullyChecked(true);
            divisionTask.getAccessedUsers().clear();
            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTask, masterUser);
        } else {
            divisionTask.setComplete(false);
            divisionTask.setFullyChecked(false);
            // Only this path marks the task as declined; editApprovalHistory does not.
            divisionTask.setBeenDeclined(true);
        }

        // The task is saved before the history entry that refers to it.
        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);

        DefaultService.getDivisionManagementService().saveApprovalHistory(approvalHistory);
    }
}
