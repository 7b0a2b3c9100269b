/*
 * Edits one Point in a form. edit loads the point, the field listeners set up in the constructor
 * copy each user change into both the loaded point and the object that was passed in, and
 * saveClick persists the result. Changing the point type clears infoContainer and rebuilds the
 * type-specific settings (number limits, date thresholds, selection options, resource binding and
 * others), and every type ends with a formula row. Selection options are added, edited and stashed
 * at once through the point management service, with audit trail entries for edits and removals. A
 * shared changed flag, reported by isChanged, is set by the field listeners and cleared by edit
 * and by a completed save.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.data.validator.StringLengthValidator;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.Page;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.vaadin.teemu.VaadinIcons;

import ru.selreria.odgassist.controller.StringHelper;
import ru.selreria.odgassist.model.AuditTrail;
import ru.selreria.odgassist.model.AuditTrailOperationType;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.SequenceCounterPointJoint;
import ru.selreria.odgassist.model.SequenceCounterReset;
import ru.selreria.odgassist.model.algorithm.GroovyFormulaExecutor;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionReferenceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SequenceCounterPointJointRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.SpecificationVersionRepository;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.error_utils.ErrorUtils;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.PointTagSelectorTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.designes.PointEditor;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.SequenceCounterSelector;
import ru.selreria.odgassist.v3.view.administrator.SpreadSheetTester;

import static com.vaadin.ui.Notification.Type.ERROR_MESSAGE;
import static java.lang.Boolean.TRUE;
import static ru.od.I18nSupport.i18n_str;
import static ru.selreria.odgassist.model.PointType.MULTIPLE_SELECTION;
import static ru.selreria.odgassist.model.PointType.SINGLE_SELECTION;

public class PointEditorImplementation extends PointEditor implements ChangedListener {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(PointEditorImplementation.class);
    /**
     * Object that is saved: the point passed to edit when its id is 0, otherwise a copy fetched by
     * id.
     */
    private Point point;
    private String lastFilename;
    /**
     * The point passed to edit. Most listeners mirror edits into it too, and the float and date
     * panels take their starting values from it rather than from point.
     */
    private Point notPersistedPoint;

    private TextField loAlarm;
    private TextField loWarning;
    private TextField hiWarning;
    private TextField hiAlarm;
    private TextField dimensions;
    private PointTagSelectorTree pointPickUpTree;
    private TextField groovyFormula;
    private TextField lowDateWarningTextField;
    private TextField highDateWarningTextField;
    /**
     * Dirty flag reported by isChanged; value changes set it, and edit and saveClick reset it to
     * false.
     */
    private boolean changed = false;
    private SequenceCounterSelector sequenceCounterSelector;
    /**
     * Option row picked in the grid, or null. It switches the add button into edit mode and is
     * left out of the duplicate-name check.
     */
    private ParameterStringParameters selectedParameter;
    private TextField newParameter;
    private TextField definedValue;
    private ComboBox faultType;
    private Button addParameter;
    private CheckBox editWithoutReason = new CheckBox("Изменение без указания причины");
    private CheckBox showFormulaValueInReport = new CheckBox("Отображать значение формулы в отчете");
    /**
     * Kept as one field, so the same check box is reused each time the specification panel is
     * rebuilt.
     */
    private final CheckBox allowSelectMethodics = new CheckBox("Разрешен выбор методик");

    /**
     * Only wires components; nothing is loaded until edit. Each field gets a listener that writes
     * into the points, and a second one, added at the end, that sets changed.
     */
    public PointEditorImplementation() {
        secretCode.setVisible(false);
        pointType.setId("pointType");
        // Each type change rebuilds the type-specific panel through changeComboBoxValue, which
        // needs point to be set already.
        pointType.addValueChangeListener(itemSetChangeEvent -> changeComboBoxValue());
        pointType.addItems(PointType.values());
        pointType.setNullSelectionAllowed(false);
        pointType.setTextInputAllowed(false);
        save.addClickListener(clickEvent -> saveClick());
        save.setId("pointCPSaveId");
        name.setId("pointNameId");
        description.setId("pointDescriptionId");
        tags.setId("pointTagsId");
        automateTags.setId("automateTagsPointId");

        // Opens a full-size modal window with the change history of the point loaded at click
        // time.
        pointHistory.addClickListener(clickEvent -> {
            Window window = new Window("История");
            window.setSizeFull();
            window.setModal(true);
            window.setContent(new HistoryView(point));
            getUI().addWindow(window);
        });
        // Copies the raw tag text into both points; saveClick later makes sure it ends with a
        // comma.
        tags.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                String tags = valueChangeEvent.getProperty().getValue().toString();
                point.setTags(tags);
                if (notPersistedPoint != null) {
                    notPersistedPoint.setTags(tags);
                }
            }
        });
        generatesDeviation.addValueChangeListener(valueChangeEvent -> {
            // Unlike the tags and name listeners, this one writes to notPersistedPoint even when
            // point is null.
            Boolean ala = generatesDeviation.getValue();
            if (point != null) {
                point.setAlarm(ala);
            }
            if (notPersistedPoint != null) {
                notPersistedPoint.setAlarm(ala);
            }
        });
        name.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                String value = (String) valueChangeEvent.getProperty().getValue();
                // Runs of whitespace collapse to one space and the ends are trimmed, so '  Pump
                // A ' becomes 'Pump A'. A blank result leaves the stored name unchanged, and only
                // point receives the name, not notPersistedPoint.
                value = value.replaceAll("\\s+", " ").trim();
                if (!value.equals("")) {
                    point.setName(value);
                }
            }
        });
        orderInDivision.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                try {
                    // Text that is not an integer, such as '3.5', throws, shows a format warning
                    // and leaves both points unchanged.
                    int orderInDivision = Integer.parseInt(valueChangeEvent.getProperty().getValue().toString());
                    point.setOrderInDivision(orderInDivision);
                    if (notPersistedPoint != null) {
                        notPersistedPoint.setOrderInDivision(orderInDivision);
                    }
                } catch (Exception e) {
                    Notification.show(i18n_str("неверныи.формат.номера"));
                }
            }
        });
        description.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                point.setDescription(description.getValue());
            }
            if (notPersistedPoint != null) {
                notPersistedPoint.setDescription(description.getValue());
            }
        });
        automateTags.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                point.setAutomateTags((String) valueChangeEvent.getProperty().getValue());
            }
            if (notPersistedPoint != null) {
                notPersistedPoint.setAutomateTags((String) valueChangeEvent.getProperty().getValue());
            }
        });

        isOptional.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                point.setOptionalToFill((Boolean) valueChangeEvent.getProperty().getValue());
            }
            if (notPersistedPoint != null) {
                notPersistedPoint.setOptionalToFill((Boolean) valueChangeEvent.getProperty().getValue());
            }
        });

        showFormulaValueInReport.addValueChangeListener(valueChangeEvent -> {
            if (point != null) {
                point.setShowFormulaValueInReport((Boolean) valueChangeEvent.getProperty().getValue());
            }
            if (notPersistedPoint != null) {
                notPersistedPoint.setShowFormulaValueInReport((Boolean) valueChangeEvent.getProperty().getValue());
            }
        });

        editWithoutReason.addValueChangeListener((valueChangeEvent) -> {
            if (point != null) {
                point.setEditWithoutReason((Boolean) valueChangeEvent.getProperty().getValue());
            }
            if (notPersistedPoint != null) {
                notPersistedPoint.setEditWithoutReason((Boolean) valueChangeEvent.getProperty().getValue());
            }
        });
        // Inserted at the current index of isOptional, so the check box appears just before it;
        // editWithoutReason is placed just before the tags field in the same way.
        mainLayout.addComponent(showFormulaValueInReport, mainLayout.getComponentIndex(isOptional));
        mainLayout.addComponent(editWithoutReason, mainLayout.getComponentIndex(tags));

        // Dirty-flag listeners. They also fire for values filled in by edit itself, which is why
        // edit clears the flag as its last step.
        showFormulaValueInReport.addValueChangeListener(i -> changed = true);

        pointType.addValueChangeListener(i -> changed = true);
        orderInDivision.addValueChangeListener(i -> changed = true);
        name.addValueChangeListener(i -> changed = true);
        description.addValueChangeListener(i -> changed = true);
        tags.addValueChangeListener(i -> changed = true);
        secretCode.addValueChangeListener(i -> changed = true);
        generatesDeviation.addValueChangeListener(i -> changed = true);
        isOptional.addValueChangeListener(i -> changed = true);
        automateTags.addValueChangeListener(i -> changed = true);
        editWithoutReason.addValueChangeListener(i -> changed = true);

    }

    /**
     * Rebuilds infoContainer for the type now selected in pointType and writes that type into
     * point. Every type, including those with no settings of their own, ends with a formula row
     * made of a text field, a popup holding the tag tree, and a check button. point and
     * notPersistedPoint must both be set, so this works only after edit has assigned them.
     */
    private void changeComboBoxValue() {
        infoContainer.removeAllComponents();
        PointType pointTypeValue = (PointType) pointType.getValue();
        point.setPointType(pointTypeValue);
        switch (pointTypeValue) {
            case FLOAT:
                createFloatSettings();
                break;
            case SINGLE_SELECTION:
            case MULTIPLE_SELECTION:
            case AGREEMENT: {
                createSelectionProperties();
            }
            break;
            case SPREAD_SHEET:
            case TABLE:
                createSpreadSheetLoading();
                break;
            case SEQUENCE_GENERATED:
                // The counter selector goes into sequenceCounterLayout, outside infoContainer;
                // saveClick reads the chosen counter through the sequenceCounterSelector field.
                sequenceCounterSelector = new SequenceCounterSelector(point);
                sequenceCounterLayout.setWidth("100%");
                sequenceCounterLayout.addComponent(sequenceCounterSelector);
                break;
            case DATE:
            case DATE_ONLY:
                createDateSettings();
                break;
            case MIXTURE_FOR_SPECIFICATION_SELECTION:
                createSpecificationSettings();
                break;
            case RESOURCE:
                createResourceSettings();
                break;
            case RESOURCE_SAMPLING: {
                PointResourceGroupSelector editor = new PointResourceGroupSelector(point);
                infoContainer.addComponent(editor);
                break;
            }
            case INSTRUCTION_TEXT: {
                createInstructionTextSettings();
                break;
            }
            default:
                break;
        }
        // A new formula field is made on each rebuild, and the tag tree is pointed at this new
        // field just below.
        groovyFormula = new TextField(i18n_str("формула"));
        groovyFormula.addValueChangeListener(i -> changed = true);
        // When no tag tree has been given yet, this call fails and only an error line is logged;
        // the popup then stays empty.
        try {
            pointPickUpTree.setTextField(groovyFormula);
        } catch (Exception ex) {
            logger.error("Открыт просмотр истории изменения Point это нормальная ошибка");
        }
        Button s = new Button("s");
        Panel popupContent = new Panel();
        popupContent.setWidth("300px");
        popupContent.setHeight("500px");
        try {
            pointPickUpTree.setSizeFull();
            popupContent.setContent(new VerticalLayout(pointPickUpTree));
        } catch (Exception e) {
            // there is no tree
        }
        PopupView popup = new PopupView("+p+", popupContent);
        HorizontalLayout components = new HorizontalLayout(
                groovyFormula,
                popup,
                s);
        components.setComponentAlignment(popup, Alignment.BOTTOM_CENTER);
        components.setSpacing(true);
        infoContainer.addComponent(components);
        components.setWidth("100%");
        groovyFormula.setWidth("100%");
        components.setExpandRatio(groovyFormula, 1.0f);
        components.setComponentAlignment(s, Alignment.BOTTOM_RIGHT);
        // The stored formula is filled in before the syncing listener below is attached, so it is
        // not written back. The changed listener above does fire, and edit clears the flag
        // afterwards.
        groovyFormula.setValue(point.getGroovyFormula());
        // Filling automateTags again fires its listener, which writes the same text back into both
        // points.
        automateTags.setValue(point.getAutomateTags());

        // Check button: builds a GroovyFormulaExecutor from the current formula text and the
        // point's division, with null as the third argument, and shows the text from
        // prepareWithNames in an error-styled notification. Any exception shows its message
        // instead.
        s.addClickListener(clickEvent -> {
            try {
                GroovyFormulaExecutor groovyFormulaExecutor = new GroovyFormulaExecutor(
                        groovyFormula.getValue(), point.getDivision(), null);
                Notification.show(groovyFormulaExecutor.prepareWithNames(),
                        ERROR_MESSAGE);
            } catch (Exception e1) {
                Notification.show(e1.getMessage());
            }
        });
        // Empty text clears the formula on both points. Otherwise every comma becomes a dot, so
        // 'x*0,5' is stored as 'x*0.5'.
        groovyFormula.addValueChangeListener(valueChangeEvent -> {
            String value = (String) valueChangeEvent.getProperty().getValue();
            if (value == null || value.isEmpty()) {
                point.setGroovyFormula(null);
                notPersistedPoint.setGroovyFormula(null);
            } else {
                if (value.contains(",")) {
                    value = value.replace(",", ".");
                }
                point.setGroovyFormula(value);
                notPersistedPoint.setGroovyFormula(value);
            }
        });
    }

    /**
     * Instruction text is kept in the point's spreadsheet path property. The area shows what
     * StringHelper reads back from that value, or 'no text' when reading fails. Both helpers get
     * 128 as their second argument.
     */
    private void createInstructionTextSettings() {
        TextArea textArea = new TextArea();
        textArea.setWidth("100%");
        textArea.setRows(10);
        infoContainer.addComponent(textArea);
        StringHelper helperReader = new StringHelper(point.getSpreadSheetPath(), 128);
        String value = "";
        try {
            value = helperReader.readText();
        } catch (Exception ex) {
            value = "no text";
        }
        textArea.setValue(value);
        // Saves the processed text and the point at once, apart from the main save button. An
        // IOException from the helper only prints its trace, and then the path is not changed.
        Button button = new Button("Сохранить текст", clickEvent -> {
            StringHelper helper = new StringHelper(textArea.getValue(), 128);
            try {
                helper.proceed();
                point.setSpreadSheetPath(helper.getValue());
                DefaultService.getPointManagementService().savePoint(point);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        button.setWidth("100%");
        infoContainer.addComponent(button);
    }

    /**
     * The selector also gets the name field. saveClick later collects its invalid components and
     * skips the history step while any remain.
     */
    private void createResourceSettings() {
        PointResourceSelector pointResourceSelector = new PointResourceSelector(point);
        pointResourceSelector.setCaption("Настройка привязки ресурса");
        pointResourceSelector.setPointNameTextField(name);
        infoContainer.addComponent(pointResourceSelector);
    }

    private void createSpecificationSettings() {
        infoContainer.addComponent(allowSelectMethodics);
        // The stored flag is shown before the listener is added, so loading it writes nothing back
        // in this call; later clicks update point only.
        allowSelectMethodics.setValue(point.getAllowSelectMethodics());
        allowSelectMethodics.addValueChangeListener(valueChangeEvent ->
                point.setAllowSelectMethodics((Boolean) valueChangeEvent.getProperty().getValue()));
    }

    /**
     * Looks up the counter for the point and only when none exists creates one that starts at 0,
     * resets yearly and is named from the point name and its division, then saves it together with
     * the point. The method is synchronized on this editor, so calls on the same editor run one at
     * a time.
     */
    public synchronized void createNewSequenceCounterIfNotExists() {
        SequenceCounter sequenceCounter = DefaultService.getPointManagementService().findSequenceCounter(point);
        if (sequenceCounter == null) {
            sequenceCounter = new SequenceCounter();
            sequenceCounter.setLastResetDate(new Date());
            sequenceCounter.setName(point.getName() + " from division " + point.getDivision());
            sequenceCounter.setCounter(0L);
            sequenceCounter.setSequenceCounterReset(SequenceCounterReset.YEAR);
            DefaultService.getPointManagementService().save(sequenceCounter, point);
        }
    }

    private void createSpreadSheetLoading() {
        Upload upload = new Upload();
        upload.setReceiver((Upload.Receiver & Serializable) (filename, mime) -> {
            try {
                lastFilename = "/srv/assist/" + (new Date()).getTime() + fileNameWithoutDirectories(filename);
                return new FileOutputStream(lastFilename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        });
        upload.addSucceededListener((Upload.SucceededListener & Serializable) e -> {
            point.setSpreadSheetPath(lastFilename);
            DefaultService.getPointManagementService().savePoint(point);
            Notification.show(i18n_str("успешно.установлено"));
        });
        // The only control this panel adds to infoContainer is this button, which opens a modal
        // SpreadSheetTester window for the point.
        Button uploadWithCheck = new Button(i18n_str("загрузка.с.проверкои"));
        infoContainer.addComponent(uploadWithCheck);
        uploadWithCheck.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            SpreadSheetTester spreadSheetTester = new SpreadSheetTester();
            spreadSheetTester.setPointToSave(point);
            spreadSheetTester.setSizeFull();
            Window window = new Window("T", spreadSheetTester);
            // Closing while the tester reports it cannot save asks for confirmation: yes presses
            // the tester's own save button and no closes the window.
            window.addCloseListener((Window.CloseListener & Serializable) closeEvent -> {
                if (!spreadSheetTester.isCanSave()) {
                    ConfirmWindow confirmWindow = new ConfirmWindow(i18n_str("вы.не.сохранили.изменения.сохранить"),
                            yes -> spreadSheetTester.getSaveBtn().click(), no -> window.close());
                    getUI().addWindow(confirmWindow);
                }
            });
            window.setHeight(30, Sizeable.Unit.PERCENTAGE);
            window.setWidth(40, Sizeable.Unit.PERCENTAGE);
            window.setModal(true);
            getUI().addWindow(window);
        });
    }

    /**
     * Keeps only the part after the last forward slash or backslash, so C:\docs\plan.xlsx and
     * docs/plan.xlsx both give plan.xlsx. A name with no slash gives -1 from both lookups and is
     * returned whole; null stays null.
     */
    private static String fileNameWithoutDirectories(String filename) {
        if (filename == null) {
            return null;
        }
        int separator = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        return filename.substring(separator + 1);
    }

    @SuppressWarnings("Duplicates")
    private void setWidth100Percent(AbstractOrderedLayout layout) {
        for (int i = 0; i < layout.getComponentCount(); i++) {
            Component component = layout.getComponent(i);
            component.setWidth("100%");
            layout.setComponentAlignment(component, Alignment.BOTTOM_RIGHT);
        }
        layout.setWidth("100%");
        layout.setSpacing(true);
    }

    @SuppressWarnings("Duplicates")
    private void createSelectionProperties() {
        CheckBox canAddValues = new CheckBox(i18n_str("можно.добавлять.новые"));
        // The listener is attached before the stored value is set, so loading a true flag writes
        // it straight back to point.
        canAddValues.addValueChangeListener(valueChangeEvent -> point.setAddToMultipleList(canAddValues.getValue()));
        canAddValues.setValue(point.getAddToMultipleList());
        Grid grid = new Grid(i18n_str("параметры"));
        grid.setId("parametersStringParametersGridId");
        grid.setColumns("name", "leadFaultType", "definedValue");
        grid.getColumn("name").setHeaderCaption(i18n_str("str_name"));
        grid.getColumn("leadFaultType").setHeaderCaption(i18n_str("приводит.к"));
        grid.getColumn("definedValue").setHeaderCaption(i18n_str("числовое.значение"));
        infoContainer.setWidth("100%");
        grid.setWidth("100%");

        newParameter = new TextField(i18n_str("имя.параметра"));
        newParameter.setId("newParameter");
        // The validator allows 0 to 255 characters; the add handler below also cuts over-long
        // names itself.
        newParameter.addValidator(new StringLengthValidator(i18n_str("максимальная.длина.строки.ограничена.256.знаками"),
                0, 255, false));
        newParameter.setImmediate(true);

        faultType = new ComboBox();
        faultType.addItems(FaultTypeEnum.values());
        faultType.setValue(FaultTypeEnum.NORMAL);
        definedValue = new TextField(i18n_str("числовое.значение"));
        definedValue.setId("definedValue");
        addParameter = new Button(i18n_str("добавить"));
        addParameter.setId("addParameter");
        Button removeParameter = new Button(i18n_str("удалить"));
        removeParameter.setId("removeParameter");
        Button addByList = new Button(i18n_str("добавить.списком"));
        HorizontalLayout fieldsHorizontalLayout = new HorizontalLayout(newParameter,
                faultType, definedValue);
        setWidth100Percent(fieldsHorizontalLayout);
        HorizontalLayout buttonsHorizontalLayout = new HorizontalLayout(addParameter,
                removeParameter, addByList);
        setWidth100Percent(buttonsHorizontalLayout);
        infoContainer.setSpacing(true);
        infoContainer.addComponents(canAddValues, grid, fieldsHorizontalLayout, buttonsHorizontalLayout);
        PointType pointType = point.getPointType();
        // Bulk add: each non-blank line of the text area becomes a new option with fault type
        // NORMAL, saved and appended to the point's list. Lines over 255 characters are cut to
        // their first 254, so a 300-character line keeps 254. The grid is redrawn by the window's
        // close listener, which runs when confirm closes the window.
        addByList.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            TextArea textArea = new TextArea();
            textArea.setSizeFull();
            Button confirm = new Button(i18n_str("подтвердить"));
            confirm.setWidth("80%");
            VerticalLayout content1 = new VerticalLayout(textArea, confirm);
            content1.setSizeFull();
            content1.setSpacing(true);
            content1.setMargin(true);
            content1.setExpandRatio(textArea, 1.0f);
            Panel content = new Panel(content1);
            Window addlist = new Window(i18n_str("добавить.списком"), content);
            content.setSizeFull();
            addlist.setWidth("80%");
            addlist.setHeight("80%");
            addlist.setModal(true);
            addlist.addCloseListener((Window.CloseListener & Serializable) c -> {
                drawGrid(grid);
            });
            getUI().addWindow(addlist);
            confirm.addClickListener((Button.ClickListener & Serializable) c -> {
                for (String s : textArea.getValue().split("\n")) {
                    if (!s.trim().isEmpty()) {
                        if (s.length() > 255) {
                            s = s.substring(0, 254);
                        }
                        ParameterStringParameters p = new ParameterStringParameters(s);
                        p.setLeadFaultType(FaultTypeEnum.NORMAL);
                        DefaultService.getPointManagementService().save(p);
                        point.getParameters().add(p);
                    }
                }
                addlist.close();
            });
        });
        point.setPointType(pointType);

        // First fill of the grid; it also attaches the selection listener that switches between
        // add and edit mode.
        drawGrid(grid);
        // removed options are only marked as stashed
        removeParameter.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Reads the grid's selection directly and stores it in the shared selectedParameter;
            // with nothing selected the click does nothing.
            selectedParameter = (ParameterStringParameters) grid.getSelectedRow();
            if (selectedParameter == null) {
                return;
            }
            AuditTrail auditTrail = new AuditTrail();
            auditTrail.setOperationType(AuditTrailOperationType.DELETE);
            auditTrail.setConnectedPoint(point);
            auditTrail.setMasterUser(MainView.getMasterUser(getSession()).toString());
            // The audit text is built after both saves, so the variants it lists are read after
            // the stash flag is saved.
            selectedParameter.setStashed(true);
            DefaultService.getPointManagementService().save(selectedParameter);
            DefaultService.getPointManagementService().savePoint(point);
            auditTrail.setOperation(String.format("Удаление варианта выбора: %s у параметра: %s текущие варианты: %s",
                    selectedParameter, point, point.getParameters()));
            drawGrid(grid);
            // A failed audit save is only logged; the stash and the redraw have already happened.
            try {
                DefaultService.getAuditTrailService().save(auditTrail);
            } catch (Exception exception) {
                logger.error("Ошибка при сохранении аудиторского следа (удаление варианта единичного выбора)", exception);
            }
        });
        addParameter.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            // Names over 255 characters are cut to 255 with a warning before validation, so 300
            // characters become 255. A name with ';' in a single or multiple selection, or equal
            // to another option's name, stops here.
            String nameOfParameter = newParameter.getValue();

            if (nameOfParameter.length() > 255) {
                Notification.show(i18n_str("максимальная.длина.названия.будет.обрезана.до.256.знаков"), Notification.Type.WARNING_MESSAGE);
                nameOfParameter = nameOfParameter.substring(0, 255);
            }
            if (!parameterStringParametersEitorValid(nameOfParameter)) {
                return;
            }
            String value = definedValue.getValue();
            // The text 'null' appears when a selected option has no number, because the selection
            // listener fills the field with String.valueOf(null). Both that and a missing value
            // are treated as '0'.
            if (value == null || value.equals("null")) {
                value = "0";
            }
            // The mode is chosen by the exact caption text: the selection listener switches it to
            // 'Изменить' and back to 'Добавить', and only 'Добавить' takes the create path.
            if (addParameter.getCaption().equals("Добавить")) {
                // The point is saved before and after the option is added. The number is parsed
                // only when the field has text, so an empty field leaves the new option's value
                // unset.
                DefaultService.getPointManagementService().savePoint(point);
                ParameterStringParameters parameterStringParameters = new ParameterStringParameters(nameOfParameter);
                if (!definedValue.isEmpty()) {
                    parameterStringParameters.setDefinedValue(Double.parseDouble(value));
                }
                parameterStringParameters.setLeadFaultType((FaultTypeEnum) faultType.getValue());
                DefaultService.getPointManagementService().save(parameterStringParameters);
                point.getParameters().add(parameterStringParameters);
                DefaultService.getPointManagementService().savePoint(point);
                newParameter.clear();
            } else {
                if (selectedParameter != null) {
                    AuditTrail auditTrail = new AuditTrail();
                    auditTrail.setOperationType(AuditTrailOperationType.EDIT);
                    auditTrail.setConnectedPoint(point);
                    auditTrail.setMasterUser(MainView.getMasterUser(getSession()).toString());
                    // An option already chosen in the point's results can be edited only when the
                    // environment property ru.od.enable_edit_selected_parameter is exactly 'true'.
                    // A refused attempt is still written to the audit trail.
                    boolean alreadyUsedInProcess = thisParameterAlreadyUsedInProcess(point, selectedParameter);
                    String property = DefaultService.getApplicationContext().getEnvironment().
                            getProperty("ru.od.enable_edit_selected_parameter");
                    // TRUE.toString() is 'true' and equals is case-sensitive, so 'TRUE' or a
                    // missing property keeps editing of used options off.
                    boolean editSelectedParametersEnabled = TRUE.toString().equals(property);
                    if (alreadyUsedInProcess && !editSelectedParametersEnabled) {
                        Notification.show("Невозможно изменить, уже используется в спецификации");
                        auditTrail.setOperation(String.format("Попытка изменения варианта выбора: %s у параметра: %s текущие варианты: %s", selectedParameter, point, point.getParameters()));
                    } else {
                        // With the property on, the number is parsed again even from an empty
                        // field; '' fails to parse and the value becomes null, so clearing the
                        // field removes the number. With it off, an empty field keeps the old
                        // number.
                        if (!definedValue.isEmpty() || editSelectedParametersEnabled) {
                            try {
                                selectedParameter.setDefinedValue(Double.parseDouble(value));
                            } catch (Exception exception) {
                                selectedParameter.setDefinedValue(null);
                            }
                        }
                        selectedParameter.setName(nameOfParameter);
                        selectedParameter.setLeadFaultType((FaultTypeEnum) faultType.getValue());
                        DefaultService.getPointManagementService().save(selectedParameter);
                        DefaultService.getPointManagementService().savePoint(point);

                        // Back to create mode with empty fields for the next entry.
                        addParameter.setCaption("Добавить");
                        newParameter.clear();
                        definedValue.clear();
                        auditTrail.setOperation(String.format("Изменение варианта выбора: %s у параметра: %s текущие варианты: %s", selectedParameter, point, point.getParameters()));
                    }
                    try {
                        DefaultService.getAuditTrailService().save(auditTrail);
                    } catch (Exception exception) {
                        logger.error("Ошибка при сохранении аудиторского следа (изменение варианта единичного выбора)", exception);
                    }
                }
            }
            // Redrawn in every case, including a refused edit and a click with no selection in
            // edit mode.
            drawGrid(grid);
        });
    }

    private void addSelectionListener(Grid grid) {
        // Picking a row copies its name, number and fault type into the edit fields and turns the
        // add button into 'Изменить'. Clearing the selection empties the fields, resets the fault
        // type to NORMAL and restores 'Добавить'.
        grid.setSelectionMode(Grid.SelectionMode.SINGLE);
        grid.addSelectionListener((SelectionEvent.SelectionListener & Serializable) selectionEvent -> {
            selectedParameter = (ParameterStringParameters) selectionEvent.getSelected().stream().findFirst().orElse(null);
            if (selectedParameter != null) {
                newParameter.setValue(selectedParameter.getName());
                definedValue.setValue(String.valueOf(selectedParameter.getDefinedValue()));
                faultType.setValue(selectedParameter.getLeadFaultType());
                addParameter.setCaption("Изменить");
            } else {
                newParameter.clear();
                definedValue.clear();
                faultType.setValue(FaultTypeEnum.NORMAL);
                addParameter.setCaption("Добавить");
            }
        });
    }

    /**
     * Runs the semicolon check first and then the duplicate-name check. Each shows its own warning
     * when it rejects, and true means the name may be used.
     */
    public boolean parameterStringParametersEitorValid(String nameOfParameter) {
        if (hasBadSymbol(nameOfParameter)) return false;

        if (pointHasParameterWithThatName(nameOfParameter)) return false;

        return true;
    }

    private boolean pointHasParameterWithThatName(String nameOfParameter) {
        // The selected option is left out of the comparison, so an option may keep its own current
        // name when edited; with no selection every option is compared.
        Predicate<ParameterStringParameters> parameterStringParametersPredicate = parameterStringParameters -> {
            if (selectedParameter != null) {
                return !parameterStringParameters.equals(selectedParameter);
            } else {
                return true;
            }
        };
        // Names are compared exactly and case-sensitively with every option in the point's list:
        // with 'Low' present, adding 'Low' is refused but 'low' is accepted.
        boolean anyMatch = point.getParameters()
                .stream()
                .filter(parameterStringParametersPredicate)
                .map(ParameterStringParameters::getName)
                .anyMatch(s -> s.equals(nameOfParameter));
        if (anyMatch) {
            Notification.show(i18n_str("объект.с.таким.именем.уже.есть"), Notification.Type.WARNING_MESSAGE);
            return true;
        }
        return false;
    }

    private boolean hasBadSymbol(String nameOfParameter) {
        // Only single and multiple selection forbid ';' in option names; agreement options may
        // contain it.
        if (pointType.getValue().equals(MULTIPLE_SELECTION) || (pointType.getValue().equals(SINGLE_SELECTION))) {
            if (nameOfParameter.contains(";")) {
                Notification.show(i18n_str("знак.недоступен.в.имени.параметров"), Notification.Type.WARNING_MESSAGE);
                return true;
            }
        }
        return false;
    }
    /**
     * return if this selected parameter is already used in results of the point
     **/
    public boolean thisParameterAlreadyUsedInProcess(Point point, ParameterStringParameters selectedParameter) {
        // Loads all results of the point and checks every result's set of selected options. The
        // first equal option returns true, and a point with no results gives false.
        List<DesktopSweepPointV2> results = new ArrayList<>(DefaultService.getResultManagementService().getResults(point));
        for (DesktopSweepPointV2 result : results) {
            Set<ParameterStringParameters> resultParameterStringParameters = result.getSelectedParameters();
            for (ParameterStringParameters parameterStringParameters : resultParameterStringParameters) {
                if (parameterStringParameters.equals(selectedParameter)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the division references of the point's division, then the specification versions tied
     * to them. Returns true when none of those versions is the current version of its own
     * specification. Versions with no specification or no current version are skipped, and an
     * empty list also gives true.
     */
    public boolean thisPointAlreadyInUse(Point point) {
        DivisionReferenceRepository bean = DefaultService.getApplicationContext().getBean(DivisionReferenceRepository.class);
        List<DivisionReferences> references = bean.findByDivision(point.getDivision());
        SpecificationVersionRepository bean2 = DefaultService.getApplicationContext().getBean(SpecificationVersionRepository.class);
        List<SpecificationVersion> versions = bean2.findByDivisionReferencesIn(references);
        return versions.stream()
                .filter(specificationVersion -> specificationVersion.getSpecification() != null)
                .filter(specificationVersion -> specificationVersion.getSpecification().getCurrentSpecification() != null)
                .noneMatch(specificationVersion -> specificationVersion.getSpecification().getCurrentSpecification().
                        equals(specificationVersion));
    }


    @SuppressWarnings("unchecked")
    private void drawGrid(Grid grid) {
        grid.removeAllColumns();
        grid.setContainerDataSource(new BeanItemContainer(ParameterStringParameters.class
                , point.getParameters()));

        grid.setColumns("name", "leadFaultType", "definedValue");
        grid.getColumn("name").setHeaderCaption(i18n_str("str_name"));
        grid.getColumn("leadFaultType").setHeaderCaption(i18n_str("приводит.к"));
        grid.getColumn("definedValue").setHeaderCaption(i18n_str("числовое.значение"));
        addSelectionListener(grid);
    }

    private void createDateSettings() {
        // Both thresholds must be written with digits only: '7' passes, while '-1', '1.5' and an
        // empty field fail. Missing stored values show as '0'. No listener syncs these fields;
        // saveClick reads and parses them.
        RegexpValidator validator = new RegexpValidator("^\\d+$",
                i18n_str("должно.быть.положительное.число"));

        lowDateWarningTextField = new TextField(i18n_str("пороговое.значение.даты.нижнее"));
        if (notPersistedPoint.getLowDateWarningValue() != null) {
            lowDateWarningTextField.setValue(notPersistedPoint.getLowDateWarningValue().toString());
        } else {
            lowDateWarningTextField.setValue("0");
        }
        lowDateWarningTextField.addValidator(validator);
        infoContainer.addComponent(lowDateWarningTextField);

        highDateWarningTextField = new TextField(i18n_str("пороговое.значение.даты.верхнее"));
        if (notPersistedPoint.getHighDateWarningValue() != null) {
            highDateWarningTextField.setValue(notPersistedPoint.getHighDateWarningValue().toString());
        } else {
            highDateWarningTextField.setValue("0");
        }
        highDateWarningTextField.addValidator(validator);
        infoContainer.addComponent(highDateWarningTextField);

        infoContainer.forEach(component -> component.setWidth("100%"));
    }

    /**
     * Creates the four limit fields plus units, precision and preset value. The limits and units
     * start from notPersistedPoint, and each change writes through to both points and sets
     * changed.
     */
    private void createFloatSettings() {
        loAlarm = new TextField(i18n_str("нижняя.граница.авария"));
        // String.format uses the default locale, so 1.5 may show as '1,50000'; safeConvertValue
        // turns the comma back into a dot when the field changes.
        loAlarm.setValue(String.format("%.5f",
                notPersistedPoint.getLoActionLevel()));
        loAlarm.addValueChangeListener(valueChangeEvent -> {
            double loActionLevel = safeConvertValue(loAlarm.getValue());
            point.setLoActionLevel(loActionLevel);
            notPersistedPoint.setLoActionLevel(loActionLevel);
        });
        loAlarm.addValueChangeListener(i -> changed = true);

        loWarning = new TextField(i18n_str("нижняя.граница.предупреждение"));
        loWarning.setValue(String.format("%.5f",
                notPersistedPoint.getLoWarningLevel()));
        loWarning.addValueChangeListener(valueChangeEvent -> {
            double loWarningLevel = safeConvertValue(loWarning.getValue());
            point.setLoWarningLevel(loWarningLevel);
            notPersistedPoint.setLoWarningLevel(loWarningLevel);
        });
        loWarning.addValueChangeListener(i -> changed = true);

        hiWarning = new TextField(i18n_str("верхняя.граница.предупреждение"));
        hiWarning.setValue(String.format("%.5f",
                notPersistedPoint.getHiWarningLevel()));
        hiWarning.addValueChangeListener(valueChangeEvent -> {
            double hiWarningLevel = safeConvertValue(hiWarning.getValue());
            point.setHiWarningLevel(hiWarningLevel);
            notPersistedPoint.setHiWarningLevel(hiWarningLevel);
        });
        hiWarning.addValueChangeListener(i -> changed = true);

        hiAlarm = new TextField(i18n_str("верхняя.граница.авария"));
        hiAlarm.setValue(String.format("%.5f",
                notPersistedPoint.getHiActionLevel()));
        hiAlarm.addValueChangeListener(valueChangeEvent -> {
            double hiActionLevel = safeConvertValue(hiAlarm.getValue());
            point.setHiActionLevel(hiActionLevel);
            notPersistedPoint.setHiActionLevel(hiActionLevel);
        });
        hiAlarm.addValueChangeListener(i -> changed = true);

        dimensions = new TextField(i18n_str("единицы.измерения"));
        dimensions.setValue(notPersistedPoint.getDimensions());

        dimensions.addValueChangeListener(valueChangeEvent -> {
            String value = dimensions.getValue();
            point.setDimensions(value);
            notPersistedPoint.setDimensions(value);
        });
        dimensions.addValueChangeListener(i -> changed = true);


        TextField precision = new TextField(i18n_str("точность"));
        precision.addValidator(new RegexpValidator("^\\d+$",
                i18n_str("должно.быть.положительное.число")));
        Integer valPrec = point.getPrecision();
        // A missing precision shows as 4.
        precision.setValue("" + (valPrec != null ? valPrec : 4));

        TextField predefinedValue = new TextField(i18n_str("предварительно.назначенное.значение"));
        predefinedValue.setValue("" + (point.getStoredDouble() == null ? "" : ("" + point.getStoredDouble())));
        predefinedValue.addValidator(new RegexpValidator("[-+]?[0-9]*\\.?[0-9]*",
                i18n_str("mustbefloatwithpoint")));

        infoContainer.addComponents(loAlarm, loWarning, hiWarning, hiAlarm, dimensions, precision, predefinedValue);
        precision.addValueChangeListener(valueChangeEvent -> {
            try {
                // The text is parsed as a double and cut to an int, so '3' gives 3 and '3.9' gives
                // 3. Failures only print a trace. The result goes to both points.
                Integer value = Double.valueOf(valueChangeEvent.getProperty().getValue().toString()).intValue();
                point.setPrecision(value);
                notPersistedPoint.setPrecision(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Empty text clears the preset value; otherwise commas become dots, so '2,5' is stored as
        // 2.5. Only point is updated here, and text that cannot be parsed is logged while the
        // point keeps its old value.
        predefinedValue.addValueChangeListener(valueChangeEvent -> {
            try {
                String text = (String) valueChangeEvent.getProperty().getValue();
                if (text == null || text.isEmpty()) {
                    point.setStoredDouble(null);
                } else {
                    String textValues = text.replace(",", ".");
                    Double value = Double.valueOf(textValues);
                    point.setStoredDouble(value);
                }
            } catch (Exception e) {
                logger.error("Exeption in value storing value change event: {} ", valueChangeEvent);
            }
        });
        infoContainer.forEach(component -> component.setWidth("100%"));
    }

    /**
     * Any failure, including null input or text such as 'abc', gives 0.0 instead of an exception;
     * '12,5' gives 12.5.
     */
    private double safeConvertValue(String value) {
        double answer = 0;
        try {
            answer = Double.parseDouble(value.replace(',', '.'));
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
        return answer;
    }

    /**
     * Full save: checks the name, normalizes the tags, records the current user, links the chosen
     * sequence counter, checks the date thresholds and saves the point. Then, when no resource
     * selector reports invalid components, it stores a history snapshot with copied options and
     * writes an audit entry.
     */
    private void saveClick() {
        // A name of only whitespace is refused with a notification that stays until clicked, since
        // a delay of -1 keeps it open.
        String nameValue = name.getValue().replaceAll("\\s+", " ").trim();
        if (nameValue.equals("")) {
            Notification notification = new Notification("Нельзя создать объект с именем только из пробелов");
            notification.setDelayMsec(-1);
            notification.show(Page.getCurrent());
            return;
        }
        // After this the tags always end with a comma: 'a,b' becomes 'a,b,', and no tags at all
        // become ','.
        String tags = point.getTags();
        tags = tags != null ? tags : "";
        String tagsValue = tags.trim();
        if (!tagsValue.endsWith(",")) {
            tagsValue = String.format("%s,", tagsValue);
        }
        this.tags.setValue(tagsValue);
        point.setTags(tagsValue);
        // The current user is written as creator on every save, not only the first.
        MasterUser masterUser = MainView.getMasterUser(getSession());
        point.setCreatedBy(masterUser);
        SequenceCounterPointJointRepository bean = DefaultService.getApplicationContext().getBean(SequenceCounterPointJointRepository.class);
        // Runs only when the sequence selector exists and holds a counter. Among the existing
        // links for the point, the one with the lowest id is loaded again and pointed at the
        // chosen counter; with no link, a new one is created.
        if (sequenceCounterSelector != null && sequenceCounterSelector.getSequenceCounter() != null) {
            if (!bean.findByPoint(point).isEmpty()) {
                SequenceCounterPointJoint sequenceCounterPointJoint = bean.findByPoint(point).stream().sorted(
                        Comparator.comparingLong(SequenceCounterPointJoint::getId)
                ).collect(Collectors.toList()).get(0);
                if (sequenceCounterPointJoint != null) {
                    SequenceCounterPointJoint fromDBDamnIt = bean.findOne(sequenceCounterPointJoint.getId());
                    fromDBDamnIt.setSequenceCounter(sequenceCounterSelector.getSequenceCounter());
                    bean.save(fromDBDamnIt);
                } else {
                    sequenceCounterPointJoint = new SequenceCounterPointJoint();
                    sequenceCounterPointJoint.setPoint(point);
                    sequenceCounterPointJoint.setSequenceCounter(sequenceCounterSelector.getSequenceCounter());
                    if (sequenceCounterSelector.getSequenceCounter().getName() != null &&
                            !bean.findAll().contains(sequenceCounterPointJoint)) {
                        bean.save(sequenceCounterPointJoint);
                    }
                }
            } else {
                SequenceCounterPointJoint sequenceCounterPointJoint = new SequenceCounterPointJoint();
                sequenceCounterPointJoint.setPoint(point);
                sequenceCounterPointJoint.setSequenceCounter(sequenceCounterSelector.getSequenceCounter());
                bean.save(sequenceCounterPointJoint);
            }
        }

        List<Component> invalidComponents = new ArrayList<>();

        // With date fields present, the point is stored only if both values are whole numbers;
        // otherwise an error is shown and the rest of the save is skipped.
        if (lowDateWarningTextField != null && highDateWarningTextField != null) {
            if (lowDateWarningTextField.isValid() && highDateWarningTextField.isValid()) {

                // The thresholds are read from the text fields, not from the points, so they reach
                // point only here.
                point.setLowDateWarningValue(Integer.valueOf(lowDateWarningTextField.getValue()));
                point.setHighDateWarningValue(Integer.valueOf(highDateWarningTextField.getValue()));
                DefaultService.getPointManagementService().savePoint(point);
                changed = false;
            } else {
                // Invalid thresholds stop before the point is stored, though the sequence link
                // above has already been saved.
                Notification.show(i18n_str("ошибка.сохранения"));
                return;
            }
        } else {
            DefaultService.getPointManagementService().savePoint(point);
            changed = false;
        }
        ErrorUtils errorUtils = new ErrorUtils();

        // Only PointResourceSelector children add invalid components. The point has already been
        // saved above, so invalid resource settings stop only the history snapshot and the audit
        // step.
        if (infoContainer.getComponentCount() != 0) {
            for (int i = 0; i < infoContainer.getComponentCount(); i++) {
                Component component = infoContainer.getComponent(i);

                if (component instanceof PointResourceSelector) {
                    PointResourceSelector pointResourceSelector = (PointResourceSelector) component;
                    invalidComponents.addAll(pointResourceSelector.getInvalidComponents());
                }
            }

        }
        if (invalidComponents.isEmpty()) {
            // The snapshot copies the point, and each option is copied with its copy constructor
            // and saved as its own entity. The snapshot is saved and added to the point's history,
            // and the point is saved again before the audit call.
            Point historyPoint = new Point(point);
            historyPoint.setCreatedBy(masterUser); //Этот юзер сохраняет изменения, но не создает
            List<ParameterStringParameters> parametersForHistory = point.getParameters();
            for (ParameterStringParameters historyParameter : parametersForHistory) {
                ParameterStringParameters historyParameterForSave = new ParameterStringParameters(historyParameter);
                DefaultService.getPointManagementService().save(historyParameterForSave);
                historyPoint.getParameters().add(historyParameterForSave);
            }
            DefaultService.getPointManagementService().savePoint(historyPoint);
            point.getPointHistory().add(historyPoint);
            DefaultService.getPointManagementService().savePoint(point);
            DefaultService.getAuditTrailService().changePointProperties(point, masterUser.toString());
            if (lowDateWarningTextField != null && highDateWarningTextField != null) {
                if (lowDateWarningTextField.isValid() && highDateWarningTextField.isValid()) {
                    Notification.show("Успешно сохранено");
                }
            } else {
                Notification.show("Успешно сохранено");
            }
            // This notification is shown on top of the conditional ones above.
            Notification.show("Успешно сохранено");
        } else {
            errorUtils.showComponentsError(invalidComponents);
        }
    }

    /**
     * Loads a point for editing. An id of 0 marks an unsaved point, which is edited as passed;
     * otherwise a fresh copy is fetched by id and the passed object stays as notPersistedPoint.
     * Both are assigned before pointType is set, because that call rebuilds the settings panel,
     * which reads them.
     */
    public void edit(Point pt) {
        notPersistedPoint = pt;
        if (pt.getId() == 0L) {
            point = pt;
        } else {
            point = DefaultService.getPointManagementService().getPointById(pt.getId());
        }
        pointType.setValue(point.getPointType());
        name.setValue(point.getName());
        description.setValue(point.getDescription());
        // The secret code field is hidden but still filled.
        secretCode.setValue("" + point.getSecret());
        generatesDeviation.setValue(point.isAlarm());
        orderInDivision.setValue("" + point.getOrderInDivision());
        isOptional.setValue(point.getOptionalToFill());
        showFormulaValueInReport.setValue(point.getShowFormulaValueInReport());
        editWithoutReason.setValue(point.getEditWithoutReason());

        // Date fields exist only once a date panel has been built, by this call's type change or
        // an earlier one; they then take the values of point when those are set.
        if (lowDateWarningTextField != null && highDateWarningTextField != null) {
            if (point.getLowDateWarningValue() != null) {
                lowDateWarningTextField.setValue(String.valueOf(point.getLowDateWarningValue()));
            }
            if (point.getHighDateWarningValue() != null) {
                highDateWarningTextField.setValue(String.valueOf(point.getHighDateWarningValue()));
            }
        }
        String tags = point.getTags();
        this.tags.setValue(tags == null ? "" : tags);
        // idField is read-only, so it is unlocked just long enough to show the id; new points
        // leave it untouched.
        if (pt.getId() != 0L) {
            idField.setReadOnly(false);
            idField.setValue("" + pt.getId());
            idField.setReadOnly(true);
        }
        // Filling the fields above fired the dirty-flag listeners, so the flag is cleared last.
        changed = false;
    }

    /**
     * Stores the tag tree and points it at the current formula field, which is null until a type
     * panel has been built; each rebuild links the tree to the new field.
     */
    public void setPointPickUpTree(PointTagSelectorTree pointPickUpTree) {
        this.pointPickUpTree = pointPickUpTree;
        pointPickUpTree.setTextField(groovyFormula);
    }

    /**
     * Loads tag values with TagsController and adds a popup to tagContainer with a combo box of
     * them. The plus button appends the chosen tag to the tags text without adding a separator, so
     * 'a,' plus 'b' gives 'a,b'. When loading throws SQLException the trace is printed and no
     * popup is added.
     */
    public void setTags(ApplicationContext applicationContext) {
        TagsController tagsController = new TagsController(applicationContext);
        try {
            tagsController.run();
            List<String> tagsList = tagsController.getValues();
            Panel popupContent = new Panel();
            ComboBox comboBox = new ComboBox();
            comboBox.addItems(tagsList);
            Button add = new Button();
            add.setIcon(VaadinIcons.PLUS);
            add.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                if (!comboBox.isEmpty()) {
                    String value = tags.getValue() + comboBox.getValue();
                    tags.setValue(value);
                }
            });
            popupContent.setContent(new HorizontalLayout(comboBox, add));
            PopupView popup = new PopupView(i18n_str("теги"), popupContent);
            HorizontalLayout components = new HorizontalLayout(popup);
            components.setComponentAlignment(popup, Alignment.BOTTOM_LEFT);
            components.setSpacing(true);
            tagContainer.addComponent(components);
            components.setWidth("100%");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Part of ChangedListener; reports the dirty flag without resetting it.
     */
    @Override
    public boolean isChanged() {
        return changed;
    }
}
