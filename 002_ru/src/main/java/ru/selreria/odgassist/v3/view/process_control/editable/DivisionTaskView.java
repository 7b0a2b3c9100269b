/*
 * Renders one division task of a process instance as a Vaadin component and lets users assign
 * performers, delegate checks, approve or reject the task, force it complete, and open read-only
 * views of the data it collected. setDivisionTask stores the task and process and draws the status
 * text, the assigned-users grid and the report download. attach then resolves the current master
 * user and adds role-dependent info and buttons, so setDivisionTask must run before the component
 * is attached. Most button handlers reload the task by id, change it, persist it through
 * DefaultService, record assignment or approval history and redraw the users grid. In
 * assignment-only mode, user edits stay in memory until externalSave writes the difference to the
 * database.
 */
package ru.selreria.odgassist.v3.view.process_control.editable;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.data.util.filter.UnsupportedFilterException;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.grid.HeightMode;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.deviation_control.services.odg_components.CapaDivisionTaskWrapper;
import ru.od.deviation_control.services.repositories.CapaListToProcessInstanceAssignmentRepository;
import ru.od.deviation_control.services.v2_clean_components.SimpleCapaView;
import ru.od.odg_assist.resource_type_process_ui.ResourceTypesSettingsImpl;
import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.global_loggers.ActionLogger;
import ru.selreria.odgassist.controller.DependencyTreeCalculator;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.process.ApprovalHistory;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.joint_classes.DivisionTaskToDocumentWrapperJoint;
import ru.selreria.odgassist.model.resource.DependencyInformationContainer;
import ru.selreria.odgassist.model.resource.DependencyType;
import ru.selreria.odgassist.model.resource.FormulaResult;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionTaskToDocumentWrapperRepository;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.MessageObtainer;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.DivisionTableView;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;
import ru.selreria.odgassist.v3.components.ProcessInstanceReportButton;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.util_domains.PointResultView;
import ru.selreria.odgassist.v3.view.GridResultView;
import ru.selreria.odgassist.v3.view.administrator.FormulaView;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;
import ru.selreria.odgassist.v3.view.process_control._DivisionTaskView;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaPlanAdapter;

/**
 * The buttons, grids, labels and layouts used here without a declaration (plusUserButton,
 * usersGrid, acceptBlock, horizontalLayout, infoLayout and others) come from the superclass; this
 * class wires their listeners and decides their state.
 */
public class DivisionTaskView extends _DivisionTaskView {

    private static final Logger logger = LoggerFactory.getLogger(DivisionTaskView.class);

    private final String hundrPercent = "100%";
    private final String delegateString = "Делегировать ";


    /**
     * Opens the parameter editor; attach adds it to the toolbar only for absolute superusers
     * outside assignment-only mode and for IT-role users.
     */
    private final Button superUserSetButton = new Button();

    /**
     * The acting user. attach sets it from predefinedMasterUser or the session, and every
     * approval, delegation and log entry is attributed to it.
     */
    private MasterUser masterUser;
    /**
     * The task shown. Many handlers replace it with a fresh copy loaded by id before changing it,
     * so other holders of the old object do not see those changes.
     */
    private DivisionTask divisionTask;
    /**
     * Process that owns the task; setComplete reloads it to check who made its points, and it is
     * handed back to setDivisionTask after each redraw.
     */
    private ProcessInstance processInstance;

    /**
     * Index the users grid had in this layout when drawUsers removed it for an empty assignment,
     * so it can be re-inserted at the same place.
     */
    private int usersGridPosition;
    /**
     * When true, adding or removing users edits only the in-memory task, and nothing is saved
     * until externalSave; several approval and report controls are also hidden.
     */
    private boolean assignmentOnlyMode;

    /**
     * True limits the user picker to users controllable by the current master user; attach sets it
     * to false for absolute superusers and IT-role users.
     */
    private Boolean onlySlaves = true;

    private ApplicationContext applicationContext;

    /**
     * Looked up by bean name in setApplicationContext; it stays null without a context, in which
     * case rejecting an approval publishes no message.
     */
    private MessageChannel taskActivatedChannel;


    /**
     * If set before attach, it replaces the session's master user as the acting user.
     */
    private MasterUser predefinedMasterUser;

    private Button forceFinishButton = new Button();

    /**
     * When true, the user picker shows a "select no one" checkbox that clears the assignment on
     * apply.
     */
    private Boolean selectNoOneFlag = false;


    /**
     * Set true when the user picker opens or users are removed, and false by setDivisionTask and
     * externalSave; this class only writes it.
     */
    protected boolean transientValue;

    /**
     * Created in attach and placed at the top of infoLayout with either the short date summary or
     * the detailed ids-and-dates line.
     */
    private Label labelForSuperAdmin;


    /**
     * Wires click handlers to the inherited buttons and builds the two extra buttons; they are
     * placed in the toolbar later, in attach.
     */
    public DivisionTaskView() {
        superUserSetButton.setIcon(VaadinIcons.PENCIL);
        // The intersection cast makes each lambda Serializable, which Vaadin needs so the
        // component tree can be serialized with the session.
        superUserSetButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnSuperuserEdit());
        superUserSetButton.setId("super_user_set_id");
        superUserSetButton.setDescription("Редактировать");


        plusUserButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnPlusButton());
        minusUserButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnMinusButton());
        acceptBlock.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAcceptButton());
        approvalHistoryButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnApprovalHistoryButton());
        fastInfoButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnFastInfoButton());
        rejectApprovalButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnRejectApprovalButton());
        addDelegate.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAddDelegate());
        assignationHistory.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnAssignationHistory());
        // The dependency button is appended to the layout that already holds the approval history
        // button, so the superclass must have placed that button in an ordered layout before this
        // constructor body runs.
        AbstractOrderedLayout main = (AbstractOrderedLayout) approvalHistoryButton.getParent();
        dependencyButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnDependencyButton());
        forceFinishButton.setIcon(FontAwesome.AMBULANCE);
        forceFinishButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> forceFinish());
        forceFinishButton.setId("force_finish_id");
        main.addComponent(dependencyButton);
    }

    /**
     * Shows the task's assignment history in a modal window covering half the screen in each
     * direction.
     */
    private void clickOnAssignationHistory() {
        Window window = new Window("История назначений");
        DivisionTaskAssignationHistoryBrowse browse = new DivisionTaskAssignationHistoryBrowse(divisionTask);
        window.setContent(browse);
        window.center();
        window.setModal(true);
        window.setHeight(50f, Sizeable.Unit.PERCENTAGE);
        window.setWidth(50f, Sizeable.Unit.PERCENTAGE);
        getUI().addWindow(window);
    }

    public Boolean getSelectNoOneFlag() {
        return selectNoOneFlag;
    }

    public void setSelectNoOneFlag(Boolean selectNoOneFlag) {
        this.selectNoOneFlag = selectNoOneFlag;
    }

    /**
     * Marks the task complete after a warning confirmation, skipping the block's normal checks.
     * The view is not redrawn, so the status shown stays stale until setDivisionTask runs again.
     */
    private void forceFinish() {
        ConfirmWindow confirmWindow = new ConfirmWindow("ОСТОРОЖНО!!!! Вы уверены, что хотите завершить этот блок без проверок, если не были указаны параметры, которые потом используются в бизнес процессе, это может привести к серьезным ошибкам", (Button.ClickListener & Serializable) clickEvent -> {
            // The task is reloaded by id so only the completion flag changes on the current
            // database copy, not on the possibly stale field.
            DivisionTask divisionTaskForSave = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
            divisionTaskForSave.setComplete(true);
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTaskForSave);
        });
        getUI().addWindow(confirmWindow);
    }

    public void setPredefinedMasterUser(MasterUser predefinedMasterUser) {
        this.predefinedMasterUser = predefinedMasterUser;
    }

    /**
     * Opens an editor over the division's points for direct value changes; other division types
     * get only a notification, because the list editor handles just ordinary parameter lists.
     */
    private void clickOnSuperuserEdit() {
        DivisionType divisionType = divisionTask.getDivision().getDivisionType();
        if (divisionType == DivisionType.ORDINARY || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {

            FillingViewForList content = new FillingViewForList(divisionTask.getDivision().getPoints(), divisionTask, new DatabaseExecutorInterface(divisionTask), true, false);
            content.setMargin(true);
            Window window = new Window("Редактирование", new Panel(content));
            window.setModal(true);
            getUI().addWindow(window);
        } else {
            Notification.show("Доступно только для списка параметров");
        }

    }

    /**
     * Builds a dependency tree for the task, shows it in a window and attaches a download of the
     * same data as a Word document.
     */
    private void clickOnDependencyButton() {
        Tree dependencyTree = new Tree();

        Button downloadButton = new Button("Скачать");
        VerticalLayout content = new VerticalLayout(dependencyTree, downloadButton);
        content.setSpacing(true);
        content.setMargin(true);
        Window window = new Window("Зависимости", new Panel(content));

        downloadButton.setIcon(VaadinIcons.DOWNLOAD);
        DependencyTreeCalculator dependencyTreeCalculator = new DependencyTreeCalculator();
        // The calculator fills both the tree container and the Word document from this one call,
        // so the later download reuses the computed result.
        dependencyTreeCalculator.calculate(divisionTask, 10);
        addItem(dependencyTreeCalculator.getDependencyInformationContainer(), dependencyTree, null);

        getUI().addWindow(window);
        // FileDownloader attaches to the button after the window is shown; the document bytes are
        // produced only when the user actually clicks it.
        FileDownloader fileDownloader = new FileDownloader(getStreamResource(dependencyTreeCalculator));
        fileDownloader.extend(downloadButton);

    }

    /**
     * Wraps the calculator's Word document as a downloadable resource. The bytes are written on
     * each download request, and the file name embeds the current Date's text form.
     */
    @NotNull
    private StreamResource getStreamResource(DependencyTreeCalculator dependencyTreeCalculator) {
        return new StreamResource((StreamResource.StreamSource & Serializable) () -> {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                XWPFDocument xwpfDocument = dependencyTreeCalculator.getXwpfDocument();
                xwpfDocument.write(byteArrayOutputStream);
                byteArrayOutputStream.close();
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                // On a write failure the error is logged and the download receives a 1024-byte
                // zero-filled stream instead of the document.
                logger.error("IO exception during generation", e);
                return new ByteArrayInputStream(new byte[1024]);
            }
        }, "dependency" + new Date() +  ".docx");
    }

    /**
     * Adds a container and, recursively, all of its descendants to the tree depth-first, linking
     * each child to its parent. The top call passes a null parent, so the root has none.
     */
    private void addItem(DependencyInformationContainer dependencyInformationContainer, Tree dependencyTree, DependencyInformationContainer parentItem) {
        dependencyTree.addItem(dependencyInformationContainer);
        dependencyTree.setParent(dependencyInformationContainer, parentItem);

        // Items with an empty child list are marked as leaves so the tree shows no expand arrow
        // for them.
        if (dependencyInformationContainer.getDependencyInformationContainerList().isEmpty()) {
            dependencyTree.setChildrenAllowed(dependencyInformationContainer, false);
        }
        if (parentItem != null) {
            dependencyTree.setParent(dependencyInformationContainer, parentItem);
        }
        // Children are added after the parent exists in the tree, because setParent needs both
        // items to be present.
        dependencyInformationContainer.getDependencyInformationContainerList().forEach(current -> addItem(current, dependencyTree, dependencyInformationContainer));
        // Icons follow the dependency type: a group icon for check tasks, a single-user icon for
        // make tasks and a cloud for resources; other types keep the default.
        if (dependencyInformationContainer.getDependencyType() == DependencyType.TASK_CHECK) {
            dependencyTree.setItemIcon(dependencyInformationContainer, VaadinIcons.USERS);
        }
        if (dependencyInformationContainer.getDependencyType() == DependencyType.TASK_MAKE) {
            dependencyTree.setItemIcon(dependencyInformationContainer, VaadinIcons.USER);
        }
        if (dependencyInformationContainer.getDependencyType() == DependencyType.RESOURCE) {
            dependencyTree.setItemIcon(dependencyInformationContainer, VaadinIcons.CLOUD);
        }
    }


    public DivisionTask getDivisionTask() {
        return divisionTask;
    }


    /**
     * Lets the user pick master users who will check the task. Accepting adds them to the task's
     * check delegates and resets the task to incomplete and not fully checked.
     */
    private void clickOnAddDelegate() {
        Grid masterUsersGrid = new Grid();

        HibernateBeanItemContainer<MasterUser> container = new HibernateBeanItemContainer<>(
                MasterUser.class, DefaultService.getMasterUserManagementService().getMasterUsers());


        // The role property is removed before the grid binds so no role column is created.
        container.removeContainerProperty("role");

        masterUsersGrid.setContainerDataSource(container);
        masterUsersGrid.setSizeFull();
        masterUsersGrid.setSelectionMode(Grid.SelectionMode.MULTI);

        Map<String, String> translate = new HashMap<>();
        translate.put("nickName", "Логин");
        translate.put("firstName", "Имя");
        translate.put("secondName", "Отчество");
        translate.put("surname", "Фамилия");
        translate.put("email", "email");

        // Only the five properties in the translation map keep a visible, translated header; every
        // other bean property column is hidden.
        masterUsersGrid.getColumns().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.keySet().contains(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });
        masterUsersGrid.setColumnOrder("nickName", "firstName", "secondName", "surname", "email");
        // Current delegates are preselected so the user sees the existing assignment; if one is
        // missing from the master user list, the Grid's select call decides the outcome.
        divisionTask.getCheckDelegates().forEach(masterUsersGrid::select);

        // A header row with one text field per property gives live filtering; each field replaces
        // its column's filter with a case-insensitive substring filter, or removes it when the
        // text is empty.
        Grid.HeaderRow filterRow = masterUsersGrid.prependHeaderRow();
        for (Object pid : masterUsersGrid.getContainerDataSource()
                .getContainerPropertyIds()) {
            Grid.HeaderCell cell = filterRow.getCell(pid);

            // Have an input field to use for filter
            TextField filterField = new TextField();
            filterField.setWidth("100%");
            filterField.setInputPrompt("Фильтр");
            filterField.setColumns(8);

            // Update filter When the filter input is changed
            filterField.addTextChangeListener(

                    (FieldEvents.TextChangeListener & Serializable) change -> {
                        // Can't modify filters so need to replace
                        container.removeContainerFilters(pid);

                        // (Re)create the filter if necessary
                        if (!change.getText().isEmpty())
                            container.addContainerFilter(
                                    new SimpleStringFilter(pid,
                                            change.getText(), true, false));
                    });
            cell.setComponent(filterField);
        }

        Button accept = new Button("Подтвердить");
        accept.setWidth("100%");
        VerticalLayout content = new VerticalLayout(masterUsersGrid, accept);
        content.setMargin(true);
        Window window = new Window("Делегировать ", content);
        window.setWidth("500px");
        window.setModal(true);
        getUI().addWindow(window);
        // Accept reloads the task, adds every selected user to its delegates, saves, redraws the
        // users grid, sends the integration notification and closes the window.
        accept.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
            Collection<Object> elements = masterUsersGrid.getSelectedRows();
            if (elements != null) {
                // A new checker means the task must be completed and checked again, so both flags
                // are cleared before saving.
                divisionTask.setFullyChecked(false);
                divisionTask.setComplete(false);
                StringBuilder stringBuilder = new StringBuilder();
                elements.forEach(element -> {
                    MasterUser delegate = (MasterUser) element;
                    divisionTask.getCheckDelegates().add(delegate);
                    stringBuilder.append(delegate.toString()).append(";");
                });

                ActionLogger.logger.info("Master user {} set users" + stringBuilder.toString() + " to division task {}", masterUser, divisionTask);
                ActionLogger.logger.info("Master user {} set division task {} to not complete and not fully checked", masterUser, divisionTask);
                DefaultService.getResultManagementService().save(divisionTask);
            }
            // drawUsers and the notification run even when nothing was selected, so the users grid
            // is refreshed on every accept.
            drawUsers();
            notifyByIntegrationApi();
            window.close();
        });
    }

    /**
     * Enables the inspection and assignment buttons for IT staff but disables delegation, block
     * acceptance and forced completion.
     */
    public void lockForITDepartment() {
        plusUserButton.setEnabled(true);
        minusUserButton.setEnabled(true);
        fastInfoButton.setEnabled(true);
        showReportButton.setEnabled(true);
        superUserSetButton.setEnabled(true);
        addDelegate.setEnabled(false);
        acceptBlock.setEnabled(false);
        approvalHistoryButton.setEnabled(true);
        rejectApprovalButton.setEnabled(true);
        dependencyButton.setEnabled(true);
        forceFinishButton.setEnabled(false);
    }

    /**
     * Disables the buttons that change assignment or approval; the info, history and report
     * buttons keep their state.
     */
    public void setBlocked() {
        plusUserButton.setEnabled(false);
        minusUserButton.setEnabled(false);
        acceptBlock.setEnabled(false);
        rejectApprovalButton.setEnabled(false);
        addDelegate.setEnabled(false);

    }

    /**
     * Accepting is only possible once the task is complete; otherwise a warning is shown and no
     * dialog opens.
     */
    private void clickOnAcceptButton() {
        if (!divisionTask.isComplete()) {
            Notification.show("Данная задача еще не завершена", Notification.Type.WARNING_MESSAGE);
            return;
        }
        Window window = new Window("");
        window.setWidth(450, Sizeable.Unit.PIXELS);
        window.setModal(true);
        window.setResizable(false);
        Button ok = new Button("Да");
        Button no = new Button("Нет");

        HorizontalLayout buttons = new HorizontalLayout(ok, no);
        buttons.forEach(component -> {
            component.setWidth("100%");
            buttons.setExpandRatio(component, 1);
        });
        buttons.setSpacing(true);
        buttons.setWidth("100%");
        Label areSure = new Label("Подтвердить согласование?");


        FormLayout content = new FormLayout(areSure, buttons);
        content.setWidth("100%");

        window.setContent(content);
        UI.getCurrent().addWindow(window);

        // On confirm, setComplete records the approval, and setDivisionTask redraws from the task
        // field, which setComplete has replaced with a freshly loaded copy.
        ok.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            window.close();
            setComplete();
            setDivisionTask(divisionTask, processInstance);

        });
        no.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            window.close();
            Notification.show("Отмена операции", Notification.Type.TRAY_NOTIFICATION);
        });
    }

    /**
     * Records the second-level approval of this block. It refuses if the acting user made any of
     * the process's points, either directly or in a correction, so nobody approves their own work;
     * otherwise it stamps unapproved points of this division and marks the task fully checked.
     */
    private void setComplete() {
        StringBuilder acceptedPoints = new StringBuilder();
        // The process is reloaded so the maker and approval checks see current point data rather
        // than what was loaded when the view was drawn.
        processInstance = DefaultService.getProcessManagementService().getById(processInstance.getId());
        Boolean absoluteSuperUser = masterUser.getAbsoluteSuperUser();

        boolean hasMakedByUserPoints;
        // Absolute superusers are exempt from the self-approval check, so both maker scans are
        // skipped for them.
        if (absoluteSuperUser) {
            hasMakedByUserPoints = false;
        } else {
            hasMakedByUserPoints =
                    processInstance.getPoints().
                            stream().anyMatch(point -> point.getMaker().
                            equals(masterUser.getAccessedUser()));
        }
        // If no current point was made by the user, each point's correction history is scanned
        // too, so a user who only corrected a value is also blocked.
        if (!(absoluteSuperUser || hasMakedByUserPoints)) {
            for (DesktopSweepPointV2 desktopSweepPointV2 : processInstance.getPoints()) {
                for (DesktopSweepPointV2 sweepPointV2 : desktopSweepPointV2.getCorrectionsHistory()) {
                    if (sweepPointV2.
                            getMaker().equals(masterUser.getAccessedUser())) {
                        hasMakedByUserPoints = true;
                    }
                }
            }
        }
        // Example: the user made one correction of one point, so hasMakedByUserPoints is true and
        // nothing is approved or saved.
        if (hasMakedByUserPoints) {
            Notification.show("Вы не можете согласовать данный блок, так как сами выполняли задачи из него");
            return;
        }
        // Only points whose parent point belongs to this task's division and that have no approver
        // yet are stamped; already approved points keep their original approver and date.
        processInstance.getPoints().forEach(resource -> {
            if (resource.getParentPoint().getDivision().getId()
                    .equals(divisionTask.getDivision().getId())
                    && resource.getApproved() == null) {
                resource.setApproved(masterUser);
                resource.setApprovalDate(new Date());
                DefaultService.getResultManagementService().updateResult(resource);
                acceptedPoints.append(resource.toString()).append(". ");
            }
        });

        // The approval is written to history with no comment and rejected=false, even when no
        // point needed approval.
        ApprovalHistoryController.addApprovalHistory(null, divisionTask, masterUser, false);
        DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTask, GroupedPointPickUpTree.getMasterUser(getSession()));
        divisionTask.setFullyChecked(true);

        // After completion the task is reloaded; the fully-checked flag set just before applies to
        // the previous object, not to this reloaded copy.
        divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());

        // The assigned users are cleared only on the in-memory copy; this method does not save the
        // task afterwards.
        divisionTask.getAccessedUsers().clear();
        DefaultService.getAuditTrailService().taskChecked(divisionTask, masterUser.getNickName());
        // If at least one point was stamped, the accepted points are listed and the accept button
        // is disabled; otherwise the user is told that only the history entry was added.
        if (acceptedPoints.length() > 0) {
            Notification.show("Успешно подтверждены точки", acceptedPoints.toString(), Notification.Type.HUMANIZED_MESSAGE);
            acceptBlock.setEnabled(false);
        } else
            Notification.show("Отсутствуют точки требующие подтверждения. Информация о подтверждении добавлена в историю");
    }

    /**
     * Removes the rows selected in the users grid from the task's assigned users and saves unless
     * in assignment-only mode.
     */
    private void clickOnMinusButton() {
        transientValue = true;
        Collection<FieldUser> selection = (Collection<FieldUser>) usersGrid.getSelectedRows().stream().
                map(object -> (FieldUser) object).collect(Collectors.toList());
        // The selection list comes from collect and is never null, so this check is really about
        // whether anything is selected.
        if (selection != null && !selection.isEmpty()) {
            // Outside assignment-only mode the task is reloaded so the removal applies to current
            // data; in that mode the in-memory set is edited and kept for externalSave.
            if (!assignmentOnlyMode) {
                divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
            }
            divisionTask.getAccessedUsers().removeAll(selection);
            StringBuilder stringBuilder = new StringBuilder();
            selection.forEach(user -> stringBuilder.append(user).append(";"));
            ActionLogger.logger.info("Master user {} remove users " + stringBuilder.toString() + " from division task {}", masterUser, divisionTask);
            if (!assignmentOnlyMode) {
                DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);

            }
        } else {
            Notification.show("Выберите пользователей из списка");
        }
        // A history entry is written and the grid redrawn even when nothing was selected, so every
        // click leaves a snapshot in the history.
        createAssignationHistory();
        drawUsers();
    }

    /**
     * Stores a snapshot of the task's current assigned users as their set's toString text; it must
     * run after the set has been changed to record the new state.
     */
    private void createAssignationHistory() {
        DivisionTaskAssignationHistory history = new DivisionTaskAssignationHistory();
        history.setDivisionTask(divisionTask);
        history.setAssignedUsersString(divisionTask.getAccessedUsers().toString());
        DefaultService.getProcessManagementService().addAssignationHistory(history);
    }

    /**
     * Persists the assignment edited in assignment-only mode by applying the difference between
     * the in-memory user set and the database copy. Calling it in any other mode throws
     * IllegalStateException.
     */
    public void externalSave() {

        if (!assignmentOnlyMode) {
            throw new IllegalStateException("For ru.selreria.odgassist.v3.view.process_control.editable.DivisionTaskView.externalSaveMode onlyassignmentOnlyMode can be used");
        }
        // The in-memory set is captured before the reload replaces divisionTask, because the
        // reload would otherwise discard the edits.
        Set<FieldUser> elements = divisionTask.getAccessedUsers();
        divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
        // Example: in-memory {A, B, C} and database {A, D} give remove {D} and add {B, C}, so the
        // saved task ends with {A, B, C}.
        Set<FieldUser> elementsToRemove = new HashSet<>(divisionTask.getAccessedUsers());
        elementsToRemove.removeAll(elements);

        Set<FieldUser> elementsToAdd = new HashSet<>(elements);
        elementsToAdd.removeAll(divisionTask.getAccessedUsers());

        divisionTask.getAccessedUsers().removeAll(elementsToRemove);
        divisionTask.getAccessedUsers().addAll(elementsToAdd);

        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
        notifyByIntegrationApi();
        transientValue = false;
    }


    /**
     * Asks for a comment and then reopens the task: it is set incomplete, saved, redrawn,
     * announced on the task-activated channel and logged as a rejected approval.
     */
    private void clickOnRejectApprovalButton() {
        Window window = new Window("Изменить согласование");
        window.setModal(true);
        window.setWidth("500px");
        window.setHeight("70%");
        TextArea comment = new TextArea("Комментарий к отклонению согласования");
        comment.setSizeFull();
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        Button rejectButton = new Button("Отклонить согласование");

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth("100%");

        verticalLayout.setSizeFull();

        buttonsLayout.addComponent(rejectButton);

        verticalLayout.addComponents(comment, buttonsLayout);
        verticalLayout.setExpandRatio(comment, 1f);

        window.setContent(verticalLayout);
        rejectButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The task is reloaded by id before being reopened so the saved copy reflects current
            // database state.
            divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
            setDivisionTaskToUncomplete();
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            setDivisionTask(divisionTask, processInstance);
            window.close();
            DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
            // The message carries the task as payload and the ids of its assigned users in the
            // affected_users header, each followed by a semicolon, for example "12;15;".
            if (taskActivatedChannel != null) {
                HashMap<String, Object> headers = new HashMap<>();
                StringBuilder affectedUsers = new StringBuilder();
                divisionTask.getAccessedUsers() .forEach(fieldUser -> affectedUsers.append(fieldUser.getId()).append(";"));
                headers.put("affected_users", affectedUsers.toString());
                taskActivatedChannel.send(MessageBuilder.createMessage(divisionTask, new MessageHeaders(headers)));

            }
            // The rejection is recorded after the task is saved and the message sent, with the
            // typed comment and rejected=true.
            ApprovalHistoryController.addApprovalHistory(comment.getValue(), divisionTask, masterUser, true);
        });
        getUI().addWindow(window);
    }

    /**
     * Clears only the completion flag; the fully-checked flag is left as it is.
     */
    private void setDivisionTaskToUncomplete() {
        divisionTask.setComplete(false);
    }

    /**
     * Edits an existing approval history record: the reject button stores rejected=true and the
     * accept button rejected=false, each with the typed comment, then the view is redrawn.
     */
    private void clickOnChangeApprovalButton(ApprovalHistory approvalHistory) {
        Window window = new Window("Новое согласование");
        window.setModal(true);
        window.setWidth("500px");
        TextArea content = new TextArea("Комментарий к согласованию");
        content.setSizeFull();
        VerticalLayout verticalLayout = new VerticalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        Button closeButton = new Button("Отклонить согласование");
        Button acceptButton = new Button("Подтвердить согласование");
        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        buttonsLayout.setMargin(true);
        buttonsLayout.addComponents(closeButton, acceptButton);
        verticalLayout.addComponents(content, buttonsLayout);

        window.setContent(verticalLayout);
        closeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ApprovalHistoryController.editApprovalHistory(approvalHistory, content.getValue(), divisionTask, masterUser, true);
            setDivisionTask(divisionTask, processInstance);
            window.close();
        });
        acceptButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ApprovalHistoryController.editApprovalHistory(approvalHistory, content.getValue(), divisionTask, masterUser, false);
            setDivisionTask(divisionTask, processInstance);
            window.close();

        });
        getUI().addWindow(window);
    }

    /**
     * Lists the task's approval history with date, status, approver and comment; selecting a row
     * enables a button that opens the change dialog for that record.
     */
    private void clickOnApprovalHistoryButton() {
        Window window = new Window("История согласований");
        // A one-element array holds the selected record so the selection and click lambdas can
        // share and update it.
        ApprovalHistory[] approvalHistory = new ApprovalHistory[1];
        window.setModal(true);
        window.setWidth("900px");
        Grid content = new Grid();
        content.setSizeFull();
        VerticalLayout verticalLayout = new VerticalLayout();
        HorizontalLayout horizontalLayout = new HorizontalLayout();
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        Button changeButton = new Button("Изменить согласование");
        Button closeButton = new Button("Закрыть");
        horizontalLayout.addComponents(changeButton, closeButton);
        changeButton.setVisible(true);
        changeButton.setEnabled(false);
        changeButton.setWidth("100%");
        window.setContent(verticalLayout);
        BeanItemContainer<ApprovalHistory> container =
                new BeanItemContainer<>(ApprovalHistory.class, DefaultService.getDivisionManagementService().getApprovalHistoryOfDivisionTask(divisionTask));
        // The property ids are copied into a list first, because removing properties while
        // iterating the live collection would modify it mid-iteration.
        container.getContainerPropertyIds().stream().collect(Collectors.toList()).forEach(propertyId -> {
            if (!propertyId.equals("date") && !propertyId.equals("masterUser") && !propertyId.equals("comment") && !propertyId.equals("rejected")) {
                container.removeContainerProperty(propertyId);
            }
        });


        GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(container);
        // Generated status column: "Не согласовано" when the record is rejected, "Согласовано"
        // otherwise.
        generatedPropertyContainer.addGeneratedProperty("approval", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                ApprovalHistory history = (ApprovalHistory) itemId;
                String result;
                if (history.isRejected()) {
                    result = "Не согласовано";
                } else {
                    result = "Согласовано";
                }
                return result;
            }

            @Override
            public Class<String> getType() {
                return String.class;
            }
        });


        content.setContainerDataSource(generatedPropertyContainer);
        verticalLayout.addComponents(content, horizontalLayout);
        content.getColumn("date").setHeaderCaption("Дата согласования");
        content.getColumn("masterUser").setHeaderCaption("Утвеждено");
        content.getColumn("comment").setHeaderCaption("Причина");
        Grid.Column column = content.getColumn("rejected");
        // The raw rejected flag stays in the container for the generator but its column is hidden,
        // since the status column shows it as text.
        column.setHidden(true);
        content.getColumn("approval").setHeaderCaption("Статус");
        content.setColumnOrder("date", "approval", "masterUser", "comment");
        // The change button stays disabled until the first selection; after that it keeps the last
        // selected record even if the selection is cleared.
        content.addSelectionListener((SelectionEvent.SelectionListener & Serializable) event -> {
            approvalHistory[0] = (ApprovalHistory) content.getSelectedRow();
            changeButton.setEnabled(true);
        });
        changeButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            clickOnChangeApprovalButton(approvalHistory[0]);
            window.close();
        });
        getUI().addWindow(window);
    }


    /**
     * Resolves the acting master user and, depending on its rights, fills the info label, adds the
     * edit and force-finish buttons and sets onlySlaves. It reads divisionTask, so setDivisionTask
     * must have been called first; without a master user nothing is added.
     */
    @Override
    public void attach() {
        super.attach();
        this.horizontalLayout.setId("division_task_view_horizontal_layout");
        if (predefinedMasterUser != null) {
            masterUser = predefinedMasterUser;
        } else {
            masterUser = MainView.getMasterUser(getSession());
        }
        if (masterUser != null) {
            labelForSuperAdmin =new Label();
            labelForSuperAdmin.setId("division_task_label_For_Super_Admin");
            // The IT role check is evaluated up front but only used when the user is neither kind
            // of superuser, since the branches below test superuser status first.
            boolean hasItRole =
                    DefaultService.getMasterUserManagementService().
                            masterUserHasRoleWithType(masterUser, RoleType.IT);

            String content = "";
            // A plain superuser gets the short info and the reject button; an absolute superuser
            // and an IT user get the detailed info and an unrestricted user picker; everyone else
            // gets the short info.
            if (masterUser.isSuperUser() && !masterUser.getAbsoluteSuperUser()) {
                content = getDivisionTaskInfo(divisionTask, false);
                rejectApprovalButton.setEnabled(true);
            } else if (masterUser.getAbsoluteSuperUser()) {
                content = getDivisionTaskInfo(divisionTask, true);
                onlySlaves = false;
                if (horizontalLayout.getComponentIndex(horizontalLayout) < 0) {
                    // Editing and forced completion are offered to absolute superusers only
                    // outside assignment-only mode and while the view reports itself enabled.
                    if (!assignmentOnlyMode && isEnabled()) {
                        horizontalLayout.addComponent(superUserSetButton);
                        horizontalLayout.addComponent(forceFinishButton);
                        forceFinishButton.setDescription("Ручное завершение");
                    }
                }

            } else if (hasItRole) {
                content = getDivisionTaskInfo(divisionTask, true);
                onlySlaves = false;
                // IT users get the force-finish and edit buttons without the assignment-only and
                // enabled checks applied to absolute superusers.
                if (horizontalLayout.getComponentIndex(horizontalLayout) < 0) {
                    horizontalLayout.addComponent(forceFinishButton);
                    forceFinishButton.setDescription("Ручное завершение");
                    horizontalLayout.addComponent(superUserSetButton);
                }
            } else {
                content = getDivisionTaskInfo(divisionTask, false);
            }
            // The report button builds its report helper on each click, so it always uses the
            // current process and master user.
            Button reportButton = new Button("Отчеты");
            reportButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

                ProcessInstanceReportButton processReportButton =
                        new ProcessInstanceReportButton(processInstance, masterUser);
                processReportButton.showReportsWindow();
            });
            horizontalLayout.addComponentAsFirst(reportButton);
            labelForSuperAdmin.setValue(content);
            // The info label goes to index 0 so it appears above whatever the superclass already
            // put in infoLayout.
            infoLayout.addComponent(labelForSuperAdmin, 0);
        }
    }

    /**
     * Builds the task's info line. Missing start or close dates show as "-"; the detailed form
     * lists task id, division id, the three dates and the division type, and the short form fills
     * a translated template with start and close dates.
     */
    public String getDivisionTaskInfo(DivisionTask divisionTask, Boolean forSuperAdmin) {
        String realStartDate = "-";
        if (divisionTask.getRealStartDate() != null) {
            realStartDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getRealStartDate());
        }
        String closeTime = "-";
        if (divisionTask.getCloseTime() != null) {
            closeTime = DefaultService.getDateTimeFormatClass().format(divisionTask.getCloseTime());
        }

        // The creation date is formatted without a null check, so tasks passed here are expected
        // to have one.
        String creationDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getCreationDate());
        String info = "";
        if (forSuperAdmin) {
            Division division = divisionTask.getDivision();
            info = String.format("divisionTask_id: %s, division_id: %s, realStartDate: %s , creationDate: %s , closeTime: %s , type: %s", divisionTask.getId(), division.getId(), realStartDate, creationDate, closeTime, division.getDivisionType().toString());
        } else {
            info = String.format(I18nSupport.i18n_str("информация.по.датам.задачи"), realStartDate, closeTime);
        }
        return info.trim();
    }

    /**
     * Opens a read-only view of what the task collected, choosing the view by division type after
     * reloading the task; types without a view get a notification instead of a window.
     */
    private void clickOnFastInfoButton() {
        Window window = new Window(I18nSupport.i18n_str("данные.собранные.для.задачи"));
        divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
        DivisionType divisionType = divisionTask.getDivision().getDivisionType();
        if (divisionType == DivisionType.ORDINARY || divisionType == DivisionType.ORDINARY_MULTIBLOCK) {
            drawGridResultElement(window);
        } else if (divisionType == DivisionType.FORMULA || divisionType == DivisionType.FORMULA_WEIGHT || divisionType == DivisionType.FORMULA_RS) {
            showFormula(window);
        } else if (divisionType == DivisionType.TABLE) {
            showTable(window);
        } else if (divisionType == DivisionType.CAPA_SELECTION) {
            showSelectedCapas(window);
        } else if (divisionType == DivisionType.DOCUMENT_SETUP) {

            // For document setup the task's own document links are preferred; if there are none,
            // the links of the whole process are shown instead.
            DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository =
                    DefaultService.getApplicationContext().getBean(DivisionTaskToDocumentWrapperRepository.class);
            List<DivisionTaskToDocumentWrapperJoint> divisionTaskToDocumentWrapperJoints =
                    divisionTaskToDocumentWrapperRepository.findByDivisionTask(divisionTask);
            if (divisionTaskToDocumentWrapperJoints.isEmpty()) {
                divisionTaskToDocumentWrapperJoints =
                        divisionTaskToDocumentWrapperRepository.findByProcessInstance(divisionTask.getProcess());
            }
            if (!divisionTaskToDocumentWrapperJoints.isEmpty()) {
                showDivisionTaskToDocumentWrapperJoints(window, divisionTaskToDocumentWrapperJoints);

            } else {
                Notification.show(I18nSupport.i18n_str("нет.данных.для.отображения"));
            }
        } else if (divisionType == DivisionType.CAPA) {
            showCapaPlan(window);
        } else if (divisionType == DivisionType.DOCUMENT_REGISTER) {
            // Document register shows only the task's own links, without a process fallback, so an
            // empty list gives an empty grid rather than a notification.
            DivisionTaskToDocumentWrapperRepository divisionTaskToDocumentWrapperRepository =
                    DefaultService.getApplicationContext().getBean(DivisionTaskToDocumentWrapperRepository.class);
            List<DivisionTaskToDocumentWrapperJoint> divisionTaskToDocumentWrapperJoints =
                    divisionTaskToDocumentWrapperRepository.findByDivisionTask(divisionTask);
            showDivisionTaskToDocumentWrapperJoints(window, divisionTaskToDocumentWrapperJoints);

        } else if (divisionType == DivisionType.DOCUMENT_VERSION_SETUP) {
            List<AuditTrail> byDivisionTask =
                    DefaultService.getAuditTrailService().findByDivisionTask(divisionTask);
            showInfoForDocumentVersionSetUp(window, byDivisionTask);
        }else if (divisionType == DivisionType.RESOURCE_SELECTION_BLOCK) {
            // Shows one task component for each runnable task of the process that is not itself a
            // resource selection block, each resolved to the task that actually holds its data.
            ProcessInstance processInstance = divisionTask.getProcess();

            List<DivisionTask> tasks =processInstance.getTasks().stream().filter(task->task.getCanBeRun()).filter(task -> task.getDivision().getDivisionType()!= DivisionType.RESOURCE_SELECTION_BLOCK).collect(Collectors.toList());


            VerticalLayout tasksLayout=new VerticalLayout();

            tasks.forEach(task->{


                // The task as listed in the process is kept, because access and unblocking below
                // are judged against it even after task is replaced by the resolved one.
                DivisionTask lastClickedDivisionTask = task;
                DivisionTask originalClickedMirrorDivisionTask = lastClickedDivisionTask;
                // The task is reloaded by id so its division and flags are current before the
                // mirror lookup.
                task = DefaultService.getProcessManagementService().getDivisionTask(task.getId());
                Division division = task.getDivision();
                DivisionTask mirroredDivisionTask;
                Division currentDivision=null;
                // A division that mirrors another division takes its data from that division's
                // task in the same process; if none exists, mirroredDivisionTask is null and this
                // task is skipped.
                if (division.getMirroredDivisionId() != null) {
                    currentDivision = DefaultService.getDivisionManagementService().getDivisionById(division.getMirroredDivisionId());
                    mirroredDivisionTask = DefaultService.getProcessManagementService().
                            findDivisionTaskByDivisionAndProcessInstance(currentDivision, processInstance).stream().findAny().orElse(null);

                } else {
                    // Without a mirror, the resource installation whose child process is this
                    // process is looked up to find the division it specifies.
                    ResourceInstallation childResource =
                            DefaultService.getResourceManagementService().findByChildProcessInstance(processInstance);


                    // Returning from the lambda skips only this task; the remaining tasks are
                    // still processed.
                    if (childResource == null) {
                        Notification.show("У данного процесса нет привязанного ресурса", Notification.Type.WARNING_MESSAGE);
                        return;
                    }

                    if (childResource.getResourceType() == null || childResource.getResourceType().getSpecifiedDivision() == null) {
                        Notification.show("У ресурса не настроен специфицированный элемент процесса", Notification.Type.WARNING_MESSAGE);
                    }
                    if (task.getDivision().getDivisionType() == DivisionType.RESOURCE_SELECTION_BLOCK) {
                        mirroredDivisionTask = DefaultService.getProcessManagementService().
                                findDivisionTaskByDivisionAndProcessInstance(childResource.getResourceType().getSpecifiedDivision(), processInstance).stream().findAny().orElse(null);

                    } else {
                        mirroredDivisionTask = DefaultService.getProcessManagementService().
                                findDivisionTaskByDivisionAndProcessInstance(task.getDivision() , processInstance).stream().findAny().orElse(null);

                    }
                    task=mirroredDivisionTask;
                    currentDivision =mirroredDivisionTask.getDivision();
                }


                if (mirroredDivisionTask != null) {
                    boolean unblock= false;




                    // The component is unblocked when the resolved data task is already complete.
                    unblock=mirroredDivisionTask.isComplete();


                    OrdinaryDivisionTaskComponent ordinaryDivisionTaskComponent;
                    // When the resolved task's division differs from currentDivision, the
                    // component is built from the division and process; otherwise directly from
                    // the task.
                    if(!task.getDivision().equals(currentDivision)) {
                         ordinaryDivisionTaskComponent=new OrdinaryDivisionTaskComponent(currentDivision, processInstance, unblock);
                    } else {
                         ordinaryDivisionTaskComponent=new OrdinaryDivisionTaskComponent(task, unblock);
                    }
                    ordinaryDivisionTaskComponent.setApplicationContext(applicationContext);
                    ordinaryDivisionTaskComponent.setSizeFull();
                    ordinaryDivisionTaskComponent.setWidth("100%");
                    // Only unblocked components receive the originally listed task as their mirror
                    // reference.
                    if(unblock){
                        ordinaryDivisionTaskComponent.setMirrorDivisionTask(originalClickedMirrorDivisionTask);
                    }
                    // A completed task that is not unblocked is shown disabled, so its data cannot
                    // be edited here.
                    if(task.isComplete()){
                        if(!unblock) {
                            ordinaryDivisionTaskComponent.setEnabled(false);
                        }
                    }
                    FieldUser accessedUser = MainView.getMasterUser(getSession()).getAccessedUser();


                    // The component is disabled unless the session user's field user is assigned
                    // to the originally listed task, whatever the completion state.
                    if(!originalClickedMirrorDivisionTask.getAccessedUsers().contains(accessedUser)){
                        ordinaryDivisionTaskComponent.setEnabled(false);
                    }
                    tasksLayout.addComponent(ordinaryDivisionTaskComponent);

                }

            });
            // The window is opened even when no component was added, for example when every task
            // was skipped.
            Window mirroredTaskWindow = new Window("Данные по задаче");

            mirroredTaskWindow.setContent(tasksLayout);
            mirroredTaskWindow.center();
            mirroredTaskWindow.setModal(true);
            mirroredTaskWindow.setWidth("60%");
            mirroredTaskWindow.setHeight("60%");

            UI.getCurrent().addWindow(mirroredTaskWindow);
        } else {
            Notification.show("Для данного типа элемента процесса нет быстрого отображения");
        }
    }

    /**
     * Shows the document and document-version columns of the task's audit trail entries in a
     * full-size grid.
     */
    private void showInfoForDocumentVersionSetUp(Window window, List<AuditTrail> auditTrails) {
        Grid grid = new Grid();
        BeanItemContainer<AuditTrail> container = new BeanItemContainer<>(AuditTrail.class, auditTrails);
        grid.setContainerDataSource(container);
        grid.setColumns("document", "documentWrapper");
        grid.setColumnOrder("document", "documentWrapper");
        grid.getColumn("documentWrapper").setHeaderCaption("Документ");
        grid.getColumn("document").setHeaderCaption("Версия документа");
        grid.setSizeFull();
        Panel panel = new Panel(grid);
        panel.setSizeFull();
        prepareWindow(window, panel);
    }

    /**
     * Shows document links with translated headers for document, task and process; the id column
     * is ordered first and keeps its property name as header.
     */
    private void showDivisionTaskToDocumentWrapperJoints(Window window, List<DivisionTaskToDocumentWrapperJoint> divisionTaskToDocumentWrapperJoints) {
        Grid jointsGrid = new Grid();
        BeanItemContainer<DivisionTaskToDocumentWrapperJoint> container =
                new BeanItemContainer<>(DivisionTaskToDocumentWrapperJoint.class, divisionTaskToDocumentWrapperJoints);
        jointsGrid.setContainerDataSource(container);
        jointsGrid.setColumnOrder("id", "documentWrapper", "divisionTask", "processInstance");
        jointsGrid.getColumn("documentWrapper").setHeaderCaption("Документ");
        jointsGrid.getColumn("divisionTask").setHeaderCaption("Задача");
        jointsGrid.getColumn("processInstance").setHeaderCaption("Процесс");
        jointsGrid.setSizeFull();
        Panel panel = new Panel(jointsGrid);
        panel.setSizeFull();
        prepareWindow(window, panel);
    }

    /**
     * Embeds the CAPA plan component for the task, disabled for viewing. It uses the
     * applicationContext field, so setApplicationContext must have been called with a context.
     */
    private void showCapaPlan(Window window) {
        CapaListToProcessInstanceAssignmentRepository bean =
                applicationContext.getBean(CapaListToProcessInstanceAssignmentRepository.class);

        CapaDivisionTaskWrapper components =
                new CapaDivisionTaskWrapper(applicationContext, divisionTask, masterUser, getSession(), null, bean);
        components.setEnabled(false);
        components.setOriginallyClickedDivisionTask(divisionTask);
        Panel panel = new Panel();
        panel.setContent(components);
        prepareWindow(window, panel);
    }

    /**
     * Shows the CAPAs selected for the task's process; without a surrogate plan only a
     * notification is shown.
     */
    private void showSelectedCapas(Window window) {
        SurrogateCapaPlanAdapter adapter =
                DefaultService.getProcessManagementService().findSurrogateCapaPlanByProcessInstance(divisionTask.getProcess());
        if (adapter != null) {
            SimpleCapaView simpleCapaView =
                    new SimpleCapaView(adapter.getSelectedCapas());
            prepareWindow(window, simpleCapaView);
        } else {
            Notification.show("Нет элементов для отображения");
        }
    }

    /**
     * Shows the division's table data disabled for editing, with plot buttons still offered.
     */
    private void showTable(Window window) {
        DivisionTableView components =
                new DivisionTableView(divisionTask.getDivision(), DefaultService.getResultManagementService(), divisionTask);
        components.showPlotButtons();
        components.setEnabled(false);
        prepareWindow(window, components);
    }

    /**
     * Shows the formula result of the task, or of the same-process task of the mirrored division
     * when the division mirrors another; the view is locked against receipt, resource and take
     * actions.
     */
    private void showFormula(Window window) {
        FormulaView formulaView = new FormulaView();
        DivisionTask divisionTask = this.divisionTask;
        Long mirroredDivisionId = divisionTask.getDivision().getMirroredDivisionId();
        // The mirror lookup keeps the first matching task; if none matches, the view is given a
        // null task.
        if (mirroredDivisionId != null) {
            divisionTask = DefaultService.getProcessManagementService().
                    findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(mirroredDivisionId), divisionTask.getProcess()).stream().findFirst().orElse(null);
        }
        formulaView.setDivisionTask(divisionTask);
        FormulaResult formulaResult = DefaultService.getResourceManagementService().findAllFormulaResultByDivisionTask(divisionTask).stream().findFirst().orElse(null);
        // With no stored formula result the view opens empty, locked in the same way.
        if (formulaResult != null) {
            formulaView.edit(formulaResult);
            formulaView.setDivisionTask(divisionTask);
        }
        formulaView.blockReceiptSelection();
        formulaView.blockResourceSelection();
        formulaView.unableToTakeMode();
        formulaView.setWidth("100%");
        HorizontalLayout horizontalLayout = new HorizontalLayout(formulaView);
        horizontalLayout.setWidth("100%");
        prepareWindow(window, new Panel(horizontalLayout));
    }

    /**
     * Shows the point results of the task, or of the mirrored division's task in the same process,
     * together with the disabled resource type settings.
     */
    private void drawGridResultElement(Window window) {
        DivisionTask divisionTask = this.divisionTask;
        Long mirroredDivisionId = divisionTask.getDivision().getMirroredDivisionId();
        if (mirroredDivisionId != null) {
            divisionTask = DefaultService.getProcessManagementService().
                    findDivisionTaskByDivisionAndProcessInstance(DefaultService.getDivisionManagementService().getDivisionById(mirroredDivisionId), divisionTask.getProcess()).stream().findFirst().orElse(null);
            // If the mirrored division has no task in this process, the method returns without
            // showing anything.
            if (divisionTask == null) return;
        }

        GridResultView content = new GridResultView(divisionTask);
        Container.Indexed containerDataSource = content.getContainerDataSource();
        Division division = divisionTask.getDivision();

        // The item ids are copied first because rows are removed while iterating; only results
        // whose parent point belongs to the task's division are kept.
        for (Object item : new ArrayList<>(containerDataSource.getItemIds())) {
            PointResultView pointResultView = (PointResultView) item;
            Division parentDivision = pointResultView.getDesktopSweepPointV2().getParentPoint().getDivision();
            if (!parentDivision.equals(division)) {
                containerDataSource.removeItem(pointResultView);
            }
        }
        content.setSizeFull();
        VerticalLayout verticalLayout = new VerticalLayout(content);
        verticalLayout.setMargin(true);
        verticalLayout.setSpacing(true);
        ResourceTypesSettingsImpl resourceTypesSettings = new ResourceTypesSettingsImpl(divisionTask.getProcess(), divisionTask.getDivision(), divisionTask);
        resourceTypesSettings.setEnabled(false);
        verticalLayout.addComponent(resourceTypesSettings);
        verticalLayout.setSizeFull();
        content.setSizeFull();
        // The expand ratios give the results about two thirds and the settings about one third of
        // the window height.
        verticalLayout.setExpandRatio(content, 0.6f);
        verticalLayout.setExpandRatio(resourceTypesSettings, 0.3f);
        prepareWindow(window, new Panel(verticalLayout));
    }

    /**
     * Every fast-info view opens in the same modal window sized 80% by 80%.
     */
    private void prepareWindow(Window window, Panel panel) {
        window.setContent(panel);
        window.setWidth("80%");
        window.setHeight("80%");
        window.setModal(true);
        getUI().addWindow(window);
    }

    /**
     * Opens a picker of users to assign to the task. The picker lists named, unblocked users from
     * a source chosen by role and preselects the ones already assigned; applying hands over to
     * clickOnApplyButton.
     */
    private void clickOnPlusButton() {
        if (plusUserButton.isEnabled()) {

            // The plus button is disabled while the picker is open so a second click cannot open
            // another window; the close listener below re-enables it.
            plusUserButton.setEnabled(false);
            transientValue = true;
            Window window = new Window("Выбор пользователя");
            window.setModal(true);
            window.setWidth("500px");
            CheckBox selectNoOne = new CheckBox("Не выбирать никого");
            selectNoOne.setValue(false);
            Grid content = new Grid("Доступные пользователи");
            Grid.HeaderRow filterRow = content.prependHeaderRow();

            content.setSizeFull();
            VerticalLayout verticalLayout = new VerticalLayout();
            verticalLayout.setSpacing(true);
            verticalLayout.setMargin(true);
            // The "select no one" checkbox appears only when selectNoOneFlag is set, so clearing
            // the assignment is otherwise impossible from here.
            if (selectNoOneFlag) {
                verticalLayout.addComponent(selectNoOne);
            }
            verticalLayout.addComponent(content);
            Button addButton = new Button("Применить");
            addButton.setWidth("100%");
            verticalLayout.addComponent(addButton);

            window.setContent(verticalLayout);

            // User source: IT-role users see every unblocked user, restricted users see only users
            // controllable by them, and others see all named users sorted by name.
            boolean hasItRole = DefaultService.getMasterUserManagementService().masterUserHasRoleWithType(masterUser, RoleType.IT);
            List<FieldUser> controllableUsers;
            if (hasItRole) {
                controllableUsers = DefaultService.getFieldUserManagementService().getUsers().stream().filter(fieldUser -> !fieldUser.isBlocked()).collect(Collectors.toList());
            } else if (onlySlaves) {
                controllableUsers = DefaultService.getFieldUserManagementService().getControllableUsers(masterUser);
            } else {
                List<FieldUser> users = DefaultService.getFieldUserManagementService().getUsers();
                users = users.stream().filter(user -> user.getName() != null).collect(Collectors.toList());

                users.sort(Comparator.comparing(FieldUser::getName));
                controllableUsers = users;
            }

            List<MasterUser> all = DefaultService.getMasterUserManagementService().getMasterUsers();


            // Maps each field user to the master user linked to it so roles can be shown; if two
            // master users share a field user, the later one in the list wins.
            Map<FieldUser, MasterUser> identityMap = new HashMap<>();
            for (MasterUser user : all) {
                identityMap.put(user.getAccessedUser(), user);
            }

            // Nameless and blocked users are dropped before sorting, because sorting compares
            // names directly.
            List<DivisionRoleMapper> roleUsers = controllableUsers.stream().filter(user -> user.getName() != null)
                    .filter(user -> !user.isBlocked())
                    .map(user -> new DivisionRoleMapper(user, identityMap)).collect(Collectors.toList());

            // Rows are sorted by field user name with String.compareTo, which orders
            // case-sensitively, capitals first.
            roleUsers.sort(((first, second) -> first.getFieldUser().getName().compareTo(second.getFieldUser().getName())));
            BeanItemContainer<DivisionRoleMapper> container = new BeanItemContainer<>(DivisionRoleMapper.class, roleUsers);


            content.setContainerDataSource(container);
            content.setSelectionMode(Grid.SelectionMode.MULTI);

            content.getColumn("fieldUser").setHidden(true);
            content.getColumn("name").setHeaderCaption("Имя");
            content.getColumn("roles").setHeaderCaption("Роли");


            // Preselection wraps assigned users in new mappers, so matching grid rows relies on
            // how DivisionRoleMapper defines equality.
            List<DivisionRoleMapper> selectedRoles = divisionTask.getAccessedUsers().stream().filter(user -> !user.isBlocked()).map(user -> new DivisionRoleMapper(user, identityMap)).collect(Collectors.toList());
            if (!selectedRoles.isEmpty()) {
                Grid.MultiSelectionModel selection = (Grid.MultiSelectionModel) content.getSelectionModel();
                // If a preselected user is not among the grid rows, for example one outside the
                // controllable set, the selection call throws; the error is logged and the picker
                // still opens.
                try {
                    selection.setSelected(selectedRoles);
                } catch (Exception ex) {
                    logger.error("DivisionTaskView при отрисовке окна, нет такого элемента", ex);
                }

            }

            // Ticking "select no one" clears and disables the grid; unticking re-enables it with
            // nothing selected.
            selectNoOne.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
                content.deselectAll();
                content.setEnabled(!selectNoOne.getValue());
            });

            // Apply passes the grid and checkbox state on and closes the window, which also
            // re-enables the plus button.
            addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                clickOnApplyButton(content, selectNoOne.getValue());
                window.close();
            });
            for (Object pid : content.getContainerDataSource()
                    .getContainerPropertyIds()) {
                Grid.HeaderCell cell = filterRow.getCell(pid);

                // Have an input field to use for filter
                TextField filterField = new TextField();
                filterField.setWidth("100%");
                filterField.setInputPrompt("Фильтр");
                filterField.setColumns(8);

                // Update filter When the filter input is changed
                filterField.addTextChangeListener(

                        (FieldEvents.TextChangeListener & Serializable) change -> {
                            // Iterate over a copy, the filter set is modified inside the loop
                            for (Container.Filter filter : new ArrayList<>(container.getContainerFilters())) {
                                // Only SimpleStringFilter instances on this column are removed, so
                                // filters on other columns stay in place.
                                if (filter instanceof SimpleStringFilter) {
                                    if (((SimpleStringFilter) filter).getPropertyId()
                                            .equals(pid)) {
                                        container.removeContainerFilter(filter);
                                    }
                                }
                            }

                            // (Re)create the filter if necessary
                            if (!change.getText().isEmpty()) {
                                try {
                                    // The new filter is case-insensitive and matches anywhere in
                                    // the value; a property the container cannot filter produces a
                                    // notification instead of an error.
                                    container.addContainerFilter(
                                            new SimpleStringFilter(pid,
                                                    change.getText(), true, false));
                                } catch (UnsupportedFilterException e) {
                                    Notification.show("Невозможно фильтровать данное поле");
                                }
                            }

                        });


                cell.setComponent(filterField);
            }


            getUI().addWindow(window);
            // The close listener is the only place the plus button is re-enabled, covering apply
            // as well as closing with the window's X.
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> plusUserButton.setEnabled(true));
        }
    }

    /**
     * Applies the picker result: either clears all assigned users or adds the selected ones, then
     * records history and redraws; outside assignment-only mode the task is reloaded first and
     * saved, and the integration API is notified.
     */
    private void clickOnApplyButton(Grid content, Boolean selectNoOne) {
        if (!assignmentOnlyMode) {
            divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
        }
        Collection<Object> elements = content.getSelectedRows();

        // Clearing is saved straight away even in assignment-only mode, unlike the add path.
        if (selectNoOne) {
            divisionTask.getAccessedUsers().clear();
            DefaultService.getResultManagementService().save(divisionTask);

        } else if (elements != null) {
            // Selected users are added without removing unselected ones. Example: assigned {A, B}
            // with {B, C} selected becomes {A, B, C}, since B is already present.
            StringBuilder stringBuilder = new StringBuilder();
            elements.stream().map(object -> (DivisionRoleMapper) object).
                    map(DivisionRoleMapper::getFieldUser).forEach(el -> {
                FieldUser el1 = el;
                if (!divisionTask.getAccessedUsers().contains(el1)) {
                    divisionTask.getAccessedUsers().add(el1);
                }

                stringBuilder.append(el1.toString()).append(";");
            });
            ActionLogger.logger.info("Master user {} set users" + stringBuilder.toString() + " to division task {}", masterUser, divisionTask);
            ActionLogger.logger.info("Master user {} set division task {} to not complete and not fully checked", masterUser, divisionTask);
            // In assignment-only mode the additions stay in memory until externalSave.
            if (!assignmentOnlyMode) {
                DefaultService.getResultManagementService().save(divisionTask);
            }
        }
        // History and redraw run for every apply, including when nothing was selected.
        createAssignationHistory();
        drawUsers();
        if (!assignmentOnlyMode) {
            notifyByIntegrationApi();
        }
    }

    /**
     * Passes the task to the MessageObtainer bean for delegation; without an application context
     * nothing is sent.
     */
    private void notifyByIntegrationApi() {
        if (applicationContext != null) {
            MessageObtainer messageObtainer = applicationContext.getBean(MessageObtainer.class);
            messageObtainer.delegateDivisionTask(divisionTask);
        }
    }

    /**
     * Stores the task and process, then draws name, status text and colours, the users grid, the
     * report download and the accept button state. Other handlers call it again to redraw after a
     * change.
     */
    public void setDivisionTask(DivisionTask divisionTask, ProcessInstance processInstance) {
        // Loading a task discards any pending picker edits marker.
        transientValue = false;
        this.divisionTask = divisionTask;
        this.processInstance = processInstance;
        // A non-empty pseudoname is shown before the division name, as "pseudoname: division".
        if (divisionTask.getPseudoname() != null && !divisionTask.getPseudoname().isEmpty()) {
            divisionTaskName.setValue(String.format("%s: %s", divisionTask.getPseudoname(), divisionTask.getDivision().getName()));
        } else {
            divisionTaskName.setValue(divisionTask.getDivision().getName());
        }
        // Without obligatory double check only completion matters: complete is green "Завершено",
        // otherwise "Активна" or "Не активна" by whether the task can run.
        if (!divisionTask.getDivision().getDoubleCheckIsObligatory()) {
            if (divisionTask.isComplete()) {
                completeCheckBox.addStyleName("backColorGreen");
                completeCheckBox.setValue("Завершено");
            } else {
                if (divisionTask.getCanBeRun()) {
                    completeCheckBox.removeStyleName("backColorYellow");
                    completeCheckBox.setValue("Активна");
                } else {
                    completeCheckBox.removeStyleName("backColorYellow");
                    completeCheckBox.setValue("Не активна");
                }
            }
        } else {
            // With obligatory double check a complete and fully checked task is green, complete
            // but unchecked is yellow and needs approval, and an incomplete one is active or
            // inactive with both colours removed.
            if (divisionTask.isComplete() && divisionTask.isFullyChecked()) {
                addStyleName("backColorGreen");
                completeCheckBox.addStyleName("backColorGreen");
                completeCheckBox.setValue("Завершено и согласовано");
            } else {
                if (divisionTask.isComplete()) {
                    addStyleName("backColorYellow");
                    completeCheckBox.addStyleName("backColorYellow");
                    completeCheckBox.setValue("Завершено. Требует согласования");
                } else {
                    if (divisionTask.getCanBeRun()) {
                        completeCheckBox.setValue("Активна");
                        completeCheckBox.removeStyleName("backColorYellow");
                        completeCheckBox.removeStyleName("backColorGreen");
                    } else {
                        completeCheckBox.setValue("Не активна");
                        completeCheckBox.removeStyleName("backColorYellow");
                        completeCheckBox.removeStyleName("backColorGreen");
                    }
                }
            }
        }
        // When the task has problems, the name turns yellow and "Есть проблемы. " is prefixed to
        // the status text chosen above.
        if (!divisionTask.getNoProblems()) {
            divisionTaskName.addStyleName("backColorYellow");
            divisionTaskName.getParent();
            completeCheckBox.setValue("Есть проблемы. " + completeCheckBox.getValue());
        } else {
            divisionTaskName.removeStyleName("backColorYellow");
        }

        drawUsers();
        prepareShowReportButton();
        // Block acceptance is only offered when the division needs second confirmation and the
        // task is not yet fully checked.
        if (divisionTask.getDivision().getNeedSecondConfirmation()) {
            acceptBlock.setEnabled(!divisionTask.isFullyChecked());
        } else {
            acceptBlock.setEnabled(false);
        }
    }

    /**
     * Replaces the report button's click handling with a fresh file download of the current task's
     * report.
     */
    private void prepareShowReportButton() {
        // Listeners are copied before removal so the button's listener collection is not changed
        // while it is being iterated.
        List<Object> listeners = new ArrayList<>(showReportButton.getListeners(Button.ClickEvent.class));
        listeners.forEach(listener-> showReportButton.removeClickListener((Button.ClickListener) listener));
        FileDownloader fileDownloader = new FileDownloader(createReportResource());
        fileDownloader.extend(showReportButton);
    }

    /**
     * Shows the task's assigned users with name and roles, or removes the grid from the layout
     * when nobody is assigned and puts it back at its old position once users exist again.
     */
    private void drawUsers() {
        Set<FieldUser> accessedUsers = divisionTask.getAccessedUsers();
        usersGrid.setHeightMode(HeightMode.ROW);
        // One extra row leaves room for the header: three users give a height of four rows.
        usersGrid.setHeightByRows(accessedUsers.size() + 1);
        // On an empty set the grid is removed but keeps its previous data source; the column setup
        // below still runs on that grid.
        if (accessedUsers.isEmpty()) {
            if (usersGridOnScreen()) {
                usersGridPosition = getComponentIndex(usersGrid);
                removeComponent(usersGrid);
            }


        } else {

            // The container keeps only the name property; roles is added as a generated column.
            BeanItemContainer<FieldUser> containerInt = new BeanItemContainer<>(FieldUser.class, accessedUsers);
            containerInt.getContainerPropertyIds().stream().collect(Collectors.toList()).forEach(propertyId -> {
                if (!propertyId.equals("name")) {
                    containerInt.removeContainerProperty(propertyId);
                }
            });
            GeneratedPropertyContainer container = new GeneratedPropertyContainer(containerInt);
            List<MasterUser> all = DefaultService.getMasterUserManagementService().getMasterUsers();
            Map<FieldUser, MasterUser> identityMap = new HashMap<>();
            for (MasterUser user : all) {
                identityMap.put(user.getAccessedUser(), user);
            }
            // Roles combine the linked master user's main role and sub-roles, joined by commas; a
            // user with no linked master user or no roles shows "-".
            container.addGeneratedProperty("roles", new PropertyValueGenerator<String>() {
                @Override
                public String getValue(Item item, Object itemId, Object propertyId) {
                    FieldUser fieldUser = (FieldUser) itemId;
                    Set<MasterUserRole> roles = new HashSet<>();
                    MasterUser mu = identityMap.get(fieldUser);
                    if (mu != null) {
                        roles.add(mu.getRole());
                        roles.addAll(mu.getUserSubRolesList());
                        // A null main role is removed so it neither counts as a role nor reaches
                        // getName.
                        roles.remove(null);
                        if (roles.isEmpty()) {
                            return "-";
                        } else {
                            return roles.stream().map(role -> role.getName()).collect(Collectors.joining(","));
                        }
                    } else {
                        return "-";

                    }
                }

                @Override
                public Class<String> getType() {
                    return String.class;
                }
            });
            usersGrid.setContainerDataSource(container);
            // The grid is re-added only if drawUsers removed it earlier, at the index recorded
            // then.
            if (!usersGridOnScreen()) {
                addComponent(usersGrid, usersGridPosition);
            }
        }
        // Column order and headers are reapplied after every data source change.
        usersGrid.setColumns("name","roles");
        usersGrid.getColumn("name").setHeaderCaption("Имя");
        usersGrid.getColumn("roles").setHeaderCaption("Роли");
    }

    private boolean usersGridOnScreen() {
        return getComponentIndex(usersGrid) != -1;
    }

    /**
     * Builds the report.docx download; the document is generated from the classpath template each
     * time the download is requested.
     */
    private StreamResource createReportResource() {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                // 16384 is only the initial buffer capacity; the stream grows as needed.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(16384);
                createNewPDF(byteArrayOutputStream);

                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }
            private void createNewPDF(ByteArrayOutputStream byteArrayOutputStream) {
                try {
                    // The template is read through the thread's context class loader.
                    XWPFDocument xwpfDocument = new XWPFDocument(Thread.currentThread().getContextClassLoader().getResourceAsStream("basic_template.docx"));


                    // The task field is reloaded here, so a download also replaces the view's task
                    // object with a fresh copy.
                    divisionTask = DefaultService.getResultManagementService().findDivisionTaskById(divisionTask.getId());
                    ProcessInstance process = divisionTask.getProcess();
                    XDivisionBlockGenerator xDivisionBlockGenerator = new XDivisionBlockGenerator(xwpfDocument, divisionTask, process, DefaultService.getProcessManagementService());
                    xDivisionBlockGenerator.convert();
                    // Read-only protection is applied before writing, so Word opens the report as
                    // protected.
                    xwpfDocument.enforceReadonlyProtection("<READONLY_PROTECTION_PASSWORD>", HashAlgorithm.md5);
                    xwpfDocument.write(byteArrayOutputStream);
                } catch (IOException e) {
                    // On an IO failure only a stack trace is printed, and the download receives
                    // whatever was written to the buffer so far.
                    e.printStackTrace();
                }

            }

        }, "report.docx");
    }

    /**
     * Assignment-only mode hides the approval, info, history, report, delegate and dependency
     * controls and shows the edit and force-finish buttons; user edits stay unsaved until
     * externalSave.
     */
    public void setAssignmentOnlyMode(boolean assignmentOnlyMode) {
        this.assignmentOnlyMode = assignmentOnlyMode;
        acceptBlock.setVisible(!assignmentOnlyMode);
        rejectApprovalButton.setVisible(!assignmentOnlyMode);
        fastInfoButton.setVisible(!assignmentOnlyMode);
        approvalHistoryButton.setVisible(!assignmentOnlyMode);
        showReportButton.setVisible(!assignmentOnlyMode);
        addDelegate.setVisible(!assignmentOnlyMode);
        if (dependencyButton != null) {
            dependencyButton.setVisible(!assignmentOnlyMode);
        }
        if (superUserSetButton != null) {
            superUserSetButton.setVisible(assignmentOnlyMode);
        }
        if (forceFinishButton != null) {
            forceFinishButton.setVisible(assignmentOnlyMode);
        }

    }


    /**
     * Must be set before the picker opens; attach sets it to false for absolute superusers and IT
     * users.
     */
    public void setOnlySlaves(Boolean onlySlaves) {
        this.onlySlaves = onlySlaves;
    }

    /**
     * Besides storing the context, it resolves the task-activated channel used when an approval is
     * rejected.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
        if (applicationContext != null) {
            taskActivatedChannel = applicationContext.getBean("taskActivatedChannel", MessageChannel.class);
        }
    }

    /**
     * Shows or hides the action controls instead of enabling them, hides the users grid header
     * when disabled, and switches its selection mode.
     */
    @Override
    public void setEnabled(boolean enabled) {

        this.plusUserButton.setVisible(enabled);
        this.minusUserButton.setVisible(enabled);
        this.acceptBlock.setVisible(enabled);
        this.rejectApprovalButton.setVisible(enabled);
        this.fastInfoButton.setVisible(enabled);
        this.approvalHistoryButton.setVisible(enabled);
        this.showReportButton.setVisible(enabled);
        this.addDelegate.setVisible(enabled);
        usersGrid.setHeaderVisible(enabled);
        assignationHistory.setVisible(enabled);
        if (dependencyButton != null) {
            dependencyButton.setVisible(enabled);
        }
        if (superUserSetButton != null) {
            superUserSetButton.setVisible(enabled);
        }
        if (forceFinishButton != null) {
            forceFinishButton.setVisible(enabled);
        }


        // Disabled views use single selection, so the removal handler cannot act on a multi-row
        // selection.
        if (!enabled) {
            usersGrid.setSelectionMode(Grid.SelectionMode.SINGLE);
        } else {
            usersGrid.setSelectionMode(Grid.SelectionMode.MULTI);
        }
    }
}
