/*
 * Panel with a twin-column selector for choosing which master users watch the task's process. On
 * attach it loads all master users and preselects those whose emails appear in the process's
 * comma-separated watching list. From then on, each selection change rewrites that list both on
 * the in-memory process and on a copy reloaded by id and updated through the service. When the
 * task is complete, the panel is disabled.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.Property;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Класс для назначения пользователей, которые наблюдают за задачей
 */
public class InformatedUsersAssignmentDivisionView extends Panel {

    private final VerticalLayout horizopntalLayout;
    private final DivisionTask divisionTask;
    private final TwinColSelect twinColSelect = new TwinColSelect();
    /**
     * Loaded in attach; redrawTwinCol filters this list, so it must be called after the load.
     */
    private List<MasterUser> masterUsers;

    public InformatedUsersAssignmentDivisionView(DivisionTask divisionTask) {
        horizopntalLayout = new VerticalLayout();
        setContent(horizopntalLayout);
        horizopntalLayout.setMargin(true);
        horizopntalLayout.setSpacing(true);
        this.divisionTask = divisionTask;
        horizopntalLayout.addComponent(twinColSelect);
        twinColSelect.setSizeFull();
        horizopntalLayout.setExpandRatio(twinColSelect, 1.0f);
    }

    @Override
    public void attach() {
        super.attach();
        masterUsers = DefaultService.getMasterUserManagementService().getMasterUsers();
        twinColSelect.addItems(masterUsers);
        // The preselection runs before the listener is added, so setting the initial value does
        // not write the list back.
        redrawTwinCol();
        twinColSelect.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            // Each selected user's email is followed by a comma, so two users give "a@x,b@y," and
            // an empty selection gives an empty string.
            Set<MasterUser> selected = new HashSet<>((Collection<? extends MasterUser>) valueChangeEvent.getProperty().getValue());
            StringBuilder stringBuilder = new StringBuilder();
            selected.forEach((element) -> {
                stringBuilder.append(element.getEmail()).append(",");
            });
            // The same string is set on the process held by the task and on a copy reloaded by id;
            // only the reloaded copy is passed to update.
            divisionTask.getProcess().setWatchingUsers(stringBuilder.toString());
            ProcessInstance dbProcInstance = DefaultService.getProcessManagementService().getById(divisionTask.getProcess().getId());
            dbProcInstance.setWatchingUsers(stringBuilder.toString());
            DefaultService.getProcessManagementService().update(dbProcInstance);
        });

        if (divisionTask.isComplete()) {
            setEnabled(false);
        }
    }

    private void redrawTwinCol() {
        String watchingUsers = divisionTask.getProcess().getWatchingUsers();
        List<String> emails = new ArrayList<>();
        if (watchingUsers != null) {
            // Pieces are trimmed and empty ones dropped, so "a@x, b@y," yields a@x and b@y; a null
            // list returns without touching the selection.
            String[] split = watchingUsers.split(",");
            for (String s : split) {
                if (!s.trim().isEmpty()) {
                    emails.add(s.trim());
                }
            }
        } else {
            return;
        }
        // Users are matched by exact email; listed emails without a matching master user are
        // ignored.
        List<MasterUser> selectedUsers = masterUsers.stream()
                .filter(mu -> emails.contains(mu.getEmail()))
                .collect(Collectors.toList());
        twinColSelect.setValue(new HashSet<>(selectedUsers));
    }

}
