/*
 * Vaadin form for one Document. saveChanges writes the field values back, while the file is
 * handled separately. An upload first streams to a new file on disk, and only a .docx name is then
 * linked to the document and saved at once. A static weak registry of live editors lets
 * hideUploadDocumentIfExistsNotCompleteTask reach every editor showing a given document. edit must
 * be called before saving or linking an upload.
 */
package od.UIComponents;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.DateField;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.Upload;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.print_control.entity.Document;
import ru.od.print_control.entity.Mixture;
import ru.od.print_control.entity.SerialNumberType;
import ru.od.print_control.entity.WatermarkType;
import ru.od.print_control.repository.DocRepository;
import ru.od.print_control.repository.DocWrapperRepository;
import ru.od.print_control.repository.MixtureRepository;
import ru.od.print_control.repository.WorkGroupRepository;

/**
 * Editor of one version of a controlled document: version, validity dates, print settings, mixture and
 * the docx file of the version (upload and download). Files are stored under /srv/assist/docs.
 */
public class DocumentEditor extends CustomComponent {
    private static final Logger logger = LoggerFactory.getLogger(DocumentEditor.class);
    /**
     * Every uploaded file is written to this one directory, which receive creates on demand.
     */
    private static final String DOCS_DIRECTORY = "/srv/assist/docs";

    /** Editors currently showing a document, so that a document check can reach them. */
    private static final Map<DocumentEditor, Boolean> openEditors = Collections.synchronizedMap(new WeakHashMap<>());

    private final DocRepository docRepository;
    private final FormLayout layout = new FormLayout();
    private final TextField version = new TextField("Версия");
    private final DateField startOrderDate = new DateField("Действует с");
    private final DateField outOfOrderDate = new DateField("Действует до");
    private final ComboBox watermarkType = new ComboBox("Водяной знак");
    private final ComboBox serialNumberType = new ComboBox("Серийный номер");
    private final CheckBox printOnEdge = new CheckBox("Печать по краю");
    private final ComboBox mixture = new ComboBox("Продукт");
    private final CheckBox deleted = new CheckBox("Удалён");
    private final Label fileLabel = new Label();
    private final Button download = new Button("Скачать документ");
    private final Upload upload = new Upload("Загрузить docx", null);
    private final Button save = new Button("Сохранить");

    /**
     * Stays null until edit is called. While it is null, saveChanges and fileUploaded return
     * without doing anything.
     */
    private Document document;
    /**
     * Holds the download extension currently on the button. showFile replaces it each time it
     * runs.
     */
    private FileDownloader fileDownloader;
    /**
     * Set by receive for the upload in progress, and read by fileUploaded once that upload
     * succeeds.
     */
    private File uploadedFile;
    private String uploadedName;

    public DocumentEditor(MixtureRepository mixtureRepository, WorkGroupRepository workGroupRepository,
                          DocRepository docRepository, DocWrapperRepository docWrapperRepository, boolean showSaveButton) {
        this.docRepository = docRepository;
        watermarkType.addItems((Object[]) WatermarkType.values());
        serialNumberType.addItems((Object[]) SerialNumberType.values());
        // Only mixtures not hidden from search are offered. edit adds a hidden mixture if the
        // document already uses it.
        mixture.addItems(mixtureRepository.findByHiddenFromSearch(false));
        version.setWidth("100%");
        mixture.setWidth("100%");

        upload.setButtonCaption("Загрузить");
        // Immediate mode starts the upload as soon as a file is chosen, with no separate submit
        // step.
        upload.setImmediate(true);
        // Casting the lambdas to Serializable lets the component be serialized along with the
        // Vaadin session.
        upload.setReceiver((Upload.Receiver & Serializable) (fileName, mimeType) -> receive(fileName));
        upload.addSucceededListener((Upload.SucceededListener & Serializable) event -> fileUploaded());
        upload.addFailedListener((Upload.FailedListener & Serializable) event ->
                Notification.show("Ошибка загрузки файла", Notification.Type.ERROR_MESSAGE));

        save.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            saveChanges();
            Notification.show("Сохранено");
        });
        save.setVisible(showSaveButton);

        layout.addComponents(version, startOrderDate, outOfOrderDate, watermarkType, serialNumberType,
                printOnEdge, mixture, deleted, fileLabel, download, upload, save);
        layout.setMargin(true);
        setCompositionRoot(layout);
        // Registered here. The weak map drops the editor once nothing else references it, so it
        // needs no explicit removal.
        openEditors.put(this, Boolean.TRUE);
    }

    public void edit(Document document) {
        this.document = document;
        version.setValue(document.getVersion() == null ? "" : document.getVersion());
        startOrderDate.setValue(document.getStartOrderDate());
        outOfOrderDate.setValue(document.getOutOfOrderDate());
        watermarkType.setValue(document.getWatermarkType());
        serialNumberType.setValue(document.getSerialNumberType());
        printOnEdge.setValue(document.getPrintOnEdge());
        // The product list holds only visible mixtures, so a hidden mixture used by the document
        // is added first to make it selectable.
        if (document.getMixture() != null && !mixture.containsId(document.getMixture())) {
            mixture.addItem(document.getMixture());
        }
        mixture.setValue(document.getMixture());
        deleted.setValue(document.getDeleted());
        // Refreshes the label and the download button for the newly loaded document's file.
        showFile();
    }

    private void showFile() {
        String fullPath = document == null ? null : document.getFullPath();
        // A path recorded in the document but missing on disk counts as no file.
        boolean exists = fullPath != null && new File(fullPath).exists();
        fileLabel.setValue(exists ? "Файл: " + document.getPathToFile() : "Файл не загружен");
        download.setVisible(exists);
        // Removes the old downloader first, so the button does not keep serving the previous file.
        if (fileDownloader != null) {
            download.removeExtension(fileDownloader);
            fileDownloader = null;
        }
        if (exists) {
            fileDownloader = new FileDownloader(new FileResource(new File(fullPath)));
            fileDownloader.extend(download);
        }
    }

    /**
     * Upload calls this to get the target stream, and only the last name part of the client's file
     * name is kept. For example, document id 42 and spec.docx give a name like
     * 42_123456_spec.docx, where the middle part is the current time in milliseconds. Before the
     * document has an id, the name starts with new instead.
     */
    private FileOutputStream receive(String fileName) {
        try {
            File directory = new File(DOCS_DIRECTORY);
            directory.mkdirs();
            uploadedName = new File(fileName).getName();
            uploadedFile = new File(directory, (document == null || document.getId() == null ? "new" : document.getId())
                    + "_" + new Date().getTime() + "_" + uploadedName);
            return new FileOutputStream(uploadedFile);
        } catch (FileNotFoundException e) {
            logger.error("Cannot store uploaded document {}", fileName, e);
            Notification.show("Невозможно сохранить файл", Notification.Type.ERROR_MESSAGE);
            return null;
        }
    }

    private void fileUploaded() {
        if (document == null || uploadedFile == null) {
            return;
        }
        // The name is checked only after the bytes are written, so a non-docx upload is deleted
        // from disk again. The check ignores case.
        if (!uploadedName.toLowerCase().endsWith(".docx")) {
            Notification.show("Загрузите документ в формате docx", Notification.Type.WARNING_MESSAGE);
            uploadedFile.delete();
            return;
        }
        // Keeps the client's file name for display and the stored absolute path for reading. The
        // document is saved right away, independent of saveChanges.
        document.setPathToFile(uploadedName);
        document.setFullPath(uploadedFile.getAbsolutePath());
        docRepository.save(document);
        showFile();
        Notification.show("Файл загружен");
    }

    /**
     * True if the edited version has its docx file on disk.
     */
    public boolean hasDocx() {
        // All three conditions must hold: a recorded path, a .docx ending in any case, and an
        // existing file.
        return document != null && document.getFullPath() != null
                && document.getFullPath().toLowerCase().endsWith(".docx")
                && new File(document.getFullPath()).exists();
    }

    public void saveChanges() {
        if (document == null) {
            return;
        }
        // Copies every form field into the document. The file fields set by fileUploaded are left
        // unchanged.
        document.setVersion(version.getValue());
        document.setStartOrderDate(startOrderDate.getValue());
        document.setOutOfOrderDate(outOfOrderDate.getValue());
        // Combo values are cast back to their enum and entity types, and an empty selection stores
        // null.
        document.setWatermarkType((WatermarkType) watermarkType.getValue());
        document.setSerialNumberType((SerialNumberType) serialNumberType.getValue());
        document.setPrintOnEdge(printOnEdge.getValue());
        document.setMixture((Mixture) mixture.getValue());
        document.setDeleted(deleted.getValue());
        docRepository.save(document);
    }

    public void hideUploadComponent() {
        upload.setVisible(false);
    }

    public void hideRemoved() {
        deleted.setVisible(false);
    }

    /**
     * Hides the upload once the edited version has a file, so a checked file cannot be replaced.
     */
    public void hideUploadDocumentIfExists() {
        // Only hides the upload. An upload hidden earlier stays hidden even if the file later
        // disappears.
        if (hasDocx()) {
            upload.setVisible(false);
        }
    }

    /**
     * For an open task: hides the upload in every open editor of this document when the file of the
     * document is already there.
     */
    public static void hideUploadDocumentIfExistsNotCompleteTask(Document document) {
        // Iterating the key set of a synchronizedMap requires holding the map's lock. Because the
        // keys are weak, only editors that are still referenced are visited.
        synchronized (openEditors) {
            for (DocumentEditor editor : openEditors.keySet()) {
                // Matches documents by Document.equals, so every open editor of the same document
                // is updated.
                if (editor.document != null && editor.document.equals(document)) {
                    editor.hideUploadDocumentIfExists();
                }
            }
        }
    }
}
