package ru.od.bpmn.util;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;

/**
 * Gives runnable division tasks that nobody is assigned to the users of their block's default role
 * (set per block in the process template).
 */
public class DivisionTaskAssignationService {

    private static final Logger logger = LoggerFactory.getLogger(DivisionTaskAssignationService.class);

    private final BpmnOdgProcessEngine bpmnOdgProcessEngine;

    public DivisionTaskAssignationService(BpmnOdgProcessEngine bpmnOdgProcessEngine) {
        this.bpmnOdgProcessEngine = bpmnOdgProcessEngine;
    }

    /**
     * Looks through the running process instances for runnable, open tasks without users, assigns them
     * the default role's users, saves them and announces them as activated.
     */
    public void findTasks() {
        ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
        try {
            for (ProcessInstance processInstance : processManagementService.findProcessInstanceByState(ProcessState.RUN)) {
                for (DivisionTask divisionTask : processInstance.getTasks()) {
                    if (!divisionTask.getCanBeRun() || divisionTask.isComplete() || !divisionTask.getAccessedUsers().isEmpty()) {
                        continue;
                    }
                    if (assignFromDefaultRole(divisionTask)) {
                        processManagementService.saveDivisionTask(divisionTask);
                        bpmnOdgProcessEngine.notifyTaskActivated(divisionTask);
                        logger.info("Division task {} of process instance {} assigned to its default role",
                                divisionTask.getId(), processInstance.getId());
                    } else {
                        logger.warn("Division task {} of process instance {} has no users and no default role",
                                divisionTask.getId(), processInstance.getId());
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Unable to check the assignation of division tasks", ex);
        }
    }

    /**
     * Adds the users of the block's default role to the task (not saved).
     *
     * @return true when users were added
     */
    public boolean assignFromDefaultRole(DivisionTask divisionTask) {
        ProcessInstance processInstance = divisionTask.getProcess();
        if (processInstance == null || divisionTask.getDivision() == null) {
            return false;
        }
        ProcessTemplate template = processInstance.getTemplate();
        if (template == null || template.getDefaultRolesForUserSet() == null) {
            return false;
        }
        Long divisionId = divisionTask.getDivision().getId();
        DivisionDefaultRole defaultRole = null;
        for (DivisionDefaultRole candidate : template.getDefaultRolesForUserSet()) {
            if (divisionId.equals(candidate.getDivisionId())) {
                defaultRole = candidate;
                break;
            }
        }
        if (defaultRole == null || defaultRole.getFieldUserRoleId() == null) {
            return false;
        }
        FieldUserRole role = DefaultService.getFieldUserManagementService().getRoleById(defaultRole.getFieldUserRoleId());
        if (role == null || role.getUsers() == null) {
            return false;
        }
        Set<FieldUser> accessedUsers = divisionTask.getAccessedUsers();
        int before = accessedUsers.size();
        for (Object user : role.getUsers()) {
            if (user instanceof FieldUser && !((FieldUser) user).isBlocked()) {
                accessedUsers.add((FieldUser) user);
            }
        }
        return accessedUsers.size() > before;
    }
}
