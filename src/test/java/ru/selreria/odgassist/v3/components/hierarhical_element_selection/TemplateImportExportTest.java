/*
 * Builds a template of two blocks in one root group: one block has a float point with limits and
 * units plus a single-selection point with two options, the other has a flag point. The template
 * is exported by reading the stream behind ProcessTemplateSerializerWindow's download button.
 * Those bytes are then passed through ProcessTemplateUploadWindow's upload receiver and succeeded
 * listeners to import into a second root group. The imported copy is compared with the source
 * template through describe, a summary that leaves out ids.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.ProcessTemplateSerializerWindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.HierarchyEditorTest.rootGroup;
import static ru.selreria.odgassist.v3.components.hierarhical_element_selection.HierarchyEditorTest.unique;

/**
 * Export and file import: a template exported by ProcessTemplateSerializerWindow
 * and imported by ProcessTemplateUploadWindow comes back with the same blocks and points.
 */
public class TemplateImportExportTest extends ApplicationTestBase {

    /**
     * Both the export window and the import window are given this context.
     */
    @Autowired
    private ApplicationContext applicationContext;

    private UI ui;

    @Before
    public void openUi() throws Exception {
        // Every test needs a current locked session and UI to add windows to; closeUi in @After
        // releases them.
        ui = EditorUiSupport.openUi(ADMIN);
    }

    @After
    public void closeUi() {
        EditorUiSupport.closeUi();
    }

    /**
     * Adds the point to the division and saves it. The order goes both into the constructor and
     * into setOrderInDivision; describe sorts points by the latter.
     */
    private static Point point(Division division, String name, PointType type, int order) {
        Point point = new Point(order, 0, name);
        point.setPointType(type);
        point.setOrderInDivision(order);
        division.addPoint(point);
        DefaultService.getPointManagementService().savePoint(point);
        return point;
    }

    /**
     * Stores a block in the group, but does not add it to the group's children; template does that
     * later.
     */
    private static Division block(DivGroup group, String name) {
        Division division = new Division();
        division.setName(name);
        division.setDivGroup(group);
        DefaultService.getDivisionManagementService().addDivision(division);
        return division;
    }

    private static ProcessTemplate template(DivGroup group) {
        Division sampling = block(group, "Отбор");
        Point ph = point(sampling, "pH", PointType.FLOAT, 2);
        ph.setLoActionLevel(6);
        ph.setHiActionLevel(8);
        ph.setDimensions("ед");
        // point has already saved ph once, so a second save is needed to store the limits and
        // units set afterwards.
        DefaultService.getPointManagementService().savePoint(ph);
        Point colour = point(sampling, "Цвет", PointType.SINGLE_SELECTION, 4);
        for (String option : new String[]{"белый", "жёлтый"}) {
            ParameterStringParameters parameter = new ParameterStringParameters(option);
            // Each option is saved on its own before it is added to the point's parameters.
            DefaultService.getPointManagementService().save(parameter);
            colour.getParameters().add(parameter);
        }
        DefaultService.getPointManagementService().savePoint(colour);
        // The division is updated after its points are added, so its point list is stored as well.
        DefaultService.getDivisionManagementService().updateDivision(sampling);
        Division approval = block(group, "Утверждение");
        point(approval, "Одобрено", PointType.FLAG, 2);
        DefaultService.getDivisionManagementService().updateDivision(approval);

        ProcessTemplate template = new ProcessTemplate();
        template.setName(unique("Приёмка"));
        template.setImportantNotes("notes");
        template.getDivisions().add(sampling);
        template.getDivisions().add(approval);
        // The template is saved first, then the blocks and the template are linked into the group
        // and the group is updated.
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        group.addAsChild(sampling);
        group.addAsChild(approval);
        group.getProcessTemplates().add(template);
        DefaultService.getDivisionGroupManagementService().updateDivGroup(group);
        return template;
    }

    /**
     * Builds a summary string that leaves out ids and list order: blocks are sorted by name,
     * points by order, and options by name. The shape is "name:type[point, point];name:type[...]",
     * where each point is name/type/low action/high action/units/[options].
     */
    private static String describe(ProcessTemplate template) {
        return template.getDivisions().stream()
                .sorted(Comparator.comparing(Division::getName))
                .map(division -> division.getName() + ":" + division.getDivisionType() + division.getPoints().stream()
                        .sorted(Comparator.comparing(Point::getOrderInDivision))
                        .map(p -> p.getName() + "/" + p.getPointType() + "/" + p.getLoActionLevel() + "/" + p.getHiActionLevel() + "/"
                                + p.getDimensions() + "/" + p.getParameters().stream().map(ParameterStringParameters::getName).sorted().collect(Collectors.toList()))
                        .collect(Collectors.toList()))
                .collect(Collectors.joining(";"));
    }

    @Test
    public void exportedTemplateIsRecreatedByFileImport() throws Exception {
        // Two separate root groups keep the export source apart from the import target.
        DivGroup source = rootGroup(unique("edit-export"));
        DivGroup target = rootGroup(unique("edit-import"));
        ProcessTemplate template = template(source);

        ProcessTemplateSerializerWindow exportWindow = new ProcessTemplateSerializerWindow(template, applicationContext);
        ui.addWindow(exportWindow);
        Button download = EditorUiSupport.byCaption(exportWindow, Button.class, "Скачать");
        // The first extension of the download button is taken as its FileDownloader; reading its
        // StreamResource gives the same bytes a browser download would.
        FileDownloader downloader = (FileDownloader) download.getExtensions().iterator().next();
        byte[] file;
        try (InputStream stream = ((StreamResource) downloader.getFileDownloadResource()).getStream().getStream()) {
            file = IOUtils.toByteArray(stream);
        }
        assertTrue(file.length > 0);

        // The import window is bound to the target group, which is where the copy must end up.
        ProcessTemplateUploadWindow importWindow = new ProcessTemplateUploadWindow(applicationContext, target);
        ui.addWindow(importWindow);
        Upload upload = EditorUiSupport.find(importWindow, Upload.class, u -> true);
        // The file bytes are written into the receiver's output stream as an upload would, and
        // try-with-resources closes the stream before success is announced.
        try (OutputStream out = upload.getReceiver().receiveUpload("template.ser", "application/json")) {
            out.write(file);
        }
        Upload.SucceededEvent done = new Upload.SucceededEvent(upload, "template.ser", "application/json", file.length);
        // Each succeeded listener is called by hand with the event, as happens after a real
        // upload.
        for (Object listener : upload.getListeners(Upload.SucceededEvent.class)) {
            ((Upload.SucceededListener) listener).uploadSucceeded(done);
        }
        // A successful import closes the window.
        assertFalse(ui.getWindows().contains(importWindow));

        DivGroup storedTarget = DefaultService.getDivisionGroupManagementService().getDivGroupById(target.getId());
        List<ProcessTemplate> imported = storedTarget.getProcessTemplates();
        // The target group held no templates before, so exactly one means exactly one was
        // imported.
        assertEquals(1, imported.size());
        ProcessTemplate copy = DefaultService.getProcessManagementService().getProcessTemplateById(imported.get(0).getId());
        assertEquals(template.getName(), copy.getName());
        assertEquals("notes", copy.getImportantNotes());
        // A different id shows that the copy is a new entity and not the source template again.
        assertFalse(copy.getId() == template.getId());
        ProcessTemplate original = DefaultService.getProcessManagementService().getProcessTemplateById(template.getId());
        // Blocks, points, limits, units and options match once ids and order are left out.
        assertEquals(describe(original), describe(copy));
        // None of the copy's blocks equals a block of the source template, so the blocks were
        // recreated and not shared.
        assertTrue(copy.getDivisions().stream().noneMatch(original.getDivisions()::contains));
        // the blocks live in a new stage group under the group the file was imported into
        assertEquals(1, storedTarget.getGroups().size());
        // That one new group holds both imported blocks.
        assertEquals(2, storedTarget.getGroups().get(0).getDivisions().size());
    }
}
