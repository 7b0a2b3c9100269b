/*
 * Reads and saves navigation settings through the JpaServiceSupport helpers and, for process
 * starter settings, a Spring Data repository. Table settings are found by collecting the user's
 * main role and sub roles and querying with an IN clause. Result groups come from the
 * ResultSetUpService that DefaultService returns, while mnemonic schemes and custom views are
 * returned in full. Save and delete methods pass single entities to store, remove or the
 * repository.
 */
package ru.selreria.odgassist.service.spring_implementation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.context.ApplicationContext;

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
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ViewService;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessStarterSettingsRepository;

/**
 * Navigation elements. Table elements are set up per role (the user's role and sub roles); the
 * result groups (history tables), mnemonic schemes and custom views have no role of their own and are shown to all.
 */
public class SpringViewService extends JpaServiceSupport implements ViewService {

    public SpringViewService(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Main role first, then sub roles; a null role or null sub role list is skipped, so a user
     * with neither gives an empty list, and a role listed twice does not change the IN result.
     */
    private static List<MasterUserRole> roles(MasterUser masterUser) {
        List<MasterUserRole> roles = new ArrayList<>();
        if (masterUser.getRole() != null) {
            roles.add(masterUser.getRole());
        }
        if (masterUser.getUserSubRolesList() != null) {
            roles.addAll(masterUser.getUserSubRolesList());
        }
        return roles;
    }

    private <T> List<T> forRoles(Class<T> type, MasterUser masterUser) {
        List<MasterUserRole> roles = roles(masterUser);
        // With no roles a new empty list is returned without running a query, instead of binding
        // an empty collection to in ?1; for role A with sub roles B and C, rows with
        // masterUserRole A, B or C match.
        if (roles.isEmpty()) {
            return new ArrayList<>();
        }
        return where(type, "where e.masterUserRole in ?1", roles);
    }

    @Override
    public List<TableElementSettings> findTableElementSettings(MasterUser masterUser) {
        return forRoles(TableElementSettings.class, masterUser);
    }

    @Override
    public List<ResultSetUp> getHistoryTableWithResults(MasterUser masterUser) {
        // The user argument is not used; every result set-up from the result set-up service is
        // returned.
        return DefaultService.getResultSetUpService().getResultSetUps();
    }

    @Override
    public List<MnemoSchematicContainer> getMnemoSchematic(MasterUser masterUser) {
        return all(MnemoSchematicContainer.class);
    }

    @Override
    public Set<CustomViewMenuItemFromGroup> getCustomViewByMasterUser(MasterUser masterUser) {
        // The LinkedHashSet keeps the order that all returns while dropping items equal by equals.
        return new LinkedHashSet<>(all(CustomViewMenuItemFromGroup.class));
    }

    @Override
    public List<MenuGroupProperty> findAllMenuProperty() {
        return all(MenuGroupProperty.class);
    }

    @Override
    public List<ProcessStarterSettings> findProcessStarterSettingsByMasterUserRole(MasterUserRole masterUserRole) {
        // Exact match on one role; a user's sub roles are not included here, unlike forRoles.
        return where(ProcessStarterSettings.class, "where e.masterUserRole = ?1", masterUserRole);
    }

    @Override
    public List<ProcessStarterSettings> findProcessStarterSettingsByProcessTemplate(ProcessTemplate processTemplate) {
        return where(ProcessStarterSettings.class, "where e.processTemplateToStart = ?1", processTemplate);
    }

    @Override
    public MenuGroupProperty findById(Long id) {
        return byId(MenuGroupProperty.class, id);
    }

    @Override
    public List<ProcessStarterSettings> findAllProcessStarterSettings() {
        return repository(ProcessStarterSettingsRepository.class).findAll();
    }

    @Override
    public ProcessStarterSettings findProcessStarterSettingsById(Long id) {
        // A null id returns null at once and never reaches findOne.
        return id == null ? null : repository(ProcessStarterSettingsRepository.class).findOne(id);
    }

    @Override
    public VaadinSessionInformation findSessionsById(Long id) {
        return byId(VaadinSessionInformation.class, id);
    }

    @Override
    public void delete(MenuGroupProperty menuGroupProperty) {
        remove(menuGroupProperty);
    }

    @Override
    public void save(MenuGroupProperty menuGroupProperty) {
        store(menuGroupProperty);
    }

    @Override
    public void save(ProcessStarterSettings processStarterSettings) {
        repository(ProcessStarterSettingsRepository.class).save(processStarterSettings);
    }

    @Override
    public void save(SessionLoginInfo sessionLoginInfo) {
        store(sessionLoginInfo);
    }

    @Override
    public void save(VaadinSessionInformation vaadinSessionInformation) {
        store(vaadinSessionInformation);
    }
}
