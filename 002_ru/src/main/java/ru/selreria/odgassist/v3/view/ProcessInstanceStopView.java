/*
 * Lists running and paused process instances in a multi-select grid and lets the user force-stop
 * the selected ones with a stated reason. The grid first gets its column order and captions. It is
 * filled from the process management service once the panel is attached and the session user is
 * known. Super users see every RUN and PAUSE instance; other users see only those the service
 * reports as accessible to them. The embedded search component can replace the grid's data with
 * its own result, while confirming a stop always reloads the full list through redrawGrid.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.sort.SortOrder;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.shared.data.sort.SortDirection;
import com.vaadin.shared.ui.window.WindowMode;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.SettingsStoringGrid;
import ru.selreria.odgassist.v3.components.utils.OdgDateTimeRenderer;

/**
 * Жесткое завершение процесса
 */

public class ProcessInstanceStopView extends Panel {
    public static String NAME = "HPCV";

    private final Grid grid = new SettingsStoringGrid("Процессы для завершения");
    private final VerticalLayout verticalLayout = new VerticalLayout();
    private final HorizontalLayout buttons = new HorizontalLayout();
    private final Button closeButton = new Button("Завершить");
    /**
     * Maps bean property names to the header captions shown for them; filled in setGridState and
     * applied again on every refill.
     */
    private Map<String, String> translations = new HashMap<>();
    private MasterUser currentUser;
    /**
     * The seven properties kept as grid columns. setGridState must set it before refillGrid runs,
     * because refillGrid iterates over it.
     */
    private String[] leftColumns;
    /**
     * Guards attach so the user lookup and first load run only once per view, even if the panel is
     * detached and attached again.
     */
    private boolean initialized;

    public ProcessInstanceStopView() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -2);
        closeButton.setWidth("100%");
        this.setId("process_instance_stop_view_id");
        setSizeFull();
        verticalLayout.setMargin(true);
        setContent(verticalLayout);
        // Must run before refillGrid below, which iterates over the leftColumns set here.
        setGridState();
        ProcessInstanceSearchComponent component = new ProcessInstanceSearchComponent(grid);
        // The search component has not searched yet, so this set is empty and the grid shows no
        // rows until attach calls redrawGrid.
        final Set<ProcessInstance> processInstanceSet = new HashSet<>(component.getFilteredProcessInstances());
        refillGrid(processInstanceSet);
        verticalLayout.addComponents(component, grid, buttons);
        verticalLayout.setSizeFull();
        grid.setSizeFull();
        verticalLayout.setExpandRatio(grid, 1);
        buttons.addComponents(closeButton);
        closeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> this.clickOnCloseButton());
        closeButton.setId("closeProcessInstance");
        grid.setSizeFull();
        grid.setSelectionMode(Grid.SelectionMode.MULTI);
        verticalLayout.setSpacing(true);
        buttons.setSpacing(true);
    }

    /**
     * Opens a modal dialog that asks for a reason of up to 200 characters. The grid selection is
     * read when the confirm button is clicked, not when the dialog opens. Each selected instance
     * gets the reason and the current user and is stopped through the service one at a time. The
     * dialog closes either way; with nothing selected, only a prompt is shown and the grid is not
     * reloaded.
     */
    private void clickOnCloseButton() {
        Button button = new Button("Подтвердить");
        button.setId("confirmProcessInstanceClose");
        TextArea textArea = new TextArea("Причина");
        textArea.setId("processInstanceCloseCauseId");
        textArea.setMaxLength(200);
        VerticalLayout content = new VerticalLayout(textArea, button);
        content.setMargin(true);
        content.setSpacing(true);
        final Window closeConfirm = new Window("Подтверждение закрытия", new Panel(content));
        closeConfirm.setModal(true);
        closeConfirm.setWindowMode(WindowMode.NORMAL);
        this.getUI().addWindow(closeConfirm);
        button.addClickListener((Button.ClickListener & Serializable) buttonClickEvent -> {
                    Collection<Object> selectedRows = this.grid.getSelectedRows();
                    selectedRows.stream()
                            .map(row -> (ProcessInstance) row)
                            .forEach(openProcessInstance -> {
                                openProcessInstance.setCloseReason(textArea.getValue());
                                openProcessInstance.setCloseUser(currentUser);
                                this.closeProcessInstance(openProcessInstance);
                            });
                    closeConfirm.close();
                    if (!selectedRows.isEmpty()) {
                        // Reloads from the service, so the grid reflects the current RUN and PAUSE
                        // instances and any search filter applied to it is discarded.
                        this.redrawGrid();
                        Notification.show("Успешно завершено");
                    } else {
                        Notification.show("Выберите процесс для остановки из таблицы");
                    }
                }
        );
    }

    private void closeProcessInstance(ProcessInstance openProcessInstance) {
        DefaultService.getProcessManagementService().stopProcessInstance(openProcessInstance);
        ActionLogger.logger.info("User {} close process {} open process instance hardly", currentUser, openProcessInstance);
    }

    /**
     * Gives the grid an empty ProcessInstance container so that its columns exist. It puts the
     * seven listed columns first with translated captions and hides every other property column.
     * The tasks column is removed outright.
     */
    private void setGridState() {
        translations.put("id", "ID");
        translations.put("batchNumber", "Идентификатор");
        translations.put("template", "Шаблон");
        translations.put("startDate", "С даты:");
        translations.put("stopDate", "До даты:");
        translations.put("processCreator", "Автор");
        translations.put("state", "Состояние");

        leftColumns = new String[]{
                "id",
                "batchNumber",
                "template",
                "startDate",
                "stopDate",
                "processCreator",
                "state"
        };
        final BeanItemContainer<ProcessInstance> container = new BeanItemContainer<>(ProcessInstance.class, Collections.<ProcessInstance>emptyList());
        grid.setContainerDataSource(container);
        grid.setColumnOrder(leftColumns);
        final Set<String> leftElements = new HashSet<>(Arrays.asList(leftColumns));
        grid.removeColumn("tasks");
        grid.getColumns().forEach(column -> {
            if (leftElements.contains(column.getPropertyId().toString())) {
                column.setHeaderCaption(translations.get(column.getPropertyId().toString()));
            } else {
                column.setHidden(true);
            }
        });
    }

    /**
     * Needs currentUser, which attach sets; called earlier, isSuperUser throws on null. For other
     * users, the service is asked per state for instances accessible between the epoch (new
     * Date(0)) and now. The lists are merged into a set, so an instance returned twice appears
     * once.
     */
    public void redrawGrid() {
        final List<ProcessInstance> allAccessibleProcessInstances;
        if (this.currentUser.isSuperUser()) {
            allAccessibleProcessInstances = DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.RUN);
            allAccessibleProcessInstances.addAll(DefaultService.getProcessManagementService().findProcessInstanceByState(ProcessState.PAUSE));
        } else {
            allAccessibleProcessInstances = new ArrayList<>(DefaultService
                    .getProcessManagementService()
                    .getAllAccessibleProcessInstances(currentUser, new Date(0), new Date(), ProcessState.RUN));
            allAccessibleProcessInstances.addAll(DefaultService
                    .getProcessManagementService()
                    .getAllAccessibleProcessInstances(currentUser, new Date(0), new Date(), ProcessState.PAUSE));
        }
        final Set<ProcessInstance> currentProcesses = new HashSet<>(allAccessibleProcessInstances);
        refillGrid(currentProcesses);
    }

    /**
     * Removes every container property not in leftColumns, so the grid gets only those columns. It
     * then applies the date renderers and captions again and sorts newest start date first, with
     * ties broken by batch number descending.
     */
    private void refillGrid(Set<ProcessInstance> currentProcesses) {
        final BeanItemContainer<ProcessInstance> container = new BeanItemContainer<>(ProcessInstance.class, currentProcesses);
        final ArrayList<String> containerProperties = new ArrayList<>(container.getContainerPropertyIds());
        for (String column : leftColumns) {
            containerProperties.remove(column);
        }
        containerProperties.forEach(container::removeContainerProperty);
        grid.removeAllColumns();
        grid.setContainerDataSource(container);
        grid.getColumn("startDate").setRenderer(new OdgDateTimeRenderer());
        grid.getColumn("stopDate").setRenderer(new OdgDateTimeRenderer());
        translations.keySet().forEach(propertyName -> {
            final Grid.Column col = grid.getColumn(propertyName);
            if (col != null) {
                col.setHeaderCaption(translations.get(propertyName));
            }
        });
        final ArrayList<SortOrder> order = new ArrayList<>();
        order.add(new SortOrder("startDate", SortDirection.DESCENDING));
        order.add(new SortOrder("batchNumber", SortDirection.DESCENDING));
        grid.setSortOrder(order);
    }

    @Override
    public void attach() {
        super.attach();
        if (initialized) return;
        initialized = true;
        // String.valueOf turns a missing user attribute into the text "null", which is then looked
        // up as a username.
        final String username = String.valueOf(this.getSession().getAttribute("user"));
        currentUser = DefaultService.getMasterUserManagementService().getMasterUser(username);
        redrawGrid();
    }
}
