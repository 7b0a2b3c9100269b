/*
 * A modal window with an upload control: for each file, the receiver hands the upload a fresh
 * in-memory buffer. When the upload succeeds, importTemplate parses that buffer into a process
 * template under parentGroup, using a serializer bean from the Spring context. On success it
 * notifies the user and closes; the tree is not refreshed, so the message asks the user to refresh
 * it. On any failure it logs the error, shows a message and stays open, so another file can be
 * tried.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection;

import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.serializator_util.SerializerForProcessTemplateInterface;

/**
 * Imports a process template file exported by the template editor ("Экспорт шаблона") into a group.
 */
public class ProcessTemplateUploadWindow extends Window {
    private static final Logger logger = LoggerFactory.getLogger(ProcessTemplateUploadWindow.class);

    private final DivGroup parentGroup;
    private final SerializerForProcessTemplateInterface serializerForProcessTemplate;
    /**
     * Replaced for each upload by the receiver; importTemplate reads it only after the upload has
     * succeeded.
     */
    private ByteArrayOutputStream uploadedBytes;

    public ProcessTemplateUploadWindow(ApplicationContext applicationContext, DivGroup parentGroup) {
        super("Импорт шаблона процесса");
        this.parentGroup = parentGroup;
        // The serializer is looked up once, when the window is built.
        this.serializerForProcessTemplate = applicationContext.getBean(SerializerForProcessTemplateInterface.class);
        center();
        setModal(true);
        setWidth("40%");

        Label label = new Label("Выберите файл шаблона процесса для группы \"" + parentGroup + "\"");
        Upload upload = new Upload();
        upload.setButtonCaption("Загрузить");
        // The upload starts as soon as a file is chosen, with no separate submit step.
        upload.setImmediate(true);
        upload.setReceiver((Upload.Receiver & Serializable) (fileName, mimeType) -> {
            uploadedBytes = new ByteArrayOutputStream();
            return uploadedBytes;
        });
        // The succeeded event comes after the whole file has been received, so the buffer is
        // complete.
        upload.addSucceededListener((Upload.SucceededListener & Serializable) event -> importTemplate(event.getFilename()));
        upload.addFailedListener((Upload.FailedListener & Serializable) event ->
                Notification.show("Ошибка загрузки файла", Notification.Type.ERROR_MESSAGE));

        VerticalLayout content = new VerticalLayout(label, upload);
        content.setSpacing(true);
        content.setMargin(true);
        setContent(new Panel(content));
    }

    private void importTemplate(String fileName) {
        try (InputStream inputStream = new ByteArrayInputStream(uploadedBytes.toByteArray())) {
            ProcessTemplate processTemplate = serializerForProcessTemplate.readProcessTemplateFromInputStream(inputStream, parentGroup);
            Notification.show("Шаблон \"" + processTemplate + "\" импортирован. Обновите дерево.");
            close();
        } catch (Exception ex) {
            logger.error("Process template import failed for file {}", fileName, ex);
            Notification.show("Не удалось импортировать шаблон из файла " + fileName, Notification.Type.ERROR_MESSAGE);
        }
    }
}
