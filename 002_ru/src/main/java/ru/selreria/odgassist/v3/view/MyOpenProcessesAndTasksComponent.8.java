package ru.selreria.odgassist.v3.view;
import com.vaadin.data.Container;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.processHandling.BpmnDivisionTaskSorter;
import ru.selreria.odgassist.service.AuditTrailService;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.ReportsContainer;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskFactory;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionUserAssignmentView;
import ru.optimaldrive.odg.deviation.domain.CapaState;

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {
    private final Panel panel = new Panel();
    private final Panel workPanel = new Panel();
    private final ApplicationContext applicationContext;
    private Division currentDivision;
    private ProcessInstance currentProcess;
    private FieldUser fieldUser;
    private MasterUser masterUser;
    private DivisionTask mirroredDivisionTask;
    private DivisionTask originalClickedMirrorDivisionTask;
    private DivisionTask infoblockClickedOnThisTurn;
    private final List<OrdinaryDivisionTaskComponent> divisionViewsToCheck = new ArrayList<>();
    private final List<DivisionTask> showedDivisionTask = new ArrayList<>();
    private Map<DivisionTask, Component> divisionTaskToComponentMap = new HashMap<>();
    private ProcessInstance lastProcessInstanceAffectedInClick;
    private VerticalLayout verticalLayout;

    /**
     * Draws the additional panel first, then reloads the process by id so the tasks come from a
     * fresh instance and not from the one passed in.
     */
    private void confirmShowData(ProcessInstance id1) {
        drawAdditionalPanel(id1);
        // reload the process instance so that its tasks are available
        ProcessInstance id = DefaultService.getProcessManagementService().getById(id1.getId());
        Set<DivisionTask> tasks = id.getTasks();
        viewSetOfTasks(id, tasks);
    }

    private VerticalLayout viewSetOfTasks(ProcessInstance id, Collection<DivisionTask> tasks) {
        List<DivisionTask> taskList = new ArrayList<>(tasks);
        ProcessTemplateReportProperties processTemplateReportProperties = DefaultService.
                getProcessManagementService().
                findProcessTemplateReportPropertiesByProcessTemplate(id.getTemplate());
        //sort and cut list
        BpmnDivisionTaskSorter bpmnDivisionTaskSorter=new BpmnDivisionTaskSorter(id.getTemplate(),id);
        try {
            // Sorting failures are only logged; the list then keeps its current order and is still
            // shown.
            bpmnDivisionTaskSorter.initializeSelf();
            taskList.sort(bpmnDivisionTaskSorter);
        } catch (Exception e) {
            logger.error("Exception during sorting ",e);
        }
        //sort and cut list
        if (processTemplateReportProperties != null && !processTemplateReportProperties.getDivisionsToShowByDefault().isEmpty())
            taskList = taskList.
                    stream().
                    filter(a -> processTemplateReportProperties.getDivisionsToShowByDefault().contains(a.getDivision())).
                    sorted(Comparator.comparingInt(a -> processTemplateReportProperties.getDivisionsToShowByDefault().
                            indexOf(a.getDivision()))).
                    collect(Collectors.toList());
        // Passing a List makes the three-argument overload keep this order. With no task to end,
        // no hide button is created.
        return viewSetOfTasks(id, taskList, null);
    }

    private static final Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);
    private VerticalLayout viewSetOfTasks(ProcessInstance id, Collection<DivisionTask> tasks, DivisionTask divisionTaskToEnd) {
        verticalLayout = new VerticalLayout();
        lastProcessInstanceAffectedInClick = id;
        // The hide button starts invisible; something outside this method has to make it visible
        // before it can be clicked.
        if (divisionTaskToEnd != null) {
            Button hide = new Button(I18nSupport.i18n_str("скрыть"));
            hide.setVisible(false);
            hide.setWidth("100%");
            verticalLayout.addComponent(hide);
            hide.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                    clickOnHide(tasks, divisionTaskToEnd, verticalLayout, hide));
        }
        List<DivisionTask> listToShow = tasks.stream().sorted(Comparator.comparingInt(a -> a.getDivision().getDivisionNumber())).collect(Collectors.toList());
        if (tasks instanceof List) {
            // When the caller passes a List it is shown in the caller's order and the
            // division-number sort above is discarded; only other collections (such as the Set
            // from confirmShowData) get sorted by division number.
            listToShow = (List<DivisionTask>) tasks;
        }
        // Replaced on every call, so it only maps tasks of the latest rendering;
        // showedDivisionTask is not cleared and keeps growing across calls.
        divisionTaskToComponentMap = new HashMap<>(showedDivisionTask.size());
        showedDivisionTask.addAll(listToShow);
        listToShow.forEach(a -> {
            originalClickedMirrorDivisionTask = null;
            applicationContext.getBean(AuditTrailService.class).taskOpen(a, masterUser.getNickName());
            currentDivision = a.getDivision();
            currentProcess = a.getProcess();
            Division division = currentDivision;
            boolean unblock = false;
            if (currentDivision.getDivisionType() == DivisionType.MIRROR) {
                originalClickedMirrorDivisionTask = null;
                originalClickedMirrorDivisionTask = a;
                //miror block part start
                if (division.getMirroredDivisionId() != null) {
                    mirroredDivisionTask = DefaultService.getProcessManagementService().
                            findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().
                                            getDivisionById(division.getMirroredDivisionId()), currentProcess).
                            stream().findAny().orElse(null);
                    // For a MIRROR division the mirrored task is rendered in place of the clicked
                    // one; if no mirrored task exists, a becomes null and the return below skips
                    // this entry.
                    a = mirroredDivisionTask;
                    if (mirroredDivisionTask != null)
                        currentDivision = mirroredDivisionTask.getDivision();
                }
                // Checked on the original mirror task, not the mirrored one: a runnable,
                // incomplete mirror block unlocks the mirrored block's editor even if the user
                // could not otherwise run it.
                if (!originalClickedMirrorDivisionTask.isComplete() && originalClickedMirrorDivisionTask.getCanBeRun())
                    unblock = true; // разблокировать ?
                //miror block part end
            }
            // Inside forEach, return only skips this task and goes on to the next one.
            if(a==null)
                return;
            if(a.getDivision()==null)
                return;
            // Must run before rendering, as the components below read the task's state.
            checkProcessTaskAndSetRealStartDate(a);
            DivisionType divisionType = a.getDivision().getDivisionType();
            if (divisionType == DivisionType.ORDINARY || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {
                OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(a);
                ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);

                // Disabled if complete, if the current field user is not among the accessed users,
                // or if the task cannot yet be run; only a task passing all three gets the active
                // style.
                if (a.isComplete()) //Множественная защита от отображения
                    ordinaryDivisionTaskComponent.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    ordinaryDivisionTaskComponent.setEnabled(false);
                else if (!a.getCanBeRun())
                    ordinaryDivisionTaskComponent.setEnabled(false);
                else
                    ordinaryDivisionTaskComponent.setStyleName("backColorActiveTask");
                // Runs after the checks above so that a mirror unlock overrides any disabling.
                if (unblock) {
                    ordinaryDivisionTaskComponent.setEnabled(true);
                    ordinaryDivisionTaskComponent.setStyleName("backColorActiveTask");
                    ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);
                }
                ordinaryDivisionTaskComponent.setInfoblock(infoblockClickedOnThisTurn);
                verticalLayout.addComponent(ordinaryDivisionTaskComponent);
                ordinaryDivisionTaskComponent.setSizeFull();
                // Expand ratio 1 lets this component take the remaining height of the layout.
                verticalLayout.setExpandRatio(ordinaryDivisionTaskComponent, 1); //авторастягивание компонента диалога

                divisionViewsToCheck.add(ordinaryDivisionTaskComponent);
            } else if (divisionType == DivisionType.FIVE_WHY ||
                    divisionType == DivisionType.ISIKAWA ||
                    divisionType == DivisionType.DOCUMENT_REGISTER ||
                    divisionType == DivisionType.SHARED_DOC ||
                    divisionType == DivisionType.WORD365_LINK ||
                    divisionType == DivisionType.DOCUMENT_VERSION_SETUP ||
                    divisionType == DivisionType.DOCUMENT_SETUP ||
                    divisionType == DivisionType.REGISTER_VIEW ||
                    divisionType == DivisionType.EDUCATION) {
                // These types get their component from the factory with no access checks here.
                verticalLayout.addComponent(DivisionTaskFactory.getDivisionTaskComponent(applicationContext, a, null));
            } else if (divisionType == DivisionType.FREE_DRAWING) {
                verticalLayout.addComponent(new Label(a.getDivision().getName()));
                verticalLayout.addComponent(new Label(I18nSupport.i18n_str("данныи.блок.недоступен.для.отображения.единым.документом")));
                verticalLayout.addComponent(new Label(I18nSupport.i18n_str("переидите.в.поблочное.отображение.для.его.просмотра")));
            } else if (divisionType == DivisionType.SUB_PROCESS_START) {
                // The cast assumes createSubProcessStartController returns a VerticalLayout; any
                // other type throws ClassCastException.
                VerticalLayout processCreationView = (VerticalLayout) createSubProcessStartController(a);
                verticalLayout.addComponent(new Panel(processCreationView));
                verticalLayout.setSpacing(true);
                if (a.isComplete()) //Множественная защита от отображения
                    processCreationView.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    processCreationView.setEnabled(false);
                else if (!a.getCanBeRun())
                    processCreationView.setEnabled(false);

            } else if (divisionType == DivisionType.PROCESS_CREATION) {
                VerticalLayout processCreationView = createProcessCreationView(a);
                // The finish button is added before the access checks, so disabling the view also
                // disables that button.
                addFinishButtonAndCaption(processCreationView, a);
                verticalLayout.addComponent(processCreationView);
                verticalLayout.setMargin(true);
                verticalLayout.setSpacing(true);
                if (a.isComplete()) //Множественная защита от отображения
                    processCreationView.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    processCreationView.setEnabled(false);
                else if (!a.getCanBeRun())
                    processCreationView.setEnabled(false);
            } else if (divisionType == DivisionType.TABLE) {
                Component divisionTable = createDivisionTable(a);
                divisionTable.setWidth("100%");
                verticalLayout.addComponent(divisionTable);
                if (a.isComplete()) //Множественная защита от отображения
                    divisionTable.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    divisionTable.setEnabled(false);
                else if (!a.getCanBeRun())
                    divisionTable.setEnabled(false);
                // A mirror unlock re-enables the table after the checks above.
                if (unblock)
                    divisionTable.setEnabled(true);
            } else if (divisionType == DivisionType.PLANNING) {
                verticalLayout.addComponent(getPlanningComponent(a));
            } else if (divisionType == DivisionType.FORMULA) {
                Component divisionTable = createFormulaCreationView(a);
                divisionTable.setWidth("100%");
                verticalLayout.addComponent(divisionTable);
                if (a.isComplete()) //Множественная защита от отображения
                    divisionTable.setEnabled(false);
                else if (!a.getAccessedUsers().contains(fieldUser))
                    divisionTable.setEnabled(false);
                else if (!a.getCanBeRun())
                    divisionTable.setEnabled(false);
            } else if (divisionType == DivisionType.CAPA) {
                VerticalLayout capaEditor = createCapaEditor(a, applicationContext);
                capaEditor.setMargin(true);
                verticalLayout.addComponent(new Panel(capaEditor));
                // Only a CAPA task that is runnable and not complete moves the process's CAPA
                // state to CORRECTION.
                if (!a.isComplete() && a.getCanBeRun()) {
                    changeCapaStateInSurrogate(this.currentProcess, CapaState.CORRECTION, true);
                }
                //антизащита от юзера
                setAccessible(capaEditor, a, unblock);
            } else if (divisionType == DivisionType.CORRECTION) {
                VerticalLayout correctionComponent = createCorrectionComponent(a, applicationContext);
                correctionComponent.setMargin(true);
                verticalLayout.addComponent(new Panel(correctionComponent));
                //антизащита от юзера
                setAccessible(correctionComponent, a, unblock);
            } else if (divisionType == DivisionType.RISK) {
                Component riskComponent = createRiskComponent(a, applicationContext);
                verticalLayout.addComponent(riskComponent);
                setAccessible(riskComponent, a, unblock);
            } else if (divisionType == DivisionType.USER_ASSIGMENT) {
                DivisionUserAssignmentView divisionUserAssignmentView = new DivisionUserAssignmentView(a, null);
                divisionUserAssignmentView.setApplicationContext(applicationContext);
                divisionUserAssignmentView.setWidth("100%");
                divisionUserAssignmentView.setMargin(true);
                Panel panel = new Panel(divisionUserAssignmentView);
                panel.setWidth("100%");
                verticalLayout.addComponent(panel);
                //антизащита от юзера
                setAccessible(panel, a, unblock);
            } else if (divisionType == DivisionType.CAPA_SELECTION) {
                VerticalLayout divisionUserAssignmentView = generateCapaSelectorForDivisionTask(a);
                verticalLayout.addComponent(divisionUserAssignmentView);

            } else if (divisionType == DivisionType.PROCESS_ASSIGNMENT) {
                // The master user is looked up from the session only if it was not set before.
                if (masterUser == null)
                    masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
                ProcessInstanceAssignmentView processInstanceAssignmentView = new ProcessInstanceAssignmentView(a, masterUser);
                processInstanceAssignmentView.setWidth("100%");
                verticalLayout.addComponent(processInstanceAssignmentView);
            } else if (divisionType == DivisionType.DECISION) {
            } else if (divisionType == DivisionType.EVALUATION) {
            } else if (divisionType == DivisionType.BLOCK_REPORT_GENERATOR) {
                // This replaces the work panel content, but after the loop the content is set to
                // verticalLayout, so this report view is overwritten.
                workPanel.setContent(new ReportsContainer(a, applicationContext));
            }

            // The last component added is the one just rendered for this task; types that add
            // nothing (DECISION, EVALUATION, BLOCK_REPORT_GENERATOR) leave an earlier component as
            // the last one.
            int componentCount = verticalLayout.getComponentCount();
            if (componentCount > 0) {
                // Captured before the spacer below is added, so the map points at the task's own
                // view and not at the spacer.
                Component lastComponent = verticalLayout.getComponent(componentCount - 1);
                if (a.getCanBeRun() && !a.isComplete() ) {
                    // Styles the task's view before the anchor is added; addBorder then finds the
                    // anchor last, which has no active style, so the anchor gets the border.
                    showAsActiveStype(verticalLayout);
                    HorizontalLayout c = new HorizontalLayout();
                    // Fixed id for the scroll script below; with several active tasks more than
                    // one element shares this id and getElementById finds the first.
                    c.setId("active_point_anchor_id");
                    verticalLayout.addComponent(c);
                    addBorder(verticalLayout);
                } else {
                    addBorder(verticalLayout);
                    // Empty spacer after an inactive task, added after the border so the task's
                    // own view gets the border.
                    verticalLayout.addComponent(new HorizontalLayout());
                }
                divisionTaskToComponentMap.put(a, lastComponent);
            }
        });
        workPanel.setContent(verticalLayout);
        // Scrolls to the first active task after 1300 ms so the client has time to render the new
        // layout; if no active task exists, getElementById returns null and the script throws in
        // the browser.
        JavaScript.getCurrent().
                execute(" setTimeout(\n" +
                        "    function() {document.getElementById(\"active_point_anchor_id\").scrollIntoView({ \n" +
                        "  behavior: 'smooth' \n" +
                        "});} , 1300);"
                );
        return verticalLayout;
    }

    /**
     * Marks the last component of the layout as active; does nothing on an empty layout.
     */
    private void showAsActiveStype(VerticalLayout verticalLayout) {
        if (verticalLayout.getComponentCount() > 0) {
            Component component = verticalLayout.getComponent(verticalLayout.getComponentCount() - 1);
            // setStyleName replaces all styles the component had.
            component.setStyleName("backColorActiveTask");
        }
    }

    /**
     * Adds the border style to the last component unless it is already shown as active; does
     * nothing on an empty layout.
     */
    private void addBorder(VerticalLayout verticalLayout) {
        if (verticalLayout.getComponentCount() > 0) {
            Component component = verticalLayout.getComponent(verticalLayout.getComponentCount() - 1);
            if (!component.getStyleName().contains("backColorActiveTask"))
                component.addStyleName("backBorderTask");
        }
    }

    /**
     * Completes divisionTaskToEnd and removes the hide button after the user confirms. Refused
     * while any task in the set is still runnable and not complete.
     */
    private void clickOnHide(Collection<DivisionTask> tasks, DivisionTask divisionTaskToEnd, VerticalLayout verticalLayout, Button hide) {
        // Only runnable incomplete tasks block hiding; incomplete tasks that cannot yet be run do
        // not.
        boolean hasNotCompleteElements = tasks.stream().filter(t -> !t.isComplete()).anyMatch(DivisionTask::getCanBeRun);
        if (hasNotCompleteElements) {
            Notification.show(I18nSupport.i18n_str("unable_to_hide"));
            return;
        }

        VerticalLayout content = new VerticalLayout();
        content.setMargin(true);
        content.setSpacing(true);
        Button yes = new Button(I18nSupport.i18n_str("да"));
        Button no = new Button(I18nSupport.i18n_str("нет"));
        HorizontalLayout horizontalLayout = new HorizontalLayout(yes, no);
        horizontalLayout.setSpacing(true);
        content.addComponents(new Label(I18nSupport.i18n_str("вы.уверены.что.хотите.скрыть.суперблок")), horizontalLayout);
        Window approval = new Window(I18nSupport.i18n_str("подтверждение"), new Panel(content));
        approval.setModal(true); //разрешает только диалог данного окна открыт
        approval.center();
        no.addClickListener((Button.ClickListener & Serializable) c -> approval.close());
        yes.addClickListener((Button.ClickListener & Serializable) c -> {
            // Completing without persisting followed by an explicit save keeps both steps in one
            // place; the button is removed only after the save returns.
            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTaskToEnd, masterUser);
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTaskToEnd);
            verticalLayout.removeComponent(hide);
            approval.close();

        });
        // Needs the component to be attached to a UI; getUI() returns null otherwise.
        getUI().addWindow(approval);

    }

}
