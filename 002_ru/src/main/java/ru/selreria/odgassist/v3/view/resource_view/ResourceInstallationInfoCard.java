/*
 * Builds a tabbed card for one resource installation: an info tab, a card tab, an Excel tab, and a
 * tasks tab. The tasks tab is added once the installation's creation process has runnable,
 * incomplete tasks. On every attach the layout is rebuilt, and a single-thread scheduler re-checks
 * for tasks every ten seconds through UI.access. Attach also creates and links an empty workbook
 * file if the installation has no Excel reference yet, then binds the Excel button to an editor
 * for that reference. Detach cancels the polling task and shuts the scheduler down, so detach
 * relies on attach having scheduled it first.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.ExcelReference;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.excel.ExcelEditor;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;

public class ResourceInstallationInfoCard extends VerticalLayout {
    private final VerticalLayout installationCardVerticalLayout = new VerticalLayout();
    private final VerticalLayout resourceInstalationInfo = new VerticalLayout();
    private final VerticalLayout tasksLayout = new VerticalLayout();
    /**
     * Shared by addTabSheet and addDivisionTasksToTabSheet; the tasks tab is inserted into this
     * same sheet later by the polling task.
     */
    private TabSheet tabSheet = new TabSheet();
    private final ResourceInstallation resourceInstallation;
    private final ApplicationContext applicationContext;
    private final static Logger logger = LoggerFactory.getLogger(ResourceInstallationInfoCard.class);
    /**
     * Replaced in attach whenever detach has shut it down, since a shut-down executor rejects new
     * tasks.
     */
    private ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Assigned on each attach and cancelled in detach.
     */
    private ScheduledFuture<?> future;
    /**
     * Its click listeners are replaced on every attach, so one click opens one editor window.
     */
    private Button showExcelEditorWindow = new Button("Отобразить редактор");

    public ResourceInstallationInfoCard(ApplicationContext applicationContext, ResourceInstallation resourceInstallation){
        this.applicationContext = applicationContext;
        this.resourceInstallation = resourceInstallation;
    }


    @Override
    public void detach() {
        // cancel(false) lets a poll that is already running finish instead of interrupting it.
        future.cancel(false);
        executorService.shutdown();
        super.detach();
    }

    @Override
    public void attach() {
        super.attach();
        // attach can run more than once for the same card; clearing first keeps the panel from
        // being added a second time.
        removeAllComponents();
        addInstallationCard();
        addResourceInstallationView();
        addTabSheet();
        addDivisionTasksToTabSheet();
        // A new polling task is scheduled on each attach and cancelled in detach; the executor is
        // shut down in detach and created again here. Polling stops changing the layout once
        // hasTasks is true, so tasks that appear later are not shown.
        if (executorService.isShutdown()) {
            executorService = Executors.newSingleThreadScheduledExecutor();
        }
        // The UI is captured here because the lambda runs on the scheduler thread; access locks
        // the session before components are touched. The first poll runs after 1 second, then
        // every 10 seconds.
        final UI ui = getUI();
        future = executorService.scheduleAtFixedRate(() -> ui.access(this::addDivisionTasksToTabSheet), 1, 10, TimeUnit.SECONDS);
        // Re-reads the installation by id so the Excel reference check sees stored state rather
        // than the object given to the constructor.
        final ResourceInstallation resourceInstallationIfNull = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId());
        final File dir = new File("/srv/assist/excelReferences/");
        if (!dir.exists()) {
            // mkdir creates only the last level, so /srv/assist must already exist.
            dir.mkdir();
        }
        if (resourceInstallationIfNull.getExcelReference() == null) {
            final ExcelReference excelReference = new ExcelReference();
            excelReference.setMasterUser(MainView.getMasterUser(getSession()));
            // For id 42 the name is "resourceInstallationId42", giving the path
            // "/srv/assist/excelReferences/resourceInstallationId42/resourceInstallationId42.xlsx".
            excelReference.setName("resourceInstallationId" + resourceInstallationIfNull.getId());
            // Create directory
            final File excelReferencesDir = new File("/srv/assist/excelReferences/" + excelReference.getName() + "/");
            if (!excelReferencesDir.exists())
                excelReferencesDir.mkdir();
            // File's string form drops the trailing slash given above, which is why a separator is
            // added back here.
            String path = excelReferencesDir + "/" + excelReference.getName() + ".xlsx";
            try {
                final XSSFWorkbook workbook = new XSSFWorkbook();
                workbook.createSheet("1 лист");
                try (final FileOutputStream outputStream = new FileOutputStream(path)) {
                    workbook.write(outputStream);
                }
            } catch (Exception e) {
                // A failure to write the workbook is only logged; the reference is still saved
                // below with this path.
                logger.error("Ошибка добавления создания файла Excel", e);
            }
            excelReference.setPath(path);
            DefaultService.getResultManagementService().save(excelReference);
            // The installation is fetched again before the new reference is linked and saved.
            final ResourceInstallation resourceInstallationWithExcelReference = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallationIfNull.getId());
            resourceInstallationWithExcelReference.setExcelReference(excelReference);
            DefaultService.getResourceManagementService().save(resourceInstallationWithExcelReference);
        }
        try {
            // Read once more so that an Excel reference linked just above is the one used.
            final ResourceInstallation resourceInstallationForExcel = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallationIfNull.getId());
            final ExcelReference excelReference = resourceInstallationForExcel.getExcelReference();
            ExcelEditor excelEditor = new ExcelEditor(excelReference);
            // The listener collection is copied before removing, so listeners are not removed from
            // the collection being iterated; this drops the listener from a previous attach.
            new ArrayList<>(showExcelEditorWindow.getListeners(Button.ClickEvent.class)).forEach((o) -> {
                showExcelEditorWindow.removeClickListener((Button.ClickListener) o);
            });
            // The intersection cast makes the lambda Serializable. Each click builds a new Window
            // but shows the same ExcelEditor created above.
            showExcelEditorWindow.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                Window excelEditorWindow = new Window("Редактор Excel");
                excelEditorWindow.setContent(excelEditor);
                excelEditorWindow.setSizeFull();
                excelEditorWindow.center();
                getUI().addWindow(excelEditorWindow);
            });
        } catch (Exception exception) {
            // If the editor cannot be built, the error is logged and the button is left with no
            // click listener.
            logger.error("Ошибка добавления вкладки Excel", exception);
        }
        setSpacing(true);
    }

    /**
     * Set once the tasks tab has been filled and never reset, not even on detach.
     */
    private boolean hasTasks = false;

    /**
     * Runs both on the UI thread and on the scheduler thread. Calls from the scheduler thread go
     * through UI.access.
     */
    private void addDivisionTasksToTabSheet(){
        try {
            // The installation is read from the service on every call, so each poll sees the
            // stored process instance.
            ProcessInstance startedCreationProcessInstance = DefaultService.getResourceManagementService().getResourceInstallation(resourceInstallation.getId()).getStartedCreationProcessInstance();
            if (startedCreationProcessInstance != null) {

                final ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(startedCreationProcessInstance.getId());
                // Only tasks that can be run and are not yet complete count toward showing the
                // tab.
                final List<DivisionTask> tasks = processInstance.getTasks().stream().filter(divisionTask -> divisionTask.getCanBeRun() && !divisionTask.isComplete()).collect(Collectors.toList());
                if (!tasks.isEmpty() && !hasTasks) {
                    hasTasks = true;
                    tasksLayout.removeAllComponents();
                    tabSheet.addTab(tasksLayout, "Задачи");
                    // The tasks tab is looked up by its component and moved to the front.
                    tabSheet.setTabPosition(tabSheet.getTab(tasksLayout), 0);
                    // Index 0 is now the tasks tab, because of the move just above.
                    tabSheet.setSelectedTab(0);
                    tasks.forEach(divisionTask -> {
                        // The task from the process listing is kept as it was; it supplies the
                        // mirror task and the access check below.
                        DivisionTask lastClickedDivisionTask = divisionTask;
                        DivisionTask originalClickedMirrorDivisionTask = lastClickedDivisionTask;
                        // The task is reloaded by id before its division is read.
                        divisionTask = DefaultService.getProcessManagementService().getDivisionTask(divisionTask.getId());
                        final Division division = divisionTask.getDivision();
                        DivisionTask mirroredDivisionTask;
                        Division currentDivision = null;
                        // For a division with a mirror, the matching task is the first one found
                        // for the mirrored division in the same process instance. In this branch
                        // currentDivision is the mirrored division.
                        if (division.getMirroredDivisionId() != null) {
                            currentDivision = DefaultService.getDivisionManagementService().getDivisionById(division.getMirroredDivisionId());
                            mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(currentDivision, processInstance).stream().findAny().orElse(null);
                        } else {
                            final ResourceInstallation childResource = DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);
                            if (childResource == null){
                                Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
                                return; // return возвращается к forEach
                            } else if (childResource.getResourceType() == null || childResource.getResourceType().getSpecifiedDivision() == null) {
                                Notification.show("У ресурса не настроен специфицированный элемент процесса", Notification.Type.WARNING_MESSAGE);
                            }
                            // For a resource selection block, the matching task is found for the
                            // division specified by the child resource's type. Any other division
                            // is matched by its own division.
                            if (divisionTask.getDivision().getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) {
                                mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(childResource.getResourceType().getSpecifiedDivision(), processInstance).stream().findAny().orElse(null);
                            } else {
                                mirroredDivisionTask = DefaultService.getProcessManagementService().findDivisionTaskByDivisionAndProcessInstance(divisionTask.getDivision(), processInstance).stream().findAny().orElse(null);
                            }
                            divisionTask = mirroredDivisionTask;
                            // currentDivision becomes the found task's division, so the equality
                            // test below selects the constructor that takes a task.
                            currentDivision = mirroredDivisionTask != null ? mirroredDivisionTask.getDivision() : null;
                        }
                        // Если после поиска задачи зеркальной к divisionTask результатом стала null - не добавляем компоненты
                        if (mirroredDivisionTask != null) {
                            boolean unblock = false;
                            // The component is unblocked only when the matched task is already
                            // complete.
                            unblock = mirroredDivisionTask.isComplete();
                            OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent;
                            // In the mirrored-division branch the division differs from the
                            // mirrored currentDivision, so the constructor taking a Division is used.
                            if (!divisionTask.getDivision().equals(currentDivision)) {
                                ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(currentDivision, processInstance, unblock);
                            } else {
                                ordinaryDivisionTaskComponent = new OrdinaryDivisionTaskComponent(divisionTask, unblock);
                            }
                            ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);
                            ordinaryDivisionTaskComponent.setSizeFull();
                            ordinaryDivisionTaskComponent.setWidth("100%");
                            if (unblock) {
                                ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);
                            }
                            // A completed reloaded task is disabled unless the matched task is
                            // also complete.
                            if (divisionTask.isComplete() && !unblock) {
                                ordinaryDivisionTaskComponent.setEnabled(false);
                            }
                            //если залогинен не соответствующий задаче пользователь не даем действия
                            final FieldUser accessedUser = MainView.getMasterUser(getSession()).getAccessedUser();
                            // The check uses the original task's accessed users and equals of
                            // FieldUser; a user not in that collection gets a disabled component.
                            if (!originalClickedMirrorDivisionTask.getAccessedUsers().contains(accessedUser)) {
                                ordinaryDivisionTaskComponent.setEnabled(false);
                            }
                            tasksLayout.addComponent(ordinaryDivisionTaskComponent);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            // Any failure in one pass is logged, and the card stays as it was until the next poll.
            logger.error("Отсутствует процесс для приемки/утилизации", ex);
        }
    }

    /**
     * The tab order defined here is index 0 info, 1 card, 2 Excel; addDivisionTasksToTabSheet
     * moves the tasks tab in front of them.
     */
    private void addTabSheet() {
        // The tab sheet is wrapped in a margined layout inside a Panel that is added to this card.
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.addComponent(tabSheet);
        verticalLayout.setMargin(true);
        Panel panel = new Panel();
        panel.setContent(verticalLayout);
        addComponent(panel);

        tabSheet.addTab(resourceInstalationInfo, "О ресурсе");
        tabSheet.addTab(installationCardVerticalLayout, "Карточка");
        // The button itself is the tab content, so selecting this tab shows only the button.
        tabSheet.addTab(showExcelEditorWindow, "Excel");
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        // Delegates to the parent unchanged.
        super.setReadOnly(readOnly);
    }

    private void addInstallationCard() {
        // Cleared first so that a repeated attach does not stack a second InstallationCard.
        installationCardVerticalLayout.removeAllComponents();
        InstallationCard installationCard = new InstallationCard(resourceInstallation);
        installationCardVerticalLayout.addComponent(installationCard);
    }

    private void addResourceInstallationView() {
        // Cleared first for the same reason as the card tab.
        resourceInstalationInfo.removeAllComponents();
        ResourceInstallationView resourceInstallationView = new ResourceInstallationView(resourceInstallation);
        resourceInstalationInfo.addComponent(resourceInstallationView);
    }
}
