/*
 * Builds a modal confirmation window with confirm and cancel buttons. On confirmation it re-edits
 * either one resource installation or each of a list of them, stops the installation's creation
 * process if it is still running, and saves a new utilization operation for it. The constructor
 * used decides the mode. setMasterUser must be called before confirm is clicked. One editor and
 * one sweep point list are shared by every installation handled from a single window.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceOperation;
import ru.selreria.odgassist.model.resource.ResourceOperationType;
import ru.selreria.odgassist.service.DefaultService;

class ChangeResourceInstallationWindowGenerator {

    // NOTE: this generator is used in two cases: for the single or multi changing.

    private final static Logger logger = LoggerFactory.getLogger(ChangeResourceInstallationWindowGenerator.class);

    private ResourceInstallation resourceInstallation;

    private List<ResourceInstallation> resourceInstallations;

    private MainResourceBoard mainResourceBoard;

    /**
     * Only set through setMasterUser. It is handed to the editor and read for the operation's
     * field user, so it must be set before the save button is clicked.
     */
    private MasterUser masterUser;

    /**
     * Stays true for the single-installation constructor. The list constructor switches it off, so
     * the save listener walks resourceInstallations instead.
     */
    private Boolean singleMode = true;

    public ChangeResourceInstallationWindowGenerator(MainResourceBoard mainResourceBoard, ResourceInstallation resourceInstallation) {
        this.mainResourceBoard = mainResourceBoard;
        this.resourceInstallation = resourceInstallation;
    }

    public ChangeResourceInstallationWindowGenerator(MainResourceBoard mainResourceBoard, List<ResourceInstallation> installationList) {
        this.mainResourceBoard = mainResourceBoard;
        this.resourceInstallations = installationList;
        this.singleMode = false;
    }

    public Window invoke() {
        final Window changeResourceInstallationWindow = new Window("Подтвердите выполнение операции.");
        changeResourceInstallationWindow.setModal(true);

        final HorizontalLayout layoutForResourceInstallation = new HorizontalLayout();

        final ResourceInstallationEditor resourceInstallationEditor = new ResourceInstallationEditor();

        // Starts empty and is the same list instance passed to every editResourceInstallation call
        // made from this window, including each item in multi mode.
        final List<DesktopSweepPointV2> desktopSweepPointV2List = new ArrayList<>();

        Button saveButton = new Button("Подтвердить");
        Button cancelButton = new Button("Отменить");

        layoutForResourceInstallation.addComponents(saveButton, cancelButton);

        layoutForResourceInstallation.setMargin(true);
        layoutForResourceInstallation.setSpacing(true);
        layoutForResourceInstallation.setVisible(true);

        changeResourceInstallationWindow.setContent(layoutForResourceInstallation);

        cancelButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            changeResourceInstallationWindow.close();
        });

        saveButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            if (singleMode) {
                // 1. single mode
                try {
                    // A null installation only shows a warning. The finally block still closes the
                    // window, and any exception is logged rather than shown to the user.
                    if (resourceInstallation != null) {
                        extracted(resourceInstallation, changeResourceInstallationWindow, resourceInstallationEditor, desktopSweepPointV2List);
                    } else {
                        Notification.show("Выберите установку ресурса", Notification.Type.WARNING_MESSAGE);
                    }
                } catch (Exception exception) {
                    logger.error("Ошибка при изменении данных установки ресурса", exception);
                } finally {
                    changeResourceInstallationWindow.close();
                }
            } else {
                // 2. multi mode
                for (final ResourceInstallation resourceInstallation : resourceInstallations) {
                    // Each installation is tried on its own, so one failure is logged and the loop
                    // goes on with the rest. An empty list just closes the window.
                    try {
                        extracted(resourceInstallation, changeResourceInstallationWindow, resourceInstallationEditor, desktopSweepPointV2List);
                    } catch (Exception exception) {
                        logger.error("Ошибка при изменении данных установки ресурса", exception);
                    }
                }
                changeResourceInstallationWindow.close();
            }
        });
        return changeResourceInstallationWindow;
    }

    /**
     * Applies the change to one installation. It edits the installation with the current date and
     * its own resource type and last qualification date, stops its running creation process,
     * closes the window, then records a utilization operation dated now for the master user's
     * accessed user.
     */
    private void extracted(ResourceInstallation resourceInstallation, Window changeResourceInstallationWindow, ResourceInstallationEditor resourceInstallationEditor, List<DesktopSweepPointV2> desktopSweepPointV2List) {
        resourceInstallationEditor.setMasterUser(masterUser);
        resourceInstallationEditor.editResourceInstallation(resourceInstallation, new Date(), resourceInstallation.getResourceType(), null, desktopSweepPointV2List, resourceInstallation.getLastQualificationDate());

        stopCreatedProcess(resourceInstallation);
        changeResourceInstallationWindow.close();
        ResourceOperation resourceOperation = new ResourceOperation();

        resourceOperation.setResourceOperationType(ResourceOperationType.UTILIZATION);
        resourceOperation.setResourceInstallation(resourceInstallation);
        resourceOperation.setMixture(resourceOperation.getMixture());
        resourceOperation.setOperationDate(new Date());
        // Throws if setMasterUser was never called. The caller's catch then logs the error and the
        // operation is not saved.
        resourceOperation.setFieldUser(masterUser.getAccessedUser());

        DefaultService.getResourceManagementService().save(resourceOperation);
    }

    /**
     * Acts on the installation passed to the single-mode constructor.
     */
    public void stopCreatedProcess() {
        stopCreatedProcess(resourceInstallation);
    }

    private void stopCreatedProcess(ResourceInstallation resourceInstallation) {
        ProcessInstance startedCreationProcessInstance = resourceInstallation.getStartedCreationProcessInstance();
        // Only a creation process still in the RUN state is stopped. A missing process, or one in
        // any other state, is left alone.
        if (startedCreationProcessInstance != null && startedCreationProcessInstance.getState() == ProcessState.RUN) {
            DefaultService.getProcessManagementService().stopProcessInstance(startedCreationProcessInstance);
        }
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
