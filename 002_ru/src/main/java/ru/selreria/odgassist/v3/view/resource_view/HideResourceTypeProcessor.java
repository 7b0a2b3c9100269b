/*
 * Stashes a selected resource type after the user confirms, provided none of its installations is
 * still in place and visible. process fetches the resource management service and either asks the
 * user to select a type or opens a ConfirmWindow carrying the check as its listener. On success,
 * the type is reloaded by id, flagged as stashed and saved. The change is recorded in the audit
 * trail under the master user, and the board's resource type grid is refilled. Otherwise a
 * notification lists the blocking installations.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.v3.components.ConfirmWindow;

public class HideResourceTypeProcessor {

    private final MainResourceBoard resources;
    private final ResourceType resourceType;
    private ResourceManagementService resourceManagementService;
    /**
     * Its toString goes into the audit trail, so it must be set before the user confirms, or the
     * listener fails on null.
     */
    private MasterUser masterUser;


    public HideResourceTypeProcessor(MainResourceBoard components, ResourceType selectedRow) {
        this.resources = components;
        this.resourceType = selectedRow;
    }

    public void process() {
        resourceManagementService = DefaultService.getResourceManagementService();
        if (resourceType != null) {
            ConfirmWindow confirmWindow = new ConfirmWindow(
                    String.format("Вы уверены, что ресурс %s необходимо скрыть", resourceType.toString()),
                    (Button.ClickListener & Serializable) (Button.ClickEvent event) -> {
                        // Unlike the storage position check, hidden installations are ignored too,
                        // so only visible ones without a removal date block stashing.
                        final List<ResourceInstallation> collect =
                                resourceManagementService.getResourceInstallations(resourceType).stream()
                                        .filter(e -> e.getRemovalDate() == null)
                                        .filter(e -> !e.getHidden())
                                        .collect(Collectors.toList());

                        if (collect.isEmpty()) {
                            // The flag is set on the instance loaded by id here, not on the
                            // selected row object this processor holds.
                            ResourceType localType = resourceManagementService.getResourceType(resourceType.getId());
                            localType.setStashed(true);
                            DefaultService.getResourceManagementService().save(localType);
                            DefaultService.getAuditTrailService().changeResourceType(localType, masterUser.toString());
                            resources.fillResourceTypeGrid();
                        } else {
                            Notification.show("Невозможно скрыть",
                                    String.format("У этого типа ресурсов есть установки: %s, " +
                                                    "утилизируйте их и после этого тип можно будет скрыть",
                                            collect.stream().map(ResourceInstallation::toString).collect(Collectors.joining(", "))),
                                    Notification.Type.HUMANIZED_MESSAGE);
                        }
                    });
            resources.getUI().addWindow(confirmWindow);
        } else {
            Notification.show("Выберите тип ресурса из списка");
        }
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }
}
