package ru.selreria.odgassist.v3;

import com.vaadin.server.KeyMapper;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import ru.od.deviation_control.services.odg_components.ExportImportWindow;
import ru.od.deviation_control.services.odg_components.RegisterEditor;
import ru.od.deviation_control.services.odg_components.RegistersViewForAdmin;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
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

import static org.junit.Assert.assertEquals;

/**
 * Registers (J-REG-*): opened as MainView opens them, in a UI of the test thread.
 */
public class RegisterJobsTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext applicationContext;

    private static String unique(String name) {
        return name + " " + UUID.randomUUID();
    }

    private ProcessInstance newProcessInstance(ProcessTemplate template, String batchNumber) {
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ProcessInstance instance = new ProcessInstance();
        instance.setTemplate(template);
        instance.setBatchNumber(batchNumber);
        DefaultService.getProcessManagementService().saveProcessInstance(instance, admin);
        return instance;
    }

    /** J-REG-1: an SQL register shows the rows of its query; "Показать процесс" opens the process of the selected row. */
    @SuppressWarnings("unchecked")
    @Test
    public void sqlRegisterShowsItsRowsAndOpensTheProcessOfARow() {
        String batch = unique("lot");
        ProcessInstance instance = newProcessInstance(null, batch);
        Register register = new Register();
        register.setRegisterName(unique("Lots"));
        register.setSqlString("select id, batchnumber as \"Серия\" from processinstance where batchnumber = '" + batch
                + "' and startdate between :from and :to");
        register.setKeyColumnName("id");
        DefaultService.getRegisterService().save(register);

        List<ProcessInstance> shown = new ArrayList<>();
        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            DivisionForSampleTableView view = MainView.generateViewForSqlRegister(register, applicationContext);
            view.addShowInstanceButton(processInstance -> {
                shown.add(processInstance);
                return new Window();
            });
            ui.show(view);
            Table table = PlainTestUI.find(view, Table.class, null);
            assertEquals(Arrays.asList("id", "Серия"), Arrays.asList(table.getVisibleColumns()));
            assertEquals(Arrays.asList(instance.getId()), new ArrayList<>(table.getItemIds()));
            assertEquals(batch, table.getItem(instance.getId()).getItemProperty("Серия").getValue());

            // selected as the browser selects a row; a table that is not selectable drops it
            KeyMapper<Object> keys = (KeyMapper<Object>) ReflectionTestUtils.getField(table, "itemIdMapper");
            table.changeVariables(table, Collections.singletonMap("selected", new String[]{keys.key(instance.getId())}));
            PlainTestUI.find(view, Button.class, "Показать процесс").click();
            assertEquals(1, shown.size());
            assertEquals(instance.getId(), shown.get(0).getId());
        }
    }

    /** J-REG-2: an automated register shows one row per process of its template: the last value (or its maker) of each element's point, or the batch number. */
    @Test
    public void automatedRegisterShowsTheLastValuesOfItsPoints() {
        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("Template"));
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        Point point = new Point();
        point.setName(unique("pH"));
        point = DefaultService.getPointManagementService().savePoint(point);
        String batch = unique("lot");
        ProcessInstance instance = newProcessInstance(template, batch);
        DesktopSweepPointV2 first = new DesktopSweepPointV2();
        first.setParentPoint(point);
        first.setProcess(instance);
        first.setStringValueRepresentation("6.8");
        first.setFixDate(new Date(System.currentTimeMillis() - 60_000));
        DefaultService.getResultManagementService().saveResult(first);
        DesktopSweepPointV2 last = new DesktopSweepPointV2();
        last.setParentPoint(point);
        last.setProcess(instance);
        last.setStringValueRepresentation("7.1");
        last.setMaker(DefaultService.getMasterUserManagementService().getMasterUser(ADMIN).getAccessedUser());
        DefaultService.getResultManagementService().saveResult(last);

        AutomateRegister register = new AutomateRegister();
        register.setCaption(unique("Batches"));
        register.setLoadProcessTemplate(template);
        for (Object[] column : new Object[][]{{"pH", point, null}, {"Серия", null, AnchorType.BATCH_NUMBER}, {"Кто", point, AnchorType.MAKER}}) {
            RegisterElement element = new RegisterElement();
            element.setCaption((String) column[0]);
            element.setPoint((Point) column[1]);
            element.setAnchorType((AnchorType) column[2]);
            DefaultService.getRegisterService().save(element);
            register.getElements().add(element);
        }
        DefaultService.getRegisterService().save(register);

        try (PlainTestUI ui = new PlainTestUI(ADMIN)) {
            DivisionForSampleTableView view = ui.show(MainView.generateViewForAutomateRegister(register, applicationContext));
            Table table = PlainTestUI.find(view, Table.class, null);
            assertEquals(Arrays.asList("pH", "Серия", "Кто"), Arrays.asList(table.getVisibleColumns()));
            assertEquals(Arrays.asList(instance.getId()), new ArrayList<>(table.getItemIds()));
            assertEquals("7.1", table.getItem(instance.getId()).getItemProperty("pH").getValue());
            assertEquals(batch, table.getItem(instance.getId()).getItemProperty("Серия").getValue());
            assertEquals(ADMIN, table.getItem(instance.getId()).getItemProperty("Кто").getValue());
        }
    }

    /** J-REG-5: a register set up in the admin view (two columns, the second moved up) opens with its columns; its JSON gives another register the same. */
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
            RegisterEditor editor = new RegisterEditor(registerService, registerColumnsService);
            RegistersViewForAdmin adminView = ui.show(new RegistersViewForAdmin(registerService, registerColumnsService, editor));
            PlainTestUI.find(adminView, Button.class, "Добавить").click();
            PlainTestUI.find(editor, TextField.class, "Имя").setValue(name);
            PlainTestUI.find(editor, TextField.class, "Запрос (sql String)").setValue("select id from processinstance where batchnumber = '" + batch + "'");
            List<TextField> keyFields = PlainTestUI.findAll(editor, TextField.class, "Ключевое слово");
            keyFields.get(0).setValue("id");
            addColumn(editor, keyFields.get(1), "Серия", "select id, batchnumber from processinstance", "batchnumber");
            addColumn(editor, keyFields.get(1), "Шаблон", "select p.id, t.name from processinstance p join processtemplate t on t.id = p.template_id", "name");
            Grid columnGrid = PlainTestUI.find(editor, Grid.class, "Колонки");
            PlainTestUI.clickItem(columnGrid, columnGrid.getContainerDataSource().getIdByIndex(1), false);
            PlainTestUI.find(editor, Button.class, "Поднять").click();
            PlainTestUI.find(editor, Button.class, "Сохранить").click();

            Register saved = registerService.findAll().stream().filter(register -> name.equals(register.getRegisterName())).findFirst().get();
            assertRegisterShows(ui, saved, instance, template.getName(), batch);

            Register copy = new Register();
            copy.setRegisterName(unique("Copy"));
            registerService.save(copy);
            String json = PlainTestUI.find(new ExportImportWindow(saved, registerService, registerColumnsService), TextArea.class, "JSON").getValue();
            ExportImportWindow importWindow = new ExportImportWindow(copy, registerService, registerColumnsService);
            ui.getUi().addWindow(importWindow);
            PlainTestUI.find(importWindow, TextArea.class, "JSON").setValue(json);
            PlainTestUI.find(importWindow, Button.class, "Из json").click();
            assertRegisterShows(ui, registerService.findById(copy.getId()), instance, template.getName(), batch);
            assertRegisterShows(ui, registerService.findById(saved.getId()), instance, template.getName(), batch);
        }
    }

    private static void addColumn(RegisterEditor editor, TextField keyField, String columnName, String sql, String valueColumnName) {
        PlainTestUI.find(editor, TextField.class, "Имя колонки").setValue(columnName);
        PlainTestUI.find(editor, TextField.class, "Запрос (sql String) для колонки").setValue(sql);
        keyField.setValue("id");
        PlainTestUI.find(editor, TextField.class, "Поле значения колонки").setValue(valueColumnName);
        PlainTestUI.find(editor, Button.class, "Колонку").click();
    }

    private void assertRegisterShows(PlainTestUI ui, Register register, ProcessInstance instance, String templateName, String batch) {
        DivisionForSampleTableView view = ui.show(MainView.generateViewForSqlRegister(register, applicationContext));
        Table table = PlainTestUI.find(view, Table.class, null);
        assertEquals(Arrays.asList("Шаблон", "Серия"), Arrays.asList(table.getVisibleColumns()));
        assertEquals(Arrays.asList(instance.getId()), new ArrayList<>(table.getItemIds()));
        assertEquals(templateName, table.getItem(instance.getId()).getItemProperty("Шаблон").getValue());
        assertEquals(batch, table.getItem(instance.getId()).getItemProperty("Серия").getValue());
    }
}
