/*
 * Two endpoints start or stop processes, acting only when the solt parameter equals a fixed string
 * and answering "Unauth" otherwise. Starting looks up the template by id and starts a new process
 * with the given batch number under the master user "admin". Stopping stops every running instance
 * whose template id matches. Both answer "ok" on success.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;

@RestController
public class RestProcessStartStopServlet {
    @RequestMapping(
            value = "control/start_process"
    )
    public String startProcess(
            @RequestParam(value = "template_id", defaultValue = "") String processTemplateId,
            @RequestParam(value = "solt", defaultValue = "") String solt,
            @RequestParam(value = "batch_number", defaultValue = " ") String batchNumber

    ) {
        if (solt.equals("SOLT_PLACEHOLDER")) {
            DefaultService.getProcessManagementService().startNewProcess(
                    DefaultService.getProcessManagementService().getProcessTemplateById(Long.parseLong(processTemplateId)),
                    batchNumber,
                    DefaultService.getMasterUserManagementService().getMasterUser("admin")
            );
        } else return "Unauth";
        return "ok";
    }

    @RequestMapping(
            value = "control/stop_process"
    )
    public String stopAllProcess(
            @RequestParam(value = "template_id", defaultValue = "") String processTemplateId,
            @RequestParam(value = "solt", defaultValue = "") String solt
    ) {
        if (solt.equals("SOLT_PLACEHOLDER")) {
            // template_id is parsed inside the filter, once per running instance, so with no
            // running instances a malformed id is never parsed and "ok" is still returned.
            DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.RUN).stream().filter(processInstance -> processInstance.getTemplate().getId() == Long.parseLong(processTemplateId)).forEach(processInstance -> {
                DefaultService.getProcessManagementService().stopProcessInstance(processInstance);
            });
        } else return "Unauth";
        return "ok";
    }

}
