/*
 * Converts each existing .docx file named by the results of the current process instance's
 * division tasks into an XHTML file with the same base name. It then points the result at the new
 * file and saves it through the result management service. The process instance comes from
 * OdgExternalTask: execute sets it from the business key, or the caller sets it before a run by
 * hand. Without one the routine fails at once.
 */
package ru.od.bpmn.task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLConverter;
import fr.opensagres.poi.xwpf.converter.xhtml.XHTMLOptions;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Turns the Word (.docx) files held by the results of a process instance into HTML files beside them, and
 * points the results at the HTML files (the form in which the rich text editor reads them).
 */
public class ConvertDocXToHtml extends OdgExternalTask {

    private static final Logger logger = LoggerFactory.getLogger(ConvertDocXToHtml.class);

    @Override
    public String getName() {
        return "Конвертация docx в html";
    }

    @Override
    public void odgExecutionRoutine(DelegateExecution execution) throws Exception {
        ProcessInstance processInstance = getProcessInstance();
        if (processInstance == null) {
            throw new IllegalStateException("No process instance to convert documents of");
        }
        int converted = 0;
        for (DivisionTask divisionTask : processInstance.getTasks()) {
            if (divisionTask.getTaskResults() == null) {
                continue;
            }
            for (DesktopSweepPointV2 result : divisionTask.getTaskResults()) {
                String path = result.getSpreadSheetPath();
                // The extension test ignores case, so "Report.DOCX" qualifies. A result whose file
                // is gone is skipped instead of failing the whole run, as is a result with no
                // path.
                if (path == null || !path.toLowerCase().endsWith(".docx") || !new File(path).exists()) {
                    continue;
                }
                // Cuts the five-character suffix whatever its case, so "/a/Report.DOCX" becomes
                // "/a/Report.html". A file already at that path is overwritten.
                String htmlPath = path.substring(0, path.length() - ".docx".length()) + ".html";
                // Both streams are closed by try-with-resources. A conversion error leaves the
                // routine, so results converted earlier in this run stay saved and the rest keep
                // their .docx paths.
                try (InputStream inputStream = new FileInputStream(path);
                     OutputStream outputStream = new FileOutputStream(htmlPath)) {
                    XWPFDocument document = new XWPFDocument(inputStream);
                    XHTMLConverter.getInstance().convert(document, outputStream, XHTMLOptions.create());
                }
                // The result is repointed only after the HTML has been written, so it never names
                // a file whose conversion failed.
                result.setSpreadSheetPath(htmlPath);
                DefaultService.getResultManagementService().updateResult(result);
                converted++;
            }
        }
        logger.info("{} documents of process instance {} converted to html", converted, processInstance.getId());
    }
}
