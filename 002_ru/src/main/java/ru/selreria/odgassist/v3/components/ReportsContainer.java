/*
 * A Vaadin panel for one division task that fills that division's Jasper report in the background
 * and then offers the result as PDF, XLS and DOCX downloads plus a PDF preview, and it always
 * offers the process attachments for download. When exactly one report container is configured,
 * the generate button loads and compiles the newest template version and opens a connection from
 * the "dataSourceForReport" bean. It then starts an asynchronous fill whose listeners move the
 * progress bar, export the files and enable the download buttons. The same button doubles as a
 * cancel control while a fill runs, and detaching the panel cancels any fill still running.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.vaadin.ui.themes.ValoTheme;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.AsynchronousFillHandle;
import net.sf.jasperreports.engine.fill.AsynchronousFilllListener;
import net.sf.jasperreports.engine.fill.FillListener;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.v3.components.utils.SingleFileDownloader;
import ru.selreria.odgassist.controller.ProcessInstanceZipController;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.v3.ReportPdfController;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.wordreportgenerator.domain.Anchor;

/**
 * Класс для кнопки формирования отчета/просмотру/скачиванию
 */
public class ReportsContainer extends Panel {
    /**
     * Used only to fetch the "dataSourceForReport" DataSource bean each time a report is
     * generated.
     */
    private final ApplicationContext applicationContext;
    private final DivisionTask divisionTask;
    /**
     * Filled in attach(); stays null before the panel is attached, and then generateReport adds no
     * printed_by parameter.
     */
    private MasterUser masterUser;
    /**
     * These buttons are created only when exactly one report container exists; in the other
     * branches they stay null.
     */
    private Button downloadButton;
    private Button downLoadXls;
    private Button downloadDocx;
    private Button generateButton;
    private Button showPdfButton;
    /**
     * Holds fill progress from 0 to 1; it is set from page events and reset by cancel.
     */
    private ProgressBar progressBar = new ProgressBar(0f);
    /**
     * Handle of the most recently started fill, kept so the cancel click and detach() can stop it;
     * null until the first generation.
     */
    private AsynchronousFillHandle handle;
    /**
     * Normal caption of generateButton; the button switches between this and the cancel caption,
     * and the caption itself tells the click handler which action to take.
     */
    private String generate;
    private final String cancel = "Отменить";
    public ReportsContainer(DivisionTask divisionTask, ApplicationContext applicationContext) {
        this.divisionTask = divisionTask;
        List<JasperReportContainer> reportContainers = divisionTask.getDivision().getReportContainers();
        VerticalLayout verticalLayout = new VerticalLayout();
        setContent(verticalLayout);
        this.applicationContext = applicationContext;
        Label blcckTitle = new Label();
        blcckTitle.setValue(divisionTask.getDivision().getName() + ". " + divisionTask.getProcess().toString());
        verticalLayout.addComponentAsFirst(blcckTitle);
        blcckTitle.setStyleName(ValoTheme.LABEL_H4);
        // One container shows the generate and download controls, two or more show a notice that
        // display is not configured, and none shows a notice that only attachments are available.
        if (reportContainers.size() == 1) {
            generate = "Сгенерировать";
            generateButton = new Button(generate);
            generateButton.setId("generate_button");
            generateButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                // The caption is the only state: it reads cancel from the moment generateReport
                // compiles the template until the user clicks again or the fill finishes.
                if (!generateButton.getCaption().equals(cancel)) {
                    generateReport(reportContainers.stream().findFirst().orElse(null));
                } else {
                    generateButton.setCaption(generate);
                    // Reset the bar and stop the running fill; handle is null if nothing has been
                    // generated yet.
                    try {
                        progressBar.setValue(0f);
                        if (handle != null) {
                            handle.cancellFill();
                        }
                    } catch (JRException e) {
                        e.printStackTrace();
                    }
                }
            });
            downloadButton = new Button("Скачать");
            // The export buttons stay disabled until a fill finishes and each one gets its
            // downloadable resource.
            downloadButton.setEnabled(false);
            showPdfButton = new Button("Открыть pdf");
            showPdfButton.setEnabled(false);
            downLoadXls = new Button("Скачать xls");
            downLoadXls.setEnabled(false);

            downloadDocx = new Button("Скачать docx");
            downloadDocx.setEnabled(false);
            verticalLayout.addComponents(generateButton, progressBar, downloadButton, showPdfButton, downLoadXls,downloadDocx);
        } else if (reportContainers.size() >= 2) {
            verticalLayout.addComponent(new Label("Настроено более 1 отчета, отображение не настроено"));
        } else {
            verticalLayout.addComponent(new Label("Не настроен ни один отчет, для генерации, но вы можете скачать приложения для данного процесса"));
        }
        // The attachments button is added in every branch, including when no report is configured.
        Button downloadAttachements = new Button("Скачать приложения для процесса");
        // initResourceAttachments runs here, during construction, so the attachment file is built
        // before anyone clicks the button.
        FileDownloader fileDownloader = new FileDownloader(initResourceAttachments());
        fileDownloader.extend(downloadAttachements);
        verticalLayout.addComponent(downloadAttachements);
        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        // Stretches each child added above, including the title label, to the panel width.
        for (Component component : verticalLayout) {
            component.setWidth("100%");
        }
    }

    /**
     * Asks ProcessInstanceZipController to build the attachment hierarchy for the task's process
     * and serves the file at the returned path.
     */
    private Resource initResourceAttachments() {
        ProcessInstanceZipController zipController = new ProcessInstanceZipController(divisionTask.getProcess());
        String path = zipController.createHierarchy(divisionTask.getProcess());
        return new FileResource(new File(path));
    }

    @Override
    public void attach() {
        super.attach();
        // getSession() is available only after attach, so the current user is read here rather
        // than in the constructor.
        masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
    }

    public void generateReport(JasperReportContainer jasperReportContainer) {
        // The comparator subtracts o1 from o2, which sorts versions in descending order, so
        // findFirst picks the highest number; versions 1, 3, 2 yield 3. An empty version list
        // gives null.
        JasperReportVersion report = jasperReportContainer.getReportVersions().stream().sorted((o1, o2) -> o2.getReportVersion() - o1.getReportVersion()).findFirst().orElse(null);
        if (report == null) {
            Notification.show("Ошибка отсутствует версия шаблона");
            return;
        }
        Connection outConnection = null;
        try {
            String reportPath = report.getReportPath();
            File reportFile = new File(reportPath);
            if (!reportFile.exists()) {
                Notification.show("Документ отсутствует в файловой системе");
                return;
            }
            // Loading and compiling happen on the request thread before any connection is opened,
            // so a JRException here reaches the catch below with outConnection still null.
            JasperDesign jasperDesign = JRXmlLoader.load(reportPath);
            JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
            // Switches the button to its cancel role only after the template compiled.
            generateButton.setCaption(cancel);
            // This connection stays open for the whole background fill; reportFinished,
            // reportCancelled and reportFillError each close it.
            final Connection conn = applicationContext.getBean("dataSourceForReport", DataSource.class).getConnection();
            outConnection = conn;
            if (conn == null){
                Notification.show("Не настроено подключение к базе данных");
                return ;
            }
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("REPORT_CONNECTION",conn);
            if (masterUser != null){
                parameters.put("printed_by",masterUser.toString());
            }
            if (divisionTask != null) {
                // Each anchor mapping that has both an anchor and a parameter name adds a value
                // computed from the process under the prefixed name, so parameter "date" becomes
                // "od__date"; a mapping missing either one is skipped.
                report.getAnchorToJasperReportParameters().forEach(anchorToJasperReportParameter -> {
                    Anchor anch = anchorToJasperReportParameter.getAnchor();
                    if (anch != null) {
                        String parameterName = anchorToJasperReportParameter.getParameterName();
                        if (parameterName != null) {
                            parameters.put("od__" + parameterName, anch.generateValue(divisionTask.getProcess()));
                        }
                    }
                });
            }
            if (divisionTask != null && divisionTask.getProcess() != null) {
                parameters.put("process_instance_id", divisionTask.getProcess().getId());
            }
            // The controller shares the same parameter map and report version and later receives
            // the filled print for export.
            ReportPdfController reportPdfController = new ReportPdfController(parameters, report);

            // The fill runs on a separate thread once startFill is called, so every listener below
            // is invoked off the request thread.
            handle = AsynchronousFillHandle.createHandle(jasperReport, parameters, conn);
            handle.addListener(new AsynchronousFilllListener() {
                @Override
                public void reportFinished(final JasperPrint jasperPrint) {
                        // The fill is complete, so the connection is released before the exports.
                        try {
                            conn.close();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    // UI.access takes the session lock that Vaadin requires for changing
                    // components from a background thread.
                    getUI().access(() -> {
                        try {
                            progressBar.setValue(1.0f);
                            generateButton.setCaption(generate);
                            reportPdfController.setJasperPrint(jasperPrint);
                            reportPdfController.setJasperReportParametrs();
                            // Epoch milliseconds make the names distinct; with a value of 123 the
                            // files are named 123report.pdf, 123report.pdf.xls and
                            // 123report.pdf.docx.
                            String string = new Date().getTime() + "report.pdf";
                            Notification.show("Успешно сгенерировано PDF");
                            // Writes the PDF to the path returned by getPathTopdf, which the
                            // resource on the next line then serves.
                            reportPdfController.exportPdf2();
                            Resource pdfResource = reportPdfController.createPdfResource(reportPdfController.getPathTopdf(), string);
                            SingleFileDownloader.setDownloadResource(downloadButton, pdfResource);
                            downloadButton.setEnabled(true);
                            showPdfButton.setEnabled(true);
                            // Opens a full-size window that embeds the PDF resource in the
                            // browser's own viewer.
                            showPdfButton.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                                Window window = new Window("Предпросмотр pdf");
                                Embedded pdf = new Embedded("", pdfResource);
                                pdf.setMimeType("application/pdf");
                                pdf.setType(Embedded.TYPE_BROWSER);
                                pdf.setSizeFull();
                                window.setSizeFull();
                                window.setContent(pdf);
                                getUI().addWindow(window);
                            });
                            // The XLS and DOCX exports share the PDF's try block, so an exception
                            // in an earlier export stops the later ones and leaves their buttons
                            // disabled.
                            reportPdfController.exportXls();
                            SingleFileDownloader.setDownloadResource(downLoadXls, reportPdfController.createPdfResource(reportPdfController.getXlsFilePath(), string + ".xls"));
                            downLoadXls.setEnabled(true);
                            reportPdfController.exportDocx();
                            SingleFileDownloader.setDownloadResource(downloadDocx, reportPdfController.createPdfResource(reportPdfController.getDocFilePath(), string + ".docx"));
                            downloadDocx.setEnabled(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void reportCancelled() {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void reportFillError(Throwable throwable) {
                    try {
                        conn.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    throwable.printStackTrace();
                    // The error is shown through access() because this callback also runs on the
                    // fill thread.
                    getUI().access(() -> Notification.show("Ошибка при создании отчета", throwable.getMessage(), Notification.Type.ERROR_MESSAGE));
                }
            });
            handle.addFillListener(new FillListener() {
                @Override
                public void pageGenerated(JasperPrint jasperPrint, int i) {
                    // Progress is the page count divided by 40, so page 10 shows 0.25 and page 40
                    // shows a full bar.
                    getUI().access(() -> progressBar.setValue(1f * i / 40));
                }

                @Override
                public void pageUpdated(JasperPrint jasperPrint, int i) {

                }
            });
            // Returns at once; the result arrives through the listeners registered above.
            handle.startFill();
        } catch (JRException e) {
            Notification.show("Произошла ошибка при сборке отчета. Сообщите об этом на support@company.example", e.getMessage(), Notification.Type.ERROR_MESSAGE);
            try {
                if (outConnection != null && !outConnection.isClosed()) {
                    outConnection.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void detach() {
        super.detach();
        try {
            if (handle != null) {
                handle.cancellFill();
            }
        } catch (Exception ignored) {

        }
    }
}
