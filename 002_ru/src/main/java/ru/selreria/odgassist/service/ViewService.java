/*
 * Declares the settings that shape a user's screens. These are table element settings, result
 * history tables and mnemo schematics per MasterUser, menu group properties, process starter
 * settings by role, template or id, custom menu views, and session records. Lookups take a
 * MasterUser or a role to select what applies, and the saves are overloaded by entity type.
 */
package ru.selreria.odgassist.service;

import java.util.List;
import java.util.Set;

import ru.selreria.odgassist.model.MenuGroupProperty;
import ru.selreria.odgassist.model.SessionLoginInfo;
import ru.selreria.odgassist.model.VaadinSessionInformation;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.role_navigation_settings.CustomViewMenuItemFromGroup;
import ru.selreria.odgassist.model.ui.MnemoSchematicContainer;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.TableElementSettings;
import ru.selreria.odgassist.model.ui_elements.consolidate_results.ResultSetUp;

public interface ViewService {

    List<TableElementSettings> findTableElementSettings(MasterUser masterUser);

    List<ResultSetUp> getHistoryTableWithResults(MasterUser masterUser);

    List<MenuGroupProperty> findAllMenuProperty();

    List<MnemoSchematicContainer> getMnemoSchematic(MasterUser masterUser);

    List<ProcessStarterSettings> findProcessStarterSettingsByMasterUserRole(MasterUserRole masterUserRole);

    List<ProcessStarterSettings> findProcessStarterSettingsByProcessTemplate(ProcessTemplate processTemplate);

    /**
     * Looks up a MenuGroupProperty by id.
     */
    MenuGroupProperty findById(Long id);

    List<ProcessStarterSettings> findAllProcessStarterSettings();

    ProcessStarterSettings findProcessStarterSettingsById(Long id);

    /**
     * Returns a Set, so CustomViewMenuItemFromGroup items that are equal by their equals and
     * hashCode appear only once.
     */
    Set<CustomViewMenuItemFromGroup> getCustomViewByMasterUser(MasterUser masterUser);

    VaadinSessionInformation findSessionsById(Long id);

    void delete(MenuGroupProperty menuGroupProperty);

    void save(MenuGroupProperty menuGroupProperty);

    void save(ProcessStarterSettings processStarterSettings);

    void save(SessionLoginInfo sessionLoginInfo);

    void save(VaadinSessionInformation vaadinSessionInformation);
}
