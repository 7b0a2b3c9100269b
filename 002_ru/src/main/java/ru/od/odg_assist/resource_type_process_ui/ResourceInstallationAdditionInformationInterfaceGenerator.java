/*
 * Builds a Vaadin component that shows additional information for one given resource installation.
 */
package ru.od.odg_assist.resource_type_process_ui;

import com.vaadin.ui.Component;

import ru.selreria.odgassist.model.resource.ResourceInstallation;

public interface ResourceInstallationAdditionInformationInterfaceGenerator {

    Component getResourceInstallationInformation(ResourceInstallation resourceInstallation);

}
