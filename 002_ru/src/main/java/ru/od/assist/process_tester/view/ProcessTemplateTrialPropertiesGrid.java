/*
 * Shows saved trial property records in a grid on the left and an editor for the chosen record on
 * the right, and runs or stops sandbox trials for the selected record. Selecting a row or pressing
 * the add button loads a record into the editor, and the editor calls update() back so the grid
 * reloads from the repository. A run creates one sandbox process instance per answer combination
 * and starts them all in the sandbox. It then drives each process step by step on one background
 * thread until it stops progressing, leaves the RUN state or reaches a step limit.
 */
package ru.od.assist.process_tester.view;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.od.assist.process_tester.controller.AnswerMixerController;
import ru.od.assist.process_tester.controller.ProcessInstanceTrialController;
import ru.od.assist.process_tester.database_domain.ProcessTemplateTrialProperties;
import ru.od.assist.process_tester.domain.AnswerCombination;
import ru.od.assist.process_tester.interfaces.BpmnSandboxGeneratorInterface;
import ru.od.assist.process_tester.interfaces.BpmnSandboxInterface;
import ru.od.assist.process_tester.interfaces.PointEditorViewGenerator;
import ru.od.assist.process_tester.repository.ProcessTemplateTrialPropertiesRepository;
import ru.od.assist.process_tester.repository.TrialPointAnswerVariantsRepository;
import ru.od.assist.process_tester.repository.TrialPointPropertiesRepository;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessState;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.PointManagementService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessInstanceRepository;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;

@Component
public class ProcessTemplateTrialPropertiesGrid extends HorizontalSplitPanel implements ProcessTemplateTrialPropertiesEditor.ProcessTemplateTrialPropertiesUpdate{
    private static final Logger logger = LoggerFactory.getLogger(ProcessTemplateTrialPropertiesGrid.class);
    private final ProcessTemplateTrialPropertiesRepository processTemplateTrialPropertiesRepository;
    private final BpmnSandboxGeneratorInterface bpmnSandboxGeneratorInterface;
    private final Grid propertiesGrid = new Grid();
    private final Button addTest = new Button("Добавить");
    private final Button results = new Button("Результаты");
    private final Button runTest = new Button("Запуск испытания");
    private final Button stopTest = new Button("Остановка испытания");
    private final HorizontalLayout controlButtons = new HorizontalLayout(addTest, results, runTest, stopTest);
    private final VerticalLayout leftLayout = new VerticalLayout(propertiesGrid, controlButtons);
    private final Panel leftPanel = new Panel(leftLayout);
    private final VerticalLayout rightLayout = new VerticalLayout();
    private final Panel rightPanel = new Panel(rightLayout);
    private final ProcessTemplateTrialPropertiesEditor processTemplateTrialPropertiesEditor;
    private final PointManagementService pointManagementService;
    private final TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepsiotry;
    private final PointEditorViewGenerator pointEditorViewGenerator;
    private final TrialPointPropertiesRepository trialPointRepository;
    private final ProcessInstanceRepository processInstanceRepository;

    @Autowired
    public ProcessTemplateTrialPropertiesGrid(
            ProcessTemplateTrialPropertiesRepository processTemplateTrialPropertiesRepository,
            BpmnSandboxGeneratorInterface bpmnSandboxGeneratorInterface, PointManagementService pointManagementService,
            TrialPointAnswerVariantsRepository trialPointAnswerVariantsRepsiotry,
            PointEditorViewGenerator pointEditorViewGenerator, TrialPointPropertiesRepository trialPointRepository,
            ProcessInstanceRepository processInstanceRepository) {
        this.processTemplateTrialPropertiesRepository = processTemplateTrialPropertiesRepository;
        this.pointManagementService = pointManagementService;
        this.trialPointAnswerVariantsRepsiotry = trialPointAnswerVariantsRepsiotry;
        this.pointEditorViewGenerator = pointEditorViewGenerator;
        this.trialPointRepository = trialPointRepository;
        this.bpmnSandboxGeneratorInterface = bpmnSandboxGeneratorInterface;
        // The editor is built here rather than injected, and receives this panel as its callback
        // at the end of the constructor.
        processTemplateTrialPropertiesEditor = new ProcessTemplateTrialPropertiesEditor(processTemplateTrialPropertiesRepository, this.pointManagementService,
                this.trialPointAnswerVariantsRepsiotry, this.pointEditorViewGenerator, this.trialPointRepository);
        this.processInstanceRepository = processInstanceRepository;
        addComponents(leftPanel, rightPanel);
        leftPanel.setSizeFull();
        propertiesGrid.setSizeFull();
        leftLayout.setSizeFull();
        leftLayout.setMargin(true);
        leftLayout.setSpacing(true);
        // An expand ratio of 1 gives the grid all vertical space left over after the button row.
        leftLayout.setExpandRatio(propertiesGrid, 1f);
        rightLayout.setWidth("100%");
        rightLayout.setMargin(true);
        rightLayout.setSpacing(true);
        rightPanel.setSizeFull();
        controlButtons.setSpacing(true);
        rightLayout.addComponent(processTemplateTrialPropertiesEditor);
        // A fresh, unsaved record is passed, so the editor starts an empty entry.
        addTest.addClickListener((Button.ClickListener & Serializable) clickEvent ->
                processTemplateTrialPropertiesEditor.edit(new ProcessTemplateTrialProperties()));
        runTest.addClickListener((Button.ClickListener & Serializable) clickEvent -> runCurrentTest());
        stopTest.addClickListener((Button.ClickListener & Serializable) clickEvent -> stopTests());
        // The cast works because drawGrid fills the grid with a bean container whose item ids are
        // the record objects themselves.
        propertiesGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent ->
                processTemplateTrialPropertiesEditor.edit((ProcessTemplateTrialProperties) itemClickEvent.getItemId()));
        drawGrid();
        processTemplateTrialPropertiesEditor.setCallback(this);
    }

    private void stopTests() {
        // getSelectedRow() is null when no row is selected, which is reported to the user instead
        // of calling the sandbox.
        final ProcessTemplateTrialProperties properties = (ProcessTemplateTrialProperties) propertiesGrid.getSelectedRow();
        if(properties == null) {
            Notification.show("Выберите элемент");
            return;
        }
        bpmnSandboxGeneratorInterface.getSandboxInterface(properties).stop();
    }

    private void runCurrentTest() {
        logger.debug("Start test running");

        // соберем информацию об испыытании и шаблоне
        final ProcessTemplateTrialProperties properties = (ProcessTemplateTrialProperties) propertiesGrid.getSelectedRow();
        if(properties == null){
            Notification.show("Выберите элемент");
            return;
        }
        final ProcessTemplate processTemplate = properties.getProcessTemplate();
        // A record without a process template cannot produce process instances, so the run stops
        // here.
        if(processTemplate == null){
            Notification.show("Элемент не настроен");
            return;
        }

        final BpmnSandboxInterface sandboxInterface = bpmnSandboxGeneratorInterface.getSandboxInterface(properties);

        // The sandbox is given the selected record before any processes are created or started.
        sandboxInterface.setProperties(properties);

        // подготовка комбинаций ответов для точек
        final AnswerMixerController answerMixerController = new AnswerMixerController(properties);
        // prepare() runs before getAnswerCombinations() is read below, so the combinations exist
        // when they are iterated.
        answerMixerController.prepare();
        final List<ProcessInstance> processInstances = new ArrayList<>();
        // The session's master user becomes creator and owner of every process instance built
        // below.
        final MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        final List<AnswerCombination> answerCombinations = answerMixerController.getAnswerCombinations();

        final Map<ProcessInstance, AnswerCombination> processInstanceAnswerCombinationMap = new HashMap<>();

        logger.debug("Combinations is ready");

        // One process instance is created and persisted per combination; for example, four
        // combinations give four sandbox processes.
        answerCombinations.forEach(combination -> {
            // для каждой комбинации создается процесс
            final ProcessInstance processInstance = new ProcessInstance();
            processInstance.setTemplate(properties.getProcessTemplate());
            // The sandbox flag marks the instance as belonging to a trial run.
            processInstance.setSandboxParameter(true);
            final ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
            // The instance is saved before its division tasks are created; the update call at the
            // end of this loop then writes the creator, owners and assigned tasks.
            processManagementService.saveProcessInstance(processInstance, masterUser);
            // создаем задачи для процесса
            processInstance.getTemplate().getDivisions().forEach(division -> {
                DivisionTask divisionTask = new DivisionTask();
                divisionTask.setProcess(processInstance);
                divisionTask.setDivision(division);
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
                processInstance.getAssignedUsers().add(divisionTask);
            });
            // устанавливаем параметры
            processInstance.setProcessCreator(masterUser);
            processInstance.getOwners().add(masterUser);
            processInstances.add(processInstance);
            processManagementService.update(processInstance);
            // The map pairs each instance with the combination its step controller will answer
            // with.
            processInstanceAnswerCombinationMap.put(processInstance, combination);
            logger.debug("Process instance with id {} created", processInstance.getId());
            try {
                // A 100 ms pause separates consecutive instance creations.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });

        // The list is empty only when there were no answer combinations, so nothing is handed to
        // the sandbox.
        if (processInstances.isEmpty()) {
            logger.debug("No variants to start process");
            Notification.show("Отсутствуют процессы к запуску. Исполнение остановлено");
            return;
        }

        logger.debug("start process instances");
        sandboxInterface.start(processInstances);
        logger.debug("Process instances has been started");
        // получаем пул для исполнения
        ExecutorService executor = Executors.newSingleThreadExecutor();
        logger.debug("Executor has been created");

        // Submitted first, this wait delays every stepping task below until the sandbox has had
        // time to start the processes.
        executor.submit(() -> {
            logger.debug("Wait for 10 seconds for bpmn to start");
            // ожидание запуска процессов в BPMN
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                logger.error("Interrupt in waiting thread for trial routine", e);
            }
            logger.debug("Sleep finished");
        });

        // Tasks are submitted in the HashMap's iteration order, which need not match the order the
        // instances were created.
        processInstanceAnswerCombinationMap.forEach((instance, combination) -> {
            long id = instance.getId();
            logger.debug("Submit to executor process with id {}", id);
            executor.submit(() -> {
                // создаем исполнение по задачам
                ProcessInstanceTrialController processInstanceTrialController =
                        new ProcessInstanceTrialController(instance, combination,
                                DefaultService.getProcessManagementService(), DatabaseExecutorInterface::new);
                logger.debug("ProcessInstanceTrial controller with id {} attached to processInstanceController",
                        id);
                int step = 0;
                int stepsNoProgress = 0;

                // выполнение задач по процессу
                while (step < 300){
                    // A count of 0 counts as a step without progress; any nonzero count resets
                    // that counter. Six idle steps in a row take it to 6, which is above 5 and
                    // ends the loop.
                    int count = processInstanceTrialController.makeStep();
                    if(count == 0){
                        stepsNoProgress++;
                    }else {
                        stepsNoProgress = 0;
                    }

                    step++;

                    logger.debug("Step for process id {} current step {}", id, step);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        logger.error("Interrupted exception in check routine for process id {}", id);
                        // Setting step to 4000, above the bound of 300, ends the loop after the
                        // checks below still run once in this pass.
                        step = 4000;
                    }

                    if(stepsNoProgress > 5){
                        logger.debug("No progress during {} steps", stepsNoProgress);
                        step = 4000;
                    }

                    // The state is reloaded from the repository on each pass, so the loop ends as
                    // soon as the process leaves RUN.
                    if(processInstanceRepository.findOne(id).getState() != ProcessState.RUN){
                        logger.debug("Process id {} not in run", id);
                        step = 4000;
                    }
                }
            });
        });
    }

    /**
     * A new container is built from all stored records on each call, so changes saved through the
     * editor appear after update().
     */
    private void drawGrid(){
        propertiesGrid.setContainerDataSource(
                new HibernateBeanItemContainer<>(ProcessTemplateTrialProperties.class,
                        processTemplateTrialPropertiesRepository.findAll()));
    }

    @Override
    public void update() {
        drawGrid();
    }
}
