/*
 * Administrative HTTP endpoints for the BPMN engine singleton: one reloads a process template by
 * id, and the other stops the engine and ends the JVM. Both report their outcome as plain text.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ru.od.bpmn.BpmnOdgProcessEngine;

@RestController
public class ReloadProcessDefinitionController {

    private static final Logger logger = LoggerFactory.getLogger(ReloadProcessDefinitionController.class);

    @RequestMapping(value = "/reload_process_template")
    public String reload(@RequestParam(value = "id", defaultValue = "-1") String idStr) {

        String result;

        try {

            // Parsing first makes a non-numeric id fail with NumberFormatException, which is
            // caught below and returned as Exception text. The default -1 parses and is passed on
            // to the engine.
            Long id = Long.valueOf(Long.parseLong(idStr));

            BpmnOdgProcessEngine.getInstance().reloadProcessTemplate(Long.valueOf(idStr));

            result = "Success";

        } catch (Exception e) {
            logger.error("Exception during stopping ", e);
            result = "Exception " + e.toString();
        }

        return result;
    }

    @RequestMapping(value = "/fully_stop_odg_assist")
    public String stopOdgAssist() {

        String result;

        try {

            // System.exit does not return normally, so Success is never sent. A text reply is
            // produced only when stop() or exit throws, and in that case the process keeps
            // running.
            BpmnOdgProcessEngine.getInstance().stop();
            System.exit(0);

            result = "Success";

        } catch (Exception e) {
            logger.error("Exception during stopping ", e);
            result = "Exception " + e.toString();
        }

        return result;
    }
}
