/*
 * Shows a Gantt chart of process instances and supplies the views the chart opens for an instance
 * and for a division task. Every constructor ends in the list constructor, which adds each given
 * instance to the chart and makes the chart the component's root. The template constructors first
 * gather the instances in RUN state whose template equals the given one. Running-process views
 * built by the chart share one single-thread executor owned by this wrapper. The view mode is kept
 * in a field and forwarded to the chart.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.ui.CustomComponent;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.gantt.ProcessInstanceGanttChart;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;

public class ProcessGanttSetUpWrapper extends CustomComponent {

    public ProcessInstanceGanttChart getProcessInstanceGanttChart() {
        return processInstanceGanttChart;
    }

    private final ProcessInstanceGanttChart processInstanceGanttChart;

    /**
     * Builds the list before delegating: it takes RUN-state instances from the process management
     * service and keeps those whose template equals the argument. After the chart is filled, the
     * given instance is marked as the only one that may be edited.
     */
    public ProcessGanttSetUpWrapper(ProcessTemplate processTemplate, ProcessInstance processInstance) {
        this(DefaultService.getProcessManagementService()
                .findProcessInstanceByState(ProcessState.RUN)
                .stream().filter(f-> f.getTemplate().equals(processTemplate))
                .collect(Collectors.toList()));
        processInstanceGanttChart.setOnlyProcessInstanceToEdit(processInstance);
    }

    public ProcessGanttSetUpWrapper(ProcessTemplate processTemplate) {
        // Passes null as the instance to edit and still shows every running instance of the
        // template.
        this(processTemplate, null);
    }

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

    private ProcessInstanceGanttChart.ViewMode mode;

    private static final Logger logger = LoggerFactory.getLogger(ProcessGanttSetUpWrapper.class);

    private final List<ProcessInstance> processInstances;

    private final ExecutorService service;

    {
        // Runs before the body of the list constructor, which every other constructor reaches
        // through this(...), so the chart and executor exist before instances are added.
        service = Executors.newSingleThreadExecutor();
        processInstanceGanttChart = new ProcessInstanceGanttChart();
    }

    public ProcessGanttSetUpWrapper(List<ProcessInstance> processInstances) {
        this.processInstances = processInstances;

        processInstances.forEach(e -> processInstanceGanttChart.addProcessInstance(e));

        // The chart calls this function with a division task and gets a fresh editable task view
        // bound to that task and its process.
        processInstanceGanttChart.setComponentDivisionTaskFunction(e -> {
            DivisionTaskView divisionTaskV = new DivisionTaskView();
            divisionTaskV.setDivisionTask(e, e.getProcess());
            return divisionTaskV;
        });
        processInstanceGanttChart.setComponentProcessInstanceFunction(processInstance -> {
            UIRunningProcessView ui = new UIRunningProcessView();
            // All running-process views receive the same single-thread executor, so work they
            // submit runs one task at a time, in submission order.
            ui.setProcessInstance(processInstance, service);
            return ui;
        });

        setCompositionRoot(processInstanceGanttChart);
    }

    public void setMode(ProcessInstanceGanttChart.ViewMode mode) {
        // The mode is stored here as well as forwarded, so the wrapper keeps the last value set.
        this.mode = mode;
        processInstanceGanttChart.setViewMode(mode);
    }
}
