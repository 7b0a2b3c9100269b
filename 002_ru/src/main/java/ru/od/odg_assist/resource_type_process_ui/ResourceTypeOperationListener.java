/*
 * Callback that receives a division's resource installations together with the resource operation
 * for a newly added installation of a type.
 */
package ru.od.odg_assist.resource_type_process_ui;

import ru.selreria.odgassist.model.process.DivisionResourceInstallations;
import ru.selreria.odgassist.model.resource.ResourceOperation;

public interface ResourceTypeOperationListener {
    void addNewResourceInstallationForType(DivisionResourceInstallations resourceInstallations, ResourceOperation resourceOperation);
}
