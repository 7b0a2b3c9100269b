/*
 * Builds a Word report of documents that are out of order or will go out of order within a
 * configured number of days. getInstance stores the notification and today's midnight date in
 * static fields shared by every caller of the one instance, so it must be called right before
 * createFile. createFile walks all document wrappers and picks each wrapper's document. It keeps
 * those whose warning date has come and hands them, with their tree paths, to a generator filled
 * from a classpath template. process does nothing.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import od.util.DocumentPathInTree;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.XDocumentOutOfOrderGenerator;
import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.service.DefaultService;

public class CustomNotificationDocumentOutOfOrder implements CustomNotificationToProcess {
    private final Logger logger = LoggerFactory.getLogger(CustomNotificationDocumentOutOfOrder.class);
    private static final CustomNotificationToProcess instance = new CustomNotificationDocumentOutOfOrder();
    private static Date currentDate;
    /**
     * Supplies the lead time in days that createFile reads; each getInstance call overwrites it.
     */
    private static CustomNotification customNotification;

    public static CustomNotificationToProcess getInstance(CustomNotification customNotification) {
        CustomNotificationDocumentOutOfOrder.customNotification = customNotification;
        currentDate = CustomNotificationResetActualDocuments.dateTrim(new Date());
        return instance;
    }

    @Override
    public void process(CustomNotification customNotification) {
        return;
    }

    @Override
    public File createFile() throws IOException {
        HashMap<Document, String> documentStringMap = new HashMap<>();
        List<DocumentWrapper> documentWrappers = DefaultService.getPrintControlService().findAllDocumentWrappers();
        for (DocumentWrapper documentWrapper : documentWrappers) {
            Document document = documentWrapper.getDocument();
            // A wrapper without a stored document falls back to the document valid today, chosen
            // by the reset class; if none is valid, the wrapper is skipped.
            if (document == null){
                document = CustomNotificationResetActualDocuments.getDocument(currentDate, documentWrapper);
            }
            if (document == null){
                continue;
            }

            Date outOfOrderDate = document.getOutOfOrderDate();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(outOfOrderDate);
            // Example: an out-of-order date on day 20 with 5 days gives a warning date of day 15,
            // so from day 15 onward the document is listed.
            calendar.add(Calendar.DATE, - customNotification.getDays());
            Date dateOfNotification = CustomNotificationResetActualDocuments.dateTrim(calendar.getTime());

            if (currentDate.equals(dateOfNotification) || currentDate.after(dateOfNotification)) {
                documentStringMap.put(document, DocumentPathInTree.showPathWithVersion(document));
            }

        }

        InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream("basic_template.docx");
        XWPFDocument xwpfDocument = new XWPFDocument(resourceAsStream);
        XDocumentOutOfOrderGenerator generator = new XDocumentOutOfOrderGenerator(xwpfDocument, documentStringMap);
        generator.createBlock();
        File file = generator.createFile();

        logger.debug(file.getAbsolutePath());
        return file;
    }

}
