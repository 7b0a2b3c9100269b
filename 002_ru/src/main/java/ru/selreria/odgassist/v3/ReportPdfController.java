/*
 * Turns a report version and a parameter map into files in the temporary directory and serves a
 * PDF as a Vaadin stream resource. exportPdf renders from the version's report text through
 * ReportBlock and needs only a connection. exportPdf2, exportXls, exportDocx and exportJRDoc
 * export the JasperPrint given to setJasperPrint, so that setter must be called first. The path
 * from either PDF export is kept for getPathTopdf and createPdfResource, and the xls and docx
 * paths are kept for their getters.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.report_utilities.ReportBlock;

//Класс формирует файлы отчета
public class ReportPdfController {
    /**
     * Held by reference: exportPdf adds entries to it, so the caller's map changes too.
     */
    private final Map<String, Object> parameters;
    private final JasperReportVersion report;
    private String pathTopdf;
    private JasperPrint jasperPrint;
    private String docFilePath;
    private String xlsFilePath;

    public String getXlsFilePath() {
        return xlsFilePath;
    }

    public ReportPdfController(Map<String, Object> parameters, JasperReportVersion report) {

        this.parameters = parameters;
        this.report = report;
    }


    public void exportPdf(Connection connection) throws JRException, IOException {
        // Every export writes to its own uniquely named file, so concurrent users do not share a
        // PDF.
        pathTopdf = File.separator + "tmp" + File.separator +// путь к файлу
                UUID.randomUUID() + "smth.pdf";
        ReportBlock reportBlock = new ReportBlock(report.getReportText());
        reportBlock.prepareBlock();
        // Every parameter the block lists but the map lacks gets an empty string, so the fill
        // receives a value for each one.
        reportBlock.obtainParametersList().stream().filter(parame -> !parameters.containsKey(parame)).forEach(parame -> parameters.put(parame, ""));
        reportBlock.fillBlock(parameters, connection);
        JasperExportManager.exportReportToPdfFile(reportBlock.getJasperPrint(), pathTopdf);
    }

    public void exportXls() throws JRException{
        JRXlsExporter xlsExporter = new JRXlsExporter();
        xlsExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        // Named with the epoch milliseconds plus report.xls, unlike the PDF exports, which use a
        // random UUID.
        xlsFilePath = File.separator + "tmp" + File.separator + new Date().getTime() +"report.xls";
        xlsExporter.setExporterOutput(new SimpleOutputStreamExporterOutput(xlsFilePath));
        SimpleXlsReportConfiguration xlsReportConfiguration = new SimpleXlsReportConfiguration();
        // Each report page becomes its own sheet, and empty space between rows is kept.
        xlsReportConfiguration.setOnePagePerSheet(true);
        xlsReportConfiguration.setRemoveEmptySpaceBetweenRows(false);
        xlsReportConfiguration.setDetectCellType(false);
        xlsReportConfiguration.setWhitePageBackground(false);
        xlsExporter.setConfiguration(xlsReportConfiguration);
        xlsExporter.exportReport();
    }

    public void exportPdf2() throws JRException {
        pathTopdf = File.separator + "tmp" + File.separator +// путь к файлу
                UUID.randomUUID() + "smth.pdf";// название файла
        JasperExportManager.exportReportToPdfFile(jasperPrint, pathTopdf);
    }


    public void exportJRDoc() throws JRException {

        // The docx exporter writes under a .doc name. The path is held only in this local
        // variable, not in a field.
        String fileName = (new Date()).getTime() + "report" + ".doc";
        String destFileName = File.separator + "tmp" +
                File.separator + fileName;

        JRDocxExporter exporter = new JRDocxExporter();

        exporter.setExporterInput(
                new SimpleExporterInput(jasperPrint)
        );
        exporter.setExporterOutput(
                new SimpleOutputStreamExporterOutput(destFileName));
        exporter.exportReport();

    }

    public void setJasperReportParametrs() {
    }

    public String getPathTopdf() {
        return pathTopdf;
    }

    public void setJasperPrint(JasperPrint jasperPrint) {
        this.jasperPrint = jasperPrint;
    }

    public Resource createPdfResource(String destFileName, String fileName) {
        // This source runs each time the download is requested and reads the whole file into
        // memory before returning.
        StreamResource source = new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try (FileInputStream fileInputStream = new FileInputStream(destFileName)) {
                    byte[] b = new byte[1024];
                    int read;
                    // Copies in 1 KB chunks until read returns -1 at end of file.
                    while ((read = fileInputStream.read(b)) > 0) {
                        byteArrayOutputStream.write(b, 0, read);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            }
        }, fileName);

        return source;
    }

    public String getDocFilePath() {
        return docFilePath;
    }


    public void exportDocx() {
        JRDocxExporter docxExporter = new JRDocxExporter();
        docxExporter.setExporterInput(new SimpleExporterInput(jasperPrint));
        // Named with the epoch milliseconds plus report.docx and stored for getDocFilePath.
        docFilePath = File.separator + "tmp" + File.separator + new Date().getTime() + "report.docx";
        SimpleOutputStreamExporterOutput exporterOutput = new SimpleOutputStreamExporterOutput(docFilePath);
        docxExporter.setExporterOutput(exporterOutput);
        try {
            docxExporter.exportReport();
        } catch (JRException e) {
            e.printStackTrace();
        }
    }
}
