/*
 * Builds a modal confirmation window for a resource installation whose validity is checked once,
 * when invoke runs, through the resource management service. The user ticks a box confirming the
 * check was done and presses confirm. Depending on the status captured at build time, a fresh
 * ResourceTypeCalibrationSettings is filled with the installation's resource type and a
 * calibration type, and the window closes.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;

import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.model.resource.CalibrationType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceInstallationStatus;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.ResourceTypeCalibrationSettings;
import ru.selreria.odgassist.service.DefaultService;

@Deprecated
public class CheckResourceInstallationWindowGenerator {

    private HorizontalLayout checkLayout;
    private HorizontalLayout okAndCancelButtonLayout;
    private VerticalLayout finalLayout;
    private Window window;
    private Button okButton;
    private Button cancelButton;
    private CheckBox checkBox;
    private ResourceInstallation resourceInstallation;
    private ResourceType resourceType;
    /**
     * Filled by the confirm listener, so it holds the outcome of the most recent confirmation in
     * this window.
     */
    private ResourceTypeCalibrationSettings resourceTypeCalibrationSettings;

    public CheckResourceInstallationWindowGenerator(ResourceInstallation resourceInstallation, ResourceType resourceType) {
        this.resourceInstallation = resourceInstallation;
        this.resourceType = resourceType;
    }

    public Window invoke() {

        // Evaluated once per invoke. The click listener below uses this captured value, so a
        // status change after the window opens is not seen.
        ResourceInstallationStatus status = DefaultService.getResourceManagementService()
                .checkResourceInstallationValidity(resourceInstallation);

        // A new settings object is made on each invoke and kept in the field so the listener can
        // fill it.
        resourceTypeCalibrationSettings = new ResourceTypeCalibrationSettings();

        checkBox = new CheckBox("Проверка произведена. Соответствует.");

        okButton = new Button("Подтвердить");
        cancelButton = new Button("Отменить");

        okButton.setIcon(VaadinIcons.CHECK_CIRCLE_O);
        cancelButton.setIcon(VaadinIcons.CLOSE_CIRCLE_O);

        checkLayout = new HorizontalLayout(checkBox);
        setVisibleAndSpacing(checkLayout);

        okAndCancelButtonLayout = new HorizontalLayout(okButton, cancelButton);
        setVisibleAndSpacing(okAndCancelButtonLayout);

        finalLayout = new VerticalLayout(checkLayout, okAndCancelButtonLayout);
        setVisibleAndSpacing(finalLayout);
        finalLayout.setMargin(true);

        window = new Window("");
        window.setContent(finalLayout);
        window.setModal(true);

        // An unticked box only shows a notification. CALIBRATION_EXPIRED maps to
        // CalibrationType.PERIOD and TIME_EXPIRED to CalibrationType.COUNT. Any other status
        // leaves the window open with nothing set.
        okButton.addClickListener((Button.ClickListener & Serializable) e -> {

            if (!checkBox.getValue()) {
                Notification.show("Операции не произведены");
            } else {
                if (status == ResourceInstallationStatus.CALIBRATION_EXPIRED) {
                    resourceTypeCalibrationSettings.setResourceType(resourceInstallation.getResourceType());
                    resourceTypeCalibrationSettings.setCalibrationType(CalibrationType.PERIOD);
                    window.close();
                } else if (status == ResourceInstallationStatus.TIME_EXPIRED) {
                    resourceTypeCalibrationSettings.setResourceType(resourceInstallation.getResourceType());
                    resourceTypeCalibrationSettings.setCalibrationType(CalibrationType.COUNT);
                    window.close();
                }
            }

        });

        cancelButton.addClickListener((Button.ClickListener & Serializable) e -> {

        });

        return window;

    }

    /**
     * Shared styling for the three layouts built in invoke: each is made visible and given
     * spacing.
     */
    private void setVisibleAndSpacing(AbstractOrderedLayout layout) {
        layout.setVisible(true);
        layout.setSpacing(true);
    }
}
