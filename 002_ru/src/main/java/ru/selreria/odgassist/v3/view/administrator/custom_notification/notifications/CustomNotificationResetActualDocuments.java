/*
 * Points every document wrapper at the document valid today and saves it, and also supplies the
 * date helpers that the other notifications use. getInstance refreshes the static current date
 * before returning the shared instance, and process then reads that date. createFile builds no
 * file and returns null.
 */
package ru.selreria.odgassist.v3.view.administrator.custom_notification.notifications;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.DocumentWrapper;
import ru.selreria.odgassist.model.notification.CustomNotification;
import ru.selreria.odgassist.service.DefaultService;

public class CustomNotificationResetActualDocuments implements CustomNotificationToProcess {
    private final Logger logger = LoggerFactory.getLogger(CustomNotificationResetActualDocuments.class);
    private static final CustomNotificationToProcess instance = new CustomNotificationResetActualDocuments();
    private static Date currentDate;

    public static CustomNotificationToProcess getInstance() {
        currentDate = dateTrim(new Date());
        return instance;
    }

    @Override
    public void process(CustomNotification customNotification) {
        List<DocumentWrapper> documentWrappers = DefaultService.getPrintControlService().findAllDocumentWrappers();
        for (DocumentWrapper documentWrapper : documentWrappers) {
            Document document = getDocument(currentDate, documentWrapper);
            documentWrapper.setDocument(document);
            DefaultService.getPrintControlService().save(documentWrapper);
        }
    }

    @Nullable
    public static Document getDocument(Date currentDate, DocumentWrapper documentWrapper) {
        Document document;
        List<Document> allDocumentByWrapper = DefaultService.getPrintControlService().findAllDocumentByWrapper(documentWrapper);
        document = allDocumentByWrapper
                .stream()
                .sorted(Comparator.comparing(Document::getId))
                .filter(doc -> !currentDate.before(doc.getStartOrderDate()))
                .filter(doc -> !doc.getOutOfOrderDate().before(currentDate))
                .filter(doc -> !doc.getDeleted())
                .min((a, b) -> b.getStartOrderDate().compareTo(a.getStartOrderDate()))
                .orElse(null);
        return document;
    }

    /**
     * Sets the time of day to midnight in the default time zone so that dates compare by day;
     * 14:35:12.345 becomes 00:00:00.000 of the same day.
     */
    public static Date dateTrim(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        return calendar.getTime();
    }

    @Override
    public File createFile() throws IOException {
        return null;
    }

}
