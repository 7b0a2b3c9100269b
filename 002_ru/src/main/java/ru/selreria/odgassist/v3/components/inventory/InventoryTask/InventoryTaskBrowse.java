/*
 * Lists inventory tasks in a Vaadin grid and provides actions to create, open, report on, finish
 * and reassign them. attach() first decides whether the current user is an absolute super user or
 * holds the inventory administrator role. That flag controls which tasks prepareGrid loads and
 * which buttons are shown. Every button handler reads the task last clicked in the grid, kept in
 * one shared field. Actions that change a task save it through the inventory service and then call
 * prepareGrid again to rebuild the grid. Two static helpers send task notifications and write
 * audit trail records.
 */
package ru.selreria.odgassist.v3.components.inventory.InventoryTask;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.odg_assist.resource_type_process_ui.util.XInventoryReportGenerator;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

/**
 * Acts as both the browse view and the controller for its buttons; all wiring happens in attach(),
 * so the layout inherited from BaseBrowse is filled only once the component is attached to a
 * session.
 */
public class InventoryTaskBrowse extends BaseBrowse implements BaseBrowseInterface {
    private final Logger logger = LoggerFactory.getLogger(InventoryTaskBrowse.class);
    /**
     * Null until the first grid click; after that it keeps pointing at the last clicked task even
     * when prepareGrid rebuilds the grid, until another click or a finish replaces it.
     */
    private InventoryTask selectedInventoryTask;
    /**
     * False until attach() computes it, so a prepareGrid call made earlier would take the
     * non-administrator branch.
     */
    private Boolean userIsLimsAdministratorOrSuperUser = false;
    /**
     * Passed to the service as the completion filter on every rebuild; only administrators get it
     * added to the layout, so other users always query with its initial value.
     */
    private final CheckBox showCompletedCheckBox = new CheckBox("Отображать завершенные");

    public InventoryTaskBrowse() {
    }

    @Override
    public void prepareGrid() {
        setGridId("inventoryTasksGrid");
        MasterUser currentUser = MainView.getMasterUser(getSession());
        Boolean completedCheckBoxValue = showCompletedCheckBox.getValue();
        List<InventoryTask> inventoryTasks;

        // Administrators get every task matching the completion filter, while other users get only
        // tasks that list them among the accessed users.
        if (userIsLimsAdministratorOrSuperUser) {
            inventoryTasks = DefaultService.getInventoryService().findAllInventoryTasks(completedCheckBoxValue);
        } else {
            inventoryTasks = DefaultService.getInventoryService().findByAccessedUsersAndComplete(currentUser, completedCheckBoxValue);
        }

        // Keys are InventoryTask bean property names and values are the header captions that
        // setUpGrid applies.
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("creator", "Создал задачу");
        columnAndTranslation.put("creationDate", "Дата создания");
        columnAndTranslation.put("divGroup", "Группа");
        columnAndTranslation.put("resourceStoragePositions", "Места хранения");
        columnAndTranslation.put("complete", "Инвентаризация завершена");
        columnAndTranslation.put("completeProgress", "Процент завершения");
        columnAndTranslation.put("accessedUsers", "Ответственные");

        setUpGrid(InventoryTask.class, inventoryTasks, columnAndTranslation);
        setColumnOrder("creator", "creationDate", "divGroup", "resourceStoragePositions", "accessedUsers", "complete", "completeProgress");
        // prepareGrid runs again after each change, so any header row at index 1 left from an
        // earlier call is removed before a new GridFilter is attached to the fresh container.
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }

        GridFilter filter = new GridFilter(grid, getContainer());
        filter.fillingGrid();
    }

    @Override
    public void showEditorWindow(Object obj) {
        Window window = new Window("Редактор");
        window.setModal(true);
        window.center();

        InventoryTask inventoryTask = (InventoryTask) obj;
        InventoryTaskEdit inventoryTaskEdit = new InventoryTaskEdit(inventoryTask);
        InventoryTaskEdit edit = inventoryTaskEdit;
        edit.setWindow(window);
        Panel contentPanel = new Panel();
        contentPanel.setSizeFull();
        contentPanel.setContent(edit);
        window.setHeight("100%");
        window.setWidth("100%");
        window.setContent(contentPanel);
        getUI();
        UI.getCurrent().addWindow(window);
        // The task is reloaded by id when the window closes, so the progress is recalculated from
        // the persisted elements rather than the in-memory copy the editor was given. For a new
        // task that was never saved, the id is unset, the lookup finds nothing and the service passes it over.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
            InventoryTask inventoryTaskById = DefaultService.getInventoryService().findInventoryTaskById(inventoryTask.getId());
            DefaultService.getInventoryService().recalculateCompleteProgress(inventoryTaskById);
            DefaultService.getInventoryService().save(inventoryTaskById);
            // Rebuilding after the save lets the grid show the recalculated progress column.
            prepareGrid();
        });

    }

    @Override
    public void attach() {
        super.attach();
        setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        MasterUser currentUser = MainView.getMasterUser(getSession());
        // True for an absolute super user, or for any user holding the INVENTORY_ADMINISTRATOR
        // role, checked through the master user service.
        userIsLimsAdministratorOrSuperUser =  currentUser.getAbsoluteSuperUser() ||
                DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(currentUser, RoleType.INVENTORY_ADMINISTRATOR);

        prepareGrid();

        setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) selectionEvent -> {
            // Clicks that carry no item id, such as on a header, leave the previous selection
            // unchanged.
            if (selectionEvent.getItemId() != null) {
                selectedInventoryTask = (InventoryTask) selectionEvent.getItemId();
            }
        });
        addButton.setCaption("Создать задачу");
        addButton.setId("createTask");
        setUpAddButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            // A fresh InventoryTask with no id goes to the editor, so the close listener looks it
            // up by an unset id.
            showEditorWindow(new InventoryTask());
        });
        editButton.setCaption("Открыть задачу");
        setUpEditButtonListener((Button.ClickListener & Serializable) clickEvent -> {
            if (selectedInventoryTask != null) {
                showEditorWindow(selectedInventoryTask);
            } else Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
        });

        // Builds the report when the button is clicked. The generator fills a new XSSF workbook
        // with createBlock and writes it with createFile. The file is then attached to the
        // download button through a FileDownloader. If any step throws, a notification is shown,
        // but the window still opens with a button that has no downloader.
        Button reportButton = new Button("Создать отчет", (Button.ClickListener & Serializable) clickEvent -> {
            if (selectedInventoryTask != null) {
                Window reportWindow = new Window("Отчет");
                reportWindow.center();
                reportWindow.setModal(true);
                VerticalLayout verticalLayout = new VerticalLayout();
                Button downloadReport = new Button("Скачать отчет");
                try {
                    XInventoryReportGenerator generator = new XInventoryReportGenerator(new XSSFWorkbook());
                    generator.setInventoryTask(selectedInventoryTask);
                    generator.createBlock();
                    File file = generator.createFile();
                    Resource res = new FileResource(file);
                    FileDownloader fd = new FileDownloader(res);
                    fd.extend(downloadReport);
                } catch (Exception exception) {
                    Notification.show("Ошибка создания отчета");
                }
                verticalLayout.addComponent(downloadReport);
                reportWindow.setContent(verticalLayout);
                getUI().addWindow(reportWindow);
            } else Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
        });
        reportButton.setWidth("100%");
        buttonsLayout.addComponent(reportButton);

        // Finishing takes effect only for an incomplete task. With no selection, a click does
        // nothing and shows no message.
        Button finishTask = new Button("Завершить задачу", (Button.ClickListener & Serializable) clickEvent -> {
            if (selectedInventoryTask != null) {

                if (selectedInventoryTask.getComplete()) {
                    Notification.show("Уже завершено");
                } else {
                    // The task is reloaded so the element check sees persisted state instead of
                    // the copy held since the grid click.
                    InventoryTask reloadedTask = DefaultService.getInventoryService().findInventoryTaskById(selectedInventoryTask.getId());

                    // Each element needs both checked and approvedBy to be non-null. For example,
                    // with three elements where one lacks approvedBy, the result is false and the
                    // task stays open. An empty element list passes, because allMatch on an empty
                    // stream is true.
                    boolean allInventoryElementsComplete = reloadedTask.getInventoryElements().stream().allMatch(inventoryElement -> {
                        boolean b = inventoryElement.getChecked() != null && inventoryElement.getApprovedBy() != null;
                        return b;
                    });
                    if (allInventoryElementsComplete) {
                        reloadedTask.setComplete(true);
                        DefaultService.getInventoryService().save(reloadedTask);
                        // Replacing the selection with the saved task means a second click sees
                        // complete as true and reports that the task is already finished.
                        selectedInventoryTask = reloadedTask;
                        // The audit text embeds the toString of the task loaded again after the
                        // save.
                        createAuditTrail(reloadedTask, currentUser, AuditTrailOperationType.EDIT, "Завершение инвентаризации:" + DefaultService.getInventoryService().findInventoryTaskById(reloadedTask.getId()).toString());
                        Notification.show("Инвентаризация завершена");
                        prepareGrid();
                    } else {
                        Notification.show("Невозможно завершить, остались элементы инвентаризации для обработки");
                    }
                }
            }
        });
        finishTask.setId("finishTaskButtonId");
        finishTask.setWidth("100%");
        buttonsLayout.addComponent(finishTask);

        // Tasks without accessed users get their responsible user assigned
        Button updateOldTasks = new Button("Обновить назначения", (Button.ClickListener & Serializable) clickEvent -> {
            List<InventoryTask> allInventoryTasks = DefaultService.getInventoryService().findAllInventoryTasks();
            for (InventoryTask inventoryTask : allInventoryTasks) {
                if (inventoryTask.getAccessedUsers().isEmpty()) {
                    inventoryTask.getAccessedUsers().add(inventoryTask.getResponsible());
                    DefaultService.getInventoryService().save(inventoryTask);
                }
            }
            prepareGrid();
        });
        // Only absolute super users get this button; inventory administrators without that flag do
        // not.
        if (currentUser.getAbsoluteSuperUser()) {
            buttonsLayout.addComponent(updateOldTasks);
        }

        // Non-administrators lose the create button and never receive the reassign button or the
        // completed-tasks checkbox.
        if (!userIsLimsAdministratorOrSuperUser) {
            addButton.setVisible(false);
        } else {
            Button reassignTask = new Button("Переназначить", (Button.ClickListener & Serializable) clickEvent -> {
                if (selectedInventoryTask != null) {

                    // Completed tasks cannot be reassigned; only open tasks reach the user picker.
                    if (selectedInventoryTask.getComplete()) {
                        Notification.show("Инвентаризация уже завершена");
                    } else {
                        // Candidates are all users with the LIMS_EMPLOYEE role, shown in a
                        // multi-select grid with three name columns.
                        List<MasterUser> userList = DefaultService.getMasterUserManagementService().findMasterUserByRoleType(RoleType.LIMS_EMPLOYEE);
                        Grid limsEmployeesGrid = new Grid("Доступные пользователи");
                        limsEmployeesGrid.setSelectionMode(Grid.SelectionMode.MULTI);
                        limsEmployeesGrid.setContainerDataSource(new BeanItemContainer(MasterUser.class, userList));
                        limsEmployeesGrid.setWidth("100%");
                        limsEmployeesGrid.setColumns("firstName", "secondName", "surname");
                        limsEmployeesGrid.getColumn("firstName").setHeaderCaption("Имя");
                        limsEmployeesGrid.getColumn("secondName").setHeaderCaption("Отчество");
                        limsEmployeesGrid.getColumn("surname").setHeaderCaption("Фамилия");

                        VerticalLayout verticalLayout = new VerticalLayout();
                        verticalLayout.addComponent(limsEmployeesGrid);
                        verticalLayout.setSizeFull();
                        verticalLayout.setComponentAlignment(limsEmployeesGrid, Alignment.TOP_CENTER);

                        ConfirmWindow confirmWindow = new ConfirmWindow(selectedInventoryTask.toString(), verticalLayout, (Button.ClickListener & Serializable) clickEvent1 -> {
                            // The selection is read when the confirm button is pressed, not when
                            // the window opens, so it reflects whatever rows are ticked at that
                            // moment.
                            Collection<Object> selectedRows = limsEmployeesGrid.getSelectedRows();
                            if (!selectedRows.isEmpty()) {
                                // The audit text records the task's responsible user as the
                                // previous assignee, not the accessed users being replaced.
                                MasterUser beforeReassing = selectedInventoryTask.getResponsible();
                                // Accessed users are replaced as a whole: the existing set is
                                // cleared and refilled from the selected rows.
                                selectedInventoryTask.getAccessedUsers().clear();
                                for (Object masterUser : selectedRows) {
                                    selectedInventoryTask.getAccessedUsers().add((MasterUser) masterUser);
                                }

                                DefaultService.getInventoryService().save(selectedInventoryTask);
                                prepareGrid();
                                // The notification is sent after the save with the reassign flag
                                // set, so the helper reloads the task with its new accessed users.
                                notifyAboutInventoryTask(true, selectedInventoryTask);

                                // The new assignees are read from a fresh lookup after the save
                                // and joined with ", "; for example, two users give "A, B" after
                                // "на".
                                String operationStringBuilder = selectedInventoryTask.toString() + " переназначена с " + beforeReassing + " на " +
                                        DefaultService.getInventoryService().findInventoryTaskById(selectedInventoryTask.getId()).getAccessedUsers()
                                                .stream().map(MasterUser::toString).collect(Collectors.joining(", "));

                                createAuditTrail(selectedInventoryTask, currentUser, AuditTrailOperationType.EDIT, operationStringBuilder);
                            } else {
                                Notification.show("Выберите пользователя из списка");
                            }
                        });
                        confirmWindow.setCaption("Переназначение");
                        confirmWindow.center();
                        confirmWindow.setModal(true);
                        confirmWindow.setWidth("25%");
                        confirmWindow.setResizable(false);
                        getUI().addWindow(confirmWindow);
                    }
                } else Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
            });
            buttonsLayout.addComponent(reassignTask);

            buttonsLayout.addComponent(showCompletedCheckBox);
            // Toggling the checkbox reruns prepareGrid, which reads its new value as the
            // completion filter.
            showCompletedCheckBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> prepareGrid());
            buttonsLayout.setComponentAlignment(showCompletedCheckBox, Alignment.MIDDLE_LEFT);
            showCompletedCheckBox.setWidth("100%");
        }
    }

    /**
     * Reloads the task by id so that the notification service receives the persisted state; the
     * reassign flag is passed through unchanged.
     */
    public static void notifyAboutInventoryTask(boolean reassign, InventoryTask inventoryTask) {
        InventoryTask reloaded = DefaultService.getInventoryService().findInventoryTaskById(inventoryTask.getId());
        DefaultService.getNotificationService().inventoryNotification(reassign, reloaded);
    }

    /**
     * Builds an AuditTrail holding the operation type, the acting user as text from toString and
     * the operation description, then saves it through the audit trail service.
     */
    public static void createAuditTrail(InventoryTask inventoryTask, MasterUser masterUser, AuditTrailOperationType operationType, String operation) {
        DefaultService.getInventoryService().findInventoryTaskById(inventoryTask.getId());
        AuditTrail auditTrail = new AuditTrail();
        auditTrail.setOperationType(operationType);
        auditTrail.setMasterUser(masterUser.toString());
        auditTrail.setOperation(operation);
        DefaultService.getAuditTrailService().save(auditTrail);
    }

}
