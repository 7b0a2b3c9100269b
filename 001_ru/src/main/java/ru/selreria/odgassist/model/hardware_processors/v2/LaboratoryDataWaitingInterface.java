/*
 * Callback contract for a Vaadin view fed by equipment: per installation it receives either a
 * reading envelope or error text, and it is handed windows and notifications produced around a
 * calculation cycle.
 */
package ru.selreria.odgassist.model.hardware_processors.v2;

import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import ru.selreria.odgassist.model.hardware_processors.v2.equipment_value_structures.EquipmentEnvelope;
import ru.selreria.odgassist.model.resource.ResourceInstallation;

/**
 * A view waiting for data from laboratory equipment (a resource installation with a driver).
 */
public interface LaboratoryDataWaitingInterface {

    void newDataArrived(ResourceInstallation resourceInstallation, EquipmentEnvelope equipmentEnvelope);

    void errorOnNewData(ResourceInstallation resourceInstallation, String error);

    void beforeCalculationCycleWindow(Window window);

    void innerCalculationNotification(Notification notification);

    void setUpResultWindow(Window window);
}
