package ru.selreria.odgassist.v3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.awaitOpenTask;
import static ru.selreria.odgassist.v3.ProcessTestSupport.closeUi;
import static ru.selreria.odgassist.v3.ProcessTestSupport.find;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newDivision;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newMasterUser;
import static ru.selreria.odgassist.v3.ProcessTestSupport.newTemplate;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openInMyTasks;
import static ru.selreria.odgassist.v3.ProcessTestSupport.openUi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.DateField;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.view.division_tasks_components.OrdinaryDivisionTaskComponent;

/**
 * PROC: entering parameter values in a task opened from My tasks.
 */
public class TaskParameterValuesTest extends ApplicationTestBase {

    @Autowired
    private ProcessManagementService processManagementService;

    @After
    public void tearDown() {
        closeUi();
    }

    /** A point of the type added to the block, as the template editor adds it. */
    private static void addPoint(Division block, String name, PointType type) {
        Division division = DefaultService.getDivisionManagementService().getDivisionById(block.getId());
        Point point = new Point(division.getPoints().size(), 0, name);
        point.setDivision(division);
        point.setPointType(type);
        point.setOrderInDivision(division.getPoints().size() * 2);
        DefaultService.getPointManagementService().savePoint(point);
        division.getPoints().add(point);
        DefaultService.getDivisionManagementService().updateDivision(division);
    }

    /** J-PROC-3: Завершить with empty required parameters names them; flag, number, text and date entered are stored. */
    @Test
    public void valuesEnteredInATaskAreStored() throws Exception {
        String name = "values-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name + "-block", 1);
        addPoint(block, "flag", PointType.FLAG);
        addPoint(block, "number", PointType.FLOAT);
        addPoint(block, "text", PointType.TEXT);
        addPoint(block, "date", PointType.DATE);
        processManagementService.startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), block);

        UI ui = openUi(name);
        OrdinaryDivisionTaskComponent taskView = openInMyTasks(ui, task);
        taskView.clickOnCompleteButton();
        List<Notification> shown = (List<Notification>) ReflectionTestUtils.getField(ui.getPage(), "notifications");
        Notification missing = shown.get(shown.size() - 1);
        assertEquals("Ошибка заполнения полей", missing.getCaption());
        assertTrue(missing.getDescription(), missing.getDescription().contains("text"));
        assertFalse(processManagementService.getDivisionTask(task.getId()).isComplete());

        Map<String, Component> editors = new java.util.HashMap<>();
        find(taskView, PointResultEditor.class).forEach(editor -> editors.put(editor.getPoint().getName(), editor));
        find(editors.get("flag"), CheckBox.class).get(0).setValue(true);
        find(editors.get("number"), TextField.class).get(0).setValue("7.5");
        find(editors.get("text"), TextArea.class).get(0).setValue("some text");
        Date date = new Date(1700000000000L);
        find(editors.get("date"), DateField.class).get(0).setValue(date);
        taskView.clickOnCompleteButton();
        for (Window window : new ArrayList<>(ui.getWindows())) {
            find(window, Button.class).stream().filter(b -> I18nSupport.i18n_str("да").equals(b.getCaption())).findFirst()
                    .ifPresent(Button::click);
        }

        Map<String, DesktopSweepPointV2> stored = processManagementService.getDivisionTask(task.getId()).getTaskResults().stream()
                .collect(Collectors.toMap(v -> v.getParentPoint().getName(), v -> v, (a, b) -> b));
        assertEquals(Boolean.TRUE, stored.get("flag").getFlagValue());
        assertEquals(7.5, stored.get("number").getDoubleValue(), 1e-9);
        assertEquals("some text", stored.get("text").getSelectedFreeParameter());
        assertEquals(date, stored.get("date").getDateValue());
        assertTrue(processManagementService.getDivisionTask(task.getId()).isComplete());
    }

    /** J-PROC-4: a saved value changed with a reason keeps the reason, and "История изменений" shows the old value. */
    @Test
    public void correctingASavedValueKeepsTheReasonAndTheOldValue() throws Exception {
        String name = "correct-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name + "-block", 1);
        addPoint(block, "text", PointType.TEXT);
        processManagementService.startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), block);

        UI ui = openUi(name);
        PointResultEditor editor = find(openInMyTasks(ui, task), PointResultEditor.class).get(0);
        find(editor, TextArea.class).get(0).setValue("first");
        editor.save();

        editor.edit();
        Window confirm = ui.getWindows().iterator().next();
        find(confirm, TextField.class).get(0).setValue("typo");
        find(confirm, Button.class).stream().filter(b -> "Да".equals(b.getCaption())).findFirst().get().click();
        find(editor, TextArea.class).get(0).setValue("second");
        editor.save();

        DesktopSweepPointV2 stored = DefaultService.getResultManagementService().getByResultById(editor.getValue().getId());
        assertEquals("second", stored.getSelectedFreeParameter());
        assertEquals("typo", stored.getEditReason());
        assertEquals(name, stored.getMaker().getName());
        editor.showCorrections();
        Window history = ui.getWindows().stream().filter(w -> "История изменений".equals(w.getCaption())).findFirst().get();
        List<PointResultEditor> old = find(history, PointResultEditor.class);
        assertEquals(1, old.size());
        assertEquals("first", old.get(0).getValue().getSelectedFreeParameter());
    }
}
