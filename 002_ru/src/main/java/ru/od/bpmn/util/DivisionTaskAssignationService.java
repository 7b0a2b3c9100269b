package ru.od.bpmn.util;

import java.util.ArrayList;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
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
                        addDelegates(divisionTask);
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
     * Adds the users of the block's default role to the task (not saved); a block assigned to the
     * process creator ("$creator", set in the block editor) gets the creator instead.
     *
     * @return true when users were added
     */
    public boolean assignFromDefaultRole(DivisionTask divisionTask) {
        ProcessInstance processInstance = divisionTask.getProcess();
        if (processInstance == null || divisionTask.getDivision() == null) {
            return false;
        }
        if ("$creator".equals(divisionTask.getDivision().getAssignationProperty())) {
            MasterUser creator = processInstance.getProcessCreator();
            return creator != null && creator.getAccessedUser() != null && divisionTask.getAccessedUsers().add(creator.getAccessedUser());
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

    /**
     * Adds the delegates of the task's users (long-term delegation, FieldUser.delegates): the new
     * tasks of a user go to the user's delegates too (not saved).
     */
    public void addDelegates(DivisionTask divisionTask) {
        for (FieldUser user : new ArrayList<>(divisionTask.getAccessedUsers())) {
            user.getDelegates().stream().filter(delegate -> !delegate.isBlocked()).forEach(divisionTask.getAccessedUsers()::add);
        }
    }
}
