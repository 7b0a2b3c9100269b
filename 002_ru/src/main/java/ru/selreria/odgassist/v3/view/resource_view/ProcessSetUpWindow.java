/*
 * Shows a modal window for one resource installation that lets the user view, assign and restart
 * the acceptance business process tied to it. The constructor reloads the installation's started
 * process by id, lists its runnable, incomplete tasks with per-task assignment buttons, and labels
 * the restart button by whether a process exists. The restart button leads to
 * restartProcessInstance, which checks the resource type's template and the session user, then
 * asks for confirmation before stopping the old process and starting a new one. attach runs once
 * the window is in a UI, disabling restart for users without the LIMS role or absolute superuser
 * status.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.view.DelegateDivisionTaskWindow;

/**
 * The window is modal, and its whole content is built once in the constructor, so reopening it is
 * the only way to see updated task assignees.
 */
public class ProcessSetUpWindow extends Window {

    /**
     * The installation chosen by the caller; restartProcessInstance reads it and it may be null,
     * in which case the window closes at once.
     */
    private final ResourceInstallation resourceInstallation;
    private final VerticalLayout rootLayout = new VerticalLayout();
    private final Button restartButton = new Button();

    public ProcessSetUpWindow(ResourceInstallation selectedRow) {
        setCaption("Переустановка процесса");
        setModal(true);
        rootLayout.setMargin(true);
        rootLayout.setSpacing(true);
        setContent(new Panel(rootLayout));
        resourceInstallation = selectedRow;
        if (selectedRow != null) {

            final ProcessInstance startedCreationProcessInstance;
            // Reloads the process by id through the service, so the task list and state reflect
            // stored data rather than the copy held by the installation.
            if (resourceInstallation.getStartedCreationProcessInstance() != null) {
                startedCreationProcessInstance = DefaultService.getProcessManagementService().getById(resourceInstallation.getStartedCreationProcessInstance().getId());
            } else {
                startedCreationProcessInstance = null;
            }
            // With no process the button caption reads start; otherwise the process details and
            // tasks are shown and the caption reads restart.
            if (startedCreationProcessInstance == null) {
                restartButton.setCaption("Запустить");
            } else {
                rootLayout.addComponent(new Label(String.format("Запущен бизнес процесс приемки и эксплуатации %s", startedCreationProcessInstance.getTemplate())));
                // Keeps only tasks that can run and are not complete; those are the only ones
                // offered for assignment.
                List<DivisionTask> tasks = startedCreationProcessInstance
                        .getTasks().stream().filter(divisionTask -> divisionTask.getCanBeRun() && !divisionTask.isComplete()).collect(Collectors.toList());
                if (tasks.isEmpty()) {
                    rootLayout.addComponent(new Label("Нет активных задач"));
                } else {
                    // Task rows appear only when the process state is RUN; in any other state a
                    // single label replaces them even if tasks exist.
                    if (startedCreationProcessInstance.getState()!= ProcessState.RUN){
                        rootLayout.addComponent(new Label("Процесс не запущен"));
                    } else {
                        for (DivisionTask task : tasks) {
                            Button assign = new Button("");
                            assign.setIcon(FontAwesome.USER_PLUS);
                            HorizontalLayout c = new HorizontalLayout(assign, new Label(String.format(
                                    "Задача: %s Исполнитель: %s",
                                    task.getDivision().getName(),
                                    task.getAccessedUsers().stream().map(user -> user.getName()).collect(Collectors.joining(", "))
                            )));
                            c.setSpacing(true);
                            rootLayout.addComponent(c);
                            // The intersection cast makes the lambda Serializable, so the listener
                            // can be stored with a serialized Vaadin session; the other listeners
                            // here use the same cast.
                            assign.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                                MasterUser currentUser = GroupedPointPickUpTree.getMasterUser(getSession());
                                // If the current user is already among the task's users, the click
                                // does nothing, so repeated clicks never add duplicates.
                                if (!task.getAccessedUsers().contains(currentUser.getAccessedUser())) {
                                    task.getAccessedUsers().add(currentUser.getAccessedUser());
                                    DefaultService.getProcessManagementService().saveDivisionTask(task);
                                    DivisionTaskAssignationHistory history = new DivisionTaskAssignationHistory();
                                    history.setDivisionTask(task);
                                    // The history row stores the full user list after the
                                    // addition, as produced by the list's toString.
                                    history.setAssignedUsersString(task.getAccessedUsers().toString());
                                    DefaultService.getProcessManagementService().addAssignationHistory(history);
                                    // Hides this row's button and appends the user's nickname, so
                                    // the row shows the new assignee without rebuilding the
                                    // window.
                                    assign.setVisible(false);
                                    c.addComponent(new Label(currentUser.getNickName()));
                                }
                            });
                            Button multipleReassing = new Button("Переназначить на нескольких пользователей");
                            // Opens a delegation window for this task, passing the session user
                            // and the resource-process assignation status.
                            multipleReassing.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                                MasterUser masterUser = MainView.getMasterUser(getSession());
                                DelegateDivisionTaskWindow window = new DelegateDivisionTaskWindow(
                                        masterUser,
                                        task, DelegateDivisionTaskWindow.DelegationStatus.RESOURCE_PROCESS_ASSIGNATION,
                                        false
                                );
                                window.setApplicationContext(DefaultService.getApplicationContext());
                                getUI().addWindow(window);
                            });
                            rootLayout.addComponent(multipleReassing);
                        }
                    }
                }
                restartButton.setCaption("Перезапустить");
            }
            // The listener is attached in both cases, so the same button either starts the first
            // process or restarts an existing one.
            restartButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                restartProcessInstance();
            });
            rootLayout.addComponent(restartButton);
        } else {
            // Shown when no row was selected; close is called while the window is still being
            // constructed.
            Notification.show("Выберите установку ресурса");
            close();
        }
    }

    /**
     * Needs a resource type with a creation process template and a superuser in the session; each
     * failed check shows a notification and does nothing else.
     */
    private void restartProcessInstance() {
        if (resourceInstallation.getResourceType() != null && resourceInstallation.getResourceType().getProcessTemplateForCreationRegistration() != null) {
            MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
            // This superuser check is separate from the role check in attach, so an enabled button
            // can still be refused here.
            if (masterUser != null && masterUser.isSuperUser()) {
                getUI().addWindow(new ConfirmWindow("Подтвердите запуск", (Button.ClickListener & Serializable) clickEvent -> {
                    // Runs only after confirmation: any running process of the installation is
                    // stopped first, then a new one is started from the type's template.
                    if (resourceInstallation.getStartedCreationProcessInstance() != null) {
                        DefaultService.getProcessManagementService().stopProcessInstance(resourceInstallation.getStartedCreationProcessInstance());
                    }
                    // The new process is named from the type name plus the serial number, or the
                    // formatted current date when the serial is null, for example "Balance SN42"
                    // or "Balance " followed by the date.
                    String serialNumberFieldValue = resourceInstallation.getSerialNumber();
                    DefaultService.getProcessManagementService().startNewProcess(
                            resourceInstallation.getResourceType().getProcessTemplateForCreationRegistration(),
                            resourceInstallation.getResourceType().getName() + " " +
                                    (serialNumberFieldValue != null ? serialNumberFieldValue : DefaultService.getDateTimeFormatClass().format(new Date())),
                            masterUser,
                            resourceInstallation
                    );
                    close();
                }));
            } else {
                Notification.show("Для перезапуска процесса нужно быть администратором");
            }
        } else {
            Notification.show(String.format("Для типа ресурса %s не настроен процесс приемки",
                    resourceInstallation.getResourceType() != null ? resourceInstallation.getResourceType().getName() : ""));
        }
    }

    /**
     * Called when the window is attached to a UI, which is when getSession can return the session
     * user.
     */
    @Override
    public void attach() {
        super.attach();
        MasterUser masterUser = MainView.getMasterUser(getSession());
        // The restart button stays enabled only for users with a LIMS-type role or absolute
        // superuser status; everyone else sees it disabled.
        if (!DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.LIMS) && !masterUser.getAbsoluteSuperUser()) {
            restartButton.setEnabled(false);
        }
    }
}
