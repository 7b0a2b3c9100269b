/*
 * Asks the BPMN engine to reset the creation process of a resource installation by sending it a
 * "reset" signal. Each failure is reported to the user with a Vaadin warning and results in false.
 * The master user, set through setMasterUser, is used only to log who triggered a successful
 * reset.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceReinstallationInterface;
import ru.selreria.odgassist.service.DefaultService;

public class ResourceReinstallator implements ResourceReinstallationInterface{

    private static final Logger logger = LoggerFactory.getLogger(ResourceReinstallator.class);
    private MasterUser masterUser;

    @Override
    public boolean reinstallResource(ResourceInstallation resourceInstallation) {
        // This stays false unless the process is in the RUN state and sendSignal returns true.
        boolean resultOk = false;
        if (resourceInstallation.getStartedCreationProcessInstance() == null) {
            Notification.show("Не настроен процесс приемки", Notification.Type.WARNING_MESSAGE);
            return false;
        }
        // The process is reloaded by id, so the state checked below is the stored one; null means
        // no process exists for that id.
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(resourceInstallation.getStartedCreationProcessInstance().getId());
        if (processInstance == null) {
            Notification.show("Для данной установки невозможно отправить запрос на изменение параметров",
                    Notification.Type.WARNING_MESSAGE);
            return false;
        }
        // Only a running process gets the signal; a process in any other state falls through to
        // the failure warning with resultOk still false.
        if (processInstance.getState() == ProcessState.RUN) {
            resultOk = BpmnOdgProcessEngine.getInstance().sendSignal(processInstance, "reset");
        }
        if (!resultOk) {
            String mess = "Для данной установки невозможно отправить запрос на изменение параметров, " +
                    "он не настроен таким образом или на данный момент уже идет процесс переустановки";
            logger.info(mess + resourceInstallation.getId());
            Notification.show(mess, Notification.Type.WARNING_MESSAGE);
        } else {
            // A successful reset is logged only when a master user has been set.
            if (masterUser != null) {
                logger.info(String.format("resourceInstallation with id=%s reset by user %s",
                        resourceInstallation.getId().toString(),
                        masterUser.toString())
                );
            }
        }
        return resultOk;
    }

    @Override
    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
