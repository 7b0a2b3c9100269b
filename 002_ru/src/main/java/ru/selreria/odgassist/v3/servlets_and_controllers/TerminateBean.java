/*
 * When the container destroys this bean, it stops the shared BPMN process engine singleton and
 * prints a message to stdout before and after.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import javax.annotation.PreDestroy;

import ru.od.bpmn.BpmnOdgProcessEngine;

public class TerminateBean {

    @PreDestroy
    public void onDestroy() throws Exception {
        System.out.println("------------##########  Spring Container is destroyed!");
        // If stop throws, the second message is skipped and the exception leaves onDestroy.
        BpmnOdgProcessEngine.getInstance().stop();
        System.out.println("------------##########  Container has been stopped");

    }
}
