/*
 * Provides a point editor whose value is an Excel workbook kept as a file on the server. The
 * editor builds a SpreadsheetView as its visual representation. When needed, opening it makes a
 * per-result copy of the point's template, or of a bundled empty workbook, with placeholder cells
 * filled in from the division task. It records that copy's path in the result, reports the result
 * through valueChanged and embeds a SpreadSheetWindow on that file. Downloading and saving both
 * ask the window to save first, so the file on disk holds the current edits before it is re-read
 * or saved.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations;

import com.google.common.io.Files;
import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.ResourceBundle;

import net.wimpi.modbus.io.BytesInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.v3.components.points_editor_view.DataSourceExecutorInterface;
import ru.selreria.odgassist.v3.components.points_editor_view.LayoutOrientation;
import ru.selreria.odgassist.v3.components.points_editor_view.PointValueVisualRepresentation;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components.CellSelectionCallBack;
import ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components.SpreadSheetWindow;
import ru.selreria.wordreportgenerator.domain.ResourceAnchor;

/**
 * Point editor laid out horizontally that hands the spreadsheet UI to its inner view, and passes
 * save and transient checks on to the window that view creates.
 */
@SuppressWarnings("SerializableNonStaticInnerClassWithoutSerialVersionUID")
public class ExcelSheetPointResultEditor extends AbstractPointResultEditor{

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");

    private static final Logger logger = LoggerFactory.getLogger(ExcelSheetPointResultEditor.class);

    /**
     * Set by createPointValueVisualRepresentation and null until then, which is why isTransient
     * and save check it before use.
     */
    private SpreadsheetView spreadsheetView;

    /**
     * Handed to the spreadsheet window at the end of the open-button handler, so a callback set
     * after the window exists reaches it only when that handler runs again.
     */
    private CellSelectionCallBack callback;

    public void setCallback(CellSelectionCallBack callback) {
        this.callback = callback;
    }

    public ExcelSheetPointResultEditor(Point point, DivisionTask divisionTask, DataSourceExecutorInterface dataSourceExecutorInterface) {
        super(point, divisionTask, dataSourceExecutorInterface, LayoutOrientation.HORIZONTAL);
    }

    /**
     * Keeps a reference to the created view so save and isTransient can reach its window; each
     * call replaces the previous reference.
     */
    @Override
    protected PointValueVisualRepresentation createPointValueVisualRepresentation(
            Point point, DesktopSweepPointV2 result) {
        spreadsheetView = new SpreadsheetView(point, result);
        return spreadsheetView;
    }

    @Override
    public void prexecute() {

    }

    /**
     * Transient if the base editor says so. Otherwise the answer is false before the window
     * exists, and afterwards it is whatever the window reports.
     */
    @Override
    public boolean isTransient() {
        if(super.isTransient()){
            return true;
        }
        if(spreadsheetView == null || spreadsheetView.spreadSheetWindow == null){
            return false;
        }
        return spreadsheetView.spreadSheetWindow.isTransientValue();
    }

    /**
     * Vertical layout with the point title and two buttons. It owns the result whose spreadsheet
     * path it fills in and reads, and it creates the window lazily on the first open click.
     */
    private class SpreadsheetView extends VerticalLayout implements PointValueVisualRepresentation {

        private final Point point;
        private final boolean canAddVersions;
        private DesktopSweepPointV2 result;

        /**
         * Created only for absolute super users, and inserted at the top of the layout when the
         * table is opened.
         */
        private Label spreadSheetPathLabel;
        /**
         * Null until the first open that finds the file; every later use checks for null.
         */
        private SpreadSheetWindow spreadSheetWindow;

        public SpreadSheetWindow getSpreadSheetWindow() {
            return spreadSheetWindow;
        }

        /**
         * Delegates with canAddVersions set to false.
         */
        public SpreadsheetView(Point point, DesktopSweepPointV2 result){
            this(point, result, false);
        }

        /**
         * Buttons are field-initialized before this body runs, so prepareView and prepareListeners
         * can configure them; point must be assigned first because prepareView reads its name.
         */
        public SpreadsheetView(Point point, DesktopSweepPointV2 result, boolean canAddVersions) {
            this.point = point;
            this.result = result;
            prepareView();
            prepareListeners();
            this.canAddVersions = canAddVersions;
        }

        /**
         * Markers looked for in template cells: the series marker is replaced by the task's batch
         * number and the date marker by the current date as text.
         */
        private final String seriesString = "<<<series>>>";
        private final String dateString = "<<<date>>>";

        private Label pointTitle;
        private final Button openSpreadSheetButton = new Button("Открыть таблицу");
        private final Button downloadSpreadSheetButton = new Button("Загрузить копию");



        /**
         * The lambda is cast to an intersection with Serializable so the listener can be
         * serialized with the session. The download resource is built once here, so its file name
         * is fixed now while its content is produced on each download.
         */
        private void prepareListeners() {
            openSpreadSheetButton.addClickListener((Button.ClickListener & Serializable) clickEvent1 -> clickOnOpenSpreadSheet());
            final FileDownloader fileDownloader = new FileDownloader(getResourceToDownLoad());
            fileDownloader.extend(downloadSpreadSheetButton);
        }

        /**
         * Both buttons get full width and equal expand ratios, so they share the row evenly.
         */
        private void prepareView() {
            openSpreadSheetButton.setId("openSpreadSheetButtonId");
            pointTitle = new Label(point.getName());

            if(point.getSpreadSheetPath() == null){
            }
            final HorizontalLayout horizontalLayout = new HorizontalLayout(openSpreadSheetButton,downloadSpreadSheetButton);
            addComponents(pointTitle, horizontalLayout);
            this.setWidth("100%");
            horizontalLayout.setWidth("100%");
            horizontalLayout.forEach(component -> {
                component.setWidth("100%");
                horizontalLayout.setExpandRatio(component, 1);
            });
        }


        /**
         * The open button is disabled first and is not re-enabled here. The copy is prepared
         * before the path label and the existence check, because both read the path that
         * prepareSweepPointForSpreadSheet writes into result. If the file is still missing, only
         * an error notice with the point and task ids is shown and no window is created.
         */
        private void clickOnOpenSpreadSheet() {

            final VaadinSession session = getSession();


            openSpreadSheetButton.setEnabled(false);
            if(!checkResultExisting()) {
                prepareSweepPointForSpreadSheet();
            }

            if(session != null) {
                final MasterUser currentUser = getMasterUser();
                // Only absolute super users see the resolved server path, placed at index 0 above
                // the title.
                if (currentUser != null && currentUser.getAbsoluteSuperUser().equals(true)) {
                    spreadSheetPathLabel = new Label("spreadSheetPath:" + result.getSpreadSheetPath());
                    spreadSheetPathLabel.setId("spreadSheetPathLabelId");
                    addComponent(spreadSheetPathLabel, 0);
                }
            }
            // Existence is checked again because the copy step logs its IOExceptions instead of
            // throwing them, so a failed copy shows up here as a missing file.
            if(result.getSpreadSheetPath() != null && new File(result.getSpreadSheetPath()).exists()){
                showSpreadSheetWindow();
                // A file that exists but cannot be written still opens, with the window switched
                // to read-only.
                if(!new File(result.getSpreadSheetPath()).canWrite()){
                    Notification.show("Файл на сервере имеет права только на чтение. Это нестандартная ситуация. ",
                            "Окно будет открыто в режиме только для чтения. Если так не должно быть обратитесь к администратору" +
                                    " указав путь к файлу " + result.getSpreadSheetPath(),
                            Notification.Type.ERROR_MESSAGE);
                    spreadSheetWindow.setReadOnly(true);
                }
            } else{
                Notification.show("Невозможно открыть Excel файл. Он отсутствует в системе.  ", "Это ошибочное состояние. "
                                + "Попробуйте повторно открыть задачу. Если не поможет, то обратитесь к администратору"
                                + " за поддержкой. Номер параметра " + point.getId() + " номер задачи "
                                +  (getDivisionTask() != null ? getDivisionTask().getId() : "но"),
                        Notification.Type.ERROR_MESSAGE);
            }
            // This runs after the read-only branch above; the window keeps the read-only state
            // set there and by SpreadSheetWindow for a finished task.
            if(spreadSheetWindow != null) {
                spreadSheetWindow.setCellSelectionCallBack(callback);
            }
        }

        /**
         * Reuses an existing window, so repeated opens keep the same instance. The enabled flag
         * comes from the outer editor. The window's content is added to this layout, so it appears
         * inline below the buttons.
         */
        private void showSpreadSheetWindow() {
            if(spreadSheetWindow != null){
                return;
            }
            spreadSheetWindow = createSpreadSheetWindow(result.getSpreadSheetPath());
            spreadSheetWindow.setEnabled(enabled);
            spreadSheetWindow.setDivisionTask(getDivisionTask());
            spreadSheetWindow.setModal(true);
            spreadSheetWindow.setWidth("95%");
            spreadSheetWindow.setHeight("95%");

            addComponent(spreadSheetWindow.getContent());
        }

        private SpreadSheetWindow createSpreadSheetWindow(String spreadSheetPath) {
            return new SpreadSheetWindow(spreadSheetPath, result, getMasterUser(), getDivisionTask());
        }

        /**
         * The template is the point's spreadsheet path if set; otherwise it is the bundled empty
         * workbook, written once to a fixed server path and reused. The output name is the current
         * time in milliseconds followed by the template's file name with no separator. For
         * example, template /data/t.xlsx at 1234 ms gives /srv/assist/xlsx/1234t.xlsx.
         */
        private void prepareSweepPointForSpreadSheet(){
            File originalExcel;
            final String spreadSheetPath = point.getSpreadSheetPath();
            if(spreadSheetPath != null && !spreadSheetPath.isEmpty()){
                originalExcel = new File(spreadSheetPath);
            } else {
                // A failure reading or writing the bundled workbook is rethrown unchecked, unlike
                // the later IO errors, which are only logged.
                try(InputStream inputStream = getClass().getResourceAsStream("/empty.xlsx")) {
                    XSSFWorkbook xssfWorkbook = new XSSFWorkbook(inputStream);
                    final String dbPath = "/srv/assist/empty.xlsx";
                    // Written only if absent, so a file already at this path is used as-is.
                    if(!new File(dbPath).exists()) {
                        try (OutputStream outputStream = new FileOutputStream(dbPath)) {
                            xssfWorkbook.write(outputStream);
                        }
                    }
                    originalExcel = new File(dbPath);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            logger.debug("Path to template of file is {} ", originalExcel);
            DesktopSweepPointV2 sweepPointv2 = result;
            {
                String path = "/srv/assist/xlsx/";
                File file = new File(path);
                // mkdir creates only the last directory, so /srv/assist must already exist for it
                // to succeed.
                if (!file.exists()) {
                    file.mkdir();
                    logger.debug("Path to xlsx do not exists {} ", originalExcel);
                }
            }
            File resultPath = new File(String.format("/srv/assist/xlsx/%d%s", (new Date()).getTime(), originalExcel.getName()));
            logger.debug("Path to resultPath of file is {} ", resultPath);
            try {
                // The plain copy is later overwritten by ss.write with the processed workbook. If
                // loading the template or writing throws IOException, the error is logged, the
                // result path is left unchanged and valueChanged is not called.
                Files.copy(originalExcel, resultPath);
                logger.debug("File copy success {} {} ", originalExcel, resultPath);
                // The template, not the copy, is what gets loaded and edited.
                Spreadsheet ss = new Spreadsheet(originalExcel);
                Workbook xssfWorkbook = ss.getWorkbook();
                // Errors escaping the scan are logged, and the workbook is still written with
                // whatever replacements were already made.
                try {
                    int sheetQty = xssfWorkbook.getNumberOfSheets();
                    for (int sheetCounter = 0; sheetCounter < sheetQty; sheetCounter++) {
                        Sheet sheet = xssfWorkbook.getSheetAt(sheetCounter);
                        if (sheet == null) {
                            continue;
                        }
                        // getLastRowNum is an inclusive zero-based index, hence the <= bound; rows
                        // never created come back null and are skipped.
                        int rowQty = sheet.getLastRowNum();
                        {
                            int firstRow = sheet.getFirstRowNum();
                            for (int r = firstRow; r <= rowQty; r++) {
                                Row row = sheet.getRow(r);
                                if (row == null) {
                                    continue;
                                }
                                // getLastCellNum is one past the last cell, so the loop also
                                // visits that index, gets null and skips it. getFirstCellNum is -1
                                // for a row with no cells, and the c >= 0 test then ends the loop
                                // at once.
                                int cellQty = row.getLastCellNum();
                                {
                                    for (int c = row.getFirstCellNum(); (c <= cellQty) && (c >= 0); c++) {
                                        Cell cell = row.getCell(c);
                                        if (cell == null) {
                                            continue;
                                        }
                                        // Each cell has its own try, so a failure on one cell,
                                        // such as a null task or process while filling the series
                                        // marker, is printed and scanning moves on to the next
                                        // cell.
                                        try {
                                            if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
                                                String cellValue = cell.getStringCellValue();
                                                //обработаем специальные замены
                                                if (cellValue != null) {
                                                    // Both markers are replaced in one pass on the same
                                                    // text; for a task with batch number A7, Lot
                                                    // <<<series>>> becomes Lot A7.
                                                    if (cellValue.contains(seriesString) || cellValue.contains(dateString)) {
                                                        cell.setCellValue(cellValue
                                                                .replace(seriesString, getDivisionTask().getProcess().getBatchNumber())
                                                                .replace(dateString, new Date().toLocaleString()));
                                                    }
                                                    // cells holding a resource anchor get the value resolved for the task
                                                    if (cellValue.startsWith("rxsxource___") && getDivisionTask() != null){
                                                        // The anchor is parsed from the original cell text,
                                                        // so if that text also held a marker, the anchor
                                                        // value overwrites the marker replacement; a null
                                                        // value leaves the cell as it was.
                                                        final ResourceAnchor anchor = ResourceAnchor.parceAnchor(cellValue);
                                                        String replacingValue = anchor.obtainValue(getDivisionTask());
                                                        if(replacingValue != null){
                                                            cell.setCellValue(replacingValue);
                                                        }
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error during document processing internal data", e);
                }

                // Writes the processed workbook over the copy, then records its absolute path in
                // the result and passes the updated result to the outer editor's valueChanged.
                ss.write(new FileOutputStream(resultPath));
                sweepPointv2.setSpreadSheetPath(resultPath.getAbsolutePath());
                ExcelSheetPointResultEditor.this.valueChanged(sweepPointv2);
                logger.debug("successfully writen to {} ", resultPath);

            } catch (IOException e) {
                logger.error("Exception during save", e);
            }
        }

        /**
         * A result with id 0 counts as not yet stored, so a new copy is made even when its path
         * points at an existing file.
         */
        private boolean checkResultExisting() {
            return result != null && result.getId() != 0 && result.getSpreadSheetPath() != null && new File(result.getSpreadSheetPath()).exists();
        }

    /**
     * Each download checks in turn that the result, its path and its file exist, showing the same
     * notice and returning an empty stream at the first one missing. Otherwise the open window is
     * saved so edits reach the file, and the file is re-read into a fresh /tmp file whose stream
     * is returned. IO failures show a notice and also give an empty stream.
     */
    public Resource getResourceToDownLoad() {
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                final String answer = "Нет объекта для скачивания. Откройте таблицу для начала редактирования, после чего вы сможете скачать результаты.";
                if (result == null) {
                    Notification.show(answer);
                    return new BytesInputStream(0);
                }
                if (result.getSpreadSheetPath() == null) {
                    Notification.show(answer);
                    return new BytesInputStream(0);
                }
                File source = new File(result.getSpreadSheetPath());

                if(!source.exists()) {
                    Notification.show(answer);
                    return new BytesInputStream(0);
                }

                if(spreadsheetView != null && spreadsheetView.getSpreadSheetWindow() != null){
                        spreadsheetView.getSpreadSheetWindow().save();
                }
                // The temp file name on disk is taken anew for each download, while the name the
                // browser receives was fixed when the resource was built.
                File temp = new File("/tmp/" + new Date().getTime() + "_temp.xls");
                InputStream is = null;
                try {
                    Spreadsheet ss = new Spreadsheet(source);
                    ss.write(new FileOutputStream(temp));
                    try {
                        is = new FileInputStream(temp);
                        return is;
                    } catch (FileNotFoundException e) {
                        Notification.show("Ошибка ввода/вывода при загрузке файла");
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    Notification.show("Ошибка ввода/вывода при загрузке файла");
                    e.printStackTrace();
                }
                return new BytesInputStream(0);
            }
        }, "" + new Date().getTime() + "_temp.xls");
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
    public void setResult(DesktopSweepPointV2 result){
        this.result = result;
    }

    }



    /**
     * The override below only records this flag, which is read when the window is created, so a
     * later change does not reach an existing window through this setter.
     */
    private boolean enabled = true;
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The window saves first so its file holds the current edits before the base class saves.
     */
    @Override
    public void save(){
        if(spreadsheetView != null && spreadsheetView.getSpreadSheetWindow() != null){
            spreadsheetView.getSpreadSheetWindow().save();
        }
        super.save();
    }
}
