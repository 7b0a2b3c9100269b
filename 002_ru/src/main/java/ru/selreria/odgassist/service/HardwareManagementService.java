/*
 * Declares a single-result query plus subscribe and unsubscribe pairs for a resource installation;
 * DefaultService fetches it from the Spring context as a bean.
 */
package ru.selreria.odgassist.service;

import ru.selreria.odgassist.model.hardware_processors.v2.SpreadSheetInfo;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskWrapper;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;

public interface HardwareManagementService {

    String getSingleResult(ResourceInstallation resourceInstallation);

    /**
     * The two overloads differ only in the first argument, a DivisionTaskWrapper or an
     * OrdinaryDivisionTaskComponent; the other four arguments match.
     */
    void subscribe(DivisionTaskWrapper divisionTaskWrapper, ResourceInstallation resourceInstallation, DivisionTask divisionTask, MasterUser masterUser, SpreadSheetInfo spreadSheetInfo);

    void subscribe(OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent, ResourceInstallation resourceInstallation, DivisionTask divisionTask, MasterUser masterUser, SpreadSheetInfo spreadSheetInfo);

    /**
     * Takes the same component and installation pair as the matching subscribe overload.
     */
    void unsubscribe(DivisionTaskWrapper divisionTaskWrapper, ResourceInstallation resourceInstallation);

    void unsubscribe(OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent, ResourceInstallation resourceInstallation);
}
