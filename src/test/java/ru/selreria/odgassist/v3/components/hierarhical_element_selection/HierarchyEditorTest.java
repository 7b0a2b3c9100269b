/*
 * Drives the administrator's hierarchy editor and several of its side views through their Vaadin
 * components, as a user would, then checks what the services stored. Each test creates its own
 * groups, blocks and templates with random name suffixes from unique, so tests sharing a database
 * don't find each other's data. openUi gives every test a new UI for ADMIN and closeUi ends it,
 * and most tests mount one editor or view as that UI's content. Clicks go through the byId,
 * byCaption and find lookups, and results are then re-read from DefaultService rather than taken
 * from the in-memory objects.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.TextField;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import org.springframework.test.util.ReflectionTestUtils;
import org.vaadin.teemu.VaadinIcons;

import ru.od.I18nSupport;
import ru.od.odg_assist.resource_type_process_ui.ProcessTemplateSourceDocumentsSetter;
import ru.od.odg_assist.resource_type_process_ui.administrator.DivisionResourcesSetUpView;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.RoleAccessProperties;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.MasterUserRole;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessSourceInformationInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.VaadinTestSession;
import ru.selreria.odgassist.v3.components.AccessRolePropertiesEditorView;
import ru.selreria.odgassist.v3.components.ConfirmWindow;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.DivisionEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.ProcessTemplateEditorImplementation;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.SuperblockView;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties.UserAssignedDivisionsView;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditorFactory;
import ru.selreria.odgassist.v3.view.administrator.visual_process_editor.VisualProcessEditor;
import ru.selreria.odgassist.model.process.DivisionTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.byCaption;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.byId;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.EditorUiSupport.find;

/**
 * The element hierarchy (with the production cards and methodology trees)
 * editor of menu basic.hierarchy, built and clicked as MainView opens it.
 */
public class HierarchyEditorTest extends ApplicationTestBase {

    /**
     * Handed to the editors that need it: openEditor sets it on the hierarchy editor, and the last
     * test passes it to the template editor's constructor.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Set anew by openUi before each test; every mounted component becomes its content, and
     * dialogs opened by clicks are searched for among its windows.
     */
    private UI ui;
    /**
     * The stored master user for ADMIN, given to the editor as its user and to saveProcessInstance
     * as the user who saves the process.
     */
    private MasterUser admin;

    /**
     * Runs before each test, so no test sees a UI or content left by another; admin is read after
     * the UI has been opened.
     */
    @Before
    public void openUi() throws Exception {
        ui = EditorUiSupport.openUi(ADMIN);
        admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
    }

    /**
     * JUnit runs this after a failed test as well, so a broken test still ends its UI before the
     * next one starts.
     */
    @After
    public void closeUi() {
        EditorUiSupport.closeUi();
    }

    /**
     * Appends a dash and the first 8 characters of a random UUID, e.g. unique("block") gives
     * "block-" plus 8 hex digits; tests use it for every name they later search for.
     */
    static String unique(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Saves the group through the group service so it has an id before tests read it back with
     * getDivGroupById; tests use it as the parent for the children they add.
     */
    static DivGroup rootGroup(String name) {
        DivGroup group = new DivGroup(name, "", null);
        DefaultService.getDivisionGroupManagementService().save(group);
        return group;
    }

    /**
     * The three factories return plain labels, so the tabs they feed render without their real
     * views. Replacing ui's content means a second call, as in the reopening step, shows a new
     * editor built over the current database state.
     */
    private EditorGroupedPointPickUpTree openEditor(GroupPointPickUpTreeOpenType openType) {
        EditorGroupedPointPickUpTree editor = new EditorGroupedPointPickUpTree(group -> new Label("roles"),
                division -> new Label("metadata"), division -> new Label("resources"), admin, openType);
        editor.setApplicationContext(applicationContext);
        ui.setContent(editor);
        return editor;
    }

    /**
     * Every test that opens the hierarchy editor reaches its tree through this lookup.
     */
    private static GroupedPointPickUpTree tree(EditorGroupedPointPickUpTree editor) {
        return byId(editor, GroupedPointPickUpTree.class, "groupedPointPickUpTree");
    }

    /**
     * The parent is selected before the add button is clicked so the new child goes under it. The
     * dialog's field, combobox and confirm button are looked up on ui, not on editor, because the
     * dialog is found among the UI's components; kind is an i18n key translated with i18n_str so
     * the combobox gets the same text it shows.
     */
    private void addChild(EditorGroupedPointPickUpTree editor, Object parent, String kind, String name) {
        tree(editor).select(parent);
        byId(editor, Button.class, "addBtnForEditorGroupedPointPickUpTree").click();
        byId(ui, TextField.class, "nameFieldForNewGroupChildElement").setValue(name);
        byId(ui, ComboBox.class, "typeElemetComboboxForNewGroupChildElement").setValue(I18nSupport.i18n_str(kind));
        byId(ui, Button.class, "confirmButtonForNewGroupChildElement").click();
    }

    /**
     * Creates the blocks straight through the division service, without the editor, each with a
     * unique name. The array keeps creation order, which the superblock and assignment tests index
     * into; with count 0 nothing is saved and the array is empty.
     */
    private static Division[] newBlocks(DivGroup group, int count) {
        Division[] blocks = new Division[count];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Division();
            blocks[i].setName(unique("block"));
            blocks[i].setDivGroup(group);
            DefaultService.getDivisionManagementService().addDivision(blocks[i]);
        }
        return blocks;
    }

    /**
     * Compares String.valueOf of each item id with name, so groups, blocks and templates are found
     * by whatever their toString prints; callers pass block.toString() for blocks. Returns null
     * when no item id matches.
     */
    private static Object itemNamed(GroupedPointPickUpTree tree, String name) {
        return tree.getItemIds().stream().filter(item -> name.equals(String.valueOf(item))).findFirst().orElse(null);
    }

    @Test
    public void createCopyAndDeleteElementsOfTheHierarchy() {
        DivGroup root = rootGroup(unique("edit-root"));
        DivGroup target = rootGroup(unique("edit-target"));
        EditorGroupedPointPickUpTree editor = openEditor(null);
        GroupedPointPickUpTree tree = tree(editor);

        String groupName = unique("X");
        addChild(editor, root, "группа", groupName);
        String blockName = unique("block");
        addChild(editor, root, "элемент.процесса", blockName);
        // No window left open means both add dialogs closed on confirm.
        assertTrue(ui.getWindows().isEmpty());

        // Read back from the service, so the checks see what was stored and not the root object
        // this test created.
        DivGroup storedRoot = DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId());
        assertTrue(storedRoot.getGroups().stream().anyMatch(g -> groupName.equals(g.getName())));
        Division block = storedRoot.getDivisions().stream().filter(d -> blockName.equals(d.getName())).findFirst().orElse(null);
        assertNotNull(block);

        // a parameter for the block
        tree.select(itemNamed(tree, block.toString()));
        byId(editor, Button.class, "addBtnForEditorGroupedPointPickUpTree").click();
        // The name has leading, trailing and repeated inner spaces; the assertion below expects
        // "pH value", so the stored name is trimmed and each inner run of spaces becomes one.
        byId(ui, TextField.class, "nameFieldEditorGroupedPointPickUpTree").setValue("  pH   value ");
        byId(ui, ComboBox.class, "combobox_EditorGroupedPointPickUpTree").setValue(PointType.FLOAT);
        byId(ui, Button.class, "confirmBtnEditorGroupedPointPickUpTree").click();
        // Re-read because the block fetched from storedRoot was loaded before the point was added.
        block = DefaultService.getDivisionManagementService().getDivisionById(block.getId());
        assertEquals(1, block.getPoints().size());
        assertEquals("pH value", block.getPoints().get(0).getName());

        // reopening the tab lists the new group under its parent
        EditorGroupedPointPickUpTree reopened = openEditor(null);
        GroupedPointPickUpTree reopenedTree = tree(reopened);
        // Root is expanded first so its children are listed among the item ids that itemNamed
        // searches.
        reopenedTree.expandItem(root);
        Object shownGroup = itemNamed(reopenedTree, groupName);
        assertNotNull(shownGroup);
        // getParent checks the group is nested under root, not only present somewhere in the tree.
        assertEquals(root, reopenedTree.getParent(shownGroup));

        // copy the block into the other group
        Object shownBlock = itemNamed(reopenedTree, blockName);
        EditorUiSupport.clickItem(reopenedTree, shownBlock);
        byCaption(reopened, Button.class, I18nSupport.i18n_str("копировать")).click();
        // The copy window is picked out among the UI's windows by its translated caption.
        Window copyWindow = find(ui, Window.class,
                w -> I18nSupport.i18n_str("выберите.группу.в.которую.произвести.копирование").equals(w.getCaption()));
        // The target group is set on the window's selector line directly instead of through its
        // picker.
        find(copyWindow, GroupedPointSelectorLine.class, line -> true).setDivGroup(target);
        byCaption(copyWindow, Button.class, I18nSupport.i18n_str("подтвердить")).click();
        DivGroup storedTarget = DefaultService.getDivisionGroupManagementService().getDivGroupById(target.getId());
        assertEquals(1, storedTarget.getDivisions().size());
        Division copy = storedTarget.getDivisions().get(0);
        assertEquals(blockName, copy.getName());
        // A new id on the copy and on its single point, with names kept, shows the block and its
        // point were copied, not shared with the original.
        assertFalse(copy.getId().equals(block.getId()));
        assertEquals(1, copy.getPoints().size());
        Point copiedPoint = copy.getPoints().get(0);
        assertEquals("pH value", copiedPoint.getName());
        assertFalse(copiedPoint.getId().equals(block.getPoints().get(0).getId()));

        // deleting asks first, then removes the group
        reopenedTree.select(shownGroup);
        byCaption(reopened, Button.class, I18nSupport.i18n_str("удалить")).click();
        ConfirmWindow confirm = find(ui, ConfirmWindow.class, w -> true);
        // Still stored while the confirm window is open, so nothing is removed before "Да" is
        // clicked.
        assertNotNull(DefaultService.getDivisionGroupManagementService().getDivGroupById(((DivGroup) shownGroup).getId()));
        byCaption(confirm, Button.class, "Да").click();
        // After confirming, the group is gone both from this tree and from the stored root.
        assertFalse(reopenedTree.containsId(shownGroup));
        storedRoot = DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId());
        assertFalse(storedRoot.getGroups().stream().anyMatch(g -> groupName.equals(g.getName())));

        // a block is deleted the same way: it leaves its group and the tree
        reopenedTree.select(shownBlock);
        byCaption(reopened, Button.class, I18nSupport.i18n_str("удалить")).click();
        byCaption(find(ui, ConfirmWindow.class, w -> true), Button.class, "Да").click();
        // Reads the shown notification captions; none may be the translated unabletodeleteelement
        // text.
        assertFalse(notifications().contains(I18nSupport.i18n_str("unabletodeleteelement")));
        assertFalse(reopenedTree.containsId(shownBlock));
        // Root held only the one block created above, and the copy went to target, so root ends
        // with no divisions.
        assertTrue(DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId()).getDivisions().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private List<String> notifications() {
        List<com.vaadin.ui.Notification> shown = (List<com.vaadin.ui.Notification>) ReflectionTestUtils.getField(ui.getPage(), "notifications");
        List<String> texts = new java.util.ArrayList<>();
        if (shown != null) {
            shown.forEach(n -> texts.add(n.getCaption()));
        }
        return texts;
    }

    @Test
    public void pastedJsonAndCsvBlocksAreCreatedInTheGroup() {
        DivGroup root = rootGroup(unique("edit-paste"));
        EditorGroupedPointPickUpTree editor = openEditor(null);

        // Choosing the import key opens a text area instead of creating an element; the "import"
        // name adds no block, as the count of 4 below shows.
        addChild(editor, root, "импорт.из.csv", "import");
        // A JSON array of two blocks: the first with three points (FLOAT with dimensions, FLAG,
        // and SINGLE_SELECTION with two parameters), the second with only a divisionType and no
        // points.
        find(ui, TextArea.class, area -> true).setValue("[{\"name\":\"Приёмка\",\"points\":[{\"name\":\"Масса\","
                + "\"pointType\":\"FLOAT\",\"dimensions\":\"кг\"},{\"name\":\"Годен\",\"pointType\":\"FLAG\"},{\"name\":\"Вид\",\"pointType\":\"SINGLE_SELECTION\","
                + "\"parameters\":[\"a\",\"b\"]}]},{\"name\":\"Выдача\",\"divisionType\":\"ORDINARY\"}]");
        byCaption(ui, Button.class, I18nSupport.i18n_str("вставить")).click();

        addChild(editor, root, "импорт.из.csv", "import");
        // CSV lines read as block;point;type;dimensions. The first two lines share "Отбор", so
        // they give one block with two points; "Возврат;Кому" gives a further block.
        find(ui, TextArea.class, area -> true).setValue("Отбор;Объём;FLOAT;мл\nОтбор;Примечание;TEXT\nВозврат;Кому");
        byCaption(ui, Button.class, I18nSupport.i18n_str("вставить")).click();

        DivGroup stored = DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId());
        // Two blocks from the JSON plus two from the CSV (the repeated first field merges into one
        // block) make 4.
        assertEquals(4, stored.getDivisions().size());
        Division fromJson = stored.getDivisions().stream().filter(d -> "Приёмка".equals(d.getName())).findFirst().get();
        assertEquals(3, fromJson.getPoints().size());
        // A task of the imported block shows each of its fields
        DivisionTask task = new DivisionTask();
        task.setDivision(fromJson);
        fromJson.getPoints().forEach(point -> ui.setContent(PointResultEditorFactory.getPointResultEditor(point, task, new DatabaseExecutorInterface(null))));
        Point kind = fromJson.getPoints().stream().filter(p -> "Вид".equals(p.getName())).findFirst().get();
        assertEquals(PointType.SINGLE_SELECTION, kind.getPointType());
        assertEquals(2, kind.getParameters().size());
        Division fromCsv = stored.getDivisions().stream().filter(d -> "Отбор".equals(d.getName())).findFirst().get();
        assertEquals(2, fromCsv.getPoints().size());
        assertTrue(fromCsv.getPoints().stream().anyMatch(p -> "Объём".equals(p.getName()) && p.getPointType() == PointType.FLOAT
                && "мл".equals(p.getDimensions())));
    }

    /** A block made in the editor saves without warnings; a template of it saves with a BPMN of its block. */
    @Test
    public void blockAndTemplateMadeInTheEditorAreSaved() throws Exception {
        DivGroup root = rootGroup(unique("edit-template"));
        EditorGroupedPointPickUpTree editor = openEditor(null);
        GroupedPointPickUpTree tree = tree(editor);
        String blockName = unique("block");
        addChild(editor, root, "элемент.процесса", blockName);
        String templateName = unique("template");
        addChild(editor, root, "шаблон.процесса", templateName);
        DivGroup stored = DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId());
        Division block = stored.getDivisions().get(0);

        // Expanded so the block and template rows exist before itemNamed looks for them.
        tree.expandItem(root);
        EditorUiSupport.clickItem(tree, itemNamed(tree, block.toString()));
        byCaption(find(editor, DivisionEditorImplementation.class, e -> true), Button.class, "Сохранить").click();
        // The full notification list is the failure message; no caption may contain
        // "положительные".
        assertTrue(notifications().toString(), notifications().stream().noneMatch(n -> n.contains("положительные")));

        // opening the template stores nothing; its save writes a BPMN with the block picked
        EditorUiSupport.clickItem(tree, itemNamed(tree, templateName));
        ProcessTemplateEditorImplementation templateEditor = find(editor, ProcessTemplateEditorImplementation.class, e -> true);
        // Opening the template alone leaves its stored BPM path null; get(0) is root's only
        // template.
        assertNull(DefaultService.getProcessManagementService().getProcessTemplateById(stored.getProcessTemplates().get(0).getId()).getBpmPath());
        byCaption(find(templateEditor, GroupedPointSelectorLine.class, l -> true), Button.class, "Выбрать").click();
        // The picker opened by "Выбрать" is taken from the first of the UI's windows.
        GroupedPointPickUpTree picker = find(ui.getWindows().iterator().next(), GroupedPointPickUpTree.class, t -> true);
        picker.expandItem(root);
        // Checking the block in the picker and confirming with "Выбрать отмеченные" fills the
        // selector line before "Добавить блок" adds it.
        picker.setValue(java.util.Collections.singleton(block));
        byCaption(ui, Button.class, "Выбрать отмеченные").click();
        byCaption(templateEditor, Button.class, "Добавить блок").click();
        byCaption(templateEditor, Button.class, "Сохранить").click();
        ProcessTemplate template = stored.getProcessTemplates().get(0);
        // Reads the file at the BPM path stored by the save; its text must hold a BPMN targetRef
        // to "division_" followed by the block's id.
        String bpmn = new String(Files.readAllBytes(Paths.get(DefaultService.getProcessManagementService()
                .getProcessTemplateById(template.getId()).getBpmPath())), StandardCharsets.UTF_8);
        assertTrue(bpmn, bpmn.contains("targetRef=\"division_" + block.getId() + "\""));
    }

    /** The joint picked for a template is stored by its save, also when the template's BPMN file is gone. */
    @Test
    public void jointPickedForATemplateIsStoredBySave() throws Exception {
        DivGroup root = rootGroup(unique("edit-joint"));
        EditorGroupedPointPickUpTree editor = openEditor(null);
        GroupedPointPickUpTree tree = tree(editor);
        String jointName = unique("joint");
        addChild(editor, root, "шаблон.процесса", jointName);
        String templateName = unique("template");
        addChild(editor, root, "шаблон.процесса", templateName);
        List<ProcessTemplate> templates = DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId()).getProcessTemplates();
        ProcessTemplate joint = templates.stream().filter(t -> jointName.equals(t.getName())).findFirst().get();
        ProcessTemplate template = templates.stream().filter(t -> templateName.equals(t.getName())).findFirst().get();

        tree.expandItem(root);
        EditorUiSupport.clickItem(tree, itemNamed(tree, templateName));
        ProcessTemplateEditorImplementation templateEditor = find(editor, ProcessTemplateEditorImplementation.class, e -> true);
        // This first save creates the template's BPMN file, whose stored path the next line
        // deletes.
        byCaption(templateEditor, Button.class, "Сохранить").click();
        Files.delete(Paths.get(DefaultService.getProcessManagementService().getProcessTemplateById(template.getId()).getBpmPath()));
        // Picks, among the editor's twin-column selects, the one that lists the joint template.
        find(templateEditor, TwinColSelect.class, select -> select.containsId(joint)).setValue(Collections.singleton(joint));
        byCaption(templateEditor, Button.class, "Сохранить").click();
        // The stored joint list must be exactly the one picked joint, even though the BPMN file
        // was deleted before this save.
        assertEquals(Collections.singletonList(joint), DefaultService.getProcessManagementService().getProcessTemplateById(template.getId()).getProcessTemplatesJoints());
    }

    /** A block moved up in a superblock's list takes the place of the block above it. */
    @Test
    public void blockMovedUpInASuperblockTakesThePlaceAboveIt() {
        DivGroup root = rootGroup(unique("edit-super"));
        // blocks[0] becomes the superblock; blocks 1 to 3 are added to it in order through the add
        // listener.
        Division[] blocks = newBlocks(root, 4);
        SuperblockView adding = new SuperblockView(DefaultService.getDivisionManagementService().getDivisionById(blocks[0].getId()));
        for (int i = 1; i < blocks.length; i++) {
            adding.getDivisionAdd().update(null, blocks[i]);
        }
        // A second view built from the re-read superblock, so the grid lists the stored
        // assignments and not the first view's state.
        SuperblockView view = new SuperblockView(DefaultService.getDivisionManagementService().getDivisionById(blocks[0].getId()));
        ui.setContent(view);
        find(view, com.vaadin.ui.Grid.class, g -> true).select(blocks[3]);
        // Stored order was [1, 2, 3]; moving blocks[3] up one place swaps it with blocks[2],
        // giving [1, 3, 2].
        byCaption(view, Button.class, "Подразделение вверх").click();

        List<Division> order = new java.util.ArrayList<>();
        // Assignments are sorted by their natural order, which the assertion takes as their list
        // position.
        DefaultService.getDivisionManagementService().getDivisionById(blocks[0].getId()).getDivisionUserAssignments().stream()
                .sorted().forEach(a -> order.add(a.getAssignmentDivision()));
        assertEquals(java.util.Arrays.asList(blocks[1], blocks[3], blocks[2]), order);
    }

    /** A role added to a group's access list gets its flags toggled and stored. */
    @Test
    public void roleAccessOfAGroupIsAddedAndToggled() {
        DivGroup group = rootGroup(unique("edit-access"));
        MasterUserRole role = VaadinTestSession.createRole(unique("reader"), null);
        AccessRolePropertiesEditorView view = new AccessRolePropertiesEditorView();
        ui.setContent(view);
        view.edit(DefaultService.getDivisionGroupManagementService().getDivGroupById(group.getId()));
        // Picks the role in the view's combobox, then the plus-icon button adds it to the group's
        // access grid.
        find(view, ComboBox.class, c -> true).setValue(role);
        find(view, Button.class, b -> b.getIcon() == VaadinIcons.PLUS).click();
        com.vaadin.ui.Grid grid = find(view, com.vaadin.ui.Grid.class, g -> true);
        grid.select(grid.getContainerDataSource().getIdByIndex(0));
        find(view, Button.class, b -> b.getIcon() == VaadinIcons.BOOK).click();
        // The row is selected again before the second flag button is clicked.
        grid.select(grid.getContainerDataSource().getIdByIndex(0));
        find(view, Button.class, b -> b.getIcon() == VaadinIcons.PENCIL).click();

        List<RoleAccessProperties> stored = DefaultService.getDivisionGroupManagementService().getDivGroupById(group.getId()).getRoleAccessPropertiesList();
        assertEquals(1, stored.size());
        assertEquals(role, stored.get(0).getRoleName());
        // One row for the role, with read and write on after the two toggles and execute still
        // off.
        assertTrue(stored.get(0).getRead() && stored.get(0).getWrite() && !stored.get(0).getExecute());
    }

    /** Blocks added to a block's "assigned by the user" list one after the other are stored, and a removal too. */
    @Test
    public void blocksForAssignmentByTheUserAreAddedAndRemoved() {
        DivGroup root = rootGroup(unique("edit-assign"));
        Division[] blocks = newBlocks(root, 3);
        UserAssignedDivisionsView view = new UserAssignedDivisionsView(DefaultService.getDivisionManagementService().getDivisionById(blocks[0].getId()));
        // Add 1, add 2, remove 1, add 1 again leaves blocks 2 and 1.
        view.getDivisionAdd().update(null, blocks[1]);
        view.getDivisionAdd().update(null, blocks[2]);
        view.getDivisionRemove().update(null, blocks[1]);
        view.getDivisionAdd().update(null, blocks[1]);

        List<Division> assigned = new java.util.ArrayList<>();
        DefaultService.getDivisionManagementService().getDivisionById(blocks[0].getId()).getDivisionUserAssignments()
                .forEach(a -> assigned.add(a.getAssignmentDivision()));
        // Size 2 shows re-adding a removed block leaves no duplicate; the sets compare members
        // without order.
        assertEquals(2, assigned.size());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(blocks[2], blocks[1])), new java.util.HashSet<>(assigned));
    }

    /** The resources tab of a block: Remove after another block was clicked removes no preset of the block clicked before. */
    @Test
    public void removeAfterClickingAnotherBlockKeepsThePresetOfTheBlockClickedBefore() {
        DivGroup root = rootGroup(unique("edit-presets"));
        EditorGroupedPointPickUpTree editor = openEditor(null);
        addChild(editor, root, "элемент.процесса", unique("block-a"));
        addChild(editor, root, "элемент.процесса", unique("block-b"));
        List<Division> blocks = DefaultService.getDivisionGroupManagementService().getDivGroupById(root.getId()).getDivisions();
        DivisionResourceProperties preset = new DivisionResourceProperties();
        preset.setDivision(blocks.get(0));
        preset.setResourcePropertyName(unique("preset"));
        // The preset belongs to the first block only; the second block has none.
        DefaultService.getDivisionManagementService().save(preset);

        DivisionResourcesSetUpView view = new DivisionResourcesSetUpView();
        ui.setContent(view);
        com.vaadin.ui.Tree tree = find(view, com.vaadin.ui.Tree.class, t -> true);
        // Expands the tree's own item equal to root, found among its item ids.
        tree.expandItem(tree.getItemIds().stream().filter(root::equals).findFirst().get());
        EditorUiSupport.clickItem(tree, blocks.get(0));
        com.vaadin.ui.Grid grid = find(view, com.vaadin.ui.Grid.class, g -> true);
        // Clicks the first block's preset in the grid, then clicks the second block before
        // "Удалить".
        EditorUiSupport.clickGridItem(grid, grid.getContainerDataSource().getIdByIndex(0));
        EditorUiSupport.clickItem(tree, blocks.get(1));
        byCaption(view, Button.class, "Удалить").click();
        byCaption(find(ui, ConfirmWindow.class, w -> true), Button.class, "Да").click();

        // The first block keeps its preset, and a notification with exactly the caption "Не
        // выбрана настройка" is shown.
        assertEquals("the preset of the first block is kept", 1, DefaultService.getDivisionManagementService().getResourceProperties(blocks.get(0)).size());
        assertTrue(notifications().toString(), notifications().contains("Не выбрана настройка"));
    }

    /** "Добавить документ" lists the processes of a template, and the picked one becomes an attachment. */
    @Test
    public void processOfATemplateIsPickedAsAnAttachment() {
        DivGroup root = rootGroup(unique("edit-attach"));
        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("template"));
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        // The template is added to root's list and root saved, so the picker can find it under
        // root.
        root.getProcessTemplates().add(template);
        DefaultService.getDivisionGroupManagementService().save(root);
        ProcessInstance process = new ProcessInstance();
        process.setTemplate(template);
        process.setBatchNumber(unique("lot"));
        // A process of the template, saved for admin, is what the picker should list under it.
        DefaultService.getProcessManagementService().saveProcessInstance(process, admin);

        ProcessTemplateSourceDocumentsSetter setter = new ProcessTemplateSourceDocumentsSetter(template);
        ui.setContent(setter);
        byCaption(setter, Button.class, "Добавить документ").click();
        GroupedPointPickUpTree tree = find(ui, GroupedPointPickUpTree.class, t -> true);
        tree.expandItem(root);
        tree.expandItem(template);
        // Expanding root and then the template lists the one saved process as the template's only
        // child.
        assertEquals(java.util.Collections.singletonList(process), new java.util.ArrayList<>(tree.getChildren(template)));
        EditorUiSupport.clickItem(tree, process);
        // Clicking the process yields exactly one element to save, and it holds that process.
        List<ProcessSourceInformationInstance> attached = setter.getCreatedElementsToSave();
        assertEquals(1, attached.size());
        assertEquals(process, attached.get(0).getInformationInstance());
    }

    /** A template opened in process.start from a list shown before a BPMN was uploaded for it keeps that BPMN. */
    @Test
    public void templateOpenedFromAnOlderListKeepsItsUploadedBpmn() throws Exception {
        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("template"));
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        // A copy of the template loaded before any BPMN exists, standing for a list shown earlier.
        ProcessTemplate shownInList = DefaultService.getProcessManagementService().getProcessTemplateById(template.getId());

        ProcessTemplateEditorImplementation editor = new ProcessTemplateEditorImplementation(applicationContext);
        ui.setContent(editor);
        editor.edit(DefaultService.getProcessManagementService().getProcessTemplateById(template.getId()));
        // Saving first gives the template a stored BPMN, whose bytes are then sent as the upload.
        byCaption(editor, Button.class, "Сохранить").click();
        String uploaded = unique("uploaded") + ".bpmn";
        // try-with-resources closes the upload stream before uploadSucceeded runs, so the file is
        // complete then.
        try (java.io.OutputStream out = editor.receiveUpload(uploaded, "text/xml")) {
            out.write(Files.readAllBytes(Paths.get(DefaultService.getProcessManagementService().getProcessTemplateById(template.getId()).getBpmPath())));
        }
        editor.uploadSucceeded(null);

        VisualProcessEditor start = new VisualProcessEditor();
        ui.setContent(start);
        // Opening the older copy in the start view must not write back its stale BPM path.
        start.setProcessTemplate(shownInList);
        // Both the stored template and the older copy end with the fixed directory prefix plus the
        // uploaded name.
        assertEquals("/srv/assist/" + uploaded, DefaultService.getProcessManagementService().getProcessTemplateById(template.getId()).getBpmPath());
        assertEquals("/srv/assist/" + uploaded, shownInList.getBpmPath());
    }
}
