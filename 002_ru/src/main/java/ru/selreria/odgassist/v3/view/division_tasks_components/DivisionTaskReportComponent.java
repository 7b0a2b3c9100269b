/*
 * Shows the tasks of a resource installation's started creation process and lets the user download
 * a Word report for the clicked task. Each row click replaces the FileDownloader on the print
 * button with one bound to a StreamResource for that task. The .docx is built only when the
 * download is requested: from a classpath template, a batch-number paragraph, blocks produced by
 * XDivisionBlockGenerator and optional metadata, then made read-only.
 */
package ru.selreria.odgassist.v3.view.division_tasks_components;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.Extension;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.XDivisionBlockGenerator;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

public class DivisionTaskReportComponent extends BaseBrowse implements BaseBrowseInterface {

    /**
     * Used to log failures in report generation and in removing extensions.
     */
    private final Logger logger = LoggerFactory.getLogger(DivisionTaskReportComponent.class);
    /**
     * Carries the FileDownloader extension that serves the report; it is added to the button
     * layout in attach.
     */
    private Button printButton = new Button("Создать отчет по задаче");
    /**
     * Source of the process whose tasks are listed; set once in the constructor.
     */
    private final ResourceInstallation resourceInstallation;

    private DivisionTask selectedDivisionTask;

    public DivisionTaskReportComponent(ResourceInstallation resourceInstallation) {
        this.resourceInstallation = resourceInstallation;
    }

    @Override
    public void prepareGrid() {
        setGridId("divisionTasksToReport");
        // The started creation process must not be null here, because getTasks is called on it
        // directly.
        ProcessInstance creationProcess = resourceInstallation.getStartedCreationProcessInstance();
        Set<DivisionTask> divisionTaskSet = creationProcess.getTasks();
        // The fixed-size list follows the set's iteration order, so row order is not guaranteed.
        List<Object> tasks = Arrays.asList(divisionTaskSet.toArray());
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("division", "Задача");
        setUpGrid(DivisionTask.class, tasks, columnAndTranslation);
    }

    @Override
    public void showEditorWindow(Object item) {}


    @Override
    public void attach() {
        super.attach();
        addButton.setVisible(false);
        editButton.setVisible(false);
        setSplitPosition(100, Sizeable.Unit.PERCENTAGE);
        prepareGrid();
        this.setUpGridSelectionListener((ItemClickEvent.ItemClickListener & Serializable) event -> {
            // Every row click first strips all extensions from the print button, so a download
            // serves only the most recently clicked task. A ConcurrentModificationException during
            // that loop is only logged.
            try {
                for (Extension extension : printButton.getExtensions()) {
                    printButton.removeExtension(extension);
                }
            } catch (ConcurrentModificationException e) {
                logger.info("no extensions to remove in print button");
            }
            if (event.getItemId() == null) {return;}
            selectedDivisionTask = (DivisionTask) event.getItemId();
            generateResource(selectedDivisionTask);
        });
        // The download itself comes from the FileDownloader extension. This listener only warns
        // when no task has been clicked yet.
        this.printButton.addClickListener((Button.ClickListener & Serializable) event -> {
            if (selectedDivisionTask == null) {
                Notification.show("Выберите задачу для создания отчета");
            }
        });
        printButton.setWidth("100%");
        buttonsLayout.addComponent(printButton);
    }

    private void generateResource(DivisionTask divisionTask) {
        StreamResource myResource = createReportResource(divisionTask);
        FileDownloader fileDownloader = new FileDownloader(myResource);
        fileDownloader.extend(printButton);
    }

    /**
     * getStream runs each time a download is requested, so the report reflects the data at that
     * moment rather than at the time of the click.
     */
    protected StreamResource createReportResource(DivisionTask selectedDivisionTask) {
        String fileName = "report";
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                // 16 KiB is only the starting capacity; the buffer grows as the document is
                // written.
                ByteArrayOutputStream output = new ByteArrayOutputStream(16 * 1024);
                createNewPDF(output);
                return new ByteArrayInputStream(output.toByteArray());
            }

            private void createNewPDF(ByteArrayOutputStream out) {
                DivisionTask divisionTask = selectedDivisionTask;
                // The template is read from the classpath and closed by try-with-resources. If the
                // template or the task is missing, nothing is written and the download is an empty
                // file.
                try (InputStream document1 = Thread.currentThread().getContextClassLoader().getResourceAsStream("basic_template.docx")) {
                    if (document1 != null && divisionTask != null) {
                        ProcessInstance instance = divisionTask.getProcess();
                            // The task is reloaded by id and supplies the batch number and
                            // generator content. The process instance taken before the reload
                            // supplies the template used for report settings.
                            divisionTask = DefaultService.getResultManagementService()
                                    .findDivisionTaskById(divisionTask.getId());
                        XWPFDocument xwdoc = new XWPFDocument(document1);
                        // The batch number becomes a new paragraph placed after the template's
                        // existing content and before the generated blocks.
                        xwdoc.createParagraph().createRun().setText(divisionTask.getProcess().getBatchNumber());
                        XDivisionBlockGenerator xDivisionBlockGenerator = new XDivisionBlockGenerator(xwdoc, divisionTask, instance,
                                DefaultService.getProcessManagementService());
                        ProcessTemplateReportProperties reportSettings = DefaultService.getProcessManagementService()
                                .findProcessTemplateReportPropertiesByProcessTemplate(instance.getTemplate());
                        // The metadata flag is passed on only when report settings exist and
                        // enable it; otherwise the generator keeps its own setting.
                        if (reportSettings != null && reportSettings.getShowMetadata()) {
                            xDivisionBlockGenerator.setShowMetadata(reportSettings.getShowMetadata());
                        }
                        xDivisionBlockGenerator.convert();
                        // Read-only protection with an MD5-hashed password is applied after all
                        // content is generated, and only then is the document written to the
                        // buffer.
                        xwdoc.enforceReadonlyProtection("REPLACE_WITH_PROTECTION_PASSWORD", HashAlgorithm.md5);
                        xwdoc.write(out);
                    }
                } catch (IOException e) {
                    // Only IOException is caught, and it is just logged; the stream still returns
                    // whatever bytes were written, possibly none.
                    logger.error("Exception during report generation", e);
                }
            }
        }, fileName + ".docx");
    }
}
