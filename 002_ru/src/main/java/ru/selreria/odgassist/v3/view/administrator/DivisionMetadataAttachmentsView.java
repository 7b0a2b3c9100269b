/*
 * Shows the attachments of one DivisionMetadata in a grid and lets the user upload, unlist and
 * download them. Uploaded bytes are written straight to disk under a fixed directory. The full
 * path is appended to the metadata's attachment list as soon as the receiver opens the stream, and
 * a failed upload takes that path back out and deletes the file. The grid is rebuilt from that
 * list after each change, and clicking a row wires a fresh download button to the chosen file. The
 * list is only changed in memory here; the editor that opens this view saves the metadata when its
 * window closes.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.StreamResource;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import ru.selreria.odgassist.model.DivisionMetadata;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.v3.MainView;
import ru.selreria.odgassist.v3.base_components.BaseBrowse;
import ru.selreria.odgassist.v3.base_components.BaseBrowseInterface;

/**
 * Acts as its own Upload receiver and listener, so upload state lives in fields shared between the
 * callbacks: receiveUpload sets uploadingPath, and uploadSucceeded or uploadFailed clear it.
 */
public class DivisionMetadataAttachmentsView extends BaseBrowse
        implements Upload.SucceededListener, Upload.FailedListener, Upload.Receiver, Upload.FinishedListener, Upload.StartedListener, BaseBrowseInterface {
    private MasterUser currentUser;
    private final VerticalLayout verticalLayout = new VerticalLayout();
    /**
     * Every stored attachment path begins with this directory. attach creates it if it is missing,
     * but mkdir makes only the last level, so the parent must already exist.
     */
    private final String attachmentsPath = "/srv/assist/metadataFiles/";

    private Upload upload = new Upload();
    private DivisionMetadata divisionMetadata;
    private Button download = new Button("Скачать");
    private Button remove = new Button("Удалить");
    private Window window;

    public void setWindow(Window window) {
        this.window = window;
    }

    /**
     * When readOnly is false the upload control and the remove button are added; the download
     * button is added in both modes. readOnly is unboxed, so a null value throws.
     */
    public DivisionMetadataAttachmentsView(DivisionMetadata divisionMetadata, Boolean readOnly) {
        this.divisionMetadata = divisionMetadata;
        if (!readOnly) {
            prepareUpload();
            buttonsLayout.addComponent(remove);
        }
        buttonsLayout.setMargin(new MarginInfo(true, false, false, false));

        download.setWidth("100%");
        buttonsLayout.addComponent(download);
    }

    /**
     * Puts a new Upload at the front of the button row and registers this view as its receiver and
     * listener. It runs again after each successful upload, so the next upload starts from a fresh
     * control. Only the succeeded, failed and started listeners are registered here.
     */
    private void prepareUpload() {
        if (upload != null) buttonsLayout.removeComponent(upload);
        upload = new Upload();
        buttonsLayout.addComponentAsFirst(upload);
        upload.setReceiver(this);
        upload.addSucceededListener(this);
        upload.addFailedListener(this);
        upload.addStartedListener(this);
        upload.setButtonCaption("Загрузить");
    }

    @Override
    public void uploadFailed(Upload.FailedEvent failedEvent) {
        // uploadingPath is set only after receiveUpload has opened a file, so a failure before
        // that leaves nothing to roll back. Otherwise the path is dropped from the attachment list
        // and the partial file is deleted.
        if (uploadingPath != null) {
            divisionMetadata.getAttachments().remove(uploadingPath);
            new File(uploadingPath).delete();
            uploadingPath = null;
        }
    }

    @Override
    public void uploadFinished(Upload.FinishedEvent finishedEvent) {

    }

    // Separates the timestamp prefix from the original file name in stored paths
    private String delimeter = "$me";
    private String uploadingPath;
    @Override
    public OutputStream receiveUpload(String fileName_, String mimeType) {
        if (fileName_ != null && !fileName_.isEmpty()) {
            fileName_ = baseName(fileName_);
            Date date = new Date();
            try {
                // Names of 20 characters or fewer, and names with no dot followed by text, are
                // kept whole; the lookahead splits only at the last dot.
                if (fileName_.length() > 20 && fileName_.split("\\.(?=[^\\.]+$)").length > 1) {
                    String fileType = fileName_.split("\\.(?=[^\\.]+$)")[1];
                    String s = fileName_.split("\\.(?=[^\\.]+$)")[0];
                    s = s.substring(0, Math.min(9, s.length()));
                    fileName_ = s.concat(".").concat(fileType);
                }
                String path = attachmentsPath + date.getTime() + delimeter + fileName_;
                FileOutputStream out = new FileOutputStream(path);
                divisionMetadata.getAttachments().add(path);
                uploadingPath = path;
                return out;
            } catch (FileNotFoundException e) {
                Notification.show("Невозможно сохранить");
                e.printStackTrace();
                return null;
            }
        } else {
            // With no file chosen, an in-memory stream absorbs the data, so the upload reports
            // success without adding an attachment.
            Notification.show("Вы не выбрали файл");
            return new ByteArrayOutputStream();
        }
    }

    @Override
    public void uploadStarted(Upload.StartedEvent startedEvent) {

    }

    @Override
    public void uploadSucceeded(Upload.SucceededEvent succeededEvent) {
        // Clears the pending path so a later failure cannot delete this finished file, then
        // rebuilds the upload control and the grid.
        uploadingPath = null;
        prepareUpload();
        prepareGrid();
    }

    @Override
    public void attach() {
        super.attach();
        // The session user is read on attach, since getSession returns null before the component
        // is attached.
        currentUser = MainView.getMasterUser(getSession());
        File path = new File(attachmentsPath);
        if (!path.exists()) {
            path.mkdir();
        }
        prepareGrid();
        setSplitPosition(100);
        addButton.setVisible(false);
        editButton.setVisible(false);
        remove.setWidth("100%");
        // Removing a row only unlists its path and rebuilds the grid; the file on disk stays.
        // Nothing happens when no row is selected.
        remove.addClickListener(
                (Button.ClickListener & Serializable) clickEvent -> {
                    if (grid.getSelectedRow() != null) {
                        FileContainer selectedRow = (FileContainer) grid.getSelectedRow();
                        divisionMetadata.getAttachments().remove(selectedRow.getPath());
                        prepareGrid();
                    }
                }
        );
        // On each row click the download button is replaced by a new one with the same caption, so
        // the visible button carries one FileDownloader, for the clicked file. Any exception from
        // removing the old button is ignored.
        setUpGridSelectionListener(
                (ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                    try {
                        buttonsLayout.removeComponent(this.download);
                    } catch (Exception e) {
                    }
                    this.download = new Button(download.getCaption());
                    download.setWidth("100%");
                    buttonsLayout.addComponent(this.download);
                    FileContainer fileTypeContainer = (FileContainer) itemClickEvent.getItemId();
                    StreamResource myResource = createResource(fileTypeContainer);
                    FileDownloader fileDownloader = new FileDownloader(myResource);
                    fileDownloader.extend(this.download);
                }
        );
    }

    /**
     * Opens the file from its stored path each time it is downloaded, under the path's last
     * segment, which still carries the timestamp and delimiter. If the file cannot be opened, the
     * stack trace is printed and the stream is null.
     */
    private StreamResource createResource(FileContainer fileTypeContainer) {
        return new StreamResource((StreamResource.StreamSource & Serializable) () -> {
            try {
                return new FileInputStream(fileTypeContainer.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }, fileTypeContainer.toString());
    }

    @Override
    public void prepareGrid(){
        // Builds one FileContainer per stored path and shows only the text after the last
        // delimiter. Example: a path ending in /1234$meannual_re.pdf shows annual_re.pdf. Each
        // path must contain the delimiter, otherwise lastIndexOf gives -1 and substring throws.
        List<String> metadataFilePaths = divisionMetadata.getAttachments();
        List<FileContainer> filenames = new ArrayList<>();
        metadataFilePaths.forEach(
                (filename) -> {
                    String nameToDelimeter = getFileNameWithExtension(filename);
                    nameToDelimeter = nameToDelimeter.substring(nameToDelimeter.lastIndexOf(delimeter));
                    nameToDelimeter = nameToDelimeter.replace(delimeter,"");
                    filenames.add(new FileContainer(filename, nameToDelimeter));
                }
        );
        // Only the fileName property gets a column caption.
        HashMap<String, String> columnAndTranslation = new HashMap<>();
        columnAndTranslation.put("fileName","Файл");
        setUpGrid(FileContainer.class, filenames, columnAndTranslation);
        // Drops the second header row when the grid has more than one.
        if (grid.getHeaderRowCount() > 1) {
            grid.removeHeaderRow(1);
        }
    }

    @Override
    public void showEditorWindow(Object obj) {

    }

    /**
     * Strips everything up to the last forward slash or backslash, since a browser may send a full
     * client path. With no slash, the result is -1 + 1 = 0 and the whole name is kept.
     */
    private static String baseName(String fileName) {
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    private String getFileNameWithExtension(String fileName) {
        // Takes the text after the last forward slash; for stored paths this is the timestamp, the
        // delimiter and the name.
        String onlyName = fileName.substring(Math.max(0, Math.max(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("\\1"))), fileName.length());
        return onlyName;
    }

    /**
     * Row bean for the grid: path is the key and fileName the text shown. Equality and hash use
     * only the path, so two containers with the same path count as one item.
     */
    public class FileContainer {
        private final String path;
        private final String fileName;

        public FileContainer(String path, String fileName) {
            this.path = path;
            this.fileName = fileName;
        }

        public String getPath() {
            return path;
        }

        public String getFileName() {
            return fileName;
        }

        @Override
        public String toString() {
            String onlyName = path.substring(Math.max(0, Math.max(path.lastIndexOf("/") + 1, path.lastIndexOf("\\1"))), path.length());
            return onlyName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FileContainer that = (FileContainer) o;
            return Objects.equals(path, that.path);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path);
        }
    }

}
