package ru.od.bpmn.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.BpmTaskAssignmentProperties;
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

    /**
     * The text after this prefix is a BpmTaskAssignmentProperties rule in JSON.
     */
    private static final String PARAMETER_BASED_ROLE_ASSIGNATION = "$parameter_based_role_assignation";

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
                    // Skips tasks not yet runnable, tasks already complete, and tasks that already
                    // have users, so later passes leave an assigned task alone.
                    if (!divisionTask.getCanBeRun() || divisionTask.isComplete() || !divisionTask.getAccessedUsers().isEmpty()) {
                        continue;
                    }
                    // Only tasks that gained users are saved and announced. The others are logged
                    // again on every pass and retried each time.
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
            // An exception ends the whole pass, so the remaining instances wait for the next call.
            logger.error("Unable to check the assignation of division tasks", ex);
        }
    }

    /**
     * Adds the users of the block's default role to the task (not saved); a block assigned to the
     * process creator ("$creator", set in the block editor) gets the creator instead, one assigned to the creator's
     * boss ("$creator_boss") the users who control the creator, one assigned as another block ("$same_&lt;block id&gt;")
     * who completed that block's task in the process (else its users), one assigned by a role rule
     * ("$parameter_based_role_assignation" + BpmTaskAssignmentProperties) the users of the roles for the process
     * parameter's value.
     *
     * @return true when users were added
     */
    public boolean assignFromDefaultRole(DivisionTask divisionTask) {
        ProcessInstance processInstance = divisionTask.getProcess();
        if (processInstance == null || divisionTask.getDivision() == null) {
            return false;
        }
        String assignation = divisionTask.getDivision().getAssignationProperty();
        if ("$creator".equals(assignation)) {
            MasterUser creator = processInstance.getProcessCreator();
            // Unlike addUsers, this branch does not check whether the creator's user is blocked.
            // It returns false when there is no creator or no user, or when add reports no change.
            return creator != null && creator.getAccessedUser() != null && divisionTask.getAccessedUsers().add(creator.getAccessedUser());
        }
        if ("$creator_boss".equals(assignation)) {
            MasterUser creator = processInstance.getProcessCreator();
            List<FieldUser> bosses = new ArrayList<>();
            for (MasterUser masterUser : DefaultService.getMasterUserManagementService().getMasterUsers()) {
                // A master user counts as a boss when its controllable users include the creator's
                // user; the creator itself is excluded. Without a creator, no bosses are found.
                if (creator != null && !masterUser.equals(creator) && masterUser.getControllableUsers().contains(creator.getAccessedUser())) {
                    bosses.add(masterUser.getAccessedUser());
                }
            }
            return addUsers(divisionTask, bosses);
        }
        if (assignation != null && assignation.startsWith("$same_")) {
            List<FieldUser> same = new ArrayList<>();
            for (DivisionTask other : processInstance.getTasks()) {
                // The block id follows the prefix, e.g. "$same_42" matches block 42. A task's
                // closing user is taken in place of its assigned users.
                if (other.getDivision() != null && other.getDivision().getId().toString().equals(assignation.replace("$same_", "").trim())) {
                    same.addAll(other.getCloseUser() != null ? Collections.singletonList(other.getCloseUser().getAccessedUser()) : other.getAccessedUsers());
                }
            }
            return addUsers(divisionTask, same);
        }
        if (assignation != null && assignation.startsWith(PARAMETER_BASED_ROLE_ASSIGNATION)) {
            return addUsers(divisionTask, roleRuleUsers(processInstance, assignation.substring(PARAMETER_BASED_ROLE_ASSIGNATION.length())));
        }
        // Any other assignation, or none, falls back to the template's default role for this
        // block.
        ProcessTemplate template = processInstance.getTemplate();
        if (template == null || template.getDefaultRolesForUserSet() == null) {
            return false;
        }
        Long divisionId = divisionTask.getDivision().getId();
        DivisionDefaultRole defaultRole = null;
        for (DivisionDefaultRole candidate : template.getDefaultRolesForUserSet()) {
            // The first entry for the block wins.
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
        List<FieldUser> roleUsers = new ArrayList<>();
        // Only FieldUser entries are taken; any other element of the role's users is ignored.
        for (Object user : role.getUsers()) {
            if (user instanceof FieldUser) {
                roleUsers.add((FieldUser) user);
            }
        }
        return addUsers(divisionTask, roleUsers);
    }

    /**
     * The users of the roles that the rule names for the value of its process parameter (the rule's "" entry for
     * any other value or when it names no parameter).
     */
    private List<FieldUser> roleRuleUsers(ProcessInstance processInstance, String rule) {
        List<FieldUser> users = new ArrayList<>();
        try {
            BpmTaskAssignmentProperties properties = new ObjectMapper().readValue(rule, BpmTaskAssignmentProperties.class);
            // The parameter value is matched by its text, e.g. the number 3 matches the key "3".
            Object value = properties.getParameterName() == null ? null : bpmnOdgProcessEngine.getParameters(processInstance).get(properties.getParameterName());
            List<String> roleNames = value == null ? null : properties.getValueToUsersMap().get(value.toString());
            if (roleNames == null) {
                // The "" entry is the fallback; a rule without it gives no users.
                roleNames = properties.getValueToUsersMap().getOrDefault("", Collections.emptyList());
            }
            for (MasterUserRole role : DefaultService.getMasterUserManagementService().getMasterUserRoles()) {
                if (roleNames.contains(role.getName())) {
                    List<MasterUser> masterUsers = new ArrayList<>(DefaultService.getMasterUserManagementService().getMasterUserByRole(role));
                    masterUsers.addAll(DefaultService.getMasterUserManagementService().getMasterUserBySubRoles(Collections.singletonList(role)));
                    // Covers users of the role and of its sub-roles; blocked master users are left
                    // out.
                    masterUsers.stream().filter(masterUser -> !masterUser.isBlocked()).forEach(masterUser -> users.add(masterUser.getAccessedUser()));
                }
            }
        } catch (Exception ex) {
            // On an unreadable rule, the users gathered so far are returned, and the task counts
            // as unassigned if there are none.
            logger.error("Unable to read the assignation rule " + rule, ex);
        }
        return users;
    }

    /** Adds the users that are set and not blocked to the task (not saved); true when one was added. */
    private boolean addUsers(DivisionTask divisionTask, List<FieldUser> users) {
        int before = divisionTask.getAccessedUsers().size();
        users.stream().filter(user -> user != null && !user.isBlocked()).forEach(divisionTask.getAccessedUsers()::add);
        // Decided by size change, so users the collection already holds, if it refuses duplicates,
        // do not count as added.
        return divisionTask.getAccessedUsers().size() > before;
    }

    /**
     * Adds the delegates of the task's users (long-term delegation, FieldUser.delegates): the new
     * tasks of a user go to the user's delegates too (not saved).
     */
    public void addDelegates(DivisionTask divisionTask) {
        // Loops over a copy because delegates are added to the same collection. Only direct
        // delegates are added; delegates of delegates are not followed.
        for (FieldUser user : new ArrayList<>(divisionTask.getAccessedUsers())) {
            user.getDelegates().stream().filter(delegate -> !delegate.isBlocked()).forEach(divisionTask.getAccessedUsers()::add);
        }
    }
}
