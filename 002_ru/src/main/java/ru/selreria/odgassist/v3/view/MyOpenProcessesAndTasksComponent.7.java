package ru.selreria.odgassist.v3.view;
import com.vaadin.data.Container;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.CapaDivisionTaskWrapper;
import ru.od.deviation_control.services.odg_components.CorrectionDivisionTaskWrapper;
import ru.od.deviation_control.services.odg_components.FMECARatingDivisionTaskWrapper;
import ru.od.deviation_control.services.repositories.CapaListToProcessInstanceAssignmentRepository;
import ru.od.odg_assist.resource_type_process_ui.administrator.DivisionResourcesSetUpView;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.AutoTranslateGrid;
import ru.selreria.odgassist.v3.components.DivisionTableView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.ReportsContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorGroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.administrator.DivisionEditorView;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.VisualProcessEditor;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private final Panel workPanel = new Panel();

    private final ApplicationContext applicationContext;

    private ProcessInstance currentProcess;

    private FieldUser fieldUser;

    private MasterUser masterUser;

    private DivisionTask lastClickedDivisionTask, originalClickedMirrorDivisionTask, infoblockClickedOnThisTurn;

    public void checkProcessTaskAndSetRealStartDate(DivisionTask id) {
        // The real start date is stamped once, on the first open. The task must be runnable and
        // incomplete, and the current field user must be among its accessed users. Later opens
        // leave the stored date unchanged.
        if (id.getRealStartDate() == null && id.getCanBeRun() && !id.isComplete() && id.getAccessedUsers().contains(fieldUser)) {
            id.setRealStartDate(new Date());
            DefaultService.getProcessManagementService().saveDivisionTask(id);
        }
    }

    @NotNull
    public VerticalLayout getPlanningComponent(DivisionTask id) {
        ProcessInstance process = id.getProcess();
        ProcessGanttSetUpWrapper content = new ProcessGanttSetUpWrapper(process.getTemplate(), process);
        VerticalLayout layout = new VerticalLayout(content);
        addFinishButtonAndCaption(layout, id);
        return layout;
    }

    private VerticalLayout registerForDivisionTask(DivisionTask id, ApplicationContext applicationContext, Register register) {
        VerticalLayout divisionUserAssignmentView = new VerticalLayout(MainView.generateViewForSqlRegister(register, applicationContext));
        tuneDeviationComponent(divisionUserAssignmentView);
        addFinishButtonAndCaption(divisionUserAssignmentView, id, 0);
        setAccessible(divisionUserAssignmentView, id, false);
        return divisionUserAssignmentView;
    }

    private VerticalLayout reportsContainerForDivisionTask(DivisionTask id, ApplicationContext applicationContext) {
        VerticalLayout divisionUserAssignmentView = new VerticalLayout(new ReportsContainer(id, applicationContext));
        tuneDeviationComponent(divisionUserAssignmentView);
        addFinishButtonAndCaption(divisionUserAssignmentView, id, 0);
        setAccessible(divisionUserAssignmentView, id, false);
        return divisionUserAssignmentView;
    }

    /**
     * Clears the three click-tracking fields together, so a later wrapper does not pick up the
     * mirror or infoblock task from an earlier click.
     */
    private void resetClickFields() {
        lastClickedDivisionTask = null;
        originalClickedMirrorDivisionTask = null;
        infoblockClickedOnThisTurn = null;
    }

    /**
     * Re-enables the panel, its content and two levels of nested ordered layouts, then recurses
     * through the rest. Non-layout containers such as panels are not descended into, so their
     * children keep their own state.
     */
    private void updateAllowed(Panel workPanel) {
        workPanel.setEnabled(true);
        Component content = workPanel.getContent();
        content.setEnabled(true);
        if (content instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout layout = (AbstractOrderedLayout) content;
            layout.forEach(component -> {
                if (component instanceof AbstractOrderedLayout) {
                    AbstractOrderedLayout childComponent = (AbstractOrderedLayout) component;
                    childComponent.setEnabled(true);
                    childComponent.forEach(c -> c.setEnabled(true));
                }
            });
        }
        updateAllowedD(content);
    }

    // Recursively enables every component nested in ordered layouts.
    private void updateAllowedD(Component el) {
        if (el instanceof AbstractOrderedLayout) {
            AbstractOrderedLayout abstractOrderedLayout = (AbstractOrderedLayout) el;
            ((AbstractOrderedLayout) el).forEach(child -> {
                child.setEnabled(true);
                updateAllowedD(child);
            });
        }
    }

    private Component createRiskComponent(DivisionTask id, ApplicationContext applicationContext) {
        FMECARatingDivisionTaskWrapper riskWrapper = new FMECARatingDivisionTaskWrapper(applicationContext, id, masterUser, getSession());
        return wrapDeviationComponentWithFilishButton(id, riskWrapper);
    }

    @NotNull
    private VerticalLayout wrapDeviationComponentWithFilishButton(DivisionTask id, Component components) {
        return wrapDeviationComponentWithFilishButton(id, components, false);
    }

    @NotNull
    private VerticalLayout wrapDeviationComponentWithFilishButton(DivisionTask id, Component components, boolean doNotDisable) {
        VerticalLayout verticalLayout = new VerticalLayout(components);
        ArrayList<Component> createdButtons = new ArrayList<>();
        Button finishButton = addFinishButtonAndCaption(verticalLayout, id, 0, getUI(), lastClickedDivisionTask, originalClickedMirrorDivisionTask, masterUser, infoblockClickedOnThisTurn, createdButtons, applicationContext);
        // Every wrapped deviation editor gives its finish button the same id, so at most one such
        // button should be on screen at a time.
        finishButton.setId("complete_button_id");
        // Passing doNotDisable keeps the wrapped editor enabled even when the task is complete.
        // The created action buttons are still governed by the check below.
        if (!doNotDisable && id.isComplete()) {
            components.setEnabled(false);
        }
        // Action buttons are disabled when the task is complete and no mirror task was clicked, or
        // when the originally clicked mirror task is complete. The mirror task's state takes
        // priority over this task's own state.
        if ((id.isComplete() && originalClickedMirrorDivisionTask == null) || (originalClickedMirrorDivisionTask != null && originalClickedMirrorDivisionTask.isComplete())) {
            for (Component createdButton : createdButtons) {
                createdButton.setEnabled(false);
            }
        }
        return verticalLayout;
    }

    private VerticalLayout createCorrectionComponent(DivisionTask id, ApplicationContext applicationContext) {
        return wrapDeviationComponentWithFilishButton(id, new CorrectionDivisionTaskWrapper(applicationContext, id, masterUser, getSession()));
    }

    private VerticalLayout createCapaEditor(DivisionTask id, ApplicationContext applicationContext) {
        CapaDivisionTaskWrapper capaWrapper = new CapaDivisionTaskWrapper(applicationContext, id, masterUser, getSession(), null, applicationContext.getBean(CapaListToProcessInstanceAssignmentRepository.class));
        // The CAPA editor is tied to the task the user actually clicked. That is the mirror task
        // when one is set, otherwise this task.
        if (originalClickedMirrorDivisionTask != null) {
            capaWrapper.setOriginallyClickedDivisionTask(originalClickedMirrorDivisionTask);
        } else {
            capaWrapper.setOriginallyClickedDivisionTask(id);
        }
        // Passes the divisions named by this division's user assignments, one entry per
        // assignment, with duplicates kept.
        capaWrapper.setActivatedByDivisions((List) id.getDivision().getDivisionUserAssignments().stream().map(assignment -> assignment.getAssignmentDivision()).collect(Collectors.toList()));
        VerticalLayout verticalLayout = wrapDeviationComponentWithFilishButton(id, capaWrapper);
        // The wrapper receives its own enclosing layout so it can disable the whole block,
        // including the finish button, itself.
        capaWrapper.setDisablingLayout(verticalLayout);
        return verticalLayout;
    }

    /**
     * Replaces whatever the work panel currently shows, so only the latest editor stays visible.
     */
    private void tuneDeviationComponent(Component deviationEditor) {
        VerticalLayout content = new VerticalLayout();
        content.addComponent(deviationEditor);
        content.setMargin(true);
        workPanel.setContent(content);
        workPanel.setSizeFull();
    }

    public VerticalLayout createFormulaCreationView(DivisionTask idParam) {
        // Records the clicked task as the mirror before delegating, so later wrappers treat it as
        // the originally clicked task.
        originalClickedMirrorDivisionTask = idParam;
        return createFormulaCreationView(idParam, getUI(), lastClickedDivisionTask, masterUser, applicationContext);
    }

    private Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id) {
        return addFinishButtonAndCaption(content, id, null);
    }

    private Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx) {
        return addFinishButtonAndCaption(content, id, indexEx, getUI(), lastClickedDivisionTask, masterUser, applicationContext);
    }

    private Button addFinishButtonAndCaption(VerticalLayout content, DivisionTask id, Integer indexEx, DivisionTask infoblockClickedOnThisTurn) {
        return addFinishButtonAndCaption(content, id, indexEx, getUI(), lastClickedDivisionTask, originalClickedMirrorDivisionTask, masterUser, infoblockClickedOnThisTurn, applicationContext);
    }

    private Component createDivisionTable(DivisionTask id) {
        Label label = new Label(id.getDivision().getName());
        label.setStyleName("h4");
        DivisionTableView divisionTable = new DivisionTableView(id.getDivision(), DefaultService.getResultManagementService(), id);
        divisionTable.showPlotButtons();
        VerticalLayout tableLayout = new VerticalLayout(label, divisionTable);
        addFinishButtonAndCaption(tableLayout, id, 1, getUI(), lastClickedDivisionTask, originalClickedMirrorDivisionTask, masterUser, infoblockClickedOnThisTurn, applicationContext);
        tableLayout.setWidth("100%");
        divisionTable.setWidth("100%");
        label.setWidth("100%");
        tableLayout.setMargin(true);
        // The panel's setEnabled is overridden to toggle only the layout's children, leaving the
        // panel itself enabled.
        Panel tablePanel = new Panel(tableLayout) {
            @Override
            public void setEnabled(boolean enabled) {
                tableLayout.forEach(component -> component.setEnabled(enabled));
            }
        };
        // The table becomes read-only when the task is complete or cannot run yet. The finish
        // button and caption stay untouched.
        if (id.isComplete() || !id.getCanBeRun()) {
            divisionTable.setEnabled(false);
        }
        tablePanel.setWidth("100%");
        return tablePanel;
    }

    private Component createSubProcessStartController(DivisionTask id) {
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setWidth("100%");
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        addFinishButtonAndCaption(verticalLayout, id);
        Button startProcess = new Button(I18nSupport.i18n_str("запустить"));
        ComboBox processTemplateComboBox = new ComboBox(I18nSupport.i18n_str("процессы.созданные.в.данном.процессе"));
        // The combo lists templates created by any task of the same process. A template added by
        // two tasks is offered twice.
        for (DivisionTask divisionTask : id.getProcess().getTasks()) {
            for (ProcessTemplate processTemplate : divisionTask.getCreatedProcessTemplates()) {
                processTemplateComboBox.addItem(processTemplate);
            }
        }
        processTemplateComboBox.setWidth("100%");
        HorizontalLayout comboRow = new HorizontalLayout(processTemplateComboBox, startProcess);
        comboRow.setSpacing(true);
        comboRow.setWidth("100%");
        comboRow.setExpandRatio(processTemplateComboBox, 1);
        verticalLayout.addComponent(comboRow);
        // On a completed task the start controls are disabled, but the history grid added below
        // stays enabled.
        if (id.isComplete()) {
            verticalLayout.setEnabled(false);
        }
        Grid grid = new Grid();
        grid.setColumns("startDate", "template");
        grid.getColumn("startDate").setHeaderCaption(I18nSupport.i18n_str("начало"));
        grid.getColumn("template").setHeaderCaption(I18nSupport.i18n_str("шаблон"));
        grid.setWidth("100%");
        verticalLayout.addComponent(grid);
        // currentProcess is shared with fillCreatedInstancesGrid and the click listener. Opening
        // another sub-process controller points it at that controller's process.
        currentProcess = id.getProcess();
        fillCreatedInstancesGrid(grid);
        startProcess.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ProcessTemplate processTemplate = (ProcessTemplate) processTemplateComboBox.getValue();
            if (processTemplate == null) {
                Notification.show(I18nSupport.i18n_str("выберите.шаблон.процесса"));
                return;
            }
            // The new instance is named by the current date and time formatted by the service.
            ProcessInstance startedProcessInstance = DefaultService.getProcessManagementService().startNewProcess(processTemplate, DefaultService.getDateTimeFormatClass().format(new Date()), masterUser, true);
            currentProcess.getChildInstances().add(startedProcessInstance);
            // The child is linked and persisted before the grid refresh, because the refresh
            // reloads the process from storage.
            DefaultService.getProcessManagementService().update(currentProcess);
            fillCreatedInstancesGrid(grid);
        });
        return verticalLayout;
    }

    private void fillCreatedInstancesGrid(Grid grid) {
        // Reloads the process so the grid shows persisted child instances rather than the
        // in-memory list.
        currentProcess = DefaultService.getProcessManagementService().getById(currentProcess.getId());
        grid.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessInstance.class, currentProcess.getChildInstances()));
    }

    @NotNull
    private VerticalLayout createProcessCreationView(DivisionTask id) {
        Button addButton = new Button(I18nSupport.i18n_str("добавить"));
        // setEnabled is overridden to toggle only the add button, so viewing templates remains
        // possible on a disabled task.
        VerticalLayout content = new VerticalLayout() {
            @Override
            public void setEnabled(boolean enabled) {
                addButton.setEnabled(enabled);
            }
        };
        Label divisionLabel = new Label(id.getDivision().getName());
        divisionLabel.setStyleName("h4");
        content.addComponent(divisionLabel);
        content.setSizeUndefined();
        content.setWidth("100%");
        AutoTranslateGrid createdTemplates = new AutoTranslateGrid();
        createdTemplates.setWidth("100%");
        createdTemplates.setColumns("name");
        createdTemplates.getColumn("name").setHeaderCaption(I18nSupport.i18n_str("str_name"));
        createdTemplates.setCaption(I18nSupport.i18n_str("список.созданных.шаблонов"));
        // Templates are read from a freshly loaded division task, not from the one passed in,
        // which may be stale.
        createdTemplates.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessTemplate.class, DefaultService.getProcessManagementService().getDivisionTask(id.getId()).getCreatedProcessTemplates()));
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> generateTemplateCreationWindow(id, createdTemplates));
        Button view = new Button(I18nSupport.i18n_str("просмотреть"));
        view.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ProcessTemplate selectedRow = (ProcessTemplate) createdTemplates.getSelectedRow();
            // The selected row is reloaded by id before viewing. With no selection, null is passed
            // and the user gets a notification instead.
            viewProcessTemplate(selectedRow == null ? null : DefaultService.getProcessManagementService().getProcessTemplateById(selectedRow.getId()));
        });
        content.addComponents(createdTemplates, new HorizontalLayout(addButton, view));
        return content;
    }

    private void viewProcessTemplate(ProcessTemplate selectedRow) {
        if (selectedRow == null) {
            Notification.show(I18nSupport.i18n_str("выберите.шаблон.процесса"));
            return;
        }
        VisualProcessEditor visualProcessEditor = new VisualProcessEditor();
        visualProcessEditor.setProcessTemplate(selectedRow);
        Window window = new Window(I18nSupport.i18n_str("просмотр.процесса"), visualProcessEditor);
        window.setWidth("90%");
        window.setHeight("90%");
        window.setModal(true);
        getUI().addWindow(window);
        // View-only mode is set after the window is attached to the UI.
        visualProcessEditor.setViewOnlyMode();
    }

    private void generateTemplateCreationWindow(DivisionTask id, AutoTranslateGrid createdTemplates) {
        Window window = new Window(I18nSupport.i18n_str("создание.шаблона.процесса"));
        EditorGroupedPointPickUpTree editorGroupedPointPickUpTree = new EditorGroupedPointPickUpTree(null, division -> {
            DivisionEditorView editorView = new DivisionEditorView();
            editorView.setDivision(division);
            return editorView;
        }, division -> {
            DivisionResourcesSetUpView divisionResourcesSetUpView = new DivisionResourcesSetUpView();
            divisionResourcesSetUpView.externalClick(division);
            return divisionResourcesSetUpView;
        }, masterUser);
        editorGroupedPointPickUpTree.addProcessTemplateAddListener(processTemplate -> {
            // The division task is reloaded on each added template, so the saved list includes
            // templates added earlier in the same window.
            DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(id.getId());
            divisionTask.getCreatedProcessTemplates().add(DefaultService.getProcessManagementService().getProcessTemplateById(processTemplate.getId()));
            DefaultService.getResultManagementService().save(divisionTask);
            createdTemplates.setContainerDataSource(new HibernateBeanItemContainer<>(ProcessTemplate.class, divisionTask.getCreatedProcessTemplates()));
            // Once a template is attached to the division task it is marked unusable and saved, so
            // it can no longer be picked elsewhere.
            processTemplate.setCanBeUsed(false);
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        });
        editorGroupedPointPickUpTree.setApplicationContext(applicationContext);
        window.setContent(editorGroupedPointPickUpTree);
        window.setWidth("90%");
        window.setHeight("90%");
        window.setModal(true);
        getUI().addWindow(window);
    }

    private void clickOnProcessInstance(ProcessInstance processInstance) {
        drawAdditionalPanel(processInstance);
        UIRunningProcessView runningProcessView = new UIRunningProcessView();
        runningProcessView.setApplicationContext(applicationContext);
        // Only an absolute super user gets an editable running-process view. Everyone else sees it
        // blocked.
        if (masterUser.getAbsoluteSuperUser()) {
            runningProcessView.setBlocked(false);
        } else {
            runningProcessView.setBlocked(true);
        }
        VerticalLayout runningLayout = new VerticalLayout(runningProcessView);
        runningLayout.setWidth("100%");
        // Each click creates a new single-thread executor for the view. Nothing here shuts it
        // down.
        runningProcessView.setProcessInstance(DefaultService.getProcessManagementService().getById(processInstance.getId()), Executors.newSingleThreadExecutor());
        workPanel.setContent(runningLayout);
        Button showElementsButton = new Button(I18nSupport.i18n_str("показать.элементы.процесса.в.виде.длинного.списка"), (Button.ClickListener & Serializable) clickEvent -> confirmShowData(processInstance));
        showElementsButton.setWidth("100%");
        runningLayout.addComponent(showElementsButton);
    }
}
