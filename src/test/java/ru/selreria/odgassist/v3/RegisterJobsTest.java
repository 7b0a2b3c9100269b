/*
 * Integration tests for registers and the admin screens around them. Each test stores its data
 * through DefaultService, opens views in a PlainTestUI logged in as ADMIN, and drives buttons,
 * fields and grids that PlainTestUI.find and findAll look up by type and caption string. It then
 * checks what the tables show or what was stored. Names built with unique carry a random UUID, so
 * a filter by exact name or batch number matches only rows made by the current test. Table rows
 * are selected through changeVariables with a key from the table's item id mapper, and two tests
 * import xlsx files written with Apache POI through AutoRegisterGenerator.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.server.KeyMapper;
import com.vaadin.spring.internal.UIID;
import com.vaadin.util.CurrentInstance;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.io.FileOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import ru.od.deviation_control.services.odg_components.AutomateRegisterEditor;
import ru.od.deviation_control.services.odg_components.AutomateRegisterView;
import ru.od.deviation_control.services.odg_components.ExportImportWindow;
import ru.od.deviation_control.services.odg_components.RegisterEditor;
import ru.od.deviation_control.services.odg_components.RegistersViewForAdmin;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.report_vj.AnchorToJasperReportParameter;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.register.AutomateRegister;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterElement;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.RegisterColumnsService;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.v3.components.DivisionForSampleTableView;
import ru.selreria.wordreportgenerator.domain.AnchorType;
import ru.selreria.odgassist.v3.components.ProcessInstanceReportButton;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.view.administrator.TableViewSettings;
import ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation.VJEditorView;
import ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation.VJReportVersionEditor;
import ru.selreria.odgassist.v3.view.administrator.vj_editor.implementation.VjReportTemplateEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/**
 * Registers (J-REG-*): opened as MainView opens them, in a UI of the test thread.
 */
public class RegisterJobsTest extends ApplicationTestBase {

    /**
     * Used to build views through MainView's static factories and to fetch beans such as
     * RegisterColumnsService and TableViewSettings.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Appends a space and a random UUID, so unique("lot") yields "lot " plus a 36-character UUID.
     * Queries and filters that compare names exactly then match only what this test created.
     */
    private static String unique(String name) {
        return name + " " + UUID.randomUUID();
    }

    /**
     * Saves a new process instance on behalf of the ADMIN master user. The template may be null,
     * as the SQL register test passes it. Callers read getId() of the returned object after the
     * save.
     */
    private ProcessInstance newProcessInstance(ProcessTemplate template, String batchNumber) {
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ProcessInstance instance = new ProcessInstance();
        instance.setTemplate(template);
        instance.setBatchNumber(batchNumber);
        DefaultService.getProcessManagementService().saveProcessInstance(instance, admin);
        return instance;
    }

    /** An SQL register shows the rows of its query; "Показать процесс" opens the process of the selected row. */
    @SuppressWarnings("unchecked")
    @Test
    public void sqlRegisterShowsItsRowsAndOpensTheProcessOfARow() {
        // The unique batch makes the register's where clause match only the instance created on
        // the next line.
        String batch = unique("lot");
        ProcessInstance instance = newProcessInstance(null, batch);
        Register register = new Register();
        register.setRegisterName(unique("Lots"));
        // The batch is written into the SQL as a literal, while :from and :to stay named
        // parameters on the start date. The single-row check below holds only if the range the
        // view binds covers the new instance's start date.
        register.setSqlString("select id, batchnumber as \"Серия\" from processinstance where batchnumber = '" + batch
                + "' and startdate between :from and :to");
        // The table's item ids are compared with instance.getId() below, so rows are keyed by the
        // value of this column.
        register.setKeyColumnName("id");
        DefaultService.getRegisterService().save(register);

        // Collects every instance handed to the show-instance callback, so the test can tell which
        // process the button opened and how many times.
        List<ProcessInstance> shown = new ArrayList<>();
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            // Builds the view exactly as MainView builds it for an SQL register.
            DivisionForSampleTableView view = MainView.generateViewForSqlRegister(register, applicationContext);
            // The callback gets the process of the selected row and must return a Window. Here it
            // only records the process and returns an empty window.
            view.addShowInstanceButton(processInstance -> {
                shown.add(processInstance);
                return new Window();
            });
            ui.show(view);
            Table table = PlainTestUI.find(view, Table.class, null);
            // Visible columns follow the select list and its alias: "id" first, then "Серия".
            assertEquals(Arrays.asList("id", "Серия"), Arrays.asList(table.getVisibleColumns()));
            assertEquals(Arrays.asList(instance.getId()), new ArrayList<>(table.getItemIds()));
            assertEquals(batch, table.getItem(instance.getId()).getItemProperty("Серия").getValue());

            // selected as the browser selects a row; a table that is not selectable drops it
            KeyMapper<Object> keys = (KeyMapper<Object>) ReflectionTestUtils.getField(table, "itemIdMapper");
            // The item id mapper is read by reflection from the field itemIdMapper. keys.key gives
            // the client-side key for the instance id, and sending it under "selected" goes
            // through the server path a browser selection takes.
            table.changeVariables(table, Collections.singletonMap("selected", new String[]{keys.key(instance.getId())}));
            // After the selection, the button must call the callback exactly once, with the
            // selected row's process.
            PlainTestUI.find(view, Button.class, "Показать процесс").click();
            assertEquals(1, shown.size());
            assertEquals(instance.getId(), shown.get(0).getId());
        }
    }

    /** An automated register shows one row per process of its template: the last value (or its maker) of each element's point, or the batch number. */
    @Test
    public void automatedRegisterShowsTheLastValuesOfItsPoints() {
        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("Template"));
        // The template is saved first so that the instance and the register can refer to it.
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        Point point = new Point();
        point.setName(unique("pH"));
        point = DefaultService.getPointManagementService().savePoint(point);
        String batch = unique("lot");
        ProcessInstance instance = newProcessInstance(template, batch);
        // Two results for the same point of the same instance. The view must show "7.1", the value
        // saved second, and not the one dated earlier.
        DesktopSweepPointV2 first = new DesktopSweepPointV2();
        first.setParentPoint(point);
        first.setProcess(instance);
        first.setStringValueRepresentation("6.8");
        // Dated 60 000 ms, one minute, before now, so the two results differ in fix time.
        first.setFixDate(new Date(System.currentTimeMillis() - 60_000));
        DefaultService.getResultManagementService().saveResult(first);
        DesktopSweepPointV2 last = new DesktopSweepPointV2();
        last.setParentPoint(point);
        last.setProcess(instance);
        last.setStringValueRepresentation("7.1");
        // The maker is the field user linked to the ADMIN master user. The "Кто" column is
        // expected to show a value equal to ADMIN.
        last.setMaker(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN).getAccessedUser());
        DefaultService.getResultManagementService().saveResult(last);

        AutomateRegister register = new AutomateRegister();
        register.setCaption(unique("Batches"));
        register.setLoadProcessTemplate(template);
        // Each triple is caption, point and anchor type. "pH" has a point and no anchor, so it
        // shows the point's last value. "Серия" has no point and BATCH_NUMBER, so it shows the
        // batch number. "Кто" has the point and MAKER, so it shows who made the last value.
        for (Object[] column : new Object[][]{{"pH", point, null}, {"Серия", null, AnchorType.BATCH_NUMBER}, {"Кто", point, AnchorType.MAKER}}) {
            RegisterElement element = new RegisterElement();
            element.setCaption((String) column[0]);
            element.setPoint((Point) column[1]);
            element.setAnchorType((AnchorType) column[2]);
            DefaultService.getRegisterService().save(element);
            register.getElements().add(element);
        }
        // The register is saved after each of its elements has been saved on its own.
        DefaultService.getRegisterService().save(register);

        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            // ui.show returns the component it was given, which lets the view be used directly.
            DivisionForSampleTableView view = ui.show(MainView.generateViewForAutomateRegister(register, applicationContext));
            Table table = PlainTestUI.find(view, Table.class, null);
            assertEquals(Arrays.asList("pH", "Серия", "Кто"), Arrays.asList(table.getVisibleColumns()));
            // There is one row per process of the template. The template is new and has a single
            // instance, so the only row id is that instance's id.
            assertEquals(Arrays.asList(instance.getId()), new ArrayList<>(table.getItemIds()));
            assertEquals("7.1", table.getItem(instance.getId()).getItemProperty("pH").getValue());
            assertEquals(batch, table.getItem(instance.getId()).getItemProperty("Серия").getValue());
            assertEquals(ADMIN, table.getItem(instance.getId()).getItemProperty("Кто").getValue());
        }
    }

    /** A register set up in the admin view (two columns, the second moved up) opens with its columns; its JSON gives another register the same. */
    @Test
    public void registerConfiguredByTheAdminOpensWithItsColumnsAndCopiesThroughJson() {
        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("Template"));
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        String batch = unique("lot");
        ProcessInstance instance = newProcessInstance(template, batch);
        RegisterService registerService = DefaultService.getRegisterService();
        RegisterColumnsService registerColumnsService = applicationContext.getBean(RegisterColumnsService.class);
        String name = unique("Lots");

        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            // The editor is built here and handed to the admin view, so the test can search the
            // editor itself for its fields and buttons.
            RegisterEditor editor = new RegisterEditor(registerService, registerColumnsService);
            RegistersViewForAdmin adminView = ui.show(new RegistersViewForAdmin(registerService, registerColumnsService, editor));
            // "Добавить" starts a new register in the editor.
            PlainTestUI.find(adminView, Button.class, "Добавить").click();
            PlainTestUI.find(editor, TextField.class, "Имя").setValue(name);
            PlainTestUI.find(editor, TextField.class, "Запрос (sql String)").setValue("select id from processinstance where batchnumber = '" + batch + "'");
            // Two fields share the caption "Ключевое слово". Index 0 is the register's key column
            // and index 1 is the column key field that addColumn fills.
            List<TextField> keyFields = PlainTestUI.findAll(editor, TextField.class, "Ключевое слово");
            keyFields.get(0).setValue("id");
            // Each column query returns an id and a value column. The key "id" matches the
            // column's rows to the register's rows, and the second column gets the template name
            // through a join.
            addColumn(editor, keyFields.get(1), "Серия", "select id, batchnumber from processinstance", "batchnumber");
            addColumn(editor, keyFields.get(1), "Шаблон", "select p.id, t.name from processinstance p join processtemplate t on t.id = p.template_id", "name");
            Grid columnGrid = PlainTestUI.find(editor, Grid.class, "Колонки");
            // Selects the row at index 1, the "Шаблон" column. One "Поднять" then moves it above
            // "Серия", giving the order "Шаблон", "Серия" that assertRegisterShows expects.
            PlainTestUI.clickItem(columnGrid, columnGrid.getContainerDataSource().getIdByIndex(1), false);
            PlainTestUI.find(editor, Button.class, "Поднять").click();
            PlainTestUI.find(editor, Button.class, "Сохранить").click();

            // The register is found again by its unique name. get() throws NoSuchElementException,
            // failing the test, if "Сохранить" stored nothing.
            Register saved = registerService.findAll().stream().filter(register -> name.equals(register.getRegisterName())).findFirst().get();
            assertRegisterShows(ui, saved, instance, template.getName(), batch);

            // The copy is saved empty first, so it has an id for the import window and for
            // findById below.
            Register copy = new Register();
            copy.setRegisterName(unique("Copy"));
            registerService.save(copy);
            // The export window for the saved register is never shown. Its "JSON" text area is
            // read directly.
            String json = PlainTestUI.find(new ExportImportWindow(saved, registerService, registerColumnsService), TextArea.class, "JSON").getValue();
            ExportImportWindow importWindow = new ExportImportWindow(copy, registerService, registerColumnsService);
            // The import window is added to the UI, as a user would open it, before the JSON is
            // typed in.
            ui.getUi().addWindow(importWindow);
            PlainTestUI.find(importWindow, TextArea.class, "JSON").setValue(json);
            // "Из json" applies the JSON to the copy. Both registers are then reloaded and
            // checked, so the import must give the copy the same columns and must leave the source
            // unchanged.
            PlainTestUI.find(importWindow, Button.class, "Из json").click();
            assertRegisterShows(ui, registerService.findById(copy.getId()), instance, template.getName(), batch);
            assertRegisterShows(ui, registerService.findById(saved.getId()), instance, template.getName(), batch);
        }
    }

    /**
     * Fills the column fields and clicks "Колонку". The caller passes keyField because its caption
     * is shared with the register's key field.
     */
    private static void addColumn(RegisterEditor editor, TextField keyField, String columnName, String sql, String valueColumnName) {
        PlainTestUI.find(editor, TextField.class, "Имя колонки").setValue(columnName);
        PlainTestUI.find(editor, TextField.class, "Запрос (sql String) для колонки").setValue(sql);
        keyField.setValue("id");
        PlainTestUI.find(editor, TextField.class, "Поле значения колонки").setValue(valueColumnName);
        PlainTestUI.find(editor, Button.class, "Колонку").click();
    }

    /**
     * The expected visible columns are only the two configured ones, in their moved order. The
     * register's own query selects id, yet id is not among them.
     */
    private void assertRegisterShows(PlainTestUI ui, Register register, ProcessInstance instance, String templateName, String batch) {
        DivisionForSampleTableView view = ui.show(MainView.generateViewForSqlRegister(register, applicationContext));
        Table table = PlainTestUI.find(view, Table.class, null);
        assertEquals(Arrays.asList("Шаблон", "Серия"), Arrays.asList(table.getVisibleColumns()));
        assertEquals(Arrays.asList(instance.getId()), new ArrayList<>(table.getItemIds()));
        assertEquals(templateName, table.getItem(instance.getId()).getItemProperty("Шаблон").getValue());
        assertEquals(batch, table.getItem(instance.getId()).getItemProperty("Серия").getValue());
    }

    /** The column order set with "Поднять" in the automated register editor is the order it opens with again. */
    @Test
    public void automatedRegisterKeepsTheColumnOrderSetByTheAdmin() {
        String name = unique("Columns");
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            AutomateRegisterView view = ui.show(new AutomateRegisterView(DefaultService.getRegisterService()));
            PlainTestUI.find(view, Button.class, "Добавить").click();
            AutomateRegisterEditor editor = PlainTestUI.find(view, AutomateRegisterEditor.class, null);
            PlainTestUI.find(editor, TextField.class, "Имя таблицы").setValue(name);
            // Adds columns A, B and C in that order, each with "Колонку".
            for (String column : Arrays.asList("A", "B", "C")) {
                PlainTestUI.find(editor, TextField.class, "Имя колонки").setValue(column);
                PlainTestUI.find(editor, Button.class, "Колонку").click();
            }
            Grid columns = PlainTestUI.find(editor, Grid.class, "Элементы");
            // Selects index 2 ("C"). The first "Поднять" gives A, C, B and the second gives C, A,
            // B.
            PlainTestUI.clickItem(columns, columns.getContainerDataSource().getIdByIndex(2), false);
            PlainTestUI.find(editor, Button.class, "Поднять").click();
            PlainTestUI.find(editor, Button.class, "Поднять").click();
            PlainTestUI.find(editor, Button.class, "Сохранить").click();
        }
        // Read after the UI is closed. The register is then reloaded by id, so the asserted order
        // is the one kept in storage.
        AutomateRegister saved = DefaultService.getRegisterService().findAllAutomateRegisters().stream()
                .filter(register -> name.equals(register.getCaption())).findFirst().get();
        assertEquals(Arrays.asList("C", "A", "B"), DefaultService.getRegisterService().findByIdAutomateRegister(saved.getId())
                .getElements().stream().map(RegisterElement::getCaption).collect(Collectors.toList()));
    }

    /** An xlsx whose headers name points of the block is imported as tasks of the block, which keeps its points. */
    @Test
    public void xlsxWithHeadersOfTheBlocksPointsIsImportedIntoTheBlock() throws Exception {
        // The division name is unique, while the point names "Lot" and "Note" must equal the xlsx
        // headers exactly.
        Division block = new Division();
        block.setName(unique("Journal"));
        DefaultService.getDivisionManagementService().addDivision(block);
        for (String name : Arrays.asList("Lot", "Note")) {
            Point point = new Point();
            point.setName(name);
            // TEXT points, so the cell strings are stored as text values.
            point.setPointType(PointType.TEXT);
            block.addPoint(DefaultService.getPointManagementService().savePoint(point));
        }
        // updateDivision stores the points added to the block.
        DefaultService.getDivisionManagementService().updateDivision(block);
        File file = File.createTempFile("register", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // Row 0 holds the headers naming the points, and rows 1 and 2 hold the data. The inner
            // loop writes exactly two cells, matching the width of each row.
            String[][] rows = {{"Lot", "Note"}, {"L-1", "fine"}, {"L-2", "dusty"}};
            // createSheet makes sheet 0, which getSheetAt(0) then fills.
            workbook.createSheet();
            for (int r = 0; r < rows.length; r++) {
                XSSFRow row = workbook.getSheetAt(0).createRow(r);
                for (int c = 0; c < 2; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // Written inside try-with-resources, so the workbook and the stream are closed before
            // the generator reads the file.
            workbook.write(out);
        }

        // The generator gets the division as reloaded from storage and the file path. proceed runs
        // the import.
        AutoRegisterGenerator generator = new AutoRegisterGenerator();
        generator.setDivision(DefaultService.getDivisionManagementService().getDivisionById(block.getId()));
        generator.setPath(file.getPath());
        generator.proceed();

        Division stored = DefaultService.getDivisionManagementService().getDivisionById(block.getId());
        // The block still has exactly the points Lot and Note, so headers that match existing
        // points add no new ones.
        assertEquals(Arrays.asList("Lot", "Note"), stored.getPoints().stream().map(Point::getName).sorted().collect(Collectors.toList()));
        Point lot = stored.getPoints().stream().filter(point -> "Lot".equals(point.getName())).findFirst().get();
        // Sorted because the order of results is not asserted, only the set L-1 and L-2.
        assertEquals(Arrays.asList("L-1", "L-2"), DefaultService.getResultManagementService().getResults(lot).stream()
                .map(DesktopSweepPointV2::getStringValueRepresentation).sorted().collect(Collectors.toList()));
    }

    /** A number in a text column of the xlsx is imported as its text. */
    @Test
    public void numberInATextColumnOfTheXlsxIsImportedAsItsText() throws Exception {
        Division block = new Division();
        block.setName(unique("Journal"));
        DefaultService.getDivisionManagementService().addDivision(block);
        Point point = new Point();
        point.setName("Lot");
        point.setPointType(PointType.TEXT);
        block.addPoint(DefaultService.getPointManagementService().savePoint(point));
        DefaultService.getDivisionManagementService().updateDivision(block);
        File file = File.createTempFile("register", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            workbook.createSheet().createRow(0).createCell(0).setCellValue("Lot");
            // A numeric cell under a TEXT point. The expected text is "123", and the
            // single-element list also shows that exactly one value was imported.
            workbook.getSheetAt(0).createRow(1).createCell(0).setCellValue(123);
            workbook.write(out);
        }

        AutoRegisterGenerator generator = new AutoRegisterGenerator();
        generator.setDivision(DefaultService.getDivisionManagementService().getDivisionById(block.getId()));
        generator.setPath(file.getPath());
        generator.proceed();

        Point lot = DefaultService.getDivisionManagementService().getDivisionById(block.getId()).getPoints().stream()
                .filter(p -> "Lot".equals(p.getName())).findFirst().get();
        assertEquals(Collections.singletonList("123"), DefaultService.getResultManagementService().getResults(lot).stream()
                .map(DesktopSweepPointV2::getStringValueRepresentation).collect(Collectors.toList()));
    }

    /** "Дублировать" on a row of a block's results table adds a row with the same values. */
    @SuppressWarnings("unchecked")
    @Test
    public void duplicatedRowOfATableKeepsItsValues() {
        Division block = ProcessTestSupport.newDivision(unique("Sampler"), 1);
        Point point = new Point();
        point.setName("pH");
        // A FLOAT point, whose value is given as the string "6.8".
        point.setPointType(PointType.FLOAT);
        // The point is linked both ways, through setDivision and the block's point list, and then
        // the block is updated.
        point.setDivision(block);
        point = DefaultService.getPointManagementService().savePoint(point);
        block.getPoints().add(point);
        DefaultService.getDivisionManagementService().updateDivision(block);
        DesktopSweepPointV2 result = new DesktopSweepPointV2();
        result.setParentPoint(point);
        result.setStringValueRepresentation("6.8");
        DefaultService.getResultManagementService().saveResult(result);
        // The task ties the result to the block. The table's item ids are task ids, as the
        // selection below uses task.getId().
        DivisionTask task = new DivisionTask();
        task.setDivision(block);
        task.getTaskResults().add(result);
        DefaultService.getProcessManagementService().saveDivisionTask(task);

        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            DivisionForSampleTableView view = new DivisionForSampleTableView(block, DefaultService.getResultManagementService());
            // The duplicate button is enabled before the view is shown.
            view.enableDublicateButton();
            ui.show(view);
            Table table = PlainTestUI.find(view, Table.class, null);
            KeyMapper<Object> keys = (KeyMapper<Object>) ReflectionTestUtils.getField(table, "itemIdMapper");
            table.changeVariables(table, Collections.singletonMap("selected", new String[]{keys.key(task.getId())}));
            PlainTestUI.find(view, Button.class, "Дублировать").click();
            // The confirmation is looked up in the first window the UI holds, and "Да" confirms
            // it.
            PlainTestUI.find(ui.getUi().getWindows().iterator().next(), Button.class, "Да").click();
            // Two rows after duplicating, and both show the original "6.8".
            assertEquals(2, table.size());
            for (Object row : table.getItemIds()) {
                assertEquals("6.8", table.getItem(row).getItemProperty("pH").getValue());
            }
        }
    }

    /** The table menu settings view, opened as MainView opens it, is one of its own in each UI (users log in again). */
    @Test
    public void tableMenuSettingsViewIsOwnedByEachUi() throws Exception {
        List<TableViewSettings> views = new ArrayList<>();
        // Opens two UIs in turn and fetches the view bean while CurrentInstance holds UIID 1 and
        // then 2. That id is the key under which a UI-scoped bean is kept.
        for (int i = 1; i <= 2; i++) {
            com.vaadin.ui.UI ui = ProcessTestSupport.openUi(ADMIN);
            CurrentInstance.set(UIID.class, new UIID(i));
            views.add(applicationContext.getBean(TableViewSettings.class));
            // Each view is placed in the UI that was current when it was fetched.
            ui.setContent(views.get(i - 1));
        }
        ProcessTestSupport.closeUi();
        // Distinct UI ids must yield distinct view instances.
        assertNotSame(views.get(0), views.get(1));
    }

    /** A report template made for a group gets a version whose parameters are stored once each. */
    @Test
    public void reportTemplateVersionIsSavedWithItsParameters() {
        DivGroup group = new DivGroup(unique("reports"), "", null);
        DefaultService.getDivisionGroupManagementService().save(group);
        String name = unique("Report");
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            VJEditorView view = ui.show(new VJEditorView());
            // The only button inside the GroupedPointSelectorLine opens a pick-up window. Its tree
            // is taken from the first window of the UI, and the new group is clicked in it.
            PlainTestUI.find(PlainTestUI.find(view, GroupedPointSelectorLine.class, null), Button.class, null).click();
            GroupedPointPickUpTree tree = PlainTestUI.find(ui.getUi().getWindows().iterator().next(), GroupedPointPickUpTree.class, null);
            PlainTestUI.clickItem(tree, tree.getItemIds().stream().filter(group::equals).findFirst().get(), false);
            PlainTestUI.find(view, Button.class, "Добавить шаблон отчёта").click();
            // The template editor is taken from the most recently added window.
            VjReportTemplateEditor templateEditor = PlainTestUI.find(lastWindow(ui), VjReportTemplateEditor.class, null);
            TextField nameField = PlainTestUI.find(templateEditor, TextField.class, "Название");
            // The name field shows an empty string for null.
            assertEquals("", nameField.getNullRepresentation());
            nameField.setValue(name);
            PlainTestUI.find(templateEditor, Button.class, "Сохранить").click();
            // The first grid in the view lists the templates. Index 0 is the only template of this
            // new group.
            Grid templates = PlainTestUI.findAll(view, Grid.class, null).get(0);
            PlainTestUI.clickItem(templates, templates.getContainerDataSource().getIdByIndex(0), false);
            PlainTestUI.find(view, Button.class, "Добавить версию").click();
            VJReportVersionEditor versionEditor = PlainTestUI.find(lastWindow(ui), VJReportVersionEditor.class, null);
            PlainTestUI.find(versionEditor, TextField.class, "Версия").setValue("1");
            // The text area gets JRXML content declaring two parameters, lot and operator, from
            // which the version's parameters are expected to be built.
            PlainTestUI.find(versionEditor, TextArea.class, "Путь к отчёту").setValue("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
                    + " name=\"r\"><parameter name=\"lot\" class=\"java.lang.String\"/><parameter name=\"operator\" class=\"java.lang.String\"/></jasperReport>");
            PlainTestUI.find(versionEditor, Button.class, "Сохранить").click();
        }
        // Exactly one version, and parameter names equal to exactly ["lot", "operator"] after
        // sorting, so each parameter is stored once.
        JasperReportContainer stored = DefaultService.getJasperReportManagementService().getReportContainers(group).get(0);
        assertEquals(name, stored.getName());
        assertEquals(1, stored.getReportVersions().size());
        assertEquals(Arrays.asList("lot", "operator"), stored.getReportVersions().get(0).getAnchorToJasperReportParameters().stream()
                .map(AnchorToJasperReportParameter::getParameterName).sorted().collect(Collectors.toList()));
    }

    /**
     * Copies getWindows into a list and returns its last element in the collection's iteration
     * order. With no window open, get(-1) throws IndexOutOfBoundsException.
     */
    private static Window lastWindow(PlainTestUI ui) {
        List<Window> windows = new ArrayList<>(ui.getUi().getWindows());
        return windows.get(windows.size() - 1);
    }

    /** "Отчет" of a process whose template has no tags offers the base reports. */
    @Test
    public void reportChoiceOfAProcessOfATemplateWithoutTags() {
        // A fresh template with no tags set.
        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("Template"));
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        ProcessInstance instance = newProcessInstance(template, unique("lot"));
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            // showReportsWindow opens a window that lastWindow then finds. Its grid is expected to
            // list exactly two reports.
            new ProcessInstanceReportButton(instance, DefaultService.getMasterUserManagementService().getMasterUser(ADMIN)).showReportsWindow();
            Grid reports = PlainTestUI.find(lastWindow(ui), Grid.class, null);
            assertEquals(2, reports.getContainerDataSource().size());
        }
    }
}
