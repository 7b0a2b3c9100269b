/*
 * Drives the specification screens end to end in an in-process Vaadin UI. Each test opens a UI as
 * the admin user, builds a panel or editor, sets its private fields through reflection, clicks
 * buttons found by caption, and reads the result back from the services. The helpers chain:
 * floatBlock saves a block with one float point, and specificationOf shows a control panel, runs
 * addByWizard on that block, fills two limit fields and saves. Every saved name carries the random
 * unique suffix, so lookups by name find only this test's records.
 */
package ru.selreria.odgassist.v3.components.specification_components;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Tree;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.print_control.entity.Mixture;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.MixtureType;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.od.print_control.entity.Producers;
import ru.selreria.odgassist.model.DesktopSweepMixture;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.v3.components.points_editor_view.FillingViewForList;
import ru.selreria.odgassist.v3.components.points_editor_view.DatabaseExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.PointResultEditor;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.MixtureSelectionEditor;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.InProcessUi;
import ru.selreria.odgassist.v3.ProcessTestSupport;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.DivisionEditorImplementation;
import ru.selreria.view.ExcelUploaderView;
import ru.selreria.odgassist.v3.components.specification_components.wizard.BasicParametersView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The specifications catalogue, its creation wizard, its limits editor, the mixtures dictionary
 * and the mixture chosen in a task.
 */
public class SpecificationTest extends ApplicationTestBase {

    @Autowired
    private ApplicationContext applicationContext;

    private UI ui;
    /**
     * The first eight characters of a random UUID, appended to every saved name so that filtering
     * by name in a shared store matches only records of this test. JUnit 4 creates a new instance
     * per test method, so each test gets a fresh value.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void openUi() {
        // Every test works against the UI returned here. closeUi runs after every test, failed
        // ones included. Several tests take the first open window, which relies on no window being
        // left open from an earlier test.
        ui = InProcessUi.open(ADMIN);
    }

    @After
    public void closeUi() {
        InProcessUi.close();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Returns the first Button under root whose caption equals the text exactly and
     * case-sensitively, so "добавить" and "Добавить" find different buttons. Optional.get throws
     * NoSuchElementException when nothing matches, which fails the test.
     */
    private static Button button(Component root, String caption) {
        return InProcessUi.findAll(root, Button.class).stream()
                .filter(button -> caption.equals(button.getCaption())).findFirst().get();
    }

    /**
     * Saves a raw-material mixture and returns the same object; later tests match combo box items
     * against its id.
     */
    private Mixture newMixture() {
        Mixture mixture = new Mixture();
        mixture.setName("Аспирин " + unique);
        mixture.setMixtureType(MixtureType.RAW_MATERIAL);
        DefaultService.getDivisionManagementService().save(mixture);
        return mixture;
    }

    /** A saved block with one float point "pH". */
    private Division floatBlock() {
        Point point = new Point();
        point.setName("pH " + unique);
        point.setPointType(PointType.FLOAT);
        Division division = new Division();
        division.setName("Блок " + unique);
        division.setDivisionNumber(1);
        division.getPoints().add(point);
        DefaultService.getDivisionManagementService().addDivision(division);
        return division;
    }

    /** Walks the wizard of the panel: name, number, version, the given block, continue. */
    private Specification addByWizard(SpecificationControlPanel panel, Division division) throws Exception {
        button(panel, "добавить").click();
        // The wizard opens as a window. Taking the first window assumes no other window is open at
        // this moment.
        Window wizard = ui.getWindows().iterator().next();
        BasicParametersView view = InProcessUi.find(wizard, BasicParametersView.class);
        ((AbstractField<Object>) field(view, "specificationName")).setValue("Спец " + unique);
        ((AbstractField<Object>) field(view, "specNumber")).setValue("N-" + unique);
        ((AbstractField<Object>) field(view, "specVersionNumber")).setValue("1");
        // The block picker must be visible before a block can be set. The block is then added with
        // "Добавить" and the wizard finished with "Продолжить", after which its window must be
        // gone.
        GroupedPointSelectorLine divisionsToAdd = field(view, "divisionsToAdd");
        assertTrue("the blocks can be picked", divisionsToAdd.isVisible());
        divisionsToAdd.setDivision(division);
        button(view, "Добавить").click();
        button(view, "Продолжить").click();
        assertFalse("the wizard closes", ui.getWindows().contains(wizard));
        // The new specification is found by its unique name among all saved ones; get throws if
        // the wizard saved nothing.
        return DefaultService.getDivisionManagementService().findSpecifications().stream()
                .filter(s -> ("Спец " + unique).equals(s.getNameOfSpecification())).findFirst().get();
    }

    /** A specification of the block made in the panel, its point editor's two limit fields set to 6 and 8 and saved. */
    private Specification specificationOf(Division division, String lowField, String highField) throws Exception {
        // The panel is created and shown here so that the point editor for the block's single
        // point exists after the wizard. The limits go in as the text "6" and "8", and the tests
        // expect 6.0 and 8.0 back.
        SpecificationControlPanel panel = new SpecificationControlPanel();
        ui.setContent(panel);
        Specification specification = addByWizard(panel, division);
        SpecificationPointEditor pointEditor = InProcessUi.find(panel, SpecificationPointEditor.class);
        ((AbstractField<Object>) field(pointEditor, lowField)).setValue("6");
        ((AbstractField<Object>) field(pointEditor, highField)).setValue("8");
        ((Button) field(panel, "saveButton")).click();
        // Returns the object found right after the wizard, before the save. Tests that need the
        // stored limits re-read it from the service.
        return specification;
    }

    @Test
    public void wizardCreatesSpecificationWithTheChosenBlocks() throws Exception {
        Division division = ProcessTestSupport.newDivision("Блок " + unique, 1);
        SpecificationControlPanel panel = new SpecificationControlPanel();
        ui.setContent(panel);
        Specification specification = addByWizard(panel, division);
        // The version "1" typed in the wizard becomes the current version's number, and the block
        // picked there must be among the process template's divisions, matched by id.
        assertNotNull(specification.getCurrentSpecification());
        assertEquals("1", specification.getCurrentSpecification().getVersionNumber());
        assertTrue(specification.getProcessTemplate().getDivisions().stream()
                .anyMatch(d -> d.getId().equals(division.getId())));
    }

    @Test
    public void specificationIsListedUnderItsMixtureAndDeletedOnlyShownOnRequest() throws Exception {
        Mixture mixture = newMixture();
        Division division = ProcessTestSupport.newDivision("Блок " + unique, 1);
        SpecificationControlPanel panel = new SpecificationControlPanel();
        ui.setContent(panel);
        ((AbstractField<Object>) field(panel, "selectMixture")).setValue(
                ((com.vaadin.ui.ComboBox) field(panel, "selectMixture")).getItemIds().stream()
                        .filter(m -> ((Mixture) m).getId().equals(mixture.getId())).findFirst().get());
        Specification specification = addByWizard(panel, division);
        Tree tree = field(panel, "specificationTree");
        // With the mixture chosen in the filter before the wizard ran, the tree must hold exactly
        // one root, and that root is the new specification.
        assertEquals(1, tree.rootItemIds().size());
        assertEquals(specification.getId(), ((Specification) tree.rootItemIds().iterator().next()).getId());

        // An ItemClickEvent is built by hand and passed to every registered listener in place of a
        // browser click, so the root node becomes the one the delete button acts on.
        Object item = tree.rootItemIds().iterator().next();
        com.vaadin.event.ItemClickEvent click = new com.vaadin.event.ItemClickEvent(tree, tree.getItem(item), item, null, null);
        for (Object listener : tree.getListeners(com.vaadin.event.ItemClickEvent.class)) {
            ((com.vaadin.event.ItemClickEvent.ItemClickListener) listener).itemClick(click);
        }
        button(panel, "удалить").click();
        // The confirmation dialog is taken as the first window and answered "Да".
        Window confirm = ui.getWindows().iterator().next();
        button(confirm, "Да").click();
        // After deletion the service list no longer contains the specification, yet the tree still
        // holds it once the showDeleted check box is ticked.
        assertFalse(DefaultService.getDivisionManagementService().findSpecifications().stream()
                .anyMatch(s -> s.getId().equals(specification.getId())));
        ((CheckBox) field(panel, "showDeleted")).setValue(true);
        assertTrue(tree.getItemIds().stream().anyMatch(id -> id instanceof Specification
                && ((Specification) id).getId().equals(specification.getId())));
    }

    @Test
    public void deleteAfterClickingAVersionDeletesTheSpecificationOfThatVersion() throws Exception {
        // Saved directly through the service, without the wizard, so it appears as a second root
        // in the tree.
        Specification other = new Specification();
        other.setNameOfSpecification("Другая " + unique);
        DefaultService.getDivisionManagementService().save(other);
        SpecificationControlPanel panel = new SpecificationControlPanel();
        ui.setContent(panel);
        Specification specification = addByWizard(panel, ProcessTestSupport.newDivision("Блок " + unique, 1));
        Tree tree = field(panel, "specificationTree");
        Object otherNode = tree.rootItemIds().stream().filter(id -> ((Specification) id).getId().equals(other.getId())).findFirst().get();
        Object node = tree.rootItemIds().stream().filter(id -> ((Specification) id).getId().equals(specification.getId())).findFirst().get();

        // the other specification's node first, then a version of the new one
        for (Object item : new Object[]{otherNode, tree.getChildren(node).iterator().next()}) {
            com.vaadin.event.ItemClickEvent click = new com.vaadin.event.ItemClickEvent(tree, tree.getItem(item), item, null, null);
            for (Object listener : tree.getListeners(com.vaadin.event.ItemClickEvent.class)) {
                ((com.vaadin.event.ItemClickEvent.ItemClickListener) listener).itemClick(click);
            }
        }
        // Deletion must target the specification of the last clicked node, that is the version's
        // parent, and not the root clicked first.
        button(panel, "удалить").click();
        button(ui.getWindows().iterator().next(), "Да").click();
        java.util.List<Object> left = DefaultService.getDivisionManagementService().findSpecifications().stream()
                .map(Specification::getId).collect(java.util.stream.Collectors.toList());
        assertFalse("the specification of the clicked version is deleted", left.contains(specification.getId()));
        assertTrue("the specification clicked before is kept", left.contains(other.getId()));
    }

    @Test
    public void mixtureIsAddedWithItsProducerAndOfferedInTheCatalogueFilter() throws Exception {
        // The editor's fields are private, so they are set by reflection. The producer typed into
        // producerName is attached by clicking addProducer before the save.
        MixtureView view = new MixtureView();
        ui.setContent(view);
        button(view, "добавить").click();
        MixtureEditor editor = field(view, "editor");
        ((AbstractField<Object>) field(editor, "name")).setValue("Аспирин " + unique);
        ((AbstractField<Object>) field(editor, "mixtureType")).setValue(MixtureType.RAW_MATERIAL);
        ((AbstractField<Object>) field(editor, "producerName")).setValue("Производитель " + unique);
        ((Button) field(editor, "addProducer")).click();
        InProcessUi.findAll(editor, Button.class).stream().filter(b -> "сохранить".equals(b.getCaption())).findFirst().get().click();

        // The saved mixture is looked up only among mixtures not hidden from search.
        Mixture mixture = DefaultService.getDivisionManagementService().findMixturesByHiddenFromSearch(false).stream()
                .filter(m -> ("Аспирин " + unique).equals(m.getName())).findFirst().get();
        assertEquals(1, mixture.getProducersList().size());
        assertEquals("Производитель " + unique, mixture.getProducersList().get(0).getName());
        // A new panel built after the save must already offer the mixture in selectMixture; this
        // panel is never attached to the UI.
        SpecificationControlPanel panel = new SpecificationControlPanel();
        assertTrue(((com.vaadin.ui.ComboBox) field(panel, "selectMixture")).getItemIds().stream()
                .anyMatch(m -> ((Mixture) m).getId().equals(mixture.getId())));
    }

    @Test
    public void alarmLimitsSetInTheVersionEditorAreStored() throws Exception {
        // The warning fields, not the main limits, receive 6 and 8. The first reference value of
        // the first block must then store exactly those numbers, within 1e-9.
        Specification specification = specificationOf(floatBlock(), "loWarnLevel", "hiWarnLevel");

        ReferenceValue stored = DefaultService.getDivisionManagementService().findSpecifications().stream()
                .filter(s -> s.getId().equals(specification.getId())).findFirst().get()
                .getCurrentSpecification().getDivisionReferences().get(0).getReferenceValue().get(0);
        assertEquals(6.0, stored.getLoWarnLevel(), 1e-9);
        assertEquals(8.0, stored.getHiWarnLevel(), 1e-9);
    }

    @Test
    public void mixtureAndProducerChosenInATaskAreStoredWithItsSpecificationFound() throws Exception {
        // Mixture, producer and a specification bound to both are saved first. Then come a point
        // of type MIXTURE_FOR_SPECIFICATION_SELECTION and a task of a fresh block, which are the
        // inputs of MixtureSelectionEditor.
        Mixture mixture = newMixture();
        Producers producer = new Producers();
        producer.setName("Производитель " + unique);
        DefaultService.getDivisionManagementService().save(producer);
        mixture.getProducersList().add(producer);
        DefaultService.getDivisionManagementService().save(mixture);
        Specification specification = new Specification();
        specification.setNameOfSpecification("Спец " + unique);
        specification.setMixture(mixture);
        specification.setProducers(producer);
        DefaultService.getDivisionManagementService().save(specification);
        Point point = new Point();
        point.setName("Препарат " + unique);
        point.setPointType(PointType.MIXTURE_FOR_SPECIFICATION_SELECTION);
        // The return value of savePoint replaces the local point, so the editor below receives the
        // saved instance.
        point = DefaultService.getPointManagementService().savePoint(point);
        Division division = ProcessTestSupport.newDivision("Блок " + unique, 1);
        DivisionTask task = new DivisionTask();
        task.setDivision(division);
        DefaultService.getResultManagementService().save(task);

        MixtureSelectionEditor editor = new MixtureSelectionEditor(point, task, new DatabaseExecutorInterface(task));
        ui.setContent(editor);
        // The first ComboBox holds the mixtures. The second is read only after the mixture is set,
        // and its first item is chosen.
        com.vaadin.ui.ComboBox mixtureBox = InProcessUi.findAll(editor, com.vaadin.ui.ComboBox.class).get(0);
        mixtureBox.setValue(mixtureBox.getItemIds().stream()
                .filter(m -> ((Mixture) m).getId().equals(mixture.getId())).findFirst().get());
        com.vaadin.ui.ComboBox producerBox = InProcessUi.findAll(editor, com.vaadin.ui.ComboBox.class).get(1);
        producerBox.setValue(producerBox.getItemIds().iterator().next());
        // A specification exists for this mixture and producer pair, so the producer choice must
        // survive instead of being reset to null.
        assertNotNull("no \"no specification\" reset", producerBox.getValue());
        editor.save();

        // The stored row is looked up through the editor's value after the save, and it must keep
        // both ids.
        DesktopSweepMixture stored = DefaultService.getResultManagementService().findByDesktopSweepPoint(editor.getValue());
        assertEquals(mixture.getId(), stored.getMixture().getId());
        assertEquals(producer.getId(), stored.getProducers().getId());
    }

    /** An xlsx row naming a parameter of a block made (and saved) in the block editor becomes a specification value. */
    @Test
    public void xlsxImportFindsTheParameterOfABlockSavedInTheEditor() throws Exception {
        // The group, the block in it and the group's child link are all saved before the block
        // editor opens, so the editor works on a block that already belongs to a group.
        DivGroup group = new DivGroup("Спецификации " + unique, "", null);
        DefaultService.getDivisionGroupManagementService().save(group);
        Division block = new Division();
        block.setName("Контроль " + unique);
        block.setDivGroup(group);
        DefaultService.getDivisionManagementService().addDivision(block);
        group.addAsChild(block);
        DefaultService.getDivisionGroupManagementService().updateDivGroup(group);
        DivisionEditorImplementation editor = new DivisionEditorImplementation(applicationContext);
        ui.setContent(editor);
        editor.editDivision(block);
        // The block is saved once through the editor UI. Only afterwards is the float point "pH"
        // added and the block updated through the service, and the import must still find that
        // point by name.
        button(editor, "Сохранить").click();
        Point ph = new Point();
        ph.setName("pH");
        ph.setPointType(PointType.FLOAT);
        block.addPoint(DefaultService.getPointManagementService().savePoint(ph));
        DefaultService.getDivisionManagementService().updateDivision(block);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFSheet sheet = workbook.createSheet();
            // Row 0 is a single header cell. Row 1 holds nine cells, all written as strings: the
            // name and number with the suffix, version "1", the block's name, the point name "pH",
            // then 5, 6, 8 and 9.
            sheet.createRow(0).createCell(0).setCellValue("спецификация");
            XSSFRow row = sheet.createRow(1);
            String[] cells = {"Спец " + unique, "N-" + unique, "1", block.getName(), "pH", "5", "6", "8", "9"};
            for (int i = 0; i < cells.length; i++) {
                row.createCell(i).setCellValue(cells[i]);
            }
            workbook.write(file);
        }
        ExcelUploaderView view = new ExcelUploaderView();
        ui.setContent(view);
        Upload upload = InProcessUi.find(view, Upload.class);
        // The bytes go through the Upload's own receiver, and try-with-resources closes that
        // stream before the succeeded listeners run, matching the order in which a Vaadin upload
        // completes.
        try (OutputStream out = upload.getReceiver().receiveUpload("spec.xlsx", "application/octet-stream")) {
            out.write(file.toByteArray());
        }
        Upload.SucceededEvent done = new Upload.SucceededEvent(upload, "spec.xlsx", "application/octet-stream", file.size());
        for (Object listener : upload.getListeners(Upload.SucceededEvent.class)) {
            ((Upload.SucceededListener) listener).uploadSucceeded(done);
        }
        // The report doubles as the assertion message, so a failure prints it. Exactly one value
        // must be imported, and the last cell, 9, must land as the upper limit of the first
        // reference value.
        String report = InProcessUi.find(view, TextArea.class).getValue();
        assertTrue(report, report.startsWith("Импортировано значений: 1,"));
        assertEquals(Double.valueOf(9), DefaultService.getDivisionManagementService().findSpecifications().stream()
                .filter(s -> ("Спец " + unique).equals(s.getNameOfSpecification())).findFirst().get()
                .getCurrentSpecification().getDivisionReferences().get(0).getReferenceValue().get(0).getHiLevel());
    }

    /** A task of the trial run of a version shows a value beyond its limits as not meeting it. */
    @Test
    public void taskValueBeyondTheLimitsOfTheSpecificationIsFlagged() throws Exception {
        Division division = floatBlock();
        Specification specification = specificationOf(division, "loLevel", "hiLevel");
        // A trial run of the current version is started for a new user, and the open task of that
        // user on the block is then fetched.
        MasterUser tester = ProcessTestSupport.newMasterUser("spec-" + unique);
        DefaultService.getProcessManagementService().testSpecificationVersion(specification.getCurrentSpecification(), tester);
        DivisionTask task = ProcessTestSupport.awaitOpenTask(tester.getAccessedUser(), division);

        // The view gets the block's points, so the first TextField belongs to its single pH point.
        FillingViewForList view = new FillingViewForList(division.getPoints(), task, new DatabaseExecutorInterface(task), true, false);
        ui.setContent(view);
        // The limits from specificationOf are 6 to 8, so 9 lies above the upper limit and the
        // "неудовлетворяет.спецификации" label must appear.
        InProcessUi.findAll(view, com.vaadin.ui.TextField.class).get(0).setValue("9");
        button(view, "сохранить").click();
        assertTrue(InProcessUi.findAll(view, com.vaadin.ui.Label.class).stream()
                .anyMatch(label -> "неудовлетворяет.спецификации".equals(label.getValue())));

        // the value changed (with its reason) to one within the limits meets the specification
        InProcessUi.findAll(view, PointResultEditor.class).get(0).edit();
        // Editing a saved result first asks for confirmation. After "Да", the value 7 is typed and
        // saved, and 7 lies inside 6 to 8.
        button(ui.getWindows().iterator().next(), "Да").click();
        InProcessUi.findAll(view, com.vaadin.ui.TextField.class).get(0).setValue("7");
        button(view, "сохранить").click();
        assertTrue(InProcessUi.findAll(view, com.vaadin.ui.Label.class).stream()
                .anyMatch(label -> "удовлетворяет.спецификации".equals(label.getValue())));
    }
}
