/*
 * Each test runs as ADMIN in an open UI with a newly named root group holding one block, and
 * builds an EditorGroupedPointPickUpTree around that block. Points are added through the editor's
 * add dialog, and the point editor is opened by a simulated item click on the tree. Values are set
 * by id or by translated caption and saved with the save button, then read back through
 * DefaultService. A PointResultEditor built for a new DivisionTask of the block then shows how the
 * stored point behaves in a task. openUi in @Before locks the session and makes it current, and
 * closeUi in @After releases both.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.I18nSupport;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.FaultTypeEnum;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.SequenceCounter;
import ru.selreria.odgassist.model.SequenceCounterReset;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.HistoryView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.PointEditorImplementation;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.byCaption;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.byId;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.find;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.HierarchyEditorTest.rootGroup;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.HierarchyEditorTest.unique;

/**
 * A parameter with limits (as a task then shows it), its change history and
 * auto-numbering through a sequence counter, through the point editor of the hierarchy.
 */
public class PointEditorTest extends ApplicationTestBase {

    /**
     * The editor is given this context before it is attached to the UI.
     */
    @Autowired
    private ApplicationContext applicationContext;

    private UI ui;
    private EditorGroupedPointPickUpTree editor;
    private GroupedPointPickUpTree tree;
    private Division block;

    /**
     * Runs before each test, so each test gets its own root group and block.
     */
    @Before
    public void openEditorWithABlock() throws Exception {
        // This must come first: the session lock and the current UI and session exist only from
        // here until closeUi.
        ui = EditorUiSupport.openUi(ADMIN);
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        DivGroup root = rootGroup(unique("edit-points"));
        block = new Division();
        block.setName(unique("block"));
        block.setDivGroup(root);
        // The block is stored first, then linked under the root, and the root is updated so the
        // parent-child link is persisted on the group's side too.
        DefaultService.getDivisionManagementService().addDivision(block);
        root.addAsChild(block);
        DefaultService.getDivisionGroupManagementService().updateDivGroup(root);
        // admin is the user the editor acts for; the three functions build the role, metadata and
        // resource panels as fixed labels.
        editor = new EditorGroupedPointPickUpTree(group -> new Label("roles"), division -> new Label("metadata"),
                division -> new Label("resources"), admin);
        editor.setApplicationContext(applicationContext);
        ui.setContent(editor);
        // Later lookups start from this tree, so it must be found only after the editor is set as
        // the UI content.
        tree = byId(editor, GroupedPointPickUpTree.class, "groupedPointPickUpTree");
    }

    @After
    public void closeUi() {
        EditorUiSupport.closeUi();
    }

    /**
     * Selects the block, then clicks add, fills in the name and type, and confirms. The point
     * returned is read back from the stored block, not taken from the dialog. If two points share
     * a name, the first one found is returned; if none matches, an AssertionError is thrown.
     */
    private Point addPoint(String name, PointType type) {
        tree.select(block);
        byId(editor, Button.class, "addBtnForEditorGroupedPointPickUpTree").click();
        // The name, type and confirm controls are searched from ui rather than editor, because
        // all(ui) also walks the UI's windows, where the add dialog lives.
        byId(ui, TextField.class, "nameFieldEditorGroupedPointPickUpTree").setValue(name);
        byId(ui, ComboBox.class, "combobox_EditorGroupedPointPickUpTree").setValue(type);
        byId(ui, Button.class, "confirmBtnEditorGroupedPointPickUpTree").click();
        return DefaultService.getDivisionManagementService().getDivisionById(block.getId()).getPoints().stream()
                .filter(p -> name.equals(p.getName())).findFirst().orElseThrow(AssertionError::new);
    }

    private PointEditorImplementation openPointEditor(Point point) {
        // The tree's item id is matched with equals, so a Point reloaded from the service still
        // finds the item shown in the tree.
        EditorUiSupport.clickItem(tree, tree.getItemIds().stream().filter(point::equals).findFirst().orElseThrow(AssertionError::new));
        // The condition c -> true takes the first PointEditorImplementation in depth-first order
        // under the editor.
        return find(editor, PointEditorImplementation.class, c -> true);
    }

    private static void setField(PointEditorImplementation pointEditor, String key, String value) {
        // Text fields are found by the translated caption of a key, so this needs i18n_str to
        // return the caption the editor actually shows.
        byCaption(pointEditor, TextField.class, I18nSupport.i18n_str(key)).setValue(value);
    }

    @Test
    public void limitsOfAFloatParameterFlagValuesInTheTaskAndEachSaveIsKeptInHistory() {
        Point ph = addPoint("pH", PointType.FLOAT);

        PointEditorImplementation pointEditor = openPointEditor(ph);
        // Turning this on is what makes the stored point report isAlarm as true below.
        byCaption(pointEditor, CheckBox.class, "Порождает отклонение").setValue(true);
        setField(pointEditor, "нижняя.граница.авария", "5");
        setField(pointEditor, "нижняя.граница.предупреждение", "6");
        setField(pointEditor, "верхняя.граница.предупреждение", "8");
        setField(pointEditor, "верхняя.граница.авария", "8.5");
        // The first save stores the four limits.
        byId(pointEditor, Button.class, "pointCPSaveId").click();
        byId(pointEditor, TextField.class, "pointDescriptionId").setValue("кислотность");
        // The second save only adds a description, so the history should hold two revisions.
        byId(pointEditor, Button.class, "pointCPSaveId").click();

        Point stored = DefaultService.getPointManagementService().getPointById(ph.getId());
        assertTrue(stored.isAlarm());
        // A 1e-9 tolerance is enough here because each limit was typed as a short decimal.
        assertEquals(5, stored.getLoActionLevel(), 1e-9);
        assertEquals(6, stored.getLoWarningLevel(), 1e-9);
        assertEquals(8, stored.getHiWarningLevel(), 1e-9);
        assertEquals(8.5, stored.getHiActionLevel(), 1e-9);
        assertEquals("кислотность", stored.getDescription());

        // Both saves are listed in the history
        byCaption(pointEditor, Button.class, "История").click();
        // The history opens as a window, so it is searched from ui, whose walk includes windows.
        Window history = find(ui, Window.class, w -> "История".equals(w.getCaption()));
        Grid revisions = find(find(history, HistoryView.class, c -> true), Grid.class, c -> true);
        // One row is expected for each of the two saves.
        assertEquals(2, revisions.getContainerDataSource().size());

        // a task of the block shows the field and flags values outside the limits
        DivisionTask task = new DivisionTask();
        // The task is tied to the block of the stored point, which is what the result editor is
        // built for.
        task.setDivision(stored.getDivision());
        PointResultEditor field = PointResultEditorFactory.getPointResultEditor(stored, task, new DatabaseExecutorInterface(null));
        ui.setContent(field);
        TextField input = byId(field, TextField.class, "point_float_text_id");
        // With limits 5, 6, 8 and 8.5, the value 7 lies between both warning limits, so it is
        // NORMAL.
        input.setValue("7");
        assertEquals(FaultTypeEnum.NORMAL, field.getValue().getFaultType());
        // 8.2 is above the high warning limit of 8 but not above the action limit of 8.5, so it is
        // WARNING.
        input.setValue("8.2");
        assertEquals(FaultTypeEnum.WARNING, field.getValue().getFaultType());
        // 9 is above the high action limit of 8.5, so it is ALARM.
        input.setValue("9");
        assertEquals(FaultTypeEnum.ALARM, field.getValue().getFaultType());
    }

    /** A value typed exactly at a warning limit is within the limits and is stored as typed. */
    @Test
    public void aValueTypedExactlyAtTheLowWarningLimitIsNormalAndStoredExactly() {
        Point ph = addPoint("pH", PointType.FLOAT);
        // Here the limits are set on the entity and saved through the service, without going
        // through the editor.
        ph.setAlarm(true);
        ph.setLoActionLevel(5);
        ph.setLoWarningLevel(6.1);
        ph.setHiWarningLevel(8);
        ph.setHiActionLevel(8.5);
        DefaultService.getPointManagementService().savePoint(ph);

        Point stored = DefaultService.getPointManagementService().getPointById(ph.getId());
        DivisionTask task = new DivisionTask();
        task.setDivision(stored.getDivision());
        PointResultEditor field = PointResultEditorFactory.getPointResultEditor(stored, task, new DatabaseExecutorInterface(null));
        ui.setContent(field);
        // 6.1 is exactly the low warning limit; the boundary itself counts as NORMAL.
        byId(field, TextField.class, "point_float_text_id").setValue("6.1");
        assertEquals(FaultTypeEnum.NORMAL, field.getValue().getFaultType());
        // The stored value must equal Double.valueOf(6.1) exactly, with no rounding introduced by
        // parsing.
        assertEquals(Double.valueOf(6.1), field.getValue().getDoubleValue());
    }

    @Test
    public void aCounterBoundToASequencePointNumbersConsecutiveTasks() {
        // A SEQUENCE_GENERATED point takes its value from the sequence counter it is bound to.
        Point number = addPoint("№", PointType.SEQUENCE_GENERATED);
        String counterName = unique("counter");

        PointEditorImplementation pointEditor = openPointEditor(number);
        // Opens the counter editor and creates a counter with value 41 and reset type NEVER.
        byId(pointEditor, Button.class, "showEditorButtonSequenceCounterSelector").click();
        byId(pointEditor, TextField.class, "sequenceCounterNameTextField").setValue(counterName);
        byId(pointEditor, TextField.class, "sequenceCounterValueTextField").setValue("41");
        byId(pointEditor, ComboBox.class, "sequenceCounterResetType").setValue(SequenceCounterReset.NEVER);
        byId(pointEditor, Button.class, "saveSequenceCounterButton").click();

        // The point editor is opened again so that its counter combo box also lists the counter
        // just saved.
        pointEditor = openPointEditor(number);
        ComboBox counters = byId(pointEditor, ComboBox.class, "sequenceCountersComboBox");
        // The counter is picked by its unique name, and an AssertionError is thrown if it is
        // missing.
        SequenceCounter counter = counters.getItemIds().stream().map(SequenceCounter.class::cast)
                .filter(c -> counterName.equals(c.getName())).findFirst().orElseThrow(AssertionError::new);
        counters.setValue(counter);
        byId(pointEditor, Button.class, "pointCPSaveId").click();
        // Saving the point binds it to the chosen counter, and the service reports that same
        // counter.
        assertEquals(counter.getId(), DefaultService.getPointManagementService().findSequenceCounter(number).getId());

        Point stored = DefaultService.getPointManagementService().getPointById(number.getId());
        String[] numbers = new String[2];
        // Two separate tasks each get a new result editor; execute draws the next counter value.
        for (int i = 0; i < 2; i++) {
            DivisionTask task = new DivisionTask();
            task.setDivision(stored.getDivision());
            PointResultEditor field = PointResultEditorFactory.getPointResultEditor(stored, task, new DatabaseExecutorInterface(null));
            ui.setContent(field);
            field.execute();
            numbers[i] = field.getValue().getSelectedFreeParameter();
        }
        // The counter stood at 41, so the first task gets 42 and the second gets 43.
        assertEquals("42", numbers[0]);
        assertEquals("43", numbers[1]);
    }
}
