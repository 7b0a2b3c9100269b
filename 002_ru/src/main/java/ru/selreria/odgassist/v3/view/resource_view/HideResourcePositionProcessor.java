/*
 * Hides a selected storage position after the user confirms, but only when no installation there
 * is still in place. process looks up the resource management service, then either asks the user
 * to pick a position or opens a ConfirmWindow whose listener runs the check. If nothing blocks it,
 * the position is hidden through StoragePositionEditor and the board's storage position grid is
 * refilled. Otherwise a notification lists the blocking installations.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;

public class HideResourcePositionProcessor {

    private final MainResourceBoard resources;
    private final ResourceStoragePosition storagePosition;
    private ResourceManagementService resourceManagementService;
    /**
     * Handed to the editor when the listener runs, so setMasterUser should be called before the
     * user confirms.
     */
    private MasterUser masterUser;


    public HideResourcePositionProcessor(MainResourceBoard components, ResourceStoragePosition selectedRow) {
        this.resources = components;
        this.storagePosition = selectedRow;
    }

    public void process() {
        resourceManagementService = DefaultService.getResourceManagementService();
        if (storagePosition != null) {
            ConfirmWindow confirmWindow = new ConfirmWindow(
                    String.format("Вы уверены, что место хранения %s необходимо скрыть", storagePosition.toString()),
                    (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
                        // An installation without a removal date counts as still in place; with
                        // two installed and one removed, two remain here and hiding is refused.
                        final List<ResourceInstallation> collect =
                                resourceManagementService.getResourceInstallations(storagePosition)
                                .stream().filter(e -> e.getRemovalDate() == null).collect(Collectors.toList());

                        if (collect.isEmpty()) {
                            StoragePositionEditor editor = new StoragePositionEditor(masterUser);
                            editor.hideStoragePosition(storagePosition);
                            resources.fillStoragePositionGrid();
                        } else {
                            Notification.show("Невозможно скрыть",
                                    String.format("У этого места хранения есть установки: %s, " +
                                            "утилизируйте их и после этого тип можно будет скрыть",
                                            collect.stream().map(ResourceInstallation::toString).collect(Collectors.joining(", "))),
                                    Notification.Type.HUMANIZED_MESSAGE);
                        }
                    });
            resources.getUI().addWindow(confirmWindow);
        } else {
            Notification.show("Выберите место хранения из списка");
        }
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
