/*
 * Shows a panel with a filter field and a grid of process instances that can be linked to a
 * division task, and stores the chosen links on that task. The constructor builds the grid,
 * decides whether the user may only view the current links, and calls init to fill the grid. In
 * editable mode the grid offers created instances of the task's template and its joint templates,
 * and each selection change is saved through the process management service and the task reloaded.
 * In view-only mode only the already assigned instances are listed. On its first attach an
 * editable panel also gets a finish button and caption.
 */
package ru.selreria.odgassist.v3.view;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.Sizeable;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;

import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationOdgAssist;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;

/**
 * Компонент для выбора экземпляров процессов, привязанных к заданию
 */

@Scope("prototype")
@SpringComponent
public class ProcessInstanceAssignmentView extends Panel {

    private final Logger logger = LoggerFactory.getLogger(ProcessInstanceAssignmentView.class);

    private ProcessTemplate processTemplate;
    private ProcessInstance processInstance;
    private Grid elementsGrid;

    private DivisionTask divisionTask;

    /**
     * Set on the first attach so the finish button and caption are added once, even if the panel
     * is detached and attached again.
     */
    private boolean init;

    private final VerticalLayout content;

    /**
     * True when the task is complete, cannot be run, or the current user is not among its accessed
     * users; then the grid only lists assigned instances.
     */
    private boolean onlySelected;

    private Set<ProcessInstance> assignedInstances;
    private TextField filter;
    private BeanItemContainer container;


    public ProcessInstanceAssignmentView(DivisionTask divisionTask, MasterUser masterUser) {
        elementsGrid = new Grid();
        filter = new TextField();
        this.divisionTask = divisionTask;

        content = new VerticalLayout(elementsGrid);
        content.setMargin(true);
        content.setSpacing(true);
        setContent(content);

        filter.setInputPrompt("Фильтр");
        filter.addStyleName("tiny");
        // Inserted at index 0 so the filter sits above the grid inside the layout.
        content.addComponent(filter, 0);

        elementsGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        elementsGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
            // A double click opens a modal window framing the instance's report; the URL comes
            // from the static host and the id, so host "h" and id 7 give "h/dynamic/report/proc7."
            // with the trailing dot kept.
            if (itemClickEvent.isDoubleClick()) {
                ProcessInstance processInstanceDC = (ProcessInstance) itemClickEvent.getItemId();
                String path = "%s/dynamic/report/proc%d.";
                BrowserFrame browser = new BrowserFrame("Browser",
                        new ExternalResource(String.format(path, ApplicationOdgAssist.getStaticHost(), processInstanceDC.getId())));
                browser.setSizeFull();
                Window window = new Window("Отчет", browser);
                window.setWidth("80%");
                window.setHeight("80%");
                getUI().addWindow(window);
                window.setModal(true);
            }
        });
        elementsGrid.setColumns("startDate", "stopDate", "batchNumber");
        elementsGrid.setLocale(new Locale("ru", "RU"));

        Grid.Column startDate = elementsGrid.getColumn("startDate");
        startDate.setHeaderCaption("Начало");
        Grid.Column stopDate = elementsGrid.getColumn("stopDate");
        stopDate.setHeaderCaption("Окончание");
        Grid.Column batchNumber = elementsGrid.getColumn("batchNumber");
        batchNumber.setHeaderCaption("Код");
        elementsGrid.setWidth("100%");

        // для завершенных-недоступных или не доступных пользователю заданий, опция только выбора производственных заданий
        if (divisionTask.isComplete() || !divisionTask.getCanBeRun()) {
            onlySelected = true;
        }
        // A user outside the task's accessed users also gets the view-only grid, whatever the
        // task's state.
        if (!divisionTask.getAccessedUsers().contains(masterUser.getAccessedUser())) {
            onlySelected = true;
        }
        // Must run after onlySelected is settled, because init chooses the grid contents and
        // selection mode from it.
        init(divisionTask);
        if (onlySelected)
            setEnabled(false);
    }

    /**
     * Overridden with an empty body, so neither the constructor's call nor outside calls change
     * the panel's enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void attach() {
        super.attach();
        if (init){
            return;
        }
        init = true;
        GroupedPointPickUpTree.getMasterUser(getSession());
        // Done here rather than in the constructor because getUI() and getSession() only return
        // the panel's UI and session once it is attached.
        if (!onlySelected){
            MyOpenProcessesAndTasksComponent.addFinishButtonAndCaption(content, divisionTask,0,getUI(),divisionTask, GroupedPointPickUpTree.getMasterUser(getSession()), null);
        }
    }

    private void init(DivisionTask dt) {
        this.divisionTask = dt;
        processTemplate = divisionTask.getProcess().getTemplate();
        processInstance = divisionTask.getProcess();
        assignedInstances = divisionTask.getAssignedProcessInstances();
        List<ProcessInstance> instances = new ArrayList<>();

        if (!onlySelected) {
            // A copy is made so that adding the task's own template does not change the template's
            // collection of joint templates.
            List<ProcessTemplate> templates = new ArrayList<>(processTemplate.getProcessTemplatesJoints());
            templates.add(processTemplate);
            // Each template's instances are sorted newest start date first and appended joint
            // templates first, so the whole list is ordered only within each template.
            for (ProcessTemplate processTemplateJoint : templates)
                instances.addAll(DefaultService.getProcessManagementService().getCreatedProcessInstances(processTemplateJoint).stream()
                        .filter(pi -> !pi.equals(processInstance))
                        .sorted(((Comparator<ProcessInstance>) (p1, p2) -> p2.getStartDate().compareTo(p1.getStartDate())))
                        .collect(Collectors.toList()));
            // Assigned instances that are not among the created ones are appended so the
            // preselection below can find them in the container.
            assignedInstances.forEach(processInstance1 -> {
                if (!instances.contains(processInstance1)) instances.add(processInstance1);
            });
            container = new HibernateBeanItemContainer<>(ProcessInstance.class, instances);
            elementsGrid.setContainerDataSource(container);
            final Grid.SelectionModel.Multi selectionModel = (Grid.SelectionModel.Multi) elementsGrid.setSelectionMode(Grid.SelectionMode.MULTI);

            // The assigned set is selected up front, so the grid opens showing the current links.
            if (!assignedInstances.isEmpty())
                selectionModel.setSelected(assignedInstances);
            elementsGrid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
                Set elementsToAdd = selectionEvent.getAdded();
                Set elementsToRemove = selectionEvent.getRemoved();
                Set selected = selectionEvent.getSelected();

                for (Object o : selected) logger.debug("--Set to process instances value {} ", o);
                // The stored set becomes (assigned minus removed) plus the current selection; with
                // {A,B} assigned and B deselected while A,C are selected, it ends as {A,C}.
                assignedInstances.removeAll(elementsToRemove);
                assignedInstances.addAll(selected);
                // After saving, the task is read back and its set taken again, so later events
                // change the reloaded task rather than the stale copy.
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                divisionTask = DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId());
                assignedInstances = divisionTask.getAssignedProcessInstances();

            });

        } else {
            // View-only grids use single selection and list only the assigned instances.
            elementsGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
            container = new HibernateBeanItemContainer<>(ProcessInstance.class, assignedInstances);
            elementsGrid.setContainerDataSource(container);
            // Three assigned instances give (3 + 2) * 40 = 200 pixels, leaving room for the header
            // beyond the rows.
            int height = (assignedInstances.size() + 2) * 40; // исходит из того что на одну строку приходится 40px
            elementsGrid.setHeight(height, Sizeable.Unit.PIXELS);
        }

        filter.addTextChangeListener((FieldEvents.TextChangeListener & Serializable) event -> {
            List list;
            Collection selectedRows = elementsGrid.getSelectedRows();
            // Empty text puts the full container back.
            if (event.getText().isEmpty()) {
                elementsGrid.setContainerDataSource(container);
            } else {
                // Filtering always starts from the full container, not the previous result; text
                // "ab" keeps an instance whose batch number is "XAB-1" because the match ignores
                // case.
                list = (List) (container.getItemIds()
                        .stream()
                        .filter(p -> StringUtils.containsIgnoreCase(((ProcessInstance) p).getBatchNumber(), event.getText())))
                        .collect(Collectors.toList());
                // Selected rows are added even when they do not match, so a filter never hides the
                // current selection.
                list.addAll(selectedRows);
                elementsGrid.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessInstance.class, list));
            }

            // The selection read before the data source was swapped is applied again to the new
            // one.
            selectedRows.stream().forEach(e -> elementsGrid.select(e));
        });
    }
}
