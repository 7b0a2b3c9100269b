/*
 * Offers a dialog for picking and downloading a report about one process instance.
 * showReportsWindow builds the list of choices from the process template's report containers plus
 * fixed entries, shows them in a filterable grid, and binds a download button to a resource from
 * createReportResource for the selected row. createReportResource picks by entry kind: a PDF from
 * a Jasper container, a file path from the zip controller for process appendices, or a Word
 * document filled from a template by SpecificationReport or XReportProcessTemplate. The docx
 * generators run only when the stream resource is read, and they share the extension field with
 * the resource factory.
 */
package ru.selreria.odgassist.v3.components;

import com.vaadin.data.Item;
import com.vaadin.data.util.GeneratedPropertyContainer;
import com.vaadin.data.util.PropertyValueGenerator;
import com.vaadin.event.FieldEvents;
import com.vaadin.event.SelectionEvent;
import com.vaadin.server.ConnectorResource;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.poifs.crypt.HashAlgorithm;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.I18nSupport;
import ru.od.odg_assist.resource_type_process_ui.util.XReportProcessTemplate;
import ru.od.report.SpecificationReport;
import ru.selreria.odgassist.controller.ProcessInstanceZipController;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.report_vj.JasperReportContainer;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ReportGeneratorWindow;
import ru.selreria.odgassist.v3.view.process_control.editable.UIRunningProcessView;

public class ProcessInstanceReportButton extends Button {

    private ProcessInstance processInstance;
    /**
     * Full list shown in the grid; the two fixed entries always sit at index 0 and 1, which the
     * filter listener relies on when it takes subList(2, size).
     */
    private List<UIRunningProcessView.RepWrapper> collection;
    /**
     * Replaced with a new instance on every grid selection, so the field refers to the button
     * currently in the dialog layout.
     */
    private Button printButton = new Button(I18nSupport.i18n_str("скачать"));
    /**
     * Written by each generator branch before a download name is built; the docx branches append
     * it to the timestamped file name.
     */
    private String extension = ".docx";
    private final Locale russianLocale = new Locale("ru", "RU");
    /**
     * Formats the download name prefix as day.month.year_hour:minute:second; the value is taken
     * when the resource is created, not when it is downloaded.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy_HH:mm:ss", russianLocale);
    private MasterUser masterUser;
    private final Logger logger = LoggerFactory.getLogger(ProcessInstanceReportButton.class);

    public ProcessInstanceReportButton(ProcessInstance processInstance, MasterUser masterUser) {
        setCaption("Отчет");
        this.masterUser = masterUser;
        this.processInstance = processInstance;
    }

    /**
     * Adds a String column "label" whose value is the row's item id converted with toString, so
     * the grid shows each entry's text without a bean property of that name.
     */
    private void addGenereatedProperty(GeneratedPropertyContainer gpc) {
        //create new generated column
        gpc.addGeneratedProperty("label", new PropertyValueGenerator<String>() {
            @Override
            public String getValue(Item item, Object itemId, Object propertyId) {
                //return your calculated value for current row
                return itemId.toString();
            }

            @Override
            public Class<String> getType() {
                //return type of your retuned value
                return String.class;
            }
        });
    }

    public void showReportsWindow() {
        Grid reportTypes = new Grid();
        reportTypes.setColumns("label");

        collection = new ArrayList<>();
        // Wrappers are gathered into a set and then sorted by their text. For containers named B
        // and A the list becomes [base report, process appendices, A, B], with the specification
        // entry appended last when the template carries the "specification" tag.
        Set<UIRunningProcessView.RepWrapper> collect = processInstance.getTemplate().getReportContainers().stream().map(UIRunningProcessView.RepWrapper::new).collect(Collectors.toSet());
        collect = new HashSet<>(collect);
        collection.addAll(collect);
        collection = collection.stream().sorted(Comparator.comparing(UIRunningProcessView.RepWrapper::toString)).collect(Collectors.toList());
        // The fixed entries are inserted after sorting so they stay on top regardless of their
        // text.
        collection.add(0, new UIRunningProcessView.RepWrapper(I18nSupport.i18n_str("базовыи.docx.отчет")));
        collection.add(1, new UIRunningProcessView.RepWrapper(I18nSupport.i18n_str("приложения.процесса")));
        // The tag check is an exact element match on the template's tag collection.
        if (processInstance.getTemplate().getTags().contains("specification"))
            collection.add(new UIRunningProcessView.RepWrapper(I18nSupport.i18n_str("отчет.по.спецификации")));
        HibernateBeanItemContainer<UIRunningProcessView.RepWrapper> container = new HibernateBeanItemContainer<>(UIRunningProcessView.RepWrapper.class, collection);
        reportTypes.setHeaderVisible(false);
        GeneratedPropertyContainer gpc = new GeneratedPropertyContainer(container);
        addGenereatedProperty(gpc);
        reportTypes.setContainerDataSource(gpc);
        final TextField filterTextField = new TextField();
        filterTextField.setId("reportsFilterTextFieldid");
        filterTextField.setWidth("100%");
        filterTextField.setImmediate(true);
        filterTextField.setInputPrompt(I18nSupport.i18n_str("введите.имя"));
        // Rebuilds the grid on each text change: columns are removed, a new container is made from
        // the filtered copy, and the label column is set again on the new data source.
        filterTextField.addTextChangeListener((FieldEvents.TextChangeEvent textChangeEvent) -> {
            reportTypes.removeAllColumns();
            // Skips the two fixed entries so they are never filtered; they are added back at the
            // head below. With empty text the rest keep their original order, including the
            // trailing specification entry.
            List<UIRunningProcessView.RepWrapper> repWrappers = new ArrayList<>(collection.subList(2, collection.size()));
            if (!textChangeEvent.getText().isEmpty()) {
                // Matching is a case-sensitive substring test on the wrapper text.
                repWrappers = repWrappers.stream().filter(repWrapper -> repWrapper.toString().contains(textChangeEvent.getText())).
                        sorted(Comparator.comparing(UIRunningProcessView.RepWrapper::toString)).
                        collect(Collectors.toList());
            }
            repWrappers.add(0, new UIRunningProcessView.RepWrapper(I18nSupport.i18n_str("базовыи.docx.отчет")));
            repWrappers.add(1, new UIRunningProcessView.RepWrapper(I18nSupport.i18n_str("приложения.процесса")));
            HibernateBeanItemContainer<UIRunningProcessView.RepWrapper> filteredContainer =
                    new HibernateBeanItemContainer<>(UIRunningProcessView.RepWrapper.class, repWrappers);
            GeneratedPropertyContainer generatedPropertyContainer = new GeneratedPropertyContainer(filteredContainer);
            addGenereatedProperty(generatedPropertyContainer);
            reportTypes.setContainerDataSource(generatedPropertyContainer);
            reportTypes.setColumns("label");

        });
        VerticalLayout content = new VerticalLayout(filterTextField, reportTypes, printButton);
        // Bound to whatever row is selected when the dialog opens; with no selection this yields
        // the placeholder resource.
        FileDownloader printDownloader = new FileDownloader(createReportResource((UIRunningProcessView.RepWrapper) reportTypes.getSelectedRow()));
        printDownloader.extend(printButton);
        content.setMargin(true);
        content.setSpacing(true);

        final Window window = new Window(I18nSupport.i18n_str("выбор.отчета"), new Panel(content));

        // Each selection swaps in a fresh button, so the button in the layout carries one
        // downloader, bound to the newly selected row; the old button is removed along with its
        // downloader.
        reportTypes.addSelectionListener((SelectionEvent.SelectionListener) event -> {
            content.removeComponent(printButton);
            printButton = new Button(I18nSupport.i18n_str("скачать"));
            content.addComponent(printButton);
            FileDownloader fileDownloader = new FileDownloader(createReportResource((UIRunningProcessView.RepWrapper) reportTypes.getSelectedRow()));
            fileDownloader.extend(printButton);
        });

        // The window is added to the UI first and then made modal.
        UI.getCurrent().addWindow(window);
        window.setModal(true);
    }

    /**
     * Prefers an external template.docx in the report template directory, creating that directory
     * if absent with a single-level mkdir whose result is not checked. If the file is missing or
     * opening it throws, the classpath resource basic_template.docx is returned instead.
     */
    public InputStream getTemplateForReport() throws FileNotFoundException {
        InputStream inputStream;
        String rootDir = "/srv/assist/reportTemplates/";
        File rootDirFile = new File(rootDir);
        if (!rootDirFile.exists()) {
            rootDirFile.mkdir();
        }
        String filename = "template.docx";
        try {
            File file = new File(rootDir + filename);
            if (file.exists()) {
                inputStream = new FileInputStream(file);
            } else {
                inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("basic_template.docx");
            }
        } catch (Exception ex) {
            inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("basic_template.docx");
        }
        return inputStream;
    }

    /**
     * Fills the template for the specification report using a process instance reloaded by id from
     * the process management service. It then locks the document read-only with a fixed password
     * hashed with MD5 before writing it to the buffer. Errors are logged and a notification is
     * shown; the buffer keeps whatever was written, possibly nothing.
     */
    private void test(ByteArrayOutputStream byteArrayOutputStream) {
        extension = ".docx";
        try {
            InputStream filledTemplate = getTemplateForReport();
            XWPFDocument document = new XWPFDocument(filledTemplate);
            SpecificationReport template = new SpecificationReport(DefaultService.getProcessManagementService().getById(processInstance.getId()), document);
            template.createData();
            document.enforceReadonlyProtection("OptimalDrive", HashAlgorithm.md5);
            document.write(byteArrayOutputStream);
        } catch (Exception e) {
            logger.error("Error during report generation", e);
            Notification.show(I18nSupport.i18n_str("ошибка.при.генерации"));
        }
    }

    /**
     * Same flow as the specification report, but the document is filled by
     * XReportProcessTemplate.convert. On failure it only shows the notification, without logging.
     */
    private void createPlainTemplate(ByteArrayOutputStream byteArrayOutputStream) {
        extension = ".docx";
        try {
            InputStream filledTemplate = getTemplateForReport();
            XWPFDocument document = new XWPFDocument(filledTemplate);
            XReportProcessTemplate template = new XReportProcessTemplate(DefaultService.getProcessManagementService().getById(processInstance.getId()), document);
            template.convert();
            document.enforceReadonlyProtection("OptimalDrive", HashAlgorithm.md5);
            document.write(byteArrayOutputStream);
        } catch (Exception e) {
            Notification.show(I18nSupport.i18n_str("ошибка.при.генерации"));
        }
    }

    /**
     * Entry point used by the default docx branch, delegating to createPlainTemplate.
     */
    private void prepareStreamWithReport(ByteArrayOutputStream byteArrayOutputStream) {
        createPlainTemplate(byteArrayOutputStream);
    }

    /**
     * Chooses the resource by entry kind and returns it for a FileDownloader. A null report gives
     * a 222-byte zero-filled stream named with the localized "choose a report" prompt.
     */
    public ConnectorResource createReportResource(UIRunningProcessView.RepWrapper report) {
        Resource resource;
        if (report != null) {
            if (report.report instanceof JasperReportContainer) {
                extension = ".pdf";
                JasperReportContainer jasperReportContainer = (JasperReportContainer) report.report;
                // The report covers the period from the epoch to the current moment.
                ReportGeneratorWindow.ConvertReportToStream convertReportToStream = new ReportGeneratorWindow.ConvertReportToStream(new Date(0), new Date(), jasperReportContainer, processInstance, masterUser, DefaultService.getApplicationContext()).invoke();
                // When the converter's is() check is true, a 1024-byte zero-filled placeholder
                // named not_generated.txt is returned instead of a PDF.
                if (convertReportToStream.is()) {
                    return new StreamResource(() -> new ByteArrayInputStream(new byte[1024]), "not_generated.txt");
                }
                Resource pdfResource = convertReportToStream.getPdfResource();
                resource = (StreamResource) pdfResource;
            } else
            if (I18nSupport.i18n_str("приложения.процесса").equals((report.report))) {
                ProcessInstanceZipController zipController = new ProcessInstanceZipController(this.processInstance);
                String s = zipController.createHierarchy(this.processInstance);
                resource = new FileResource(new File(s));
            } else if (report.report.equals(I18nSupport.i18n_str("отчет.по.спецификации"))) {
                extension = ".docx";
                // The lambda runs when the download is requested, so the document is built then,
                // from freshly loaded data, into a new buffer on each request.
                resource = new StreamResource(() -> {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    test(byteArrayOutputStream);
                    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                }, simpleDateFormat.format(new Date()) + "_report" + extension);
            } else {
                extension = ".docx";
                resource = new StreamResource(() -> {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    prepareStreamWithReport(byteArrayOutputStream);
                    return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                }, simpleDateFormat.format(new Date()) + "_report" + extension);

            }
        } else { // nothing selected yet: placeholder download
            resource = new StreamResource(() -> new ByteArrayInputStream(new byte[222]), I18nSupport.i18n_str("выберите.отчет.из.списка"));
        }
        // StreamResource and FileResource are both connector resources, so the cast holds for
        // every branch here.
        return (ConnectorResource) resource;
    }
}
