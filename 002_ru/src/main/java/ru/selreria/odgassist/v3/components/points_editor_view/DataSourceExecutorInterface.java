package ru.selreria.odgassist.v3.components.points_editor_view;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;

/**
 * Where the parameter editors store the values they produce.
 */
public interface DataSourceExecutorInterface {
    /**
     * Stores a value; when a stored value is changed, edit is called first so the history keeps
     * the old state.
     */
    void save(DesktopSweepPointV2 desktopSweepPointV2);

    /**
     * Called before a stored value is changed: keeps the current state in the value's correction history.
     */
    void edit(DesktopSweepPointV2 desktopSweepPointV2, String reason, MasterUser masterUser);

    void remove(DesktopSweepPointV2 desktopSweepPointV2, String reason, MasterUser masterUser);
}
