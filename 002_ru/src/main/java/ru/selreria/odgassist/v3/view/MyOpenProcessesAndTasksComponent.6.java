package ru.selreria.odgassist.v3.view;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.vaadin.data.Container;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;

import ru.od.I18nSupport;
import ru.selreria.decision_core.view.DecisionToDivisionTask;
import ru.selreria.decision_core.view.FullPairMethodView;
import ru.selreria.decision_core.view.PairDecisionToDivisionTask;
import ru.selreria.decision_core.view.PreferenceMethodView;
import ru.selreria.decision_core.view.RankMethodView;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.TaskChangeListener;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskFactory;
import ru.selreria.odgassist.v3.components.division_task_view.DivisionTaskWrapper;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.ProcessTemplateAddListener;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.interfaces.FieldUserAssignable;
import ru.selreria.odgassist.v3.view.process_control.editable.DivisionUserAssignmentView;
import ru.selreria.odgassist.v3.view.rnd_process_preparator.FreeComponent;
import ru.optimaldrive.odg.deviation.domain.CapaState;

@SpringComponent
@Scope("prototype")
public class MyOpenProcessesAndTasksComponent extends CustomComponent implements FieldUserAssignable, Container.SimpleFilterable, ProcessTemplateAddListener, TaskChangeListener {

    private static final Logger logger = LogManager.getLogger(MyOpenProcessesAndTasksComponent.class);

    private final Tree tree = new Tree();

    private final Panel workPanel = new Panel();
    private final ApplicationContext applicationContext;

    private final VerticalLayout workPanelLayout = new VerticalLayout();
    private FieldUserAssignmentView workerAssigmentView;

    private Division currentDivision;
    private ProcessInstance currentProcess;
    private MasterUser masterUser;

    private DivisionTask lastClickedDivisionTask; // эти две не всегда равны
    private DivisionTask mirroredDivisionTask;

    private DivisionTask originalClickedMirrorDivisionTask; // если задана, то равна lastClickedDivisionTask (но не наоборот)
    private DivisionTask infoblockClickedOnThisTurn; // та задача, которую нажали на дереве


    private final List<OrdinaryDivisionTaskComponent> divisionViewsToCheck = new ArrayList<>();

    @Value("${ru.selreria.odgassist.v3.multi_instance_tasks}")
    private String useMultiInstanceTasks; // режим нескольких экземпляров задач одного подразделения

    private ProcessInstance lastProcessInstanceAffectedInClick;


    public void clickOnDivisionTask(DivisionTask id) {


        // This is recorded before the click fields are reset, so it survives the reset and always
        // points to the process of the clicked tree item.
        lastProcessInstanceAffectedInClick = id.getProcess();

        resetClickFields(); // сброс всех возможных залипших полей
        currentDivision = id.getDivision();

        // The parent in the tree is either a process or an archive wrapper; for any other parent,
        // currentProcess stays as the reset left it.
        if (tree.getParent(id) instanceof ProcessInstance) {
            currentProcess = (ProcessInstance) tree.getParent(id);
            drawAdditionalPanel((ProcessInstance) tree.getParent(id));
        } else if (tree.getParent(id) instanceof ArchiveDivisionTaskWrapper) {
            currentProcess = ((ArchiveDivisionTaskWrapper) tree.getParent(id)).getProcessInstance();
            drawAdditionalPanel(((ArchiveDivisionTaskWrapper) tree.getParent(id)).getProcessInstance());
        }

        processClickedDivisionTaskElement(id);

    }

    /**
     * Picks the editor for the clicked task by division type, places it in the work panel, and
     * disables the panel if the user is not assigned.
     */
    public void processClickedDivisionTaskElement(DivisionTask id) {


        this.lastClickedDivisionTask = id; // сохраняем нажатую задачу
        mirroredDivisionTask = null;
        originalClickedMirrorDivisionTask = null;

        boolean unblock = false;

        // The task is reloaded by id so completion and run flags are current;
        // lastClickedDivisionTask still holds the instance passed in by the caller.
        id = DefaultService.getProcessManagementService().getDivisionTask(id.getId()); // перечитываем задачу из сервиса

        checkProcessTaskAndSetRealStartDate(id);

        Division division = id.getDivision();

        // For mirror and resource selection blocks, the form shown belongs to another task, while
        // access is checked against the clicked task kept in originalClickedMirrorDivisionTask.
        if (division.getDivisionType() == DivisionType.MIRROR || division.getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) { // если подразделение является блоком "зеркало", то показываем отражаемую задачу

            originalClickedMirrorDivisionTask = lastClickedDivisionTask;

            currentProcess = lastClickedDivisionTask.getProcess();

            // An explicit mirrored division id wins; without one, the target division comes from
            // the resource type linked to this process as a child.
            if (division.getMirroredDivisionId() != null) {
                // If several tasks of that division exist in the process, any one of them may be
                // picked; with none, the null check below ends the method.
                mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(division.getMirroredDivisionId()), currentProcess).stream().findAny().orElse(null);
            } else {

                ResourceInstallation childResource = DefaultService.getResourceManagementService().findByChildProcessInstance(currentProcess);

                if (childResource == null) {
                    Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
                    // These early returns leave currentDivision, the work panel and the assignment
                    // view untouched, so the previous content stays on screen.
                    return;
                } else if (childResource.getResourceType() == null || childResource.getResourceType().getSpecifiedDivision() == null) {
                    Notification.show("У ресурса не настроен специфицированный элемент процесса", Notification.Type.WARNING_MESSAGE);
                    return;
                }

                mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(childResource.getResourceType().getSpecifiedDivision(), currentProcess).stream().findAny().orElse(null);
            }


            // From here on id refers to the mirrored task, so every branch below builds its view
            // for the mirrored task rather than the clicked block.
            id = mirroredDivisionTask;

            if (mirroredDivisionTask == null) {
                Notification.show(String.format(I18nSupport.i18n_str("некорректная.настроика.зеркала.отсутсвует.задача.для.id.d"), division.getMirroredDivisionId()), Notification.Type.ERROR_MESSAGE);
                return;
            }

            currentDivision = mirroredDivisionTask.getDivision();

            // An open mirror block unlocks the view even when the mirrored task is already
            // complete; this overrides the disabled state set by the branches below.
            if (!originalClickedMirrorDivisionTask.isComplete())
                unblock = true;

        }

        // The assignment view is removed before the new content is built, so it never stays behind
        // from an earlier click.
        if (workerAssigmentView != null)
            workPanelLayout.removeComponent(workerAssigmentView);

        DivisionType divisionType = currentDivision.getDivisionType();

        if (divisionType == DivisionType.FREE_DRAWING) {
            FreeComponent freeComponent = new FreeComponent(id, applicationContext);
            VerticalLayout content = new VerticalLayout(freeComponent);

            workPanel.setContent(content);
            workPanel.setSizeFull();

            content.setSizeUndefined();
            content.setWidth("100%");
        } else if (divisionType == DivisionType.PROCESS_CREATION) {
            VerticalLayout content = createProcessCreationView(id);
            content.setMargin(true);
            content.setSpacing(true);

            addFinishButtonAndCaption(content, id);
            if (id.isComplete())
                content.setEnabled(false);

            // For an open mirror block this undoes the disable above, so a completed mirrored task
            // can still be edited.
            if (unblock)
                content.setEnabled(true);

            workPanel.setContent(content);
            workPanel.setSizeFull();
        } else if (divisionType == DivisionType.SUB_PROCESS_START) {
            workPanel.setContent(createSubProcessStartController(id));
            workPanel.setSizeFull();
        } else if (divisionType == DivisionType.TABLE) {

            Component divisionTable = createDivisionTable(id);
            if (id.isComplete())
                divisionTable.setEnabled(false);
            workPanel.setContent(divisionTable);
            workPanel.setSizeFull();

        } else if (divisionType == DivisionType.FORMULA || divisionType == DivisionType.FORMULA_WEIGHT) {
            VerticalLayout content = createFormulaCreationView(id);

            if (id.isComplete())
                content.setEnabled(false);

            content.setMargin(true);
            content.setSpacing(true);

            workPanel.setContent(content);
            workPanel.setSizeFull();
        } else if (divisionType == DivisionType.CAPA) {

            // Opening a CAPA task moves the process to the CORRECTION state before the editor is
            // built.
            changeCapaStateInSurrogate(currentProcess, CapaState.CORRECTION, true);

            Component capaEditor = createCapaEditor(id, applicationContext);

            tuneDeviationComponent(capaEditor);

        } else if (divisionType == DivisionType.SHARED_DOC) { // документ

            DivisionTaskWrapper divisionTaskComponent = DivisionTaskFactory.getDivisionTaskComponent(applicationContext, id, null);

            if (divisionTaskComponent != null) {
                divisionTaskComponent.setSizeFull();
                workPanel.setContent(divisionTaskComponent);
            }

        } else if (divisionType == DivisionType.CORRECTION) {

            Component correctionComponent = createCorrectionComponent(id, applicationContext);

            tuneDeviationComponent(correctionComponent);

        } else if (divisionType == DivisionType.RISK) {

            Component riskComponent = createRiskComponent(id, applicationContext);

            tuneDeviationComponent(riskComponent);


        } else if (divisionType == DivisionType.USER_ASSIGMENT) {

            DivisionUserAssignmentView divisionUserAssignmentView = new DivisionUserAssignmentView(id, originalClickedMirrorDivisionTask);
            divisionUserAssignmentView.setApplicationContext(applicationContext);

            tuneDeviationComponent(divisionUserAssignmentView);

        } else if (divisionType == DivisionType.MULTIPLE_TASK_VIEW || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {

            infoblockClickedOnThisTurn = id;

            ProcessInstance id9 = DefaultService.getProcessManagementService().getById(id.getProcess().getId());

            List<Division> divisionsToView = id.getDivision().getDivisionUserAssignments().stream().sorted().map(divisionUserAssignment -> divisionUserAssignment.getAssignmentDivision()).collect(Collectors.toList());
            boolean onlyActive = id.getDivision().getDoubleCheckIsObligatory();

            // Tasks are kept only if they are complete or can run; when the division requires a
            // double check, only runnable tasks are kept, so completed ones drop out.
            List<DivisionTask> tasks = id9.getTasks().stream().filter(task -> divisionsToView.contains(task.getDivision())).filter(task -> task.isComplete() || task.getCanBeRun()).filter(task -> !onlyActive || task.getCanBeRun()).
                    collect(Collectors.toList());

            Multiset<Division> multiset = HashMultiset.create();

            Set<Division> runDivisions = new HashSet<>();

            for (DivisionTask task : tasks) {
                multiset.add(task.getDivision());
                if (!task.isComplete() && task.getCanBeRun())
                    runDivisions.add(task.getDivision());
            }


            // A division counts as multi-instance only if more than one kept task belongs to it
            // and at least one of those tasks is still open and runnable; fully completed
            // divisions are never narrowed.
            Set<Division> moreThanOneSet = multiset.stream().filter(multiDivision -> multiset.count(multiDivision) > 1).filter(multiDivision -> runDivisions.contains(multiDivision)).collect(Collectors.toSet());

            // The property is read as a string, so any value other than a case-insensitive "true",
            // including a missing one, leaves every instance of a duplicated division visible.
            if (Boolean.parseBoolean(useMultiInstanceTasks)) { // нужно отфильтровать те подразделения, по которым доступно больше одного задания, оставив только доступные текущему пользователю

                tasks = tasks.stream().filter(task -> !moreThanOneSet.contains(task.getDivision()) ||
                        task.getAccessedUsers().contains(masterUser.getAccessedUser())
                ).collect(Collectors.toList());
            }

            // Divisions not in divisionsToView get index -1 and sort before all others; the sort
            // is stable, so tasks of the same division keep their order from the process.
            tasks.sort(Comparator.comparingInt(task -> divisionsToView.indexOf(task.getDivision()))); // сортировка в порядке divisionsToView

            // The clicked multiblock task is moved to the end of the list so it is shown after the
            // assigned divisions, whether or not it already appeared among them.
            if (divisionType == DivisionType.ORDINARY_MULTIBLOCK) {

                if (tasks.contains(id))
                    tasks.remove(id);

                tasks.add(id);

                // This changes the type on the loaded division object itself, so later code
                // reading this division sees ORDINARY instead of ORDINARY_MULTIBLOCK.
                id.getDivision().setDivisionType(DivisionType.ORDINARY);
            }


            viewSetOfTasks(id9, tasks, id);


        } else if (divisionType == DivisionType.INFORMATION_BLOCK_SETUP) {

            InformatedUsersAssignmentDivisionView informatedUsersAssignmentDivisionView = new InformatedUsersAssignmentDivisionView(id);
            informatedUsersAssignmentDivisionView.setWidth("100%");

            VerticalLayout content = new VerticalLayout(informatedUsersAssignmentDivisionView);
            content.setWidth("100%");

            addFinishButtonAndCaption(content, id, 0);
            content.setMargin(true);

            workPanel.setContent(content);

        } else if (divisionType == DivisionType.CAPA_SELECTION) {

            VerticalLayout divisionUserAssignmentView = generateCapaSelectorForDivisionTask(id);
            divisionUserAssignmentView.setWidth("100%");
            workPanel.setContent(divisionUserAssignmentView);

        } else if (divisionType == DivisionType.PROCESS_ASSIGNMENT) {
            // The user is loaded from the session only when it is missing; other branches pass
            // masterUser exactly as it is.
            if (masterUser == null)
                masterUser = GroupedPointPickUpTree.getMasterUser(getSession());

            workPanel.setContent(new ProcessInstanceAssignmentView(id, masterUser));
        } else if (divisionType == DivisionType.DECISION) {
            DecisionToDivisionTask decisionToDivisionTask = new DecisionToDivisionTask(id, applicationContext);
            decisionToDivisionTask.setMasterUser(masterUser);
            decisionToDivisionTask.prepareView();
            workPanel.setContent(decisionToDivisionTask);
        } else if (divisionType == DivisionType.RANK_METHOD) {

            // The rank, preference and full pair result views take the first TABLE task among the
            // process assignments as their primary task, or null if there is none.
            DivisionTask dd = id.getProcess().getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE).findFirst().orElse(null);

            RankMethodView rankMethodView = new RankMethodView(applicationContext);
            rankMethodView.setProcessInstance(id.getProcess());
            rankMethodView.setPrimaryDivisionTask(dd);
            rankMethodView.initView();


            workPanel.setContent(rankMethodView);
        } else if (divisionType == DivisionType.PREFERENCE_METHOD) {

            DivisionTask dd = id.getProcess().getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE).findFirst().orElse(null);

            PreferenceMethodView preferenceMethodView = new PreferenceMethodView(applicationContext);
            preferenceMethodView.setProcessInstance(id.getProcess());
            preferenceMethodView.setPrimaryDivisionTask(dd);
            preferenceMethodView.initView();

            workPanel.setContent(preferenceMethodView);

        } else if (divisionType == DivisionType.FULL_PAIR_METHOD) {
            PairDecisionToDivisionTask preferenceMethodView = new PairDecisionToDivisionTask(id, applicationContext);
            preferenceMethodView.setMasterUser(masterUser);
            preferenceMethodView.prepareView();

            workPanel.setContent(preferenceMethodView);
        } else if (divisionType == DivisionType.FULL_PAIR_METHOD_RESULT) {

            DivisionTask dd = id.getProcess().getAssignedUsers().stream().filter(divisionTask -> divisionTask.getDivision().getDivisionType() == DivisionType.TABLE).findFirst().orElse(null);

            FullPairMethodView preferenceMethodView = new FullPairMethodView(applicationContext);
            preferenceMethodView.setProcessInstance(id.getProcess());
            preferenceMethodView.setPrimaryDivisionTask(dd);
            preferenceMethodView.initView();

            workPanel.setContent(preferenceMethodView);

        } else if (divisionType == DivisionType.BLOCK_REPORT_GENERATOR) {

            VerticalLayout divisionUserAssignmentView = reportsContainerForDivisionTask(id, applicationContext);
            divisionUserAssignmentView.setWidth("100%");
            workPanel.setContent(divisionUserAssignmentView);

        } else if (divisionType == DivisionType.PLANNING) {

            VerticalLayout components = getPlanningComponent(id);
            workPanel.setContent(components);

        } else if (divisionType == DivisionType.FIVE_WHY ||
                divisionType == DivisionType.ISIKAWA || divisionType == DivisionType.DOCUMENT_REGISTER || divisionType == DivisionType.WORD365_LINK || divisionType == DivisionType.DOCUMENT_VERSION_SETUP ||
                divisionType == DivisionType.DOCUMENT_SETUP || divisionType == DivisionType.REGISTER_VIEW || divisionType== DivisionType.EDUCATION) {

            workPanel.setContent(DivisionTaskFactory.getDivisionTaskComponent(applicationContext, id, null));

        } else {
            OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent;

            // When the mirrored division differs from the task's own division, the form is built
            // from the division and the process, not from the task.
            if (!id.getDivision().equals(currentDivision)) { // форма строится по подразделению и процессу
                ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(currentDivision, currentProcess, unblock);
            } else {
                ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(id, unblock);
            }
            ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);
            ordinaryDivisionTaskComponent.setSizeFull();
            ordinaryDivisionTaskComponent.setWidth("100%");

            if (unblock)
                ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);

            // A completed task is shown read-only unless it was reached through an open mirror
            // block.
            if (id.isComplete() && !unblock)
                ordinaryDivisionTaskComponent.setEnabled(false);

            try {

                VerticalLayout content = new VerticalLayout(ordinaryDivisionTaskComponent);
                workPanel.setContent(content);
                workPanel.setSizeFull();

                content.setSizeUndefined();
                content.setWidth("100%");

                // Only ordinary components are added here; the list is never cleared in this
                // method, so it grows with every ordinary view opened.
                divisionViewsToCheck.add(ordinaryDivisionTaskComponent);

            } catch (Exception ex) {
                logger.error("", ex);
            }

        }

        // Enabling is applied again over the whole panel so nested components are also allowed in
        // the mirror case.
        if (unblock)
            updateAllowed(workPanel);

        // Access is checked on the clicked mirror task when there is one, otherwise on the shown
        // task; both paths need masterUser to be set.
        if (originalClickedMirrorDivisionTask != null) {

            // Multiple task views skip this check because they already narrow tasks by user; all
            // other views are disabled as a whole.
            if (!originalClickedMirrorDivisionTask.getAccessedUsers().contains(masterUser.getAccessedUser()) && divisionType != DivisionType.MULTIPLE_TASK_VIEW) {
                Notification.show(I18nSupport.i18n_str("вы.не.назначены.на.данную.задачу"));
                workPanel.setEnabled(false);
            }
        } else {
            if (!id.getAccessedUsers().contains(masterUser.getAccessedUser()) && divisionType != DivisionType.MULTIPLE_TASK_VIEW) { // для MULTIPLE_TASK_VIEW проверка здесь не выполняется
                Notification.show(I18nSupport.i18n_str("вы.не.назначены.на.данную.задачу"));
                workPanel.setEnabled(false);
            }
        }

    }
}
