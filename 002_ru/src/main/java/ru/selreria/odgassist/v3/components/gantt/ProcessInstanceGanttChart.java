/*
 * Builds a Vaadin Gantt chart from the held ProcessInstance list and writes dragged plan changes
 * back through the process management service. Adding a process, each setter, a move and closing a
 * view window all rebuild the chart in redraw. redraw also refills the map from each Step to its
 * process or task. The click and move listeners read that map, so it must match the steps shown.
 */
package ru.selreria.odgassist.v3.components.gantt;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.tltv.gantt.Gantt;
import org.tltv.gantt.client.shared.Step;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Plan of process instances on a Gantt chart: one step per process and, unless only processes are
 * shown, one step per division task from its planned start to its deadline. Moving or resizing a step
 * changes the plan (a moved process shifts its tasks with it); a click on an element that cannot be
 * changed opens it for viewing.
 */
public class ProcessInstanceGanttChart extends CustomComponent {

    public enum ViewMode {
        ONLY_PROCESSES,
        PROCESSES_AND_TASKS
    }

    /**
     * Milliseconds in one day, used as the shortest step length and as the margin on each side of
     * the chart.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final List<ProcessInstance> processInstances = new ArrayList<>();
    /**
     * Maps each Step to its ProcessInstance or DivisionTask, keyed by reference identity and
     * cleared on every redraw.
     */
    private final Map<Object, Object> stepElements = new IdentityHashMap<>();
    private final VerticalLayout rootLayout = new VerticalLayout();

    private ViewMode viewMode = ViewMode.PROCESSES_AND_TASKS;
    /**
     * When set, only this process, compared by equals, can be changed; null lets every process be
     * changed unless read-only mode is on.
     */
    private ProcessInstance onlyProcessInstanceToEdit;
    private boolean readOnlyMode;
    private Function<DivisionTask, Component> componentDivisionTaskFunction;
    private Function<ProcessInstance, Component> componentProcessInstanceFunction;

    public ProcessInstanceGanttChart() {
        rootLayout.setSizeFull();
        setCompositionRoot(rootLayout);
        redraw();
    }

    /**
     * A process already held, by equals, is ignored and causes no redraw.
     */
    public void addProcessInstance(ProcessInstance processInstance) {
        if (!processInstances.contains(processInstance)) {
            processInstances.add(processInstance);
            redraw();
        }
    }

    private void redraw() {
        stepElements.clear();
        rootLayout.removeAllComponents();
        Gantt gantt = new Gantt();
        gantt.setSizeFull();
        // Dragging is turned off in read-only mode; any move that still arrives is checked again
        // by canEdit.
        gantt.setMovableSteps(!readOnlyMode);

        Date min = null;
        Date max = null;
        // Rows are ordered by each process's displayed start, while the held list keeps insertion
        // order.
        List<ProcessInstance> sorted = processInstances.stream()
                .sorted(Comparator.comparing(this::processStart))
                .collect(Collectors.toList());
        for (ProcessInstance processInstance : sorted) {
            Date start = processStart(processInstance);
            Date end = processEnd(processInstance);
            Step processStep = new Step(processInstance.toString());
            processStep.setStartDate(start);
            processStep.setEndDate(end);
            processStep.setDescription(processInstance.toString());
            processStep.setBackgroundColor(canEdit(processInstance) ? "#1f77b4" : "#9e9e9e");
            gantt.addStep(processStep);
            stepElements.put(processStep, processInstance);
            min = min == null || start.before(min) ? start : min;
            max = max == null || end.after(max) ? end : max;

            if (viewMode != ViewMode.ONLY_PROCESSES) {
                for (DivisionTask divisionTask : sortedTasks(processInstance)) {
                    Date taskStart = taskStart(divisionTask);
                    Date taskEnd = taskEnd(divisionTask, taskStart);
                    Step taskStep = new Step(divisionTask.toString());
                    taskStep.setStartDate(taskStart);
                    taskStep.setEndDate(taskEnd);
                    taskStep.setDescription(processInstance + ": " + divisionTask);
                    taskStep.setBackgroundColor(canEdit(processInstance) ? "#ff7f0e" : "#bdbdbd");
                    gantt.addStep(taskStep);
                    stepElements.put(taskStep, divisionTask);
                    // The process step above has already set min and max, so no null check is
                    // needed.
                    min = taskStart.before(min) ? taskStart : min;
                    max = taskEnd.after(max) ? taskEnd : max;
                }
            }
        }
        Date now = new Date();
        // There is one day of margin on each side, and with no processes the range runs from the
        // day before now to the day after. Steps spanning day 10 to day 12 give a range of day 9
        // to day 13.
        gantt.setStartDate(new Date((min == null ? now : min).getTime() - DAY));
        gantt.setEndDate(new Date((max == null ? now : max).getTime() + DAY));

        // Only elements that cannot be edited open on click; editable ones are changed by
        // dragging.
        gantt.addClickListener(clickEvent -> {
            Object element = stepElements.get(clickEvent.getStep());
            if (!canEdit(processOf(element))) {
                openElement(element);
            }
        });
        gantt.addMoveListener(moveEvent ->
                changePlan(stepElements.get(moveEvent.getStep()), moveEvent.getStartDate(), moveEvent.getEndDate()));

        rootLayout.addComponent(gantt);
        rootLayout.setExpandRatio(gantt, 1.0f);
    }

    private List<DivisionTask> sortedTasks(ProcessInstance processInstance) {
        return processInstance.getTasks().stream()
                .sorted(Comparator.comparing(this::taskStart))
                .collect(Collectors.toList());
    }

    private Date processStart(ProcessInstance processInstance) {
        if (processInstance.getPrefferableStartTime() != null) {
            return processInstance.getPrefferableStartTime();
        }
        return processInstance.getStartDate() != null ? processInstance.getStartDate() : new Date();
    }

    /**
     * Without a stop date the end is the latest task end; if it is still missing or not after the
     * start, the step lasts one day. A process from day 10 with task ends on days 12 and 15 ends
     * on day 15, and with no tasks on day 11.
     */
    private Date processEnd(ProcessInstance processInstance) {
        Date start = processStart(processInstance);
        Date end = processInstance.getStopDate();
        if (end == null) {
            for (DivisionTask divisionTask : processInstance.getTasks()) {
                Date taskEnd = taskEnd(divisionTask, taskStart(divisionTask));
                end = end == null || taskEnd.after(end) ? taskEnd : end;
            }
        }
        if (end == null || !end.after(start)) {
            end = new Date(start.getTime() + DAY);
        }
        return end;
    }

    /**
     * Every task gets a start, even before it is planned, by falling back through these dates to
     * the current time.
     */
    private Date taskStart(DivisionTask divisionTask) {
        if (divisionTask.getPlanningStartDate() != null) return divisionTask.getPlanningStartDate();
        if (divisionTask.getRealStartDate() != null) return divisionTask.getRealStartDate();
        return divisionTask.getCreationDate() != null ? divisionTask.getCreationDate() : new Date();
    }

    /**
     * An end that is missing or not after the start becomes start plus one day, so a task from day
     * 10 with deadline day 8 is drawn to day 11.
     */
    private Date taskEnd(DivisionTask divisionTask, Date start) {
        Date end = divisionTask.getDeadLine() != null ? divisionTask.getDeadLine() : divisionTask.getCloseTime();
        if (end == null || !end.after(start)) {
            end = new Date(start.getTime() + DAY);
        }
        return end;
    }

    /**
     * Read-only mode blocks all processes before the single-process rule is checked.
     */
    private boolean canEdit(ProcessInstance processInstance) {
        if (readOnlyMode) {
            return false;
        }
        return onlyProcessInstanceToEdit == null || Objects.equals(onlyProcessInstanceToEdit, processInstance);
    }

    /**
     * Anything that is not a task is cast to ProcessInstance; null stays null.
     */
    private ProcessInstance processOf(Object element) {
        if (element instanceof DivisionTask) {
            return ((DivisionTask) element).getProcess();
        }
        return (ProcessInstance) element;
    }

    /**
     * A process keeps its length: its new start shifts all its tasks by the same time. A task gets
     * the new planned start and deadline.
     */
    private void changePlan(Object element, long startDate, long endDate) {
        if (element instanceof ProcessInstance) {
            ProcessInstance processInstance = (ProcessInstance) element;
            if (!canEdit(processInstance)) {
                Notification.show("Этот процесс нельзя изменять", Notification.Type.WARNING_MESSAGE);
            } else {
                // The shift is taken from the start the chart showed, so a process shown from day
                // 10 and dropped on day 12 moves every task by two days.
                long shift = startDate - processStart(processInstance).getTime();
                processInstance.setPrefferableStartTime(new Date(startDate));
                for (DivisionTask divisionTask : processInstance.getTasks()) {
                    Date taskStart = taskStart(divisionTask);
                    Date taskEnd = taskEnd(divisionTask, taskStart);
                    // Tasks get explicit planned dates even if they had none, and each task is
                    // saved before the process is updated.
                    divisionTask.setPlanningStartDate(new Date(taskStart.getTime() + shift));
                    divisionTask.setDeadLine(new Date(taskEnd.getTime() + shift));
                    DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                }
                DefaultService.getProcessManagementService().update(processInstance);
            }
        } else if (element instanceof DivisionTask) {
            DivisionTask divisionTask = (DivisionTask) element;
            if (!canEdit(divisionTask.getProcess())) {
                Notification.show("Этот процесс нельзя изменять", Notification.Type.WARNING_MESSAGE);
            } else {
                // Only the task changes; the process bar's end follows it only when the process
                // has no stop date.
                divisionTask.setPlanningStartDate(new Date(startDate));
                divisionTask.setDeadLine(new Date(endDate));
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            }
        }
        // Redrawing after a refused move puts the dragged step back at its stored dates.
        redraw();
    }

    /**
     * With no view function set for the element's type, nothing opens.
     */
    private void openElement(Object element) {
        Component content = null;
        String caption = null;
        if (element instanceof ProcessInstance && componentProcessInstanceFunction != null) {
            content = componentProcessInstanceFunction.apply((ProcessInstance) element);
            caption = element.toString();
        } else if (element instanceof DivisionTask && componentDivisionTaskFunction != null) {
            content = componentDivisionTaskFunction.apply((DivisionTask) element);
            caption = element.toString();
        }
        if (content == null) {
            return;
        }
        // The view is disabled unless the element's process can be edited, and because clicks open
        // only non-editable elements, a view opened by a click is for reading only.
        content.setEnabled(canEdit(processOf(element)));
        Window window = new Window(caption, new Panel(content));
        window.setWidth("80%");
        window.setHeight("80%");
        window.setModal(true);
        window.center();
        // Closing the window redraws so that edits made in the view show; the cast makes the
        // listener serializable for the Vaadin session.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> redraw());
        getUI().addWindow(window);
    }

    public void setComponentDivisionTaskFunction(Function<DivisionTask, Component> componentDivisionTaskFunction) {
        this.componentDivisionTaskFunction = componentDivisionTaskFunction;
    }

    public void setComponentProcessInstanceFunction(Function<ProcessInstance, Component> componentProcessInstanceFunction) {
        this.componentProcessInstanceFunction = componentProcessInstanceFunction;
    }

    /**
     * Each setter redraws at once so that colours and movability follow the new setting.
     */
    public void setOnlyProcessInstanceToEdit(ProcessInstance onlyProcessInstanceToEdit) {
        this.onlyProcessInstanceToEdit = onlyProcessInstanceToEdit;
        redraw();
    }

    public void setReadOnlyMode(boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;
        redraw();
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        redraw();
    }
}
