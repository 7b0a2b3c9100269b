/*
 * Exposes a GET endpoint that loads the division task for a given id and passes it, with an empty
 * map, to MessageObtainer's task-complete handler, then answers "true".
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MessageObtainer;

@RestController
public class DivisionTaskServlet {

    private final MessageObtainer messageObtainer;

    @Autowired
    public DivisionTaskServlet(MessageObtainer messageObtainer) {
        this.messageObtainer = messageObtainer;
    }

    @RequestMapping(value = "division_task_inform*", method = RequestMethod.GET)
    public String addTextToDoc(@RequestParam(value = "task", defaultValue = "") String taskId) {
        // The task parameter must be a decimal long. The empty default or any other text makes
        // parseLong throw before the lookup.
        DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(Long.parseLong(taskId));
        messageObtainer.receiveodgtaskCompleteChannel(divisionTask, new HashMap<>());
        return "true";
    }
}
