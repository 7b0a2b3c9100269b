/*
 * Answers a GET request with the status of one process instance as a JSON string with the keys ID,
 * Date, State and Lot. Lot is the free-text value of the first task result whose parent point is
 * tagged "lot", searching the process tasks in the order their set yields them. Unknown ids and
 * any failure are returned as plain text messages instead of JSON.
 */
package ru.selreria.odgassist.v3.integration;

import java.util.Date;
import java.util.Set;

import org.json.simple.JSONObject;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;

@RestController
public class ProcessStatusController {

    /**
     * The default empty process_id makes Long.valueOf throw NumberFormatException, which the outer
     * catch turns into the response text.
     */
    @RequestMapping(value = "process_status*", method = RequestMethod.GET)
    public String getProcessStatus(@RequestParam(value="process_id", defaultValue="")
                              String name) {

        try {
            Long processId = Long.valueOf(name);
            ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(processId);
            if (processInstance == null) {
                // A missing process gives a plain sentence, not JSON, so callers have to handle
                // both shapes.
                return "В системе нет процесса с id " + processId;
            }
            Long processInstanceId = processInstance.getId();
            Date stopDate = processInstance.getStopDate();
            ProcessState state = processInstance.getState();
            String valueOfParameterWithLotTag = "";

            // The search stops at the first matching result in any task; if nothing matches or
            // reading fails, Lot stays the empty string.
            try {
                Set<DivisionTask> tasks = processInstance.getTasks();
                for (DivisionTask task : tasks) {

                    DesktopSweepPointV2 desktopSweepPointV2 = task.getTaskResults().stream()
                            .filter(p -> p.getParentPoint().getTags() != null)
                            .filter(p -> p.getParentPoint().getTags().contains("lot"))
                            .findFirst().orElse(null);

                    if (desktopSweepPointV2 != null) {
                        valueOfParameterWithLotTag = desktopSweepPointV2.getSelectedFreeParameter();
                        break;
                    }
                }
            } catch (Exception exception) {
                // the lot value stays empty if it cannot be read
            }
            JSONObject json = new JSONObject();
            json.put("ID", processInstanceId.toString());
            // Date.toString format is used, and a process that has not stopped gets an empty
            // string.
            if (stopDate != null) {
                json.put("Date", stopDate.toString());
            } else {
                json.put("Date", "");
            }

            json.put("Stat", state.toString());
            json.put("Lot", valueOfParameterWithLotTag);

            return json.toJSONString();
        } catch (Exception ex) {
            System.out.println(ex);
            return ex.getMessage();
        }

    }
}
