/*
 * Shows division tasks in a Vaadin table, one row per task and one column per point, or shows rows
 * from a register controller when one is set. The constructors store services and set up the
 * layout, and attach() adds the process-binding line and the add, edit, delete and join handlers,
 * then draws the table. redrawTable picks the data source from registerController and
 * parentDivisionTask, fills the rows and widens long columns. showEditor opens a modal filling
 * form and reopens it on close while required points lack results. Optional toolbox methods add a
 * date range, a search string, Excel export, a chart and per-column plots, whose fields
 * redrawTable reads.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.datefield.Resolution;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.tableexport.ExcelExport;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.register.RegisterControllerInterface;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.service.ResultsManagementService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;

public class DivisionTableView extends DivisionTableViewTemplate {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

    private static final Logger logger = LoggerFactory.getLogger(DivisionTableView.class);
    /**
     * resultsManagementService and resultManagementService are both assigned from the same
     * constructor argument, so they hold one service, and the code below uses either name.
     */
    protected final ResultsManagementService resultsManagementService;
    private final ProcessManagementService processManagementService;
    private final ResultsManagementService resultManagementService;
    private final DivisionManagementService divisionManagementService;

    protected Division division; // группа точек
    protected GroupedPointSelectorLine pointSelectorLine;
    protected Button join; // кнопка привязки
    protected HorizontalLayout pointSelectorLayout;
    private RegisterControllerInterface registerController;
    private DivisionTask parentDivisionTask; // вышестоящая задача, для которой выводятся дочерние
    /**
     * Column id of the process column, assigned on the first division-mode draw and written by
     * processedTask only when there is no parent task.
     */
    private String process;
    private Observer startProcessObserver;
    private DateField fromDate;
    private DateField toDate;
    private HorizontalLayout toolboxLayout;
    private String url;
    private String string;
    /**
     * Search text field, null until addDateElements runs. In register mode a row is kept only if
     * some cell contains this text, ignoring case.
     */
    private TextField sortHint;
    /**
     * Editability shared across showEditor calls. showEditor copies its final local decision here,
     * and its close listener reads it when the window closes, so a later editor call can change
     * what an earlier window sees.
     */
    private boolean enable = true;
    private boolean register = false; //Для регистра не требуется удаление

    /**
     * Delegates with services from DefaultService and no parent task, so the table lists the
     * division's own tasks.
     */
    public DivisionTableView(Division division, ResultsManagementService resultsManagementService) {
        this(division, resultsManagementService, null,
                DefaultService.getProcessManagementService(), DefaultService.getDivisionManagementService());
    }

    public DivisionTableView(Division division, ResultsManagementService resultsManagementService, ProcessManagementService processManagementService, DivisionManagementService divisionManagementService) {
        this(division, resultsManagementService, null, processManagementService, divisionManagementService);
    }

    /**
     * With a parent task, the table lists that task's created subtasks, and double-click opens a
     * read-only viewer.
     */
    public DivisionTableView(Division division, ResultsManagementService resultsManagementService, DivisionTask divisionTask) {
        this(division, resultsManagementService, divisionTask,
                DefaultService.getProcessManagementService(), DefaultService.getDivisionManagementService());
    }

    // Основной конструктор
    public DivisionTableView(Division division, ResultsManagementService resultsManagementService, DivisionTask divisionTask, ProcessManagementService processManagementService, DivisionManagementService divisionManagementService) {
        // Only stores dependencies and sets up layout. Rows and most handlers are added in
        // attach(), because they need getSession() and getUI(), which are only available once the
        // component is attached.
        this.division = division;
        this.resultManagementService = resultsManagementService;
        this.processManagementService = processManagementService;
        this.resultsManagementService = resultsManagementService;
        this.divisionManagementService = divisionManagementService;
        this.parentDivisionTask = divisionTask;
        setHeight(300, Sizeable.Unit.PIXELS);

        mainLayout.setHeight("100%");
        mainLayout.setSpacing(false);
        mainLayout.setExpandRatio(verticalSplitPanelDTV, 1f);

        verticalSplitPanelDTV.setHeight(100, Sizeable.Unit.PERCENTAGE);
        // The split panel stays at 98%, so the table takes almost all of the height.
        verticalSplitPanelDTV.setSplitPosition(98, Sizeable.Unit.PERCENTAGE);

        //добавляем возможность раскрыть карточку документа
        mainTable.setHeight(100, Sizeable.Unit.PERCENTAGE);
        // The intersection cast with Serializable lets the lambda be serialized together with the
        // Vaadin session. This pattern repeats for every listener below.
        mainTable.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            if (e.isDoubleClick() && parentDivisionTask != null) {
                // Item ids are task ids stored as Long, as added in processedTask and in the
                // register draw.
                Long rowId = (Long) e.getItemId();
                DivisionTask selectedTask = processManagementService.getDivisionTask(rowId);
                showEditor(selectedTask, "Просмотр записи", false);
            }
        });

        mainTable.setColumnCollapsingAllowed(true);
        mainTable.setColumnReorderingAllowed(true);
    }

    /**
     * Register mode: division is null, so redrawTable must go through registerController. Add and
     * edit are hidden because register rows are not division tasks created here.
     */
    public DivisionTableView(RegisterControllerInterface registerController, ResultsManagementService resultsManagementService) {
        this(null, resultsManagementService, null,
                DefaultService.getProcessManagementService(), DefaultService.getDivisionManagementService());
        this.registerController = registerController;
        addButton.setVisible(false);
        editButton.setVisible(false);
    }

    public DivisionTableView(RegisterControllerInterface registerController, ResultsManagementService resultsManagementService, ProcessManagementService processManagementService, DivisionManagementService divisionManagementService) {
        this(null, resultsManagementService, null, processManagementService, divisionManagementService);
        this.registerController = registerController;
        addButton.setVisible(false);
        editButton.setVisible(false);
    }

    /**
     * Must be called before attach(), because attach() reads this flag once when it decides
     * whether the delete button is visible.
     */
    public void setRegister(boolean register) {
        this.register = register;
    }

    @Override
    public void attach() {
        super.attach();
        // PROCESS_INSTANCE makes pointSelectorLine.getProcessInstance() return the user's choice,
        // which the join handler reads.
        pointSelectorLine = new GroupedPointSelectorLine();
        pointSelectorLine.setSelectorType(GroupedPointSelectorLine.SelectorType.PROCESS_INSTANCE);
        editButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // getValue() is the selected item id, which is null when no row is selected.
            Long rowId = (Long) mainTable.getValue();
            if (rowId == null) {
                Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
                return;
            }
            DivisionTask divisionTask = processManagementService.getDivisionTask(rowId);
            showEditor(divisionTask, "Редактирование записи", true);
        });

        join = new Button("Привязать");

        // Binds the selected task to the chosen process instance. It sets the task's process, adds
        // the task to the instance's task list, saves the task and redraws so the process column
        // shows the new value.
        join.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Long rowId = (Long) mainTable.getValue();
            if (rowId == null) {
                Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
                return;
            }
            ProcessInstance processInstance = pointSelectorLine.getProcessInstance();

            if (processInstance == null) {
                Notification.show("Выберите экземпляр процесса");
                return;
            }
            DivisionTask divisionTask = processManagementService.getDivisionTask(rowId);
            divisionTask.setProcess(processInstance);
            processInstance.getTasks().add(divisionTask);
            resultManagementService.save(divisionTask);
            Notification.show("Успешно сохранено");
            redrawTable();
        });

        pointSelectorLayout = new HorizontalLayout(pointSelectorLine, join);
        pointSelectorLayout.setWidth("100%");
        pointSelectorLine.setWidth("100%");
        pointSelectorLayout.setSpacing(true);
        pointSelectorLayout.setExpandRatio(pointSelectorLine, 1f);

        if (parentDivisionTask == null) {// если у нас есть вышестоящая задача (parent), то не надо показывать линию selectorLine для привязки задачи
            mainLayout.addComponentAsFirst(pointSelectorLayout);
        }

        // --- пошло редактирование документов---
        addButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // The new task is filled for the current master user, marked fully checked and saved
            // before the editor opens. It gets an id that way, which the editor's close listener
            // needs to reload it.
            DivisionTask divisionTask = new DivisionTask();
            divisionTask.setDivision(division);
            divisionTask.setParentDivisionTask(parentDivisionTask);
            DefaultService.getProcessManagementService().completeDivisionTaskWithOutPersist(divisionTask, GroupedPointPickUpTree.getMasterUser(getSession()));
            divisionTask.setFullyChecked(true);
            resultsManagementService.save(divisionTask);//Сохранили документ
            //Добавили ссылку на документ в нужный раздел
            if (parentDivisionTask != null) {
                // Reloads the parent from the service before adding the child, so the created-task
                // list is current and not the copy held since construction. Then the child and the
                // parent are both saved.
                parentDivisionTask = resultManagementService.findDivisionTaskById(parentDivisionTask.getId());
                parentDivisionTask.getCreatedDivisionTasks().add(divisionTask);
                resultManagementService.save(divisionTask);
                resultsManagementService.save(parentDivisionTask);
            }
            showEditor(divisionTask, "Добавление записи", true);
        });

        // Read once per attach and also captured by the delete handler for the audit record.
        MasterUser currentUser = GroupedPointPickUpTree.getMasterUser(getSession());

        // Delete is shown only to an absolute super user inside a parent task. The top-level table
        // hides it for everyone (delete needs a parent task), a register hides it for a super user,
        // and otherwise its visibility is left as it was.
        if (currentUser.getAbsoluteSuperUser() && !register && parentDivisionTask != null) {
            deleteButton.setVisible(true);
        } else if (currentUser.getAbsoluteSuperUser() || parentDivisionTask == null) {
            deleteButton.setVisible(false);
        }

        // Delete relies on parentDivisionTask being set. The visibility rule above hides the
        // button whenever parentDivisionTask is null.
        deleteButton.addClickListener((Button.ClickListener & Serializable) deleteEvent -> {
            Long rowId = (Long) mainTable.getValue();
            if (rowId == null) {
                Notification.show(I18nSupport.i18n_str("выберите.запись.из.списка"));
                return;
            }

            ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("вы.уверены.что.хотите.удалить"), (Button.ClickListener & Serializable) e -> {
                // On confirm, the task is removed from the parent's created list and both are
                // saved. The handler issues no delete call for the task itself, so the row only
                // disappears from this parent's table.
                DivisionTask divisionTask = processManagementService.getDivisionTask(rowId);

                parentDivisionTask = resultManagementService.findDivisionTaskById(parentDivisionTask.getId());
                parentDivisionTask.getCreatedDivisionTasks().remove(divisionTask);
                resultManagementService.save(divisionTask);
                resultsManagementService.save(parentDivisionTask);
                redrawTable();

                //В аудит трэй пишем операцию
                AuditTrail deleteFromTableAuditTrail = new AuditTrail();
                deleteFromTableAuditTrail.setOperationType(AuditTrailOperationType.DELETE);
                // The audit record points at the parent task and its process instance, and its
                // text names both the removed task and the parent.
                deleteFromTableAuditTrail.setDivisionTask(parentDivisionTask);
                deleteFromTableAuditTrail.setMasterUser(currentUser.toString());
                deleteFromTableAuditTrail.setProcessInstance(parentDivisionTask.getProcess());
                deleteFromTableAuditTrail.setOperation(String.format("Удаление записи %s из таблицы в задаче %s ", divisionTask, parentDivisionTask));
                DefaultService.getAuditTrailService().save(deleteFromTableAuditTrail);
            });
            getUI().addWindow(confirmWindow);
        });
        // First fill of the table, once the handlers and selector line exist.
        redrawTable();
    }

    /**
     * The parameter enable hides the field of the same name, so the assignments inside this method
     * change only the local copy until the line that writes this.enable.
     */
    private void showEditor(DivisionTask divisionTask, String windowsCaption, boolean enable) {
        //окно редактирования
        Window window = new Window(windowsCaption);
        // Runs on every close, including closes that the second listener below undoes by reopening
        // the window. It redraws, then notifies the observer with the edited task and a null
        // observable.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
            redrawTable();
            if (startProcessObserver != null)
                startProcessObserver.update(null, divisionTask);
        });

        // The ownership check applies only to subtasks shown under a parent task.
        if (parentDivisionTask != null) {
            Set<FieldUser> currentUsers = new HashSet<>();

            //если пользоваель не добавил записи еще, то список эмпти. тогда позволять добавлять
            for (DesktopSweepPointV2 desktopSweepPointV2 : divisionTask.getTaskResults())
                currentUsers.add(desktopSweepPointV2.getMaker());

            MasterUser currentUser = GroupedPointPickUpTree.getMasterUser(getSession());

            // A master user with no accessed user always gets a read-only form.
            if (currentUser.getAccessedUser() == null)
                enable = false;
            else {
                String name = parentDivisionTask.getDivision().getName();
                if (name == null)
                    name = "";

                // Example: the task has results made by users A and B, the current accessed user
                // is C, and the parent division's lowercased name contains "расследов". Then the
                // form is read-only. If the task has no results yet, the set is empty and editing
                // is allowed.
                if (!currentUsers.contains(currentUser.getAccessedUser()) && !currentUsers.isEmpty()   //если пользоваель не добавил записи еще, то список эмпти. тогда позволять добавлять
                        && name.toLowerCase().contains("расследов") && enable) {
                    Notification.show("Вы не можете редактировать данный элемент, его создал другой участник");

                    enable = false;
                }
            }
        }

        // The form is built from this view's division points, not from the task's division, and it
        // writes through a DatabaseExecutorInterface bound to the task.
        FillingViewForList content = new FillingViewForList(division.getPoints(),
                divisionTask,
                new DatabaseExecutorInterface(divisionTask),
                true,
                false);

        content.setEnabled(enable);

        Panel panel = new Panel(content);
        panel.setSizeFull();
        content.setSizeUndefined();
        content.setMargin(true);
        content.setWidth("100%");
        window.setContent(panel);
        getUI().addWindow(window);
        window.setModal(true);
        window.setWidth("60%");
        window.setHeight("90%");
        // чтобы не закрыть
        this.enable = enable;
        // Reloads the task by id and walks the points of its division, skipping stashed and
        // optional ones. For each required point it looks for a matching result in the taskResults
        // of the divisionTask object passed in. Example: required P1, optional P2, stashed P3, and
        // only P2 has a result. Then P1 fails the check and the window reopens.
        window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {



            DivisionTask dt = processManagementService.getDivisionTask(divisionTask.getId());
            boolean complete = true;
            for (Point point : dt.getDivision().getPoints()) {
                if(point.getStashed() || point.getOptionalToFill())
                    continue;
                Set<DesktopSweepPointV2> result = divisionTask.getTaskResults().stream().filter(po -> po.getParentPoint().equals(point)).collect(Collectors.toSet());
                if (result.isEmpty()) {
                    complete = false;
                    break;
                }
            }
            // When the form was read-only, no check blocks closing.
            if (this.enable && !complete) {
                Notification.show("Вы не ввели все обязательные параметры", Notification.Type.WARNING_MESSAGE);
                // Adding the same window again reopens it with both close listeners still
                // attached, so each later close redraws and validates again.
                getUI().addWindow(window);
            }
        });
    }

    public void showPlotButtons() {
        // A header click plots the column whose id equals a point name. It collects that point's
        // results from every row, each loaded from the service, so a click makes one service call
        // per row.
        mainTable.addHeaderClickListener((Table.HeaderClickListener & Serializable) headerClickEvent -> {
            String property = headerClickEvent.getPropertyId().toString();

            List<DesktopSweepPointV2> valuesToPrint = new ArrayList<>();
            mainTable.getContainerDataSource().getItemIds().forEach(item -> {
                DivisionTask divisionTask = processManagementService.getDivisionTask((Long) item);
                divisionTask.getTaskResults().stream().filter(a -> a.getParentPoint().getName().equals(property)).forEach(valuesToPrint::add);
            });
            // Clicking a column with no matching results, such as the process column, only shows a
            // notice.
            if (valuesToPrint.isEmpty()) {
                Notification.show("Нет данных для отображения");
                return;
            }
            valuesToPrint.sort(Comparator.comparing(DesktopSweepPointV2::getFixDate));
            // Results are sorted by fix date, and the point type is taken from the earliest
            // result. All collected results share the clicked point name.
            Point point = valuesToPrint.get(0).getParentPoint();
            List<Float> ValueToShow = new ArrayList<>();
            List<Date> datesToShow = new ArrayList<>();
            if (point.getPointType() == PointType.FLOAT) {
                valuesToPrint.forEach(v -> {
                    // Double values are narrowed to float for the plot and paired by index with
                    // their fix dates.
                    ValueToShow.add(v.getDoubleValue().floatValue());
                    datesToShow.add(v.getFixDate());
                });

                VaadinLinePlot vaadinLinePlot = new VaadinLinePlot(point, ValueToShow, datesToShow);
                Window window = new Window("График", vaadinLinePlot);
                window.setWidth("80%");
                window.setHeight("470px");
                window.setModal(true);
                getUI().addWindow(window);
            } else {
                Notification.show("Для данного типа параметра отображение графиков не настроено");
            }
        });
    }

    protected void redrawTable() {
        // Only the rows are removed. Columns stay, so each draw path adds columns only when there
        // are none yet.
        mainTable.removeAllItems();

        if (registerController != null) {
            redrawTableBasedOnRegisterController();
            // Register rows are sorted descending by the first visible column. The guard skips
            // sorting when the controller gave no headers.
            if (mainTable.getVisibleColumns().length > 0)
                mainTable.sort(new Object[]{mainTable.getVisibleColumns()[0]}, new boolean[]{false});
        } else {
            redrawTableBasedOnDivGroup();
        }

        //Расширяем колонки, чтобы ручки были не сильно длинные
        Map<Object, Integer> columnMaxSize = new HashMap<>();
        for (Object propertyId : mainTable.getContainerPropertyIds()) {
            columnMaxSize.put(propertyId, 0);
        }

        // Finds the longest string value in each column. Any column whose longest value is over 30
        // characters gets a fixed width of 200 px. Example: a 45-character cell gives 200 px, and
        // a 30-character cell leaves the width unchanged. Widths set here are not reset on later
        // draws.
        for (Object itemId : mainTable.getItemIds()) {
            Item row = mainTable.getItem(itemId);
            for (Object propertyId : mainTable.getContainerPropertyIds()) {
                Object value = row.getItemProperty(propertyId).getValue();
                if (value != null) {
                    int length = value.toString().length();

                    if (length > columnMaxSize.get(propertyId)) {
                        columnMaxSize.put(propertyId, length);
                    }
                }
            }
        }
        for (Object columnId : columnMaxSize.keySet()) {
            if (columnMaxSize.get(columnId) > 30) {
                mainTable.setColumnWidth(columnId, 200);
            }
        }
    }

    /**
     * Serves only register mode. It reruns the controller query when the date fields exist, then
     * fills and filters the rows.
     */
    private void redrawTableBasedOnRegisterController() {
        mainTable.clear();
        mainTable.removeAllItems();

        // fromDate is non-null only after addDateElements. Without it the controller's existing
        // values are used as they are.
        if (fromDate != null) {
            try {
                registerController.setFrom(fromDate.getValue());
                registerController.setTo(toDate.getValue());
                registerController.rerun();
            } catch (SQLException e) {
                // On SQLException the error is logged and the table is drawn from whatever values
                // the controller still holds.
                logger.error("Запрос не вернул результатов.", e);
            }
        }

        // Columns are created once from the controller headers. Each header string is the property
        // id that the row loop below writes to.
        if (mainTable.getContainerPropertyIds().isEmpty())
            registerController.getHeaders().forEach(point -> mainTable.addContainerProperty(point, String.class, ""));


        // With no search field or no text the hint is "", and contains("") is true for every
        // non-null cell. So only rows whose cells are all null are dropped.
        String sortHintValue;
        if (sortHint != null) {
            sortHintValue = sortHint.getValue();
            if (sortHintValue == null)
                sortHintValue = "";
        } else
            sortHintValue = "";

        for (String key : registerController.getValues().keySet()) {
            // Value keys are parsed as long item ids. A non-numeric key throws
            // NumberFormatException and stops the draw.
            long id = Long.parseLong(key);
            mainTable.addItem(id);
            Item row = mainTable.getItem(id);
            boolean hasHintString = false;
            // Each value list is read by header index, so it needs at least as many entries as
            // there are headers.
            List<String> values = registerController.getValues().get(key);
            row.getItemPropertyIds();
            for (int i = 0; i < registerController.getHeaders().size(); i++) {
                String value = values.get(i);
                if (value != null)
                    value = Jsoup.parse(value).text();
                row.getItemProperty(registerController.getHeaders().get(i)).setValue(value);
                // Example: hint "abc" matches the cell "xABCy", because both sides are lowercased.
                if (value != null && value.toLowerCase().contains(sortHintValue.toLowerCase()))
                    hasHintString = true;
            }

            // A row is always added and filled first, then removed if no cell matched the hint.
            if (!hasHintString)
                mainTable.removeItem(id);
        }
    }

    protected void redrawTableBasedOnDivGroup() {
        // This mode has no text filtering, so the search field is hidden.
        if (sortHint != null)
            sortHint.setVisible(false);

        List<DivisionTask> tasks;
        // Reloads the division and sorts its points by orderInDivision. That order sets the column
        // order, but only on the first draw.
        division = divisionManagementService.getDivisionById(division.getId());
        List<Point> header = division.getPoints();
        header.sort(Comparator.comparingInt(Point::getOrderInDivision));

        // Column ids are point names, so two non-stashed points with the same name share one
        // column. The process column exists only at top level.
        if (mainTable.getContainerPropertyIds().isEmpty()) {
            //для процесса
            process = "Процесс";
            if (parentDivisionTask == null)
                mainTable.addContainerProperty(process, String.class, "");

            header.stream()
                    .filter(point -> !point.getStashed())
                    .forEach(point -> mainTable.addContainerProperty(point.getName(), String.class, ""));
        }

        // At top level, tasks come from the date range when the date fields exist and otherwise
        // from the whole division. Under a parent, the reloaded parent's created subtasks are
        // used.
        if (parentDivisionTask == null) {
            if (fromDate != null) {
                tasks = processManagementService.findDivisionTaskByDateAndDivision(fromDate.getValue(), toDate.getValue(), division);
            } else {
                tasks = resultsManagementService.findDivisionTaskByDivision(division);
            }
        } else { // рисуем список подзадач вышестоящей задачи
            parentDivisionTask = resultManagementService.findDivisionTaskById(parentDivisionTask.getId());
            tasks = parentDivisionTask.getCreatedDivisionTasks();
        }

        // загружаем созданные задачи
        Predicate<DivisionTask> filter = f -> true;
        // Rows are added newest id first. Example: ids 5, 9, 7 are added as 9, 7, 5.
        tasks.stream()
                .filter(filter)
                .sorted((a, b) -> (int) (b.getId() - a.getId()))
                .forEach(task -> processedTask(header, task));
    }

    private void processedTask(List<Point> header, DivisionTask task) {
        List<String> masterUsersName = new ArrayList<>();
        // A task with no results gets no row at all.
        if (task.getTaskResults().isEmpty())
            return;

        long id = task.getId();
        mainTable.addItem(id);
        Item row = mainTable.getItem(id);

        if (parentDivisionTask == null)
            row.getItemProperty(process).setValue(task.getProcess() != null ? task.getProcess().toString() : "");

        String fieldHeader = "Исполнитель";
        // The performer column and the creation-date column below are requested for every row.
        // They are created on the first call, after the point columns.
        mainTable.addContainerProperty(fieldHeader, String.class, "");

        // загружаем результаты для каждой точки
        header.stream()
                .filter(point -> !point.getStashed())
                .forEach(point -> row.getItemProperty(point.getName())
                        .setValue(getPointResult(task, point, masterUsersName)));

        // Maker names are joined by stripping the brackets from the list's toString. Example: [A,
        // B] becomes "A, B". A row with no names gets "-".
        String csvWithQuote = "-";
        if (!masterUsersName.isEmpty())
            csvWithQuote = masterUsersName.toString().replace("[", "").replace("]", "");
        row.getItemProperty(fieldHeader).setValue(csvWithQuote);

        String dateOfCreation = "Дата создания";
        mainTable.addContainerProperty(dateOfCreation, String.class, "");
        // Uses DefaultService's date-time format, or "-" when the task has no creation date.
        if (task.getCreationDate() != null)
            row.getItemProperty(dateOfCreation).setValue(DefaultService.getDateTimeFormatClass().format(task.getCreationDate()));
        else
            row.getItemProperty(dateOfCreation).setValue("-");

    }

    protected String getPointResult(DivisionTask task, Point point, List<String> masterUsersName) {
        // Uses the first result whose parent point equals the column's point, and returns "-" when
        // there is none.
        DesktopSweepPointV2 desktopSweepPointV2 = task.getTaskResults().stream()
                .filter(i -> i.getParentPoint().equals(point))
                .findFirst()
                .orElse(null);
        if (desktopSweepPointV2 == null)
            return "-";
        Point parentPoint = desktopSweepPointV2.getParentPoint();

        FieldUser maker = desktopSweepPointV2.getMaker();
        // A result without a maker is shown under a placeholder name and not skipped, so the
        // performer column still lists it.
        if (maker == null) {
            maker = new FieldUser();
            maker.setName("Ошибочное состояние у пользователя нет управляемого пользователя");
        }

        // Keeps each maker name once, in first-seen order, across all points of one row.
        if (!masterUsersName.contains(maker.getName())) //чтоб не закидывать дубли
            masterUsersName.add(maker.getName());

        String value;
        // A non-blank string representation takes precedence over every type-specific format
        // below.
        if (desktopSweepPointV2 != null && desktopSweepPointV2.getStringValueRepresentation() != null && !desktopSweepPointV2.getStringValueRepresentation().trim().isEmpty()) {
            value = desktopSweepPointV2.getStringValueRepresentation();
        } else {
            PointType pointType = parentPoint.getPointType();
            switch (pointType) {
                case FLAG:
                    value = desktopSweepPointV2.getFlagValue() ? "Да" : "Нет";
                    break;
                case FLOAT:
                    // Example: value 3.14159 with precision 2 and dimensions "mm" gives "3.14 mm".
                    // When precision is null it defaults to 4 and gives "3.1416 mm".
                    Integer precision = point.getPrecision();
                    if (precision == null)
                        precision = 4;

                    value = String.format("%." + precision + "f %s",
                            desktopSweepPointV2.getDoubleValue(),
                            parentPoint.getDimensions());
                    break;
                case TEXT:
                case MULTIPLE_SELECTION:
                case SINGLE_SELECTION:
                case SEQUENCE_GENERATED:

                    // Each selected parameter is followed by ", " and then the free parameter is
                    // appended. Example: selections a and b with free text c give "a, b, c".
                    StringBuilder res = new StringBuilder();
                    desktopSweepPointV2.getSelectedParameters().forEach(parameterStringParameters -> res.append(parameterStringParameters).append(", "));
                    res.append(desktopSweepPointV2.getSelectedFreeParameter());
                    value = res.toString();
                    break;
                case DATE:
                    Date dateValue = desktopSweepPointV2.getDateValue();
                    if (dateValue != null)
                        value = DefaultService.getDateTimeFormatClass().format(dateValue);
                    else
                        value = "нет";
                    break;
                case DATE_ONLY:
                    Date dateValue1 = desktopSweepPointV2.getDateValue();
                    if (dateValue1 != null)
                        value = DefaultService.getDateFormatClass().format(dateValue1);
                    else
                        value = "нет";
                    break;
                case IMAGE:
                case FILE:
                    // Shows only the count of attached file names, such as "3 файлов".
                    value = desktopSweepPointV2.getPhotoFileNames().size() + " файлов";
                    break;
                case RTF_TEXT:

                    // Reads the file at the result's spreadsheet path as UTF-8, joins the lines
                    // without separators and strips HTML with Jsoup. Any exception, including a
                    // missing file, shows "нет".
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(desktopSweepPointV2.getSpreadSheetPath()), "UTF8"))) {
                        StringBuilder stringBuilder = new StringBuilder();
                        String str;
                        while ((str = in.readLine()) != null) {
                            stringBuilder.append(str);
                        }
                        in.close();
                        value = stringBuilder.toString();

                        value = Jsoup.parse(value).text();
                    } catch (Exception e) {
                        value = "нет";
                    }

                    break;
                case MIXTURE_SELECTION:
                    // The mixture is looked up through the service by the result. When none is
                    // found, the cell shows "нет".
                    DesktopSweepMixture mix = resultManagementService.findByDesktopSweepPoint(desktopSweepPointV2);
                    if (mix != null)
                        value = mix.toString();
                    else
                        value = "нет";
                    break;
                default:
                    value = "нет";
            }
        }
        return value;
    }

    /**
     * The observer is called from showEditor's close listener, with a null observable and the
     * edited task as the argument.
     */
    public void setStartProcessObserver(Observer startProcessObserver) {
        this.startProcessObserver = startProcessObserver;
    }

    public RegisterControllerInterface getRegisterController() {
        return registerController;
    }

    /**
     * A non-null controller switches redrawTable to register mode from the next redraw on.
     */
    public void setRegisterController(RegisterControllerInterface registerController) {
        this.registerController = registerController;
    }

    /**
     * Creates the toolbox on first use, makes sure the date, search and export controls exist, and
     * puts the chart button first. The chart is built from the table's currently visible columns.
     */
    public void addDrawHistogrammButton() {
        Button histogramm = new Button(messages.getString("str_pareto_chart"));
        if (toolboxLayout == null) {
            toolboxLayout = new HorizontalLayout();
            mainLayout.addComponentAsFirst(toolboxLayout);
        }

        addDateElements();

        toolboxLayout.addComponentAsFirst(histogramm);
        toolboxLayout.setComponentAlignment(histogramm, Alignment.BOTTOM_LEFT);
        histogramm.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Object[] columns = mainTable.getVisibleColumns();
            HistogrammComponent histogrammComponent = new HistogrammComponent(columns, mainTable);
            histogrammComponent.show();
            Window window = new Window("Построение диаграммы", histogrammComponent);
            window.setSizeFull();
            window.setModal(true);
            getUI().addWindow(window);
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only toggles the visibility of add, edit and join. The component's own enabled state is
        // not changed here. join is null before attach, hence the check.
        addButton.setVisible(enabled);
        editButton.setVisible(enabled);
        if (join != null)
            join.setVisible(enabled);
    }

    public void addDateElements() {
        // Shares the toolbox with addDrawHistogrammButton, whichever runs first creates it.
        if (toolboxLayout == null) {
            toolboxLayout = new HorizontalLayout();
            mainLayout.addComponentAsFirst(toolboxLayout);
        }

        // Calling this again returns early, so the controls are added once.
        if (fromDate != null) //уже добавлен
            return;

        fromDate = new DateField("Дата с:");
        fromDate.setDateFormat(DefaultService.getDateFormat());
        fromDate.setResolution(Resolution.DAY);
        // The default range runs from one month before now until now. Example: opened on the 15th,
        // the range starts on the 15th of the previous month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        fromDate.setValue(calendar.getTime());
        fromDate.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            if (registerController != null) {
                registerController.setFrom(calendar.getTime());
            }
        });

        toDate = new DateField("Дата до:");
        toDate.setValue(new Date());
        toDate.setResolution(Resolution.DAY);
        toDate.setDateFormat(DefaultService.getDateFormat());
        toDate.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            if (registerController != null) {
                registerController.setTo(new Date());
            }
        });

        //Включаем возможность экспорта в excel
        Button excelExportButton = new Button("Экспорт в Excel");
        excelExportButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            ExcelExport excelExport = new ExcelExport(mainTable);
            excelExport.excludeCollapsedColumns();
            excelExport.setReportTitle("Экспорт");
            excelExport.export();
        });


        sortHint = new TextField();
        sortHint.setInputPrompt("Строка поиска:");
        Button sortButton = new Button("Сортировать");

        // redrawTable reads fromDate, toDate and sortHint directly from these fields on each draw.
        toolboxLayout.addComponents(fromDate, toDate, sortHint, excelExportButton, sortButton);
        toolboxLayout.forEach(component -> toolboxLayout.setComponentAlignment(component, Alignment.BOTTOM_LEFT));

        // Only the date fields are hidden. redrawTableBasedOnRegisterController still passes their
        // values to the controller, because fromDate is non-null.
        if (registerController != null && !registerController.hasDates()) {
            fromDate.setVisible(false);
            toDate.setVisible(false);
        }

        // The sort button only redraws. Text filtering applies in register mode, and the division
        // mode hides the search field.
        sortButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> redrawTable());
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
