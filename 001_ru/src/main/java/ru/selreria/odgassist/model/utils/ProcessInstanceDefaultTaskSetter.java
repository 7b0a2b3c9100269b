/*
 * Assigns default users to the open tasks of one process instance that have no users yet. For each
 * such task with a division, it takes the template's default role entry for that division and adds
 * every given user whose role id matches. It then saves the task if anyone was added. Nothing
 * happens when the instance has no template.
 */
package ru.selreria.odgassist.model.utils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.FieldUserManagementService;

/**
 * Назначает исполнителей по умолчанию на открытые задачи экземпляра процесса, у которых
 * исполнителей ещё нет: из переданных пользователей берутся те, чья роль совпадает с ролью по
 * умолчанию стадии в шаблоне процесса (DivisionDefaultRole).
 */
public class ProcessInstanceDefaultTaskSetter {

    private final ProcessInstance processInstance;

    private final List<FieldUser> users;

    public ProcessInstanceDefaultTaskSetter(ProcessInstance processInstance, List<FieldUser> users) {
        this.processInstance = processInstance;
        this.users = users;
    }

    public void process() {
        if (processInstance.getTemplate() == null) {
            return;
        }
        FieldUserManagementService fieldUserManagementService = DefaultService.getFieldUserManagementService();
        // Merges tasks and assigned tasks into one insertion-ordered set, so a task present in
        // both collections is handled only once.
        Set<DivisionTask> tasks = new LinkedHashSet<>(processInstance.getTasks());
        tasks.addAll(processInstance.getAssignedUsers());
        for (DivisionTask task : tasks) {
            if (task.isComplete() || task.getDivision() == null || !task.getAccessedUsers().isEmpty()) {
                continue;
            }
            // Takes the first default role whose division id equals the task's division id, and
            // ignores later entries for the same division.
            DivisionDefaultRole defaultRole = processInstance.getTemplate().getDefaultRolesForUserSet().stream()
                    .filter(role -> Objects.equals(role.getDivisionId(), task.getDivision().getId()))
                    .findFirst().orElse(null);
            if (defaultRole == null || defaultRole.getFieldUserRoleId() == null) {
                continue;
            }
            // Example: with default role id 3, user A with role 3 and user B with role 4, only A
            // is added. A user whose role is null is skipped.
            for (FieldUser user : users) {
                FieldUserRole role = fieldUserManagementService.getRole(user);
                if (role != null && Objects.equals(role.getId(), defaultRole.getFieldUserRoleId())) {
                    task.getAccessedUsers().add(user);
                }
            }
            // Saves only tasks that received users. Unmatched tasks stay empty and are not saved.
            if (!task.getAccessedUsers().isEmpty()) {
                DefaultService.getProcessManagementService().saveDivisionTask(task);
            }
        }
    }
}
