/*
 * Builds the base report of a process into a Word document and can turn it into HTML. convert
 * writes a heading and a summary table through the static helpers of XDivisionBlockGenerator. It
 * then reads whether the template's report properties ask for metadata and hands each task to a
 * new XDivisionBlockGenerator, which appends its block to the same document. writeProcessToStream
 * loads the process and the Word template, runs convert and passes the result to XHTMLConverter.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplateReportProperties;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ProcessManagementService;

/**
 * The base report of a process instance: its name, batch, dates and state, then the block of every task
 * with its results (see {@link XDivisionBlockGenerator}), in the order the tasks were created.
 */
public class XReportProcessTemplate {

    /**
     * Classpath name of the Word file the report is written into as its starting document.
     */
    public static final String TEMPLATE_RESOURCE = "basic_template.docx";

    private final ProcessInstance processInstance;
    private final XWPFDocument document;

    public XReportProcessTemplate(ProcessInstance processInstance, XWPFDocument document) {
        this.processInstance = processInstance;
        this.document = document;
    }

    public void convert() {
        ProcessManagementService processManagementService = DefaultService.getProcessManagementService();
        // A process without a template gets an empty heading.
        String processName = processInstance.getTemplate() == null ? "" : processInstance.getTemplate().getName();
        XDivisionBlockGenerator.addHeading(document, processName);

        XWPFTable processTable = XDivisionBlockGenerator.createTable(document, new String[]{"Сведения", "Значение"});
        XDivisionBlockGenerator.addRow(processTable, "Код", processInstance.getCodeText());
        XDivisionBlockGenerator.addRow(processTable, "Серия", processInstance.getBatchNumber());
        XDivisionBlockGenerator.addRow(processTable, "Дата начала", XDivisionBlockGenerator.formatDate(processInstance.getStartDate()));
        XDivisionBlockGenerator.addRow(processTable, "Дата завершения", XDivisionBlockGenerator.formatDate(processInstance.getStopDate()));
        XDivisionBlockGenerator.addRow(processTable, "Состояние", processInstance.getState() == null ? "" : processInstance.getState().toString());
        XDivisionBlockGenerator.setTableWidth(processTable, document);

        // Metadata stays hidden when there is no template or the template has no report
        // properties.
        boolean showMetadata = false;
        if (processInstance.getTemplate() != null) {
            ProcessTemplateReportProperties reportProperties =
                    processManagementService.findProcessTemplateReportPropertiesByProcessTemplate(processInstance.getTemplate());
            showMetadata = reportProperties != null && reportProperties.getShowMetadata();
        }

        // Sorting a copy leaves the process's own task collection in its order. Tasks without a
        // creation date sort as the epoch, so ahead of tasks created later; equal dates fall back
        // to the id.
        List<DivisionTask> tasks = new ArrayList<>(processInstance.getTasks());
        tasks.sort(Comparator.comparing((DivisionTask task) -> task.getCreationDate() == null ? new Date(0) : task.getCreationDate())
                .thenComparing(DivisionTask::getId));
        for (DivisionTask task : tasks) {
            // Every block shares the one service instance and the showMetadata choice read above.
            XDivisionBlockGenerator blockGenerator = new XDivisionBlockGenerator(document, task, processInstance, processManagementService);
            blockGenerator.setShowMetadata(showMetadata);
            blockGenerator.convert();
        }
    }

    /**
     * Writes the base report of the process as an HTML page; the Word template is read through the class
     * loader of the given class.
     */
    public static void writeProcessToStream(Long processId, OutputStream outputStream, Class clazz) throws IOException {
        ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(processId);
        // The template stream is closed when this block ends.
        try (InputStream template = clazz.getClassLoader().getResourceAsStream(TEMPLATE_RESOURCE)) {
            XWPFDocument document = new XWPFDocument(template);
            new XReportProcessTemplate(processInstance, document).convert();
            // The filled document is converted in memory; no .docx is saved.
            XHTMLConverter.getInstance().convert(document, outputStream, XHTMLOptions.create());
        }
    }
}
