/*
 * Vaadin form for editing one Division; it loads the record into fields, lets the user change it,
 * and writes it back. editDivision fills the fields, which fires the type listener;
 * selectDivisionType then rebuilds the type-specific panel and may pick a divisionSaver. saveEvent
 * copies the fields back onto the same Division, moves it between parent groups, lets the
 * divisionSaver store its part, persists it, and then stores a history copy and an audit entry.
 * Field listeners set the changed flag, which loading and saving clear, and isChanged reports it.
 * editDivision must run before any button that uses the division, and the optional setters should
 * run before the buttons that use their values.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import com.vaadin.data.Property;
import com.vaadin.data.validator.RegexpValidator;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.ui.AbstractOrderedLayout;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionFinishMode;
import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.DivisionProperty;
import ru.selreria.odgassist.model.DivisionTags;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.BpmTaskAssignmentProperties;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.DivisionManagementService;
import ru.selreria.odgassist.v3.ReportPdfController;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.designes.DivisionEditor;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.BlockReportSetup;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.CapaApprovalDivisionView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.CapaSelectionPropertiesView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.FormulaElementSelectionView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.FormulaTakeView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.MirrorDivisionView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.ProcessApprovalDivisionView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.ProcessHolderBlockSetup;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.RegisterPropertiesView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.SuperblockView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.UserAssignedDivisionsView;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;

public class DivisionEditorImplementation extends DivisionEditor implements ChangedListener {

    /**
     * "Same as" submenu of the assignation menu; it is created once in the constructor and
     * refilled with the sibling divisions on each editDivision call.
     */
    private final MenuBar.MenuItem sameAs;
    private final TextField timeInDaysToNotifyWorker;
    private final TextField groupParametersBy = new TextField(I18nSupport.i18n_str("группировать.элементы.по.n"));
    private final CheckBox allowSelectCustomResources = new CheckBox(
            "Разрешен выбор ненастроенных ресурсов");

    private final CheckBox resourcesDisabled = new CheckBox("Скрыть кнопку ресурсы");

    private final CheckBox showReportButton = new CheckBox("Отображать кнопку Отчеты");

    private final TextField tagsTemplateField = new TextField("Теги по умолчанию для параметров");

    /**
     * Builds the content of the metadata setup window; while it is null, the metadata button does
     * nothing.
     */
    private DivisionComponentGenerator metedataSetupGenerator;

    /**
     * Builds the content of the resource-binding window; while it is null, the resource button
     * does nothing.
     */
    private DivisionComponentGenerator resourceSetupGenerator;


    private final ApplicationContext applicationContext;

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

    private static final Logger logger = LoggerFactory.getLogger(DivisionEditorImplementation.class);
    private Division division;


    /**
     * True once any watched field fires a value change after the last load or save; editDivision
     * and saveEvent reset it to false.
     */
    private boolean changed;

    private GroupedPointSelectorLine parentGroup = new GroupedPointSelectorLine(
            I18nSupport.i18n_str("родительская.группа"), GroupedPointSelectorLine.SelectorType.DIV_GROUP);

    /**
     * Original caption of the double-check box, kept because the multiblock types rename it and
     * selectDivisionType must restore it.
     */
    private final String secondCheck;

    /**
     * Optional tree that shows this division; when set, saveEvent moves or removes the division's
     * node whenever the parent group changes.
     */
    private GroupedPointPickUpTree tree;

    /**
     * Type-specific part that must store its own settings on save; only REGISTER_VIEW and
     * BLOCK_REPORT_GENERATOR set it, and every other type leaves it null.
     */
    private SaveInterfaceDivision divisionSaver;

    /**
     * Builds the extra fields, menus and listeners once; the Division is bound later by
     * editDivision.
     */
    public DivisionEditorImplementation(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;

        changed = false;

        secondCheck = doubleCheckIsObligatory.getCaption();

        makingTimeDeviation.setVisible(false);

        // The new fields go into the same layout that holds makingTime, so they sit next to the
        // time inputs.
        AbstractOrderedLayout placeToInsert = (AbstractOrderedLayout) makingTime.getParent();

        endingType.removeAllItems();
        endingType.addItems(DivisionFinishMode.values());

        timeInDaysToNotifyWorker = new TextField(I18nSupport.i18n_str("уведомить.об.окончании.за.рабочих.днеи"));

        timeInDaysToNotifyWorker.setWidth("100%");

        // addComponent with an index inserts before the component at that index, so this field
        // lands directly above makingTime.
        placeToInsert.addComponent(timeInDaysToNotifyWorker, placeToInsert.getComponentIndex(makingTime));

        groupParametersBy.setId("groupParametersBy");
        groupParametersBy.setWidth("100%");

        // Inserting before timeInDaysToNotifyWorker gives the order groupParametersBy,
        // timeInDaysToNotifyWorker, makingTime.
        placeToInsert.addComponent(groupParametersBy, placeToInsert.getComponentIndex(timeInDaysToNotifyWorker));

        // The next four inserts each go before the one just added, so the final order is
        // tagsTemplateField, showReportButton, resourcesDisabled, allowSelectCustomResources,
        // doubleCheckIsObligatory.
        placeToInsert.addComponent(allowSelectCustomResources, placeToInsert.getComponentIndex(doubleCheckIsObligatory));

        placeToInsert.addComponent(resourcesDisabled, placeToInsert.getComponentIndex(allowSelectCustomResources));

        placeToInsert.addComponent(showReportButton, placeToInsert.getComponentIndex(resourcesDisabled));

        placeToInsert.addComponent(tagsTemplateField, placeToInsert.getComponentIndex(showReportButton));

        // Only types whose isShow() is true can be picked; the box takes no typed text and no
        // empty choice.
        divisionType.addItems(Arrays.stream(DivisionType.values())
                .filter(s -> s.isShow()).collect(Collectors.toList())
        );
        divisionType.setTextInputAllowed(false);
        divisionType.setNullSelectionAllowed(false);

        metadataSetUp.addClickListener((Button.ClickListener & Serializable) clickEvent ->

                metadataSetUpEvent()

        );

        resourceSetUp.addClickListener((Button.ClickListener & Serializable) clickEvent ->

                resourceSetUpEvent()

        );


        // Opens a full-size modal window with the history of the division currently being edited.
        divisionHystory.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            Window window = new Window("История");

            window.setSizeFull();
            window.setModal(true);
            window.setContent(new HistoryView(division));

            this.getUI().addWindow(window);
        });

        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> saveEvent());

        // Any type change rebuilds the type-specific panel; this includes the change made by
        // editDivision when it loads a division.
        divisionType.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            DivisionType divisionType = (DivisionType) valueChangeEvent.getProperty().getValue();
            selectDivisionType(divisionType);
        });

        // After the user confirms, the division is saved first, so the test runs on the values now
        // on screen, and then the test starts for the current session user.
        testMethod.addClickListener((Button.ClickListener & Serializable) clickEvent -> {

            ConfirmWindow confirmWindow = new ConfirmWindow(I18nSupport.i18n_str("areyousurefortest"),

                    (Button.ClickListener & Serializable) clickEvent1 -> {
                        saveEvent();
                        DefaultService.getProcessManagementService().testDivision(
                                division, GroupedPointPickUpTree.getMasterUser(getSession())
                        );

                        Notification.show(I18nSupport.i18n_str("тест.успешно.запущен"));
                    }
            );
            getUI().addWindow(confirmWindow);
        });

        MenuBar.MenuItem mainElement = assignationMenu.addItem(
                I18nSupport.i18n_str("установить"), null);
        // The menu items only write a marker string into the assignation field; the text becomes
        // part of the division on save.
        mainElement.addItem(I18nSupport.i18n_str("создатель.процесса"),
                (MenuBar.Command & Serializable) i -> assignation.setValue("$creator")
        );

        mainElement.addItem(I18nSupport.i18n_str("руководитель.создателя.процесса"),
                (MenuBar.Command & Serializable) i -> assignation.setValue("$creator_boss")
        );

        MenuBar.MenuItem role = mainElement.addItem(
                I18nSupport.i18n_str("на.роль"), null);

        // One submenu item for each role that exists when the editor is built; roles added later
        // do not appear until a new editor is created.
        for (MasterUserRole masterUserRole : DefaultService.getMasterUserManagementService().getMasterUserRoles()) {
            role.addItem(masterUserRole.getName(), (MenuBar.Command & Serializable) i -> {
                // Builds a role assignment with no parameter name, where the empty key maps to a
                // list holding this one role; its string form goes after the role-assignation
                // prefix.
                BpmTaskAssignmentProperties bpmTaskAssignmentProperties = new BpmTaskAssignmentProperties();
                bpmTaskAssignmentProperties.setParameterName(null);
                ArrayList<String> roleNames = new ArrayList<>();
                roleNames.add(masterUserRole.getName());
                bpmTaskAssignmentProperties.getValueToUsersMap().put("", roleNames);
                String value = "$parameter_based_role_assignation" + bpmTaskAssignmentProperties.createString();
                assignation.setValue(value);
            });
        }

        sameAs = mainElement.addItem(I18nSupport.i18n_str("такои.же.как.в"), null);

        // Only these fields mark the editor as changed; the check boxes, tags and parent group
        // added in this class do not.
        idField.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        name.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        freeDrawing.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        makingTime.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        makingTimeDeviation.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        doubleCheckIsObligatory.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        endingType.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        assignation.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        divisionType.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);
        validTo.addValueChangeListener((Property.ValueChangeListener & Serializable) i -> changed = true);

        view.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnView());

        // Any failure while building the report is only printed, so the user sees no error from
        // this listener.
        testReport.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            try {
                generateTestReport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Puts the parent-group selector before the last two components of the main layout.
        mainLayout.addComponent(parentGroup, mainLayout.getComponentCount() - 2);

        // Only one tag value is kept: choosing no tag clears the text, choosing a tag already in
        // the text keeps it, and any other tag replaces the whole text. For example, text X plus a
        // tag with value Y gives Y, not X and Y.
        tags.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            String result = "";
            String currentTag = selectedTags.getValue();
            DivisionTags selectedTag = (DivisionTags )valueChangeEvent.getProperty().getValue();

            if(selectedTag==null){
                result = "";
            }else if (currentTag.contains(selectedTag.getValue()))
            {
                result = currentTag;
            }
            else
            {
                result = selectedTag.getValue();
            }

            selectedTags.setValue(result);
        });

        tagsHorizontalLayut.setSpacing(true);
        selectedTags.setId("divisionSelectedTags_Id");
        tags.addItems(new Object[]{DivisionTags.RESPONSIBLE_ENGINEER_SET_UP});
        tags.addItems(new Object[]{DivisionTags.RESPONSIBLE_ENGINEER_TARGET});

        tags.addItems(new Object[]{DivisionTags.IGNORE_NO_ASSIGNMENT});

        tags.setId("divisionTagsComboBox_Id");

    }

    /**
     * Compiles the division report template, fills it through a Spring-provided JDBC connection
     * for this division's id, and offers the PDF in a modal window. The window opens before any
     * work starts, so a failure is shown in it as a label. The connection is closed when the try
     * block ends.
     */
    private void generateTestReport() {
        VerticalLayout content = new VerticalLayout();
        Window window = new Window(I18nSupport.i18n_str("скачать.отчет"), content);
        content.setSpacing(true);
        content.setMargin(true);
        window.setModal(true);
        // The try-with-resources closes the connection when the method leaves this block, on
        // success and on each caught exception.
        try (Connection conn = applicationContext.getBean("jDBCConnection", java.sql.Connection.class)) {
            getUI().addWindow(window);


            JasperReportVersion report = new JasperReportVersion();
            report.setReportPath("/srv/assist/division_template.jrxml");

            String reportPath = report.getReportPath();

            logger.debug("Report path is {} ", reportPath);

            JasperDesign jasperDesign = JRXmlLoader.load(
                    reportPath);

            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);

            // without a connection there is nothing to fill the report with
            if (conn == null) {
                return;
            }

            // The template gets the connection under REPORT_CONNECTION and the division id under
            // division_id.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("REPORT_CONNECTION", conn);
            parameters.put("division_id", division.getId());
            ReportPdfController myResult = new ReportPdfController(parameters, report);
            myResult.exportPdf(conn);

            // The filled print and the report parameters are passed to the controller, which later
            // supplies the PDF path and the download resource.
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, conn);
            myResult.setJasperPrint(jasperPrint);

            myResult.setJasperReportParametrs();

            // The download name is the current time in milliseconds followed by report.pdf, so
            // each run gets its own name.
            String name = new Date().getTime() + "report.pdf";

            Notification.show(I18nSupport.i18n_str("успешно.сгенерировано"));
            String pathTopdf = myResult.getPathTopdf();

            Resource pdfResource = myResult.createPdfResource(pathTopdf, name);

            // The button only starts the download, because the FileDownloader extends it.
            Button pdf = new Button(I18nSupport.i18n_str("скачать.pdf"));

            content.addComponent(pdf);

            FileDownloader fileDownloader = new FileDownloader(pdfResource);
            fileDownloader.extend(pdf);

        } catch (IOException e) {

            content.addComponent(new Label(I18nSupport.i18n_str("error.during.report.gen.in.divisoin")));

        } catch (JRException e) {

            content.addComponent(new Label(I18nSupport.i18n_str("ошибка.jasper.report")
            + e.getMessage()));
        } catch (NullPointerException e) {

            content.addComponent(new Label(I18nSupport.i18n_str("отсутствует.контекст.приложения") + e.getMessage()));

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the division's points as they are stored, since the division is loaded again by id,
     * while the task is bound to the in-memory division. The division must already have an id.
     */
    private void clickOnView() {

        Window window = new Window(I18nSupport.i18n_str("просмотр.элемента"));
        Division divisionById = DefaultService.getDivisionManagementService().getDivisionById(division.getId());
        DivisionTask divisionTask = new DivisionTask();
        divisionTask.setDivision(division);
        FillingViewForList content = new FillingViewForList(divisionById.getPoints(), divisionTask,
                new DatabaseExecutorInterface(divisionTask), true, true);
        window.setContent(new Panel(content));

        content.setSpacing(true);
        content.setMargin(true);
        window.setModal(true);

        this.getUI().addWindow(window);
    }

    /**
     * Rebuilds extraInformation for the chosen type. One input is made for each additional
     * property of the type, and then the type's own panel is added. It does nothing more than
     * clear the panel while no division is loaded.
     */
    private void selectDivisionType(DivisionType divisionType) {
        extraInformation.removeAllComponents();

        if(division == null) return;

        // Resets the caption first, so a rename made for a multiblock type does not carry over to
        // other types.
        doubleCheckIsObligatory.setCaption(secondCheck);

        for (DivisionProperty additionalProperty : divisionType.getAdditionalProperties()) {

            // Boolean properties get a check box and all others get a text field; either way,
            // edits go straight into the division's property map under the property key, not at
            // save time.
            if (additionalProperty.type.equals(Boolean.class)) {
                CheckBox checkBox = new CheckBox(additionalProperty.name);
                extraInformation.addComponent(checkBox);

                checkBox.setValue((Boolean) division.propertyValue(additionalProperty));
                checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                        division.getPropertiesMap().put(additionalProperty.key, valueChangeEvent.getProperty().getValue()));
            } else {
                TextField textField = new TextField(additionalProperty.name);
                textField.setWidth("100%");
                extraInformation.addComponent(textField);

                textField.setValue("" + division.propertyValue(additionalProperty));

                textField.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->
                        division.getPropertiesMap().put(additionalProperty.key, valueChangeEvent.getProperty().getValue()));
            }
        }

        // Reset before the switch, so a saver from the previously chosen type is never used for
        // another type.
        divisionSaver = null;

        switch (divisionType) {
            case USER_ASSIGMENT:
                extraInformation.addComponent(new UserAssignedDivisionsView(division));
                break;
            case PROCESS_CREATION:
                extraInformation.addComponent(new ProcessApprovalDivisionView(division));
                break;
            case CAPA:
                extraInformation.addComponent(new CapaApprovalDivisionView(division));
                break;
            case MIRROR:
                extraInformation.addComponent(new MirrorDivisionView(division));
                break;
            case FORMULA_RS:
                extraInformation.addComponent(new FormulaElementSelectionView(division));
                break;
            case FORMULA_WEIGHT:
                extraInformation.addComponent(new FormulaTakeView(division));
                break;
            // Both multiblock types share the superblock panel and reuse the double-check box for
            // showing only active tasks.
            case MULTIPLE_TASK_VIEW:
            case ORDINARY_MULTIBLOCK:
                extraInformation.addComponent(new SuperblockView(division));
                doubleCheckIsObligatory.setCaption(
                        I18nSupport.i18n_str("отображать.только.активные.задачи") );
                break;
            case PROCESS_HOLDER_BLOCK:
                extraInformation.addComponent(new ProcessHolderBlockSetup(division));
                break;
            case REGISTER_VIEW:
                RegisterPropertiesView registerView = new RegisterPropertiesView(division);
                divisionSaver = registerView;
                extraInformation.addComponent(registerView);
                break;
            case CAPA_SELECTION:
                extraInformation.addComponent(new CapaSelectionPropertiesView(division));
                break;
            case DECISION_BLOCK:
                extraInformation.addComponent(new DecisionPropertiesBlock(division));
                break;
            case BLOCK_REPORT_GENERATOR:
                BlockReportSetup blockReportSetup = new BlockReportSetup(division);
                divisionSaver = blockReportSetup;
                extraInformation.addComponent(blockReportSetup);
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the generated component in a full-size panel and gives the component full width with
     * undefined height, so a tall form scrolls inside the 90% window.
     */
    private void metadataSetUpEvent() {
        if(metedataSetupGenerator!=null){

            Component generatorComponent = metedataSetupGenerator.createComponent(division);

            Panel content = new Panel(generatorComponent);

            content.setSizeFull();

            generatorComponent.setSizeUndefined();

            generatorComponent.setWidth("100%");

            Window window = new Window(I18nSupport.i18n_str("настроика.метаданных"),
                    content);

            window.setWidth("90%");
            window.setHeight("90%");

            this.getUI().addWindow(window);
        }

    }

    /**
     * Same as the metadata window but without a wrapping panel, so the component itself fills the
     * window.
     */
    private void resourceSetUpEvent() {
        if(resourceSetupGenerator!=null){

            Window window = new Window(I18nSupport.i18n_str("настроика.привязки.ресурсов") ,
                    resourceSetupGenerator.createComponent(division));

            window.setWidth("90%");
            window.setHeight("90%");

            this.getUI().addWindow(window);
        }

    }

    /**
     * Writes every field back onto the loaded Division and persists it. A bad group-size or time
     * value only shows a message and skips that setting, and the save still goes on. The order
     * matters: the type-specific saver runs before the division is added or updated, and the
     * history copy is made only afterwards.
     */
    private void saveEvent() {
        MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
        // The current session user is recorded as creator on every save, not only on the first
        // one.
        division.setCreatedBy(masterUser);
        division.setName(name.getValue());
        division.setDivisionType((DivisionType) divisionType.getValue());
        // A mirror link is kept only while the type is MIRROR; any other type clears it.
        if (divisionType.getValue() != DivisionType.MIRROR) {
            division.setMirroredDivisionId(null);
        }
        division.setDoubleCheckIsObligatory(doubleCheckIsObligatory.getValue());
        division.setAssignationProperty(assignation.getValue());

        division.setValidTo(validTo.getValue());
        division.setDivisionFinishMode((DivisionFinishMode) endingType.getValue());
        // rewriteJson runs after the type, assignation, dates and finish mode are set, and before
        // the tags.
        division.rewriteJson();
        division.setTags(selectedTags.getValue());

        division.setAllowSelectCustomResources(allowSelectCustomResources.getValue());

        division.setResourcesDisabled(resourcesDisabled.getValue());

        division.setShowReportButton(showReportButton.getValue());

        // Collapses each run of whitespace to one space and trims the ends, so "  a   b " is
        // stored as "a b".
        if (tagsTemplateField.getValue() != null) {
            String tagsTemplateValue = tagsTemplateField.getValue()
                    .replaceAll("\\s+", " ")
                    .trim();
            division.setTagsTemplate(tagsTemplateValue);
        }

        // Allows only digits, so 12 is accepted, while -3, 1.5 and an empty field are not; in
        // those cases the stored group size stays as it was.
        groupParametersBy.addValidator(new RegexpValidator(
                "^\\d+$", I18nSupport.i18n_str("должно.быть.положительное.число")));

        if (groupParametersBy.isValid()) {
            division.setGroupParametersBy(Integer.valueOf(groupParametersBy.getValue()));
        } else {
            Notification.show("В поле " + groupParametersBy.getCaption() +
                    " должны быть только положительные целые цисла");
        }

        DivGroup divGroup = parentGroup.getDivGroup();
        DivGroup initDivGroup = division.getDivGroup();

        // The group is moved only when the selector differs from the group the division was loaded
        // with.
        if (!initDivGroup.equals(divGroup)) {
            if (tree != null) {
                // The tree node is re-parented only when both the division and the new group are
                // in the tree; otherwise the division's node is removed so it does not stay under
                // the old group.
                if (tree.containsId(division) && tree.containsId(divGroup)) {
                    tree.setParent(division, divGroup);
                } else {
                    if (tree.containsId(division)) {
                        tree.removeItem(division);
                    }
                }
            }
            // The old group loses the division and is saved before the new group gains it and is
            // saved.
            initDivGroup.getDivisions().remove(division);
            DefaultService.getDivisionGroupManagementService().save(initDivGroup);

            divGroup.addAsChild(division);
            DefaultService.getDivisionGroupManagementService().save(divGroup);
        }

        // The three values are parsed one after another, so a bad making time also leaves the
        // deviation and notify values unchanged. Both time fields need whole numbers, for example
        // 8 but not 8.5.
        try {
            division.setProcessTimeValue(Long.parseLong(makingTime.getValue()));
            division.setProcessTimeDeviation(Long.parseLong(makingTimeDeviation.getValue()));

            division.setTimeInHoursToNotifyWorker(Integer.parseInt(timeInDaysToNotifyWorker.getValue()));
        } catch (Exception e) {
            logger.error(I18nSupport.i18n_str("ошибка.при.конвертировании.времени"), e);

            Notification.show(I18nSupport.i18n_str("ошибка.во.временном.формате"));
        }

        DivisionManagementService divisionManagementService = DefaultService.getDivisionManagementService();

// The save reg sub groups blocks are called here.

        if (divisionSaver != null) {
            divisionSaver.save(division);
        }


        // No id means the division has not been stored yet, so it is added; otherwise it is
        // updated.
        if (division.getId() == null) {
            divisionManagementService.addDivision(division);
        } else {
            divisionManagementService.updateDivision(division);
        }

        Notification.show(I18nSupport.i18n_str("успешно.сохранено"));
        changed = false;

        // Runs only when the division has an id at this point. A copy is made and its metadata
        // saved, then it is stored as a separate division, linked into the history list, and the
        // division is updated again before the audit entry is written.
        if (division.getId() != null) {
            Division historyDivision = new Division(division);
            historyDivision.setCreatedBy(masterUser);
            for (DivisionMetadata metadata : historyDivision.getDivisionMetadatas()) {
                DefaultService.getDivisionManagementService().save(metadata);
            }
            divisionManagementService.addDivision(historyDivision);
            division.getDivisionHistory().add(historyDivision);
            divisionManagementService.updateDivision(division);

            DefaultService.getAuditTrailService().changeDivisionProperties(
                    division, masterUser.toString());
        }
    }

    /**
     * Binds the editor to a division. A stored one (with an id) is loaded again from the service,
     * so the form shows the persisted state; a new one is used as passed. The field setters fire
     * the change listeners, which is why changed is reset near the end.
     */
    public void editDivision(Division d) {

        if (d.getId() != null) {
            this.division = DefaultService.getDivisionManagementService().getDivisionById(d.getId());
        } else {
            division = d;
        }

        groupParametersBy.setValue(String.valueOf(division.getGroupParametersBy()));
        name.setValue(division.getName());

        freeDrawing.setValue(division.getFreeDrawing());

        Long processTimeValue = division.getProcessTimeValue();

        // A missing time value is shown as 0, so the save-time parsing always gets a number unless
        // the user changes it.
        makingTime.setValue("" + (processTimeValue != null ? processTimeValue : 0L));
        Long processTimeDeviation = division.getProcessTimeDeviation();
        makingTimeDeviation.setValue("" + (processTimeDeviation != null ? processTimeDeviation : 0L));

        // Setting the type fires its listener, and this line comes after division is assigned, so
        // selectDivisionType builds the panel for this division.
        divisionType.setValue(division.getDivisionType());
        doubleCheckIsObligatory.setValue(division.getDoubleCheckIsObligatory());

        assignation.setValue(division.getAssignationProperty());

        if (d.getId() != null) {
            // The id field is made writable only for this set, because Vaadin rejects setValue on
            // a read-only field; it stays read-only for the user.
            idField.setReadOnly(false);
            idField.setValue("" + d.getId());
            idField.setReadOnly(true);
        }

        validTo.setValue(division.getValidTo());

        timeInDaysToNotifyWorker.setValue("" + division.getTimeInHoursToNotifyWorker());

        endingType.setValue(d.getDivisionFinishMode());

        // Refills the "same as" submenu with the divisions of the passed division's group; each
        // item sets the assignation to the same-as prefix followed by that division's id.
        sameAs.removeChildren();

        try {
            for (Division div : d.getDivGroup().getDivisions()) {
                sameAs.addItem(div.getName(), (MenuBar.Command & Serializable) i ->
                        assignation.setValue("$same_" + div.getId()));
            }
        } catch (Exception e) {
        }

        allowSelectCustomResources.setValue(division.getAllowSelectCustomResources());

        resourcesDisabled.setValue(division.getResourcesDisabled());

        showReportButton.setValue(division.getShowReportButton());

        tagsTemplateField.setValue(division.getTagsTemplate());

        // Cleared after the field setters above, so loading a division does not count as a change.
        changed = false;

        parentGroup.setDivGroup(division.getDivGroup());

        // The tags text is kept from the previous division when the loaded one has no tags.
        if (division.getTags() != null) {
            selectedTags.setValue(division.getTags());
        }
    }

    /**
     * Reports unsaved edits to the fields that have change listeners.
     */
    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Optional; without a tree, a group change on save updates only the groups.
     */
    public void setTree(GroupedPointPickUpTree tree) {
        this.tree = tree;
    }

    public void setMetedataSetupGenerator(DivisionComponentGenerator metedataSetupGenerator) {
        this.metedataSetupGenerator = metedataSetupGenerator;
    }

    public void setResourceSetupGenerator(DivisionComponentGenerator resourceSetupGenerator) {
        this.resourceSetupGenerator = resourceSetupGenerator;
    }

    /**
     * Factory for the content of a setup window, called each time its button is clicked with the
     * division being edited.
     */
    public interface DivisionComponentGenerator{
        Component createComponent(Division division);
    }
}
