/*
 * Covers entering values in a task opened from My tasks. Each test builds a user, a one-block
 * division with typed points and a started process, waits for the open task, and works the task
 * component in a UI opened for that user. Results are read back through the services. The info
 * popups and the correction history window are read from their components. tearDown closes the UI
 * after each test.
 */
package ru.selreria.odgassist.v3.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.ProcessTestSupport.addPoint;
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
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.PopupView;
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

    /** Завершить with empty required parameters names them; flag, number, text and date entered are stored. */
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
        // Pressing complete with nothing entered must be refused: the last notification names the
        // empty text parameter, and the stored task stays incomplete.
        taskView.clickOnCompleteButton();
        List<Notification> shown = (List<Notification>) ReflectionTestUtils.getField(ui.getPage(), "notifications");
        Notification missing = shown.get(shown.size() - 1);
        assertEquals("Ошибка заполнения полей", missing.getCaption());
        assertTrue(missing.getDescription(), missing.getDescription().contains("text"));
        assertFalse(processManagementService.getDivisionTask(task.getId()).isComplete());

        Map<String, Component> editors = new java.util.HashMap<>();
        // Editors are keyed by point name, so each field type is looked up inside its own editor;
        // a later editor with the same name would replace an earlier one.
        find(taskView, PointResultEditor.class).forEach(editor -> editors.put(editor.getPoint().getName(), editor));
        find(editors.get("flag"), CheckBox.class).get(0).setValue(true);
        find(editors.get("number"), TextField.class).get(0).setValue("7.5");
        find(editors.get("text"), TextArea.class).get(0).setValue("some text");
        // A fixed instant, so the stored date can be compared exactly with equals.
        Date date = new Date(1700000000000L);
        find(editors.get("date"), DateField.class).get(0).setValue(date);
        taskView.clickOnCompleteButton();
        // Completing may open confirmation dialogs. The window list is copied first because a
        // click can close a window while the loop runs, and in each window the first button with
        // the localized да caption is clicked.
        for (Window window : new ArrayList<>(ui.getWindows())) {
            find(window, Button.class).stream().filter(b -> I18nSupport.i18n_str("да").equals(b.getCaption())).findFirst()
                    .ifPresent(Button::click);
        }

        // Stored results are keyed by point name; on a duplicate name the merge function keeps the
        // later entry instead of throwing.
        Map<String, DesktopSweepPointV2> stored = processManagementService.getDivisionTask(task.getId()).getTaskResults().stream()
                .collect(Collectors.toMap(v -> v.getParentPoint().getName(), v -> v, (a, b) -> b));
        assertEquals(Boolean.TRUE, stored.get("flag").getFlagValue());
        assertEquals(7.5, stored.get("number").getDoubleValue(), 1e-9);
        assertEquals("some text", stored.get("text").getSelectedFreeParameter());
        assertEquals(date, stored.get("date").getDateValue());
        assertTrue(processManagementService.getDivisionTask(task.getId()).isComplete());
    }

    /** A value changed twice keeps each reason; the info popup and "История изменений" show user, date, reason and the old values. */
    @Test
    public void correctingASavedValueKeepsTheReasonAndTheOldValue() throws Exception {
        String name = "correct-" + System.nanoTime();
        MasterUser user = newMasterUser(name);
        Division block = newDivision(name + "-block", 1);
        addPoint(block, "text", PointType.TEXT);
        processManagementService.startNewProcess(newTemplate(name, user.getAccessedUser(), block), name, user);
        DivisionTask task = awaitOpenTask(user.getAccessedUser(), block);

        UI ui = openUi(name);
        // The block has a single point, so the first editor is the text one.
        PointResultEditor editor = find(openInMyTasks(ui, task), PointResultEditor.class).get(0);
        find(editor, TextArea.class).get(0).setValue("first");
        editor.save();
        // Two corrections, with the reasons typo and again, turn first into second and then into
        // third. That leaves two earlier values for the history.
        correct(ui, editor, "typo", "second");
        correct(ui, editor, "again", "third");

        DesktopSweepPointV2 stored = DefaultService.getResultManagementService().getByResultById(editor.getValue().getId());
        assertEquals("third", stored.getSelectedFreeParameter());
        assertEquals("again", stored.getEditReason());
        assertEquals(name, stored.getMaker().getName());
        editor = find(openInMyTasks(ui, task), PointResultEditor.class).get(0);
        String info = infoText(editor);
        // The info must name the user, give the latest reason and contain a time such as 14:05.
        // (?s) lets the pattern span the newline-joined labels.
        assertTrue(info, info.contains(name) && info.contains("again") && info.matches("(?s).*\\d\\d:\\d\\d.*"));
        editor.showCorrections();
        Window history = ui.getWindows().stream().filter(w -> "История изменений".equals(w.getCaption())).findFirst().get();
        // Old versions are keyed by their text; toMap throws if two share one, so the expected set
        // of exactly first and second also rules out duplicates.
        Map<String, PointResultEditor> old = find(history, PointResultEditor.class).stream()
                .collect(Collectors.toMap(e -> e.getValue().getSelectedFreeParameter(), e -> e));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("first", "second")), old.keySet());
        // The value second was entered under the reason typo, so its own popup shows that reason.
        assertTrue(infoText(old.get("second")).contains("typo"));
    }

    /**
     * Each correction keeps this order: edit asks for a reason in a dialog, taken as the UI's
     * first window, where the reason is typed and confirmed with Да. Only then is the new value
     * typed and saved.
     */
    private static void correct(UI ui, PointResultEditor editor, String reason, String value) {
        editor.edit();
        Window confirm = ui.getWindows().iterator().next();
        find(confirm, TextField.class).get(0).setValue(reason);
        find(confirm, Button.class).stream().filter(b -> "Да".equals(b.getCaption())).findFirst().get().click();
        find(editor, TextArea.class).get(0).setValue(value);
        editor.save();
    }

    /** The texts of the result's info popup (user, date, reason). */
    private static String infoText(PointResultEditor editor) {
        // Collects the label texts inside every PopupView's popup component of the editor, joined
        // with newlines.
        return find(editor, PopupView.class).stream().flatMap(popup -> find(popup.getContent().getPopupComponent(), Label.class).stream())
                .map(Label::getValue).collect(Collectors.joining("\n"));
    }
}
