/*
 * On first attach, builds one TwinColSelect per division named in the source division's user
 * assignments. Each selector offers the union of the service's potential users and the already
 * assigned users for the process, with the assigned ones preselected. The save button writes each
 * selector's current selection back through the service, one division at a time. The selectors map
 * is the state shared by draw and save, and its emptiness also decides whether attach draws. The
 * service comes from the Spring context if one was set before attach, otherwise from
 * DefaultService.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.ui.Button;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TwinColSelect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.view.process_control._DivisionUserAssignment;

/**
 * Task of a user assignment block: for every block named in the block's assignments the user picks the
 * executors of that block in this process. For a mirror task the assignments of the original task's
 * block are used.
 */
public class DivisionUserAssignmentView extends _DivisionUserAssignment {

    private final DivisionTask divisionTask;
    private final DivisionTask originalDivisionTask;
    /**
     * Insertion-ordered, so save goes through the divisions in the order they were drawn.
     */
    private final Map<Division, TwinColSelect> selectors = new LinkedHashMap<>();
    /**
     * Must be set before attach to affect the service used by draw.
     */
    private ApplicationContext applicationContext;

    public DivisionUserAssignmentView(DivisionTask divisionTask, DivisionTask originalDivisionTask) {
        this.divisionTask = divisionTask;
        this.originalDivisionTask = originalDivisionTask;
        rootLayout.setSpacing(true);
    }

    @Override
    public void attach() {
        super.attach();
        // Attach may run again after a detach. Drawing only while no selector exists keeps the
        // user's unsaved choices. When no divisions are configured the map stays empty, so the
        // label is simply redrawn.
        if (selectors.isEmpty()) {
            draw();
        }
    }

    private ProcessManagementService service() {
        return applicationContext != null
                ? applicationContext.getBean(ProcessManagementService.class)
                : DefaultService.getProcessManagementService();
    }

    private void draw() {
        rootLayout.removeAllComponents();
        selectors.clear();
        ProcessManagementService service = service();
        ProcessInstance processInstance = divisionTask.getProcess();
        // For a mirror task, the assignments come from the original task's division, while the
        // process comes from this task.
        Division sourceDivision = (originalDivisionTask != null ? originalDivisionTask : divisionTask).getDivision();
        // Sorting happens before the mapping, so it uses DivisionUserAssignment's natural
        // ordering, not any order of the divisions.
        List<Division> divisions = sourceDivision.getDivisionUserAssignments().stream()
                .sorted()
                .map(DivisionUserAssignment::getAssignmentDivision)
                .collect(Collectors.toList());
        if (divisions.isEmpty()) {
            rootLayout.addComponent(new Label("Для этого блока не заданы назначаемые блоки"));
            return;
        }
        for (Division division : divisions) {
            // Copied into a new list so that adding and sorting never touch the collection the
            // service returned.
            List<FieldUser> potentialUsers = new ArrayList<>(service.getPotentialUsersForProcess(processInstance, division));
            Set<FieldUser> assignedUsers = service.getUsersRelatedToProcessPart(processInstance, division);
            // Adds assigned users who are no longer potential users. Without this they would be
            // missing from the choices and could not appear as selected. Membership is checked
            // with equals.
            for (FieldUser assigned : assignedUsers) {
                if (!potentialUsers.contains(assigned)) {
                    potentialUsers.add(assigned);
                }
            }
            // String.valueOf makes a null name sort as "null" instead of throwing.
            potentialUsers.sort(Comparator.comparing(user -> String.valueOf(user.getName())));
            TwinColSelect select = new TwinColSelect(division.getName());
            select.setLeftColumnCaption("Доступные");
            select.setRightColumnCaption("Назначенные");
            select.setWidth("100%");
            select.setRows(6);
            select.addItems(potentialUsers);
            // A multi-select value is a set of item ids, and here the items are the FieldUser
            // objects added just above.
            select.setValue(new HashSet<>(assignedUsers));
            selectors.put(division, select);
            rootLayout.addComponent(select);
        }
        Button save = new Button("Сохранить назначения");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the session.
        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> save());
        rootLayout.addComponent(save);
    }

    @SuppressWarnings("unchecked")
    private void save() {
        ProcessManagementService service = service();
        ProcessInstance processInstance = divisionTask.getProcess();
        for (Map.Entry<Division, TwinColSelect> entry : selectors.entrySet()) {
            // The cast holds because every item of the select is a FieldUser. The selection is
            // copied, so the service gets a set independent of the component's value.
            Set<FieldUser> users = new HashSet<>((Set<FieldUser>) entry.getValue().getValue());
            // Each division is saved by a separate call. If one call throws, the earlier divisions
            // stay saved and the notification is not shown.
            service.saveUsersForProcess(processInstance, entry.getKey(), users);
        }
        Notification.show("Исполнители назначены");
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
