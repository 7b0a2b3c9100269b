/*
 * Shows one point's attached files in a grid and lets the user upload, download, preview and
 * remove them, keeping the full server paths in the result's photo file names. The editor builds a
 * single FileView, which is both the visible layout and the receiver and listener for its Upload
 * component. An upload writes the file to disk and then adds its path to the list, and a removal
 * deletes a path from that list. Both changes go through prepareResult, which saves a result whose
 * id is 0, then through valueChanged and a grid refresh. The fullPath field carries the new file's
 * path from receiving an upload to handling its success.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.FileResource;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Image;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.ProgressBar;
import com.vaadin.ui.UI;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.deviation_control.services.odg_components.ConverterMasterUsersToken;
import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointPickUpTree;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;

/**
 * Представление точки с прикрепленными файлами в виде грида
 * Возможность скачать файлы
 */
public class FilePointResultEditor extends AbstractPointResultEditor {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FilePointResultEditor.class);
    private FileView fileView;

    /**
     * Accepts every MIME type, so the type checks in receiveUpload and uploadStarted pass for any
     * file. It is public and non-final, so a subclass can narrow it.
     */
    public boolean checkMimeType(String mimeType){
        return true;
    };

    public FilePointResultEditor(Point point,
                                 DivisionTask divisionTask,
                                 DataSourceExecutorInterface dataSourceExecutorInterface) {
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL);
    }

    @Override
    public void prexecute() {
    }

    /**
     * Создание визуального представления
     */
    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(Point point, DesktopSweepPointV2 desktopSweepPointV2) {
        // The view is kept in a field so the outer setEnabled can forward to it. Until this runs,
        // fileView is null and setEnabled does nothing.
        fileView = new FileView(point, desktopSweepPointV2);
        return fileView;
    }

    /**
     * Serves as the view and as the Upload's receiver and its listener for start, change,
     * progress, success and failure, so one instance handles a whole upload. uploadStarted creates
     * uploadWindow, which uploadSucceeded and uploadFailed later close.
     */
    private class FileView extends VerticalLayout implements PointValueVisualRepresentation, Upload.Receiver, Upload.SucceededListener, Upload.ChangeListener, Upload.FailedListener, Upload.ProgressListener, Upload.StartedListener{

        private final Point point;
        private final Grid files;
        private Upload upload;
        /**
         * Not final because every row click replaces it with a new button that carries a
         * downloader for that row.
         */
        private Button download = new Button("Скачать");
        private final Button remove = new Button("Удалить");
        /**
         * The point's result, whose photo file names hold the full server paths of the attached
         * files. When it is null, fillGrid leaves the grid untouched.
         */
        private DesktopSweepPointV2 result;
        /**
         * Set by receiveUpload to the path being written and added to the result by
         * uploadSucceeded. A double-click preview also overwrites it.
         */
        private String fullPath;
        private HorizontalLayout horizontalLayout;
        /**
         * Progress bar inside the upload window. updateProgress sets it to the fraction read, from
         * 0 to 1.
         */
        private final ProgressBar content = new ProgressBar();
        private Window uploadWindow;
        private final Label progressLabel = new Label("Не закрывайте окно");

        /**
         * Toggles only the remove button and the upload control. The grid, its row clicks and the
         * download button stay usable, and the layout's own enabled state is not changed.
         */
        @Override
        public void setEnabled(boolean enabled) {
            remove.setEnabled(enabled);
            upload.setEnabled(enabled);
        }

        private FileView(Point point,
                         DesktopSweepPointV2 result) {
            remove.setId("fileViewRemoveId");
            this.point = point;
            this.result = result;
            String title = point.getName();
            // Required points get a trailing asterisk in the grid caption, as in the flag editor.
            if (!point.getOptionalToFill()) {
                title = title + "*";
            }
            files = new Grid(title);
            files.setId("filePointResultGridId");
            // Shows only the path property of each FileTypeContainer row.
            files.setColumns("path");
            files.getColumns().forEach(column -> column.setHeaderCaption("Путь к файлу"));
            initView();
            // Fills the grid from the initial result, and does nothing if that result is null.
            fillGrid();
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public DesktopSweepPointV2 getResult() {
            return result;
        }

        @Override
        public void setResult(DesktopSweepPointV2 rPoint) {
            // Replacing the result rebuilds the grid from the new file list.
            this.result = rPoint;
            fillGrid();
        }

        private void initView() {
            // Remove and download share the row equally through matching expand ratios.
            horizontalLayout = new HorizontalLayout(remove, download);
            horizontalLayout.setExpandRatio(download, 1);
            download.setIcon(FontAwesome.DOWNLOAD);
            horizontalLayout.setExpandRatio(remove, 1);
            remove.setIcon(FontAwesome.REMOVE);
            horizontalLayout.forEach(component -> component.setWidth("100%"));
            horizontalLayout.setSpacing(true);
            // The grid is child 0 and the button row is child 1. showUploadBar later inserts the
            // Upload at index 1, between them.
            addComponents(files, horizontalLayout);
            forEach(component -> setWidth(100, Sizeable.Unit.PERCENTAGE));
            setSpacing(true);
            setWidth("100%");
            forEach(component -> component.setWidth("100%"));
            // A single click binds the download button to the clicked file. A double click does
            // the same and then opens a modal preview chosen by the file extension.
            files.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> {
                Object itemId = itemClickEvent.getItemId();
                if (itemId != null) {
                    // the download button is recreated so that only one downloader is attached to it
                    horizontalLayout.removeComponent(download);
                    // The new button keeps only the old caption and is added after the remove
                    // button.
                    download = new Button(download.getCaption());
                    horizontalLayout.addComponent(download);
                    FileTypeContainer fileTypeContainer = (FileTypeContainer) itemId;
                    // The resource opens the file only when the browser requests the download.
                    StreamResource myResource = createResource(fileTypeContainer);
                    FileDownloader fileDownloader = new FileDownloader(myResource);
                    fileDownloader.extend(download);
                }
                if (itemClickEvent.isDoubleClick()) {
                    FileTypeContainer fileTypeContainer = (FileTypeContainer) itemClickEvent.getItemId();
                    fullPath = fileTypeContainer.getPath();
                    // The switch is case-sensitive and uses the text after the last dot. So
                    // report.PDF, or a name with no dot, falls to the default notice.
                    String extension = FilenameUtils.getExtension(fullPath);
                    FileResource resource = new FileResource(new File(fullPath));
                    Window imageWindow = new Window("Предпросмотр");
                    imageWindow.setModal(true);
                    switch (extension) {
                        case "pdf":
                            // A PDF is embedded as a browser object that fills a full-size window.
                            Embedded pdf = new Embedded("", resource);
                            pdf.setMimeType("application/pdf");
                            pdf.setType(Embedded.TYPE_BROWSER);
                            pdf.setSizeFull();
                            imageWindow.setSizeFull();
                            imageWindow.setContent(pdf);
                            getUI().addWindow(imageWindow);
                            break;
                        case "jpeg":
                        case "png":
                        case "jpg":
                            Image image = new Image("Image from file", resource);
                            imageWindow.setContent(image);
                            getUI().addWindow(imageWindow);
                            break;
                        case "html":
                            // An html file is shown through a ConverterMasterUsersToken layout,
                            // which is given the path and the master user taken from the session.
                            ConverterMasterUsersToken converter = new ConverterMasterUsersToken();
                            converter.setEnabled(true);
                            converter.setProcessInstanceId(fullPath);
                            MasterUser masterUser = GroupedPointPickUpTree.getMasterUser(getSession());
                            converter.setMasterUser(masterUser, "");
                            converter.generateSharedDocLayout();
                            HorizontalLayout layout = converter.getBrowserLayout();
                            layout.setSizeFull();
                            imageWindow.setSizeFull();
                            imageWindow.setContent(layout);
                            getUI().addWindow(imageWindow);
                            break;
                        default:
                            Notification.show("Предпросмотр для этого типа файла недоступен", Notification.Type.HUMANIZED_MESSAGE);
                            break;
                    }
                }
            });
            // Works on the grid's selected row. With nothing selected, the user is asked to choose
            // a file.
            remove.addClickListener((Button.ClickListener & Serializable) clickEvent -> clickOnRemoveButton((FileTypeContainer) files.getSelectedRow()));
            showUploadBar();
        }

        /**
         * Replaces any existing Upload with a fresh one at index 1 and registers this view as its
         * receiver and all of its listeners. It is called from initView and again after each
         * successful upload.
         */
        private void showUploadBar() {
            if (upload != null){
                removeComponent(upload);
            }
            upload = new Upload();
            upload.setId("point_upload_id");
            addComponent(upload, 1);
            upload.setReceiver(this);
            upload.addSucceededListener(this);
            upload.addChangeListener(this);
            upload.addFailedListener(this);
            upload.addProgressListener(this);
            upload.addStartedListener(this);
            upload.setButtonCaption("Загрузить файл на сервер");
        }

        private void clickOnRemoveButton(FileTypeContainer selectedRow) {
            if (selectedRow == null) {
                Notification.show("Выберите файл");
                return;
            }
            // prepareResult saves a result with id 0 before the path is removed from its list.
            prepareResult();
            result.getPhotoFileNames().remove(selectedRow.getPath());
            saveResultAndUpdate();
        }

        private StreamResource createResource(FileTypeContainer fileTypeContainer) {
            // If the file cannot be opened, the stack trace is printed and null is returned as the
            // stream. The download name is the row's toString().
            return new StreamResource((StreamResource.StreamSource & Serializable) () -> {
                try {
                    return new FileInputStream(fileTypeContainer.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }, fileTypeContainer.toString());
        }

        private void fillGrid() {
            if (result != null) {
                List<FileTypeContainer> filenames = new ArrayList<>();
                result.getPhotoFileNames().forEach(filename -> filenames.add(new FileTypeContainer(filename)));
                files.setContainerDataSource(new BeanItemContainer(FileTypeContainer.class, filenames));
                // Each file gets 40 px, plus two extra 40 px rows. Three files give (3 + 2) * 40 =
                // 200 px, and an empty list gives 80 px.
                int height = (filenames.size() + 2) * 40;
                files.setHeight(height, Sizeable.Unit.PIXELS);
            }
        }

        @Override
        public OutputStream receiveUpload(String fileName, String mimeTypee) {
            if (!checkMimeType(mimeTypee)){
                return null;
            }
            if (fileName == null) {
                Notification.show("Вы не выбрали файл");
                return null;
            }
            // keep only the name part so the file stays inside the upload directory
            fileName = FilenameUtils.getName(fileName);

            Date date = new Date();
            try {
                // Names longer than 20 characters keep at most 9 characters before the last dot,
                // plus the extension. For example, quarterly_inspection_report.pdf becomes
                // quarterly.pdf, and a long name without a dot is simply cut to 9 characters.
                if (fileName.length() > 20) {
                    String[] names = fileName.split("\\.(?=[^\\.]+$)");
                    names[0] = names[0].substring(0, Math.min(9, names[0].length()));
                    fileName = names.length > 1 ? names[0].concat(".").concat(names[1]) : names[0];
                }
                // The current time in milliseconds is put directly before the name with no
                // separator. Uploads of the same name in different milliseconds therefore get
                // different paths.
                fullPath = "/srv/assist/" + date.getTime() + "" + fileName;
                return new FileOutputStream(fullPath);
            } catch (FileNotFoundException e) {
                Notification.show("Невозможно сохранить");
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public void uploadSucceeded(Upload.SucceededEvent succeededEvent) {
            // An empty file name ends the handler without changing the result.
            if (succeededEvent.getFilename().isEmpty()){
                return;
            }
            // Re-enables the UI that uploadStarted disabled and closes its progress window before
            // the new path is recorded.
            getUI().setEnabled(true);
            uploadWindow.close();
            prepareResult();
            result.getPhotoFileNames().add(fullPath);
            saveResultAndUpdate();
            // A fresh Upload replaces the finished one, and the view's controls are enabled again.
            showUploadBar();
            setEnabled(true);
        }

        /**
         * Reports the changed result to the editor, then rebuilds the grid from its file list.
         */
        private void saveResultAndUpdate() {
            valueChanged(result);
            fillGrid();
        }

        private void prepareResult() {
            // A result whose id is 0 gets a fix date and the accessed user as maker, and is saved
            // before its file list changes. Results that already have an id are left as they are.
            if (result.getId() == 0) {
                result.setFixDate(new Date());
                result.setMaker(getMasterUser().getAccessedUser());
                save();
            }
        }

        @Override
        public void filenameChanged(Upload.ChangeEvent changeEvent) {
            logger.debug("filename changed {} ", changeEvent.getFilename());
        }

        @Override
        public void uploadFailed(Upload.FailedEvent failedEvent) {
            // Closes the progress window and re-enables the UI that uploadStarted disabled, then
            // shows an error notice.
            logger.debug("failed {} ", failedEvent.getReason());
            uploadWindow.close();
            Notification.show("Ошибка загрузки файла", Notification.Type.ERROR_MESSAGE);
            getUI().setEnabled(true);
        }

        @Override
        public void updateProgress(long readBytes, long totalBytes) {
            UI ui = getUI();
            try {
                if (ui != null) {
                    // The changes run inside UI.access, so they hold the session lock. The same
                    // bar value and label are set once for each non-null UI of the session. For
                    // example, 512 of 2048 bytes gives 0.25 and the label 512 из 2048.
                    ui.access(() -> getSession().getUIs().forEach(s -> {
                        if (s != null) {
                            if (content != null) {
                                content.setValue((1.0f * readBytes / totalBytes));
                            }
                            progressLabel.setValue(String.format("%d из %d", readBytes, totalBytes));
                        }
                    }));

                    logger.debug("Progress {} ", (1.0f * readBytes / totalBytes));
                } else {
                    logger.error("FilePointResultEditor UI in null cannot show update progress for user" + getMasterUser());
                }
            } catch (Exception ex) {
                // Any exception from the display update is logged and not rethrown.
                logger.error("Ошибка при обновлении прогресса загрузки файла", ex);
            }
        }

        @Override
        public void uploadStarted(Upload.StartedEvent startedEvent) {
            // An empty name or a rejected MIME type only shows a notice. Otherwise the whole UI is
            // disabled, and a modal window holds the bar and label until the upload succeeds or
            // fails.
            if (startedEvent.getFilename().equals("")){
                Notification.show("Не был выбран файл");
            } else if (!checkMimeType(startedEvent.getMIMEType())){
                Notification.show("Некорректный тип файла");
            } else {
                getUI().setEnabled(false);
                content.setValue(0f);
                // This local layout shadows the progress bar field, which is why the bar is
                // referenced as this.content.
                HorizontalLayout content = new HorizontalLayout(this.content, progressLabel);
                this.content.setWidth("100%");
                content.setWidth("100%");
                content.setExpandRatio(this.content, 1);
                uploadWindow = new Window("Прогресс", content);
                uploadWindow.setModal(true);
                uploadWindow.setWidth("80%");

                getUI().addWindow(uploadWindow);

                logger.debug("Started event {} ",  startedEvent.getMIMEType());
                logger.debug("Filename {} ",  startedEvent.getFilename());
                logger.debug("Content length {} ",  startedEvent.getContentLength());
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (fileView != null){
            fileView.setEnabled(enabled);
        }
    }
}
