/*
 * Split view with a period and "closed" filter above a grid of process instances on the left, and
 * a panel on the right showing the selected instance. fillGrid runs on every attach and on every
 * sort click. It loads the instances accessible to the session's master user that started in the
 * period, in the RUN or STOP state, newest first. Selecting a row reloads that instance by id and
 * shows it in a new UIRunningProcessView. All such views get the same single-thread executor owned
 * by the board.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.renderers.DateRenderer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.view.process_control.ProcessDashboardView;
import ru.selreria.odgassist.v3.view.process_control._ProcessSorting;
import ru.selreria.odgassist.v3.view.resource_view.GridFilter;

/**
 * Process control board: on the left the processes the user may see, started in the chosen period
 * (running ones, or finished ones with "closed" ticked); on the right the selected process.
 */
public class ProcessControllDashBoard extends ProcessDashboardView {

    private final ProcessSorting sorting = new ProcessSorting();
    private final Grid processGrid = new Grid();
    private final Panel processPanel = new Panel();
    /**
     * One executor for the whole board, passed to every process view opened from it.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private ApplicationContext applicationContext;
    private MasterUser masterUser;

    /**
     * Wraps the designer's filter fields. The default period ends now and starts one calendar
     * month earlier.
     */
    private static class ProcessSorting extends _ProcessSorting {
        private ProcessSorting() {
            Calendar calendar = Calendar.getInstance();
            toDateField.setValue(calendar.getTime());
            // Calendar clamps the day of month, so from the 31st the start lands on the last day
            // of a shorter month.
            calendar.add(Calendar.MONTH, -1);
            fromDateField.setValue(calendar.getTime());
        }

        private Date getFrom() {
            return fromDateField.getValue();
        }

        private Date getTo() {
            return toDateField.getValue();
        }

        private boolean showClosed() {
            return closedCheckBox.getValue();
        }

        /**
         * Each call adds one more listener. The constructor calls it once.
         */
        private void onSort(Runnable action) {
            sortButton.addClickListener((com.vaadin.ui.Button.ClickListener & Serializable) clickEvent -> action.run());
        }
    }

    public ProcessControllDashBoard() {
        setSplitPosition(40, Sizeable.Unit.PERCENTAGE);
        processGrid.setSizeFull();
        processGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        processGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) this::processSelected);
        currentProcessesVerticalLayout.setSizeFull();
        currentProcessesVerticalLayout.setMargin(true);
        currentProcessesVerticalLayout.addComponents(sorting, processGrid);
        currentProcessesVerticalLayout.setExpandRatio(processGrid, 1.0f);
        processPanel.setSizeFull();
        processPanel.setContent(new Label("Выберите процесс в списке"));
        setSecondComponent(processPanel);
        sorting.onSort(this::fillGrid);
    }

    @Override
    public void attach() {
        super.attach();
        // Read before fillGrid because the query is filtered by this user.
        masterUser = MainView.getMasterUser(getSession());
        fillGrid();
    }

    private void fillGrid() {
        Date from = sorting.getFrom();
        Date to = sorting.getTo();
        // Either date field can be cleared by the user, and the query needs both bounds.
        if (from == null || to == null) {
            Notification.show("Укажите период", Notification.Type.WARNING_MESSAGE);
            return;
        }
        // The upper bound sent is one day after the chosen value. With the default "to", which
        // carries the current time, the bound is this time tomorrow.
        Calendar end = Calendar.getInstance();
        end.setTime(to);
        end.add(Calendar.DATE, 1);
        // Only one state is listed at a time: STOP when "closed" is ticked, otherwise RUN.
        ProcessState state = sorting.showClosed() ? ProcessState.STOP : ProcessState.RUN;
        List<ProcessInstance> instances = DefaultService.getProcessManagementService()
                .getAllAccessibleProcessInstances(masterUser, from, end.getTime(), state);
        // Newest start first. Instances with no start date go last instead of causing an
        // exception.
        instances.sort(Comparator.comparing(ProcessInstance::getStartDate, Comparator.nullsLast(Comparator.reverseOrder())));

        BeanItemContainer<ProcessInstance> container = new BeanItemContainer<>(ProcessInstance.class, instances);
        // Drops the second header row left by an earlier fill before the data source is replaced
        // and GridFilter runs again, so repeated fills do not stack header rows.
        if (processGrid.getHeaderRowCount() > 1) {
            processGrid.removeHeaderRow(1);
        }
        processGrid.setContainerDataSource(container);
        // Restricts and orders the visible columns. The names are ProcessInstance bean properties.
        processGrid.setColumns("batchNumber", "template", "startDate", "processCreator");
        processGrid.getColumn("batchNumber").setHeaderCaption("Номер");
        processGrid.getColumn("template").setHeaderCaption("Шаблон процесса");
        processGrid.getColumn("startDate").setHeaderCaption("Начало");
        // A null start date is shown as an empty cell.
        processGrid.getColumn("startDate").setRenderer(new DateRenderer(DefaultService.getDateTimeFormatClass(), ""));
        processGrid.getColumn("processCreator").setHeaderCaption("Создал");
        new GridFilter(processGrid, container).fillingGrid();
    }

    private void processSelected(SelectionEvent event) {
        // A cleared selection leaves the previously shown process in the panel.
        Object selected = processGrid.getSelectedRow();
        if (selected == null) {
            return;
        }
        // Reloaded by id, so the view works with stored data rather than the grid's loaded copy.
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(((ProcessInstance) selected).getId());
        UIRunningProcessView view = new UIRunningProcessView();
        view.setApplicationContext(applicationContext);
        view.setProcessInstance(processInstance, executorService);
        processPanel.setContent(view);
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
