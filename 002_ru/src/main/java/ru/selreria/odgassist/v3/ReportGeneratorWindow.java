/*
 * Builds a modal Vaadin window where the user picks a date range, generates a PDF report and
 * downloads it. The constructor lays out two date fields and two buttons. The Generate click
 * handler reads the dates and passes them, with the report container, the process instance and the
 * user, to ConvertReportToStream. Its invoke picks the highest report version, opens a connection
 * from the dataSourceForReport bean, builds the parameter map and lets ReportPdfController write
 * the PDF to a temporary file. The resulting stream resource is attached to the Download button,
 * which stays disabled until a generation succeeds.
 */
package ru.selreria.odgassist.v3;

import com.vaadin.server.Resource;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.DateField;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.v3.components.utils.SingleFileDownloader;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.model.report_vj.JasperReportVersion;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.wordreportgenerator.domain.Anchor;

/**
 * Класс окно генерации PDF
 */
public class ReportGeneratorWindow {
    private final static org.slf4j.Logger rgwLogger = LoggerFactory.getLogger(ReportGeneratorWindow.class);
    /**
     * Null when built with the two-argument constructor. The click handler reads it only when
     * clicked, so the report then gets no process_instance_id and no anchor parameters.
     */
    private final ProcessInstance processInstance;
    private ApplicationContext applicationContext;
    private Window window;
    /**
     * Read when Generate is clicked, not when the window is built, so setMasterUser can be called
     * after construction. If it is null, the printed_by parameter is left out.
     */
    private MasterUser masterUser;
    //инициализация Logger
    private static org.slf4j.Logger logger = LoggerFactory.getLogger(ReportGeneratorWindow.class);

    /**
     * Конструктор
     *
     * @param applicationContext - contexr
     * @param processStarterSettings - parametrs
     */
    public ReportGeneratorWindow(ApplicationContext applicationContext, ProcessStarterSettings processStarterSettings) {
        this.applicationContext = applicationContext;
        // The window is built before processInstance is assigned. This works because the click
        // handler reads the field only when it is clicked, and by then the field is set.
        pdfGenerationWindow(processStarterSettings);
        this.processInstance = null;
    }

    /**
     * Конструктора
     * @param applicationContext - context
     * @param processStarterSettings - parametrs
     * @param processInstance - instanse of process
     */
    public ReportGeneratorWindow(ApplicationContext applicationContext, ProcessStarterSettings processStarterSettings, ProcessInstance processInstance) {
        this.applicationContext = applicationContext;
        pdfGenerationWindow(processStarterSettings);
        this.processInstance = processInstance;
    }

    /**
     * метод формирует окно для генерации PDF отчета
     *
     * @param processStarterSettings - параметры
     */
    private void pdfGenerationWindow(ProcessStarterSettings processStarterSettings) {
        window = new Window("");
        window.center();
        window.setModal(true);
        VerticalLayout verticalLayout = new VerticalLayout();

        HorizontalLayout hlayout = new HorizontalLayout();
        CssLayout buttonLayout = new CssLayout();

        DateField fromDateField = new DateField();//дата от
        DateField toDateField = new DateField();//дата до

        //region формат времени
        Calendar calendar = Calendar.getInstance();
        // Only hours and minutes are zeroed; seconds and milliseconds are kept. At 15:42:30 the
        // start field gets 00:00:30 on the day fourteen days earlier.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.add(Calendar.DAY_OF_YEAR, -14);//текущее время минус 14 дней
        fromDateField.setValue(calendar.getTime());
        // The end defaults to the exact current time, not to the end of the day.
        toDateField.setValue(new Date());

        //endregion

        Button generateBtn = new Button("Сгенерировать");
        Button pdfDownload = new Button("Скачать");
        // Disabled until a successful generation gives it a resource to serve.
        pdfDownload.setEnabled(false);


        hlayout.addComponents(fromDateField, toDateField);
        buttonLayout.addComponents(generateBtn, pdfDownload);
        verticalLayout.addComponents(hlayout, buttonLayout);


        addSettingsToDateField(fromDateField, "Период с:");
        addSettingsToDateField(toDateField, "Период по:");


        verticalLayout.setComponentAlignment(buttonLayout, Alignment.MIDDLE_CENTER);

        // The intersection cast makes the lambda serializable, so it can be stored with the Vaadin
        // session along with the components.
        generateBtn.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
                    // The container is read from the settings on each click rather than once at
                    // construction.
                    JasperReportContainer jasperReportContainer = processStarterSettings.getJasperReportContainer();
                    Date fromDateFieldValue = fromDateField.getValue();
                    Date toDateFieldValue = toDateField.getValue();
                    ConvertReportToStream convertReportToStream = new ConvertReportToStream(fromDateFieldValue, toDateFieldValue, jasperReportContainer, processInstance, masterUser, applicationContext).invoke();
                    // On failure the handler returns without touching the Download button. A
                    // resource from an earlier successful run therefore stays attached and
                    // enabled.
                    if (convertReportToStream.is()) return;

                    Resource pdfResource = convertReportToStream.getPdfResource();
                    SingleFileDownloader.setDownloadResource(pdfDownload, pdfResource);
                    // Enabled only after the new resource is attached, so the first click always
                    // serves the file from this run.
                    pdfDownload.setEnabled(true);
                }
        );

        verticalLayout.setSpacing(true);
        verticalLayout.setMargin(true);
        window.setContent(new Panel(verticalLayout));
        window.setModal(true);
    }


    /**
     * метод организует настройки для поля "Дата до"
     *
     * @param inlineDateField - поле ввода значения
     * @param caption         - кэпшен
     */
    private void addSettingsToDateField(DateField inlineDateField, String caption) {
        inlineDateField.setImmediate(true);
        inlineDateField.setVisible(true);
        inlineDateField.setCaption(caption);
    }

    /**
     * @return окно с компонентами поля "Дата с", "Дата по", кнока "Сгенерировать", кнопка "Скачать"
     */
    public Window getWindow() {
        return this.window;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    /**
     * Runs one report generation. The constructor only stores the inputs and invoke does the work,
     * so read is and getPdfResource only after invoke has returned.
     */
    public static class ConvertReportToStream {
        /**
         * True when generation produced no resource. Every path through invoke sets it.
         */
        private boolean result;
        private Date fromDateFieldValue;
        private Date toDateFieldValue;
        private JasperReportContainer reportContainer;
        private Resource pdfResource;
        private final ProcessInstance processInstance;
        private final MasterUser masterUser;
        private final ApplicationContext applicationContext;

        /**
         * Конструктор
         *
         * @param fromDateFieldValue - начальная дата периода
         * @param toDateFieldValue - поле выбора
         */
        public ConvertReportToStream(Date fromDateFieldValue, Date toDateFieldValue, JasperReportContainer report, ProcessInstance processInstance, MasterUser masterUser, ApplicationContext applicationContext) {
            this.fromDateFieldValue = fromDateFieldValue;
            this.toDateFieldValue = toDateFieldValue;
            this.reportContainer = report;
            this.processInstance = processInstance;
            this.masterUser = masterUser;
            this.applicationContext = applicationContext;

        }

        /**
         * True means generation stopped before filling or failed with an exception; the
         * resource is then null.
         */
        public boolean is() {
            return result;
        }

        public Resource getPdfResource() {
            return pdfResource;
        }


        /**
         * метод коннектит к БД, формирует Map<String, Object> параметров отчета,
         * вызывает метод JasperFillManager.fillReport и ReportPdfController.exportPdf(),
         * логирует ошибки
         *
         */
        public ConvertReportToStream invoke() {
            JasperReportVersion currentReportVersion = null;
            List<JasperReportVersion> jasperReportVersions = reportContainer.getReportVersions();

            // Sorts by version number, descending, so the newest version comes first: versions 1,
            // 3, 2 become 3, 2, 1.
            final List<JasperReportVersion> sortedReportVersions = jasperReportVersions.stream().sorted((o1, o2) -> o2.getReportVersion() - o1.getReportVersion()).collect(Collectors.toList());
            // This loop only logs each path and whether the file exists. Nothing is skipped, so
            // the newest version is chosen even when its file is absent.
            for (JasperReportVersion jasperReportVersion : sortedReportVersions) {
                String reportPath = jasperReportVersion.getReportPath();
                logger.debug("Current report versions are {} and path {}", jasperReportVersion.getReportVersion(), reportPath);
                if (reportPath != null) {
                    final File file = new File(reportPath);
                    if (file.exists()) {
                        logger.debug("Report exists on filesystem");
                    } else {
                        logger.debug("Report do not exists on filesystem");
                    }
                } else {
                    logger.debug("Report path is null");
                }
            }
            // Picks the highest version, or null when the container has no versions.
            currentReportVersion = sortedReportVersions.stream().findFirst().orElse(null);

            logger.debug("Current report container is  {} ", reportContainer);
            logger.debug("Current report version is  {} ", currentReportVersion);

            final JasperReportVersion report = currentReportVersion;
            // Cleared first, so a failed run never returns a resource.
            pdfResource = null;
            if (report == null) {
                Notification.show("Ошибка отсутствует версия шаблона");
                result = true;
                return this;
            }
            result = false;
            // try-with-resources closes the connection after filling and export, including when an
            // exception is thrown.
            try (Connection conn = applicationContext.getBean("dataSourceForReport", DataSource.class).getConnection()) {
                String reportPath = report.getReportPath();
                logger.debug("Report path is {} ", reportPath);
                // The JRXML at the chosen path is loaded and compiled before the null connection
                // check. A bad template therefore fails with JRException either way.
                JasperDesign jasperDesign = JRXmlLoader.load(reportPath);
                JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
                if (conn == null) {
                    result = true;
                    return this;
                }
                // from_date and to_date carry the raw picker values. REPORT_CONNECTION passes the
                // open connection on to the report.
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("from_date", fromDateFieldValue);
                parameters.put("to_date", toDateFieldValue);
                parameters.put(JRParameter.REPORT_CONNECTION, conn);
                if (processInstance != null) {
                    parameters.put("process_instance_id", processInstance.getId());
                }
                if (masterUser != null) {
                    parameters.put("printed_by", masterUser.toString());
                }
                // Each anchor mapping is added twice, once under its own name and once with the
                // od__ prefix. For example, a parameter named client gives both client and
                // od__client, with the same generated value. Mappings whose anchor or parameter
                // name is null are skipped.
                if (processInstance != null) {
                    report.getAnchorToJasperReportParameters().forEach(anchorToJasperReportParameter -> {
                        Anchor anch = anchorToJasperReportParameter.getAnchor();
                        if (anch != null) {
                            String parameterName = anchorToJasperReportParameter.getParameterName();
                            if (parameterName != null) {
                                parameters.put(parameterName, anch.generateValue(processInstance));
                            }
                        }
                    });
                    report.getAnchorToJasperReportParameters().forEach(anchorToJasperReportParameter -> {
                        Anchor anch = anchorToJasperReportParameter.getAnchor();
                        if (anch != null) {
                            String parameterName = anchorToJasperReportParameter.getParameterName();
                            if (parameterName != null) {
                                parameters.put("od__" + parameterName, anch.generateValue(processInstance));
                            }
                        }
                    });
                }

                // The controller builds the PDF itself from the version's report text and writes
                // it to a temporary file. Before the fill below, it also adds empty strings to
                // this same map for any parameter it needs that is missing.
                ReportPdfController reportPdfController = new ReportPdfController(parameters, report);
                reportPdfController.exportPdf(conn);
                // The compiled JRXML is filled with the same map and connection and then handed to
                // the controller. The downloaded file is still the one exportPdf wrote, not this
                // print.
                JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, conn);
                reportPdfController.setJasperPrint(jasperPrint);
                reportPdfController.setJasperReportParametrs();
                // The download name is the current epoch milliseconds followed by report.pdf.
                String fileName = new Date().getTime() + "report.pdf";
                Notification.show("Успешно сгенерировано");

                String distFileName = reportPdfController.getPathTopdf();
                // StreamResource reads the temporary file only when the browser requests the
                // download.
                this.pdfResource = reportPdfController.createPdfResource(distFileName, fileName);
            } catch (JRException e) {
                logger.error("Exception in jasper report", e);
                Notification.show("Ошибка генерации отчета");
                result = true;
            } catch (IOException e) {
                logger.error("Exception in IO", e);
                Notification.show("Ошибка генерации отчета");
                result = true;
            } catch (SQLException e) {
                logger.error("Exception in SQL", e);
                Notification.show("Ошибка генерации отчета");
                result = true;
            }


            return this;
        }
    }
}
