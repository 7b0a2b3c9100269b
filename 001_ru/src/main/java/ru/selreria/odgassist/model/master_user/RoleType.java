package ru.selreria.odgassist.model.master_user;

/**
 * Вид роли пользователя: определяет, к каким разделам и правам роль относится.
 */
public enum RoleType {
    /**
     * Saved by name in MasterUserRole; rename constants only together with the stored data.
     */
    DEPARTMENT,
    IT,
    LIMS,
    LIMS_EMPLOYEE,
    INVENTORY_ADMINISTRATOR,
    PROCESS_PRIORITY
}
