/*
 * Builds a Vaadin layout that draws a process template's divisions as a grid of blocks and lets
 * the user start a process instance from that template. setProcessTemplate is the entry point: it
 * clears the grid, finds divisions that have no predecessors among the template's joints, puts
 * them in row zero, and recursively places their successors one row lower. It also adds a tab
 * holding a nested editor for each child template. Picking a division in the top selector saves it
 * into the template and redraws everything. The start button checks the batch number and control
 * point against existing instances before asking the process management service to start one, so
 * setProcessTemplate and attach or init must run before any button is used.
 */
package ru.selreria.odgassist.v3.view.administrator.visual_process_editor;

import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.server.ExternalResource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import ru.od.odg_assist.resource_type_process_ui.ProcessTemplateSourceDocumentsSetter;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionJoint;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.administrator.DivisionVisualization;

public class VisualProcessEditor extends VerticalLayout {

    /**
     * Batch number input; its length is capped here in the constructor and checked again in the
     * start handler.
     */
    private final TextField batchNumber = new TextField("\u041d\u043e\u043c\u0435\u0440 \u0441\u0435\u0440\u0438\u0438/\u0411\u0438\u0437\u043d\u0435\u0441 \u043a\u043b\u044e\u0447");
    private final TextField controlPoint = new TextField("\u041a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430");
    private final Button buttonToStartProcess = new Button("\u0417\u0430\u043f\u0443\u0441\u0442\u0438\u0442\u044c");
    private final DateField preferableDateField = new DateField("\u0416\u0435\u043b\u0430\u0435\u043c\u043e\u0435 \u0432\u0440\u0435\u043c\u044f \u043d\u0430\u0447\u0430\u043b\u0430", new Date());
    private final DateField deadLineDateField = new DateField("\u0412\u0440\u0435\u043c\u044f \u043e\u043a\u043e\u043d\u0447\u0430\u043d\u0438\u044f");

    private final HorizontalLayout dateFieldsHorizontalLayout = new HorizontalLayout(preferableDateField, deadLineDateField);

    private final HorizontalLayout controlElements = new HorizontalLayout(batchNumber, controlPoint, buttonToStartProcess);

    private ProcessTemplate processTemplate;

    /**
     * Ids of divisions already placed as some block's successor, mapped to what drawDownStream
     * returned for them; procesInitialize replaces it with an empty map on every redraw, so a
     * block reached from two predecessors is drawn once.
     */
    private Map<Long, Object> drawnDivisionsIds = new HashMap<>();
    /**
     * Orders roots and siblings by division number, so the same template gives the same layout on
     * every redraw.
     */
    private final Comparator<Division> divisionComparator = Comparator.comparing(Division::getDivisionNumber);
    private GridLayout gridLayout = new GridLayout();
    private final Panel gridBackPanel = new Panel(gridLayout);
    private final GroupedPointSelectorLine divisionToAdd = new GroupedPointSelectorLine("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0434\u043b\u044f \u0434\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u0438\u044f");
    /**
     * Set by disableSelector and read only when child editors are created, which then get their
     * selector hidden and start controls disabled.
     */
    private boolean disableVisual = false;
    /**
     * Receives one nested editor per child template each time the view is generated.
     */
    private List<VisualProcessEditor> childVisualProcessEditors = new ArrayList<>();
    private ProcessInstance parentInstance;
    private MasterUser masterUser;
    private ProcessTemplateSourceDocumentsSetter processTemplateSourceDocumentsSetter;
    /**
     * Divisions picked through the extra selectors that the add-blocks button inserts; they are
     * only collected here and are not added to the template.
     */
    private List<Division> additionalBlocks = new ArrayList<Division>();
    private LocalDateTime localDateTime;
    private Date deadLine;
    private final Button confirmation;
    private final Button addBlockButton;
    private MasterUser foreighnStartUser;
    /**
     * Set by clickOnProcessStartButton after a successful start and read through
     * getStartedProcessInstance.
     */
    private ProcessInstance startedProcessInstance;

    public VisualProcessEditor() {

        batchNumber.setId("batchnumberInNewProcessStarter");
        buttonToStartProcess.setId("buttonToStartProcess");
        // The field accepts at most 250 characters, while the validator allows 0 to 249, and
        // clickOnProcessStartButton returns early at 250.
        batchNumber.setMaxLength(250);
        batchNumber.addValidator(new StringLengthValidator("\u0414\u043b\u0438\u043d\u043d\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c \u043c\u0435\u043d\u044c\u0448\u0435 250 \u0441\u0438\u043c\u0432\u043e\u043b\u043e\u0432", 0, 249, true));
        controlPoint.setId("controlPointInNewProcessStarter");
        preferableDateField.setDateFormat(DefaultService.getDateFormat());
        deadLineDateField.setDateFormat(DefaultService.getDateFormat());

        setWidth("100%");
        setSpacing(true);
        setMargin(true);

        addComponent(divisionToAdd);
        addComponent(controlElements);

        addComponent(dateFieldsHorizontalLayout);

        addComponent(gridBackPanel);

        gridLayout.setSpacing(true);
        gridLayout.setMargin(true);
        gridLayout.setSizeUndefined();
        gridBackPanel.setSizeFull();

        // Picking a division here goes to addDivision, which saves it into the template and
        // redraws the grid.
        divisionToAdd.setSelectorType(GroupedPointSelectorLine.SelectorType.DIVISION);
        divisionToAdd.addDivisionPickListener(division -> addDivision(division));

        // Each listener is cast to an intersection with Serializable so the lambda can be
        // serialized along with the component.
        buttonToStartProcess.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnProcessStartButton());

        batchNumber.setWidth("100%");

        controlElements.setExpandRatio(batchNumber, 1);
        controlElements.setWidth("100%");
        controlElements.setComponentAlignment(buttonToStartProcess, Alignment.BOTTOM_RIGHT);

        Button addAttachment = new Button("\u0412\u043b\u043e\u0436\u0435\u043d\u0438\u044f");
        controlElements.addComponent(addAttachment);
        controlElements.setComponentAlignment(addAttachment, Alignment.BOTTOM_RIGHT);
        addAttachment.addClickListener((Button.ClickListener & Serializable) clickEvent -> showAttachmentWindow());

        confirmation = new Button("\u041f\u0443\u0442\u044c \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0430");
        confirmation.addClickListener((Button.ClickListener & Serializable) clickEvent -> showModalConfirmationWindow());
        controlElements.addComponent(confirmation);
        controlElements.setComponentAlignment(confirmation, Alignment.BOTTOM_RIGHT);

        addBlockButton = new Button("\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0431\u043b\u043e\u043a\u0438");
        controlElements.addComponent(addBlockButton);
        // Starts hidden; setViewOnlyMode and removeAdditionParts keep it hidden and also disable
        // it.
        addBlockButton.setVisible(false);
        addBlockButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            GroupedPointSelectorLine c = new GroupedPointSelectorLine();
            c.setWidth("100%");
            // The new selector is inserted at the grid panel's current index, which puts it just
            // above the grid; every click adds another one.
            addComponent(c, getComponentIndex(gridBackPanel));
            c.setSelectorType(GroupedPointSelectorLine.SelectorType.DIVISION);
            c.addDivisionPickListener(division -> {
                additionalBlocks.add(division);
                // After one pick the selector removes itself, so each inserted selector yields at
                // most one division.
                removeComponent(c);
            });
        });
        controlElements.setComponentAlignment(addBlockButton, Alignment.BOTTOM_RIGHT);

    }

    private void showModalConfirmationWindow() {
        Window window = new Window("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430 \u043f\u0443\u0442\u0438 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u044f");

        // Without a BPM path the frame is not opened and the user only gets a notification.
        if (processTemplate.getBpmPath() == null) {
            Notification.show("\u0414\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0433\u043e \u0448\u0430\u0431\u043b\u043e\u043d\u0430 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0430 \u043d\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043d\u0430 \u043c\u043e\u0434\u0435\u043b\u044c \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f");
            return;
        }
        // Relative URL carrying the template id as the id query parameter, loaded inside a frame
        // in a modal window of 70 by 80 percent.
        ExternalResource source = new ExternalResource("html/index2.html" + "?id=" + processTemplate.getId());
        BrowserFrame editor = new BrowserFrame("\u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440", source);
        editor.setSizeFull();
        window.setContent(editor);

        window.setModal(true);
        window.setWidth("70%");
        window.setHeight("80%");
        // getUI only returns a UI once the component is attached, so this runs only from a live
        // view.
        getUI().addWindow(window);
    }

    private void showAttachmentWindow() {
        // Uses the documents setter that setProcessTemplate created, so it needs a template to be
        // set first; the same instance is reused on each opening, keeping its state between
        // windows.
        Panel content = new Panel(processTemplateSourceDocumentsSetter);
        Window window = new Window("\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0432\u043b\u043e\u0436\u0435\u043d\u0438\u0439", content);
        getUI().addWindow(window);
        processTemplateSourceDocumentsSetter.setSizeFull();
        content.setSizeFull();
        processTemplateSourceDocumentsSetter.setSpacing(true);
        processTemplateSourceDocumentsSetter.setMargin(true);
        window.setWidth("80%");
        window.setHeight("80%");

        window.setModal(true);
    }

    @Override
    public void attach() {
        // Reads the current user from the session once the component joins a UI;
        // clickOnProcessStartButton passes this user to the service.
        super.attach();
        // инициализация при присоединении к вьюхе
        masterUser = MainView.getMasterUser(getSession());

        if (masterUser.isSuperUser()) {
        }

    }

    /**
     * Same user lookup with an explicit session, for callers that need the user before the
     * component is attached.
     */
    public void init(VaadinSession session) {
        masterUser = MainView.getMasterUser(session);

        if (masterUser.isSuperUser()) {
        }

    }

    /**
     * Runs the checks in order: batch length, template availability, then batch and control point
     * uniqueness; any failure returns before a process is started.
     */
    public void clickOnProcessStartButton() {

        // Example: a 250-character value returns here without a notification.
        if (batchNumber.getValue().length() >= 250) {
            return;
        }

        // берем шаблон процесса, для которого будем запускать его экземпляр
        if (!processTemplate.getCanBeUsed()) {
            // Templates whose canBeUsed flag is off cannot be started at all.
            Notification.show("\u0414\u0430\u043d\u043d\u044b\u0439 \u0448\u0430\u0431\u043b\u043e\u043d \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d \u043a \u0437\u0430\u043f\u0443\u0441\u043a\u0443");
            return;
        }

        // Uniqueness is checked only when the template asks for unique serial numbers; otherwise
        // any batch value, including an empty one, goes straight to the start call.
        if (processTemplate.getUniqueSerialNumber()) {
            String batch = batchNumber.getValue();
            boolean unique = DefaultService.getProcessManagementService().findByProcessTemplateAndSerialNumber(processTemplate, batch).isEmpty();

            //если проверка на уникальность серийнного номера включена, то ищем в базе такой бизнес ключ
            List<ProcessInstance> byProcessTemplateAndSerialNumber = DefaultService.getProcessManagementService().findByProcessTemplateAndSerialNumber(processTemplate, batchNumber.getValue());
            // Any existing instance of this template with the same batch value counts as a clash.
            boolean hasSameBatch = byProcessTemplateAndSerialNumber.size() > 0;

            //если такой бизнес ключ уже использовался,
            if (hasSameBatch && processTemplate.getUniqueSerialNumber()) {
                // смотрим, нужно ли учитывать уникальность контрольной точки
                if (processTemplate.getHasControlPoint()) {

                    //если нужно, то проверяем так же и контрольную точку
                    boolean hasSameControlPoint = byProcessTemplateAndSerialNumber.stream()
                            .filter(inst -> inst.getControlPoint() != null)
                            .filter(inst -> inst.getControlPoint().equals(controlPoint.getValue()))
                            .count() > 0;

                    // если совпадает и она, то выходим
                    if (hasSameControlPoint) {
                        // Example: if batch A was already started with control point 1, entering 1
                        // again stops here, while entering 2 continues with unique set to true.
                        Notification.show("\u0414\u0430\u043d\u043d\u0430\u044f \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044c\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0443\u0436\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f", Notification.Type.WARNING_MESSAGE);
                        return;
                    }

                    // если нет, то такой бизнес ключей и кнтр.точек еще не существует, его можно использовать дальше.
                    unique = true;


                    // если кнтр.точки нет, то он пытается использовать повтор бизнес ключ и выходит
                } else {
                    // When the template does not track control points, any reuse of the batch
                    // value is rejected.
                    Notification.show("\u0414\u0430\u043d\u043d\u044b\u0439 \u043d\u043e\u043c\u0435\u0440 \u0441\u0435\u0440\u0438\u0438 \u0443\u0436\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f", Notification.Type.WARNING_MESSAGE);
                    return;
                }
            }

            // unique still holds the result of the first lookup unless the control point branch
            // set it to true.
            if (!unique) {
                Notification.show("\u0414\u0430\u043d\u043d\u044b\u0439 \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u0434\u043b\u044f \u0434\u0430\u043d\u043d\u043e\u0439 \u0441\u0435\u0440\u0438\u0438");
                return;
            }

        }

        // запускаем процесс
        ProcessInstance instance = DefaultService.getProcessManagementService().startNewProcess(processTemplate, batchNumber.getValue(), masterUser);

        // The service starts the instance without a control point, so a second update call is
        // needed to store it.
        if (processTemplate.getHasControlPoint()) {
            instance.setControlPoint(controlPoint.getValue());
            DefaultService.getProcessManagementService().update(instance);
        }
        // Kept for callers that need the new instance after the click.
        startedProcessInstance = instance;

        Notification.show("\u041f\u0440\u043e\u0446\u0435\u0441\u0441  \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u0437\u0430\u043f\u0443\u0449\u0435\u043d");
    }

    /**
     * Attaches the division to the current transaction before adding it to the template's set,
     * saves the template, then re-runs setProcessTemplate so the grid and the documents setter are
     * rebuilt.
     */
    private void addDivision(Division division) {
        DefaultService.getTransactionService().attachObject(division);
        processTemplate.getDivisions().add(division);
        DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
        setProcessTemplate(this.processTemplate);
    }

    /**
     * Public entry point that redraws the grid and child tabs for the given template.
     */
    public void setProcessTemplate(ProcessTemplate processTemplate) {
        this.processTemplate = processTemplate;

        procesInitialize(processTemplate);
        // A new documents setter per call, so the attachment window always shows the current
        // template.
        processTemplateSourceDocumentsSetter = new ProcessTemplateSourceDocumentsSetter(processTemplate);
        // The control point field is shown only for templates that track control points, matching
        // the start handler's check.
        if (processTemplate.getHasControlPoint()) {
            controlPoint.setVisible(true);
        } else {
            controlPoint.setVisible(false);
        }
    }

    private void procesInitialize(ProcessTemplate processTemplate) {
        gridLayout.removeAllComponents();
        DefaultService.getTransactionService().attachObject(processTemplate);
        // The grid starts square with one row and column per division; rows are enough because
        // drawDownStream never goes past row size minus one, and firstFreeColumn adds columns as
        // needed. Example: 4 divisions give a 4 by 4 grid.
        int size = processTemplate.getDivisions().size();
        if (size > 0) {
            gridLayout.setColumns(size);
            gridLayout.setRows(size);
        }

        drawnDivisionsIds = new HashMap<>();


        this.processTemplate = processTemplate;
        // A failure while drawing is printed and swallowed, leaving whatever blocks were already
        // added.
        try {
            generateViewFromProcessTemplate(processTemplate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void generateViewFromProcessTemplate(ProcessTemplate processTemplate) {
        Set<Division> divisions = processTemplate.getDivisions();
        Set<DivisionJoint> joints = processTemplate.getProcessJoints();

        List<Division> floatingDivisions = new ArrayList<>(divisions);
        Map<Division, List<Division>> connectedTo = new HashMap<>();

        joints.forEach(divisionJoint -> {
            // Removes null from the joint's predecessor set, which changes the template's own
            // collection.
            divisionJoint.getShouldBeCompletedBefore().remove(null);
            // A task with at least one predecessor is not a root, so it is drawn only through
            // recursion. Example: a joint whose task C follows A and B yields A to C and B to C in
            // connectedTo, and C leaves floatingDivisions.
            if (!divisionJoint.getShouldBeCompletedBefore().isEmpty()) {
                floatingDivisions.remove(divisionJoint.getTask());
            }
            if (divisionJoint.getTask() != null) {
                divisionJoint.getShouldBeCompletedBefore().forEach(division -> {
                    List<Division> connectorList = connectedTo.get(division);
                    if (connectorList == null) {
                        connectorList = new ArrayList<>();
                        connectedTo.put(division, connectorList);
                    }
                    connectorList.add(divisionJoint.getTask());
                });
            }
        });


        // Roots all go to row 0, in division number order, asking for columns 0, 1, 2 and so on.
        AtomicInteger atomicInteger = new AtomicInteger(0);
        floatingDivisions.stream().sorted(divisionComparator)
                .forEach(division -> drawDownStream(division, connectedTo, 0, 0 + atomicInteger.getAndAdd(1)));
        // Each child template gets a tab with a full nested editor; the selector lock is copied
        // only if disableSelector ran before this point.
        if (!processTemplate.getChildTemplates().isEmpty()) {
            TabSheet tabSheet = new TabSheet();
            addComponent(tabSheet);
            processTemplate.getChildTemplates().forEach(childProcessTemplate -> {
                VisualProcessEditor visualProcessEditor = new VisualProcessEditor();
                tabSheet.addTab(visualProcessEditor, childProcessTemplate.getName());
                visualProcessEditor.setProcessTemplate(childProcessTemplate);
                if (disableVisual) {
                    visualProcessEditor.disableSelector();
                    visualProcessEditor.buttonToStartProcess.setEnabled(false);
                    visualProcessEditor.batchNumber.setEnabled(false);
                }
                childVisualProcessEditors.add(visualProcessEditor);
            });
        }
    }

    // рисует блок в сетке и рекурсивно его последователей уровнем ниже
    private Object drawDownStream(Division division, Map<Division, List<Division>> connectedTo, int level, int lastX) {
        // Recursion stops below row 6 or past the division count minus one, which also bounds
        // depth if joints form a loop; a null return is still stored by the caller, so a cut-off
        // division is not retried. Example: with 3 divisions only rows 0 to 2 are drawn.
        if (level > 6 || level > (processTemplate.getDivisions().size() - 1) || division == null) {
            return null;
        }
        Object drawn = drawnDivisionsIds.get(division.getId());
        // Tests the key rather than the fetched value, so divisions stored with a null result also
        // count as placed.
        if (drawnDivisionsIds.keySet().contains(division.getId())) {
            return drawn;
        }
        DivisionVisualization component = new DivisionVisualization();
        component.showDivision(division);
        component.setWidth("200px");
        component.setHeight("400px");

        // The wanted column may already hold a block, so the block moves to the first free cell to
        // its right in this row.
        int x = firstFreeColumn(lastX, level);
        gridLayout.addComponent(component, x, level);

        List<Division> conTo = connectedTo.get(division);

        // Non-null marker meaning the block was drawn; callers store it under the child's id.
        Object vertex = "here";

        if (conTo != null) {
            // Removes null from the shared successor list in connectedTo, not from a copy.
            conTo.remove(null);
            if (conTo.isEmpty()) {
                conTo = null;
            }
        }
        AtomicInteger i = new AtomicInteger(0);
        if (conTo != null) {
            conTo.stream().sorted(divisionComparator).forEach(childDiv -> {
                if (childDiv == null) {
                    return;
                }
                // Siblings go one row down and one column further right each, starting from the
                // parent's column; with parent at column 2 and free cells, three children land in
                // columns 2, 3 and 4 of the next row. An occupied cell moves a block to the first
                // free cell to its right.
                Object down = drawDownStream(childDiv, connectedTo, level + 1, x + i.getAndAdd(1));
                drawnDivisionsIds.put(childDiv.getId(), down);
            });
        }
        return vertex;
    }

    /**
     * Scans right from the wanted column and widens the grid when the result falls past the last
     * column. Example: with 3 columns and cells 1 and 2 of the row taken, a request for column 1
     * returns 3 and the grid grows to 4 columns.
     */
    private int firstFreeColumn(int column, int row) {
        while (gridLayout.getComponent(column, row) != null) {
            column++;
        }
        if (column >= gridLayout.getColumns()) {
            gridLayout.setColumns(column + 1);
        }
        return column;
    }

    /**
     * Must be called before setProcessTemplate for child editors to inherit the locked state.
     */
    public void disableSelector() {
        this.disableVisual = true;
        this.divisionToAdd.setVisible(false);
    }

    public void setParentInstance(ProcessInstance parentInstance) {
        this.parentInstance = parentInstance;
    }

    /**
     * Removes the selector and the date fields from the layout and leaves only the process path
     * button among the controls.
     */
    public void setViewOnlyMode() {
        removeComponent(divisionToAdd);
        removeComponent(dateFieldsHorizontalLayout);
        controlElements.removeAllComponents();
        controlElements.addComponent(confirmation);
        addBlockButton.setVisible(false);
        divisionToAdd.setVisible(false);
        addBlockButton.setEnabled(false);
        divisionToAdd.setEnabled(false);
    }

    /**
     * Hides and disables the adding controls but keeps them in the layout, unlike setViewOnlyMode.
     */
    public void removeAdditionParts() {
        addBlockButton.setVisible(false);
        divisionToAdd.setVisible(false);
        addBlockButton.setEnabled(false);
        divisionToAdd.setEnabled(false);
    }

    public void setForeighnStartUser(MasterUser foreighnStartUser) {
        this.foreighnStartUser = foreighnStartUser;
    }

    /**
     * Null until a start succeeds in clickOnProcessStartButton.
     */
    public ProcessInstance getStartedProcessInstance() {
        return startedProcessInstance;
    }

    /**
     * Returns the field itself, so callers can read or set the batch value directly.
     */
    public TextField getBatchNumber() {
        return batchNumber;
    }
}
