/*
 * Lists the division tasks that the process management service returns for the field user reached
 * through the session's master user, and opens a full-screen modal editor for the chosen one. A
 * grid click only stores the row in selectedDivisionTask. The edit button then calls
 * showEditorWindow, which may first redirect mirror and resource-selection divisions to another
 * task of the same process before building the editor. Closing the editor calls prepareGrid again,
 * so the grid is rebuilt from fresh service data.
 */
package ru.selreria.odgassist.v3.view.division_tasks_components;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

public class DivisionTaskBrowse extends BaseBrowse implements BaseBrowseInterface {


    /**
     * Last row clicked in the grid. Clicks that carry no item leave it unchanged, and it is the
     * value that showEditorWindow actually reads.
     */
    private DivisionTask selectedDivisionTask;

    @Override
    public void prepareGrid() {
        setGridId("divisionTasksGrid");
        MasterUser masterUser = MainView.getMasterUser(getSession());
        FieldUser fieldUser = masterUser.getAccessedUser();

        List<DivisionTask> divisionTasks = DefaultService.getProcessManagementService()
                .findAllDivisionTaskByFieldUser(fieldUser);

        // Maps DivisionTask property names to column captions. A HashMap keeps no order, so
        // setColumnOrder below fixes the order in which the columns are shown.
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("id", "Id");
        columnAndTranslation.put("division", "Название");
        columnAndTranslation.put("process", "Процесс");
        columnAndTranslation.put("complete", "Завершена");
        columnAndTranslation.put("realStartDate", "Дата активации");
        columnAndTranslation.put("closeTime", "Дата завершения");

        setUpGrid(DivisionTask.class, divisionTasks, columnAndTranslation);
        setColumnOrder("id", "division", "process", "realStartDate", "closeTime", "complete");

        /* фикс приколов с двойным заголовком */
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
        GridFilter gridFilter = new GridFilter(grid, getContainer());
        gridFilter.fillingGrid();
    }


    @Override
    public void showEditorWindow(Object divisionTask) {
        // The argument is not used. The task comes from the field set by the grid click listener,
        // and the edit button checks that field for null before calling this method.
        Division division = selectedDivisionTask.getDivision();
        DivisionType divisionType = division.getDivisionType();
        DivisionTask divisionTaskToEdit = selectedDivisionTask;
        ProcessInstance processInstance = selectedDivisionTask.getProcess();
        // Mirror and resource-selection divisions are not edited directly. The editor opens
        // another task of the same process instance instead: either the task for the mirrored
        // division or the task for the division that the linked resource's type specifies. For
        // example, a MIRROR division whose mirroredDivisionId is 7 opens the task of division 7 in
        // this process.
        if (divisionType == DivisionType.MIRROR || divisionType == DivisionType.RESOURCE_SELECTION_BLOCK) {
            if (division.getMirroredDivisionId() != null) {
                Division mirroredDivision = DefaultService.getDivisionManagementService()
                        .getDivisionById(division.getMirroredDivisionId());
                // If several tasks match, any one of them is taken. If none match, the null result
                // makes the method return below without any message.
                divisionTaskToEdit = DefaultService.getProcessManagementService()
                        .findDivisionTaskByDivisionAndProcessInstance(mirroredDivision, processInstance)
                        .stream().findAny().orElse(null);
            } else {
                // With no mirrored id, the division is resolved through the resource installation
                // whose child process is this instance. A missing resource, or a missing specified
                // division, ends with a warning notification instead of an editor.
                ResourceInstallation resource = DefaultService.getResourceManagementService()
                        .findByChildProcessInstance(processInstance);
                if (resource == null) {
                    Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
                    return;
                } else if (resource.getResourceType() == null || resource.getResourceType().getSpecifiedDivision() == null) {
                    Notification.show("У ресурса не настроен специфицированный элемент процесса", Notification.Type.WARNING_MESSAGE);
                    return;
                }
                divisionTaskToEdit = DefaultService.getProcessManagementService()
                        .findDivisionTaskByDivisionAndProcessInstance(resource.getResourceType().getSpecifiedDivision(), processInstance)
                        .stream().findAny().orElse(null);
            }
        }
        if (divisionTaskToEdit == null) {
            return;
        }
        // A task counts as closed when it is complete or its process is stopped. The component
        // then receives the flag and is also disabled as a whole.
        boolean isClosed = divisionTaskToEdit.isComplete() || processInstance.getState() == ProcessState.STOP;
        OrdinaryDivisionTaskComponent divisionTaskComponent = new OrdinaryDivisionTaskComponent(divisionTaskToEdit, isClosed);
        divisionTaskComponent.setApplicationContext(DefaultService.getApplicationContext());
        divisionTaskComponent.setSizeFull();
        divisionTaskComponent.setWidth("100%");
        if (isClosed) {
            divisionTaskComponent.setEnabled(false);
        }
        Window window = new Window("Редактор");
        window.setModal(true);
        window.center();
        Panel panel = new Panel();
        panel.setSizeFull();
        panel.setContent(divisionTaskComponent);
        window.setHeight("100%");
        window.setWidth("100%");
        window.setContent(panel);
        UI ui = getUI();
        UI.getCurrent().addWindow(window);
        // Reloading on close picks up whatever the editor changed. The listener is added after the
        // window is shown but still catches the later close.
        window.addCloseListener((Window.CloseListener & Serializable) c -> {
            prepareGrid();
        });

    }

    @Override
    public void attach() {
        super.attach();
        setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        prepareGrid();
        // Listeners are registered after super.attach and the first prepareGrid. Clicks without an
        // item id are ignored, so the previous selection stays.
        this.setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            if (event.getItemId() != null) {
                selectedDivisionTask = (DivisionTask) event.getItemId();
            }
        });
        this.setUpEditButtonListener((Button.ClickListener & Serializable) event -> {
            if (selectedDivisionTask != null) {
                showEditorWindow(selectedDivisionTask);
            } else {
                Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
            }
        });
        // Tasks are only opened from this view, so the add button is hidden.
        addButton.setVisible(false);
    }

}
