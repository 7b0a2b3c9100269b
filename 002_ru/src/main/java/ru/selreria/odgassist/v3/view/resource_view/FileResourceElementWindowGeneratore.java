/*
 * Builds an upload window for one group: the upload's receiver buffers the whole file in memory,
 * and the success listener parses that buffer into rows and adds each row as a resource type
 * through ResourceTypeEditor. The buffer field is the state shared between receiver and importer,
 * and each upload replaces it, so importTypes reads the bytes of the most recent upload. After an
 * import the board's type grid is refilled and the window closes; if the file cannot be read, the
 * window stays open.
 */
package ru.selreria.odgassist.v3.view.resource_view;

import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceTypeStatus;
import ru.selreria.odgassist.v3.MainView;

/**
 * Imports resource types into a group from a file: an .xlsx/.xls sheet or a text file (";" or tab
 * separated), one type per row: name, shelf life in days, dimensions. Types whose name already exists in
 * the group are skipped.
 */
class FileResourceElementWindowGeneratore {
    private static final Logger logger = LoggerFactory.getLogger(FileResourceElementWindowGeneratore.class);

    private final MainResourceBoard mainResourceBoard;
    private final DivGroup divGroup;
    /**
     * Set by the upload receiver before any bytes arrive and read by importTypes once the upload
     * succeeds; it holds the whole file in memory.
     */
    private ByteArrayOutputStream uploaded;

    FileResourceElementWindowGeneratore(MainResourceBoard mainResourceBoard, DivGroup divGroup) {
        this.mainResourceBoard = mainResourceBoard;
        this.divGroup = divGroup;
    }

    public Window invoke() {
        Window window = new Window("Импорт типов ресурсов в группу " + divGroup);
        Label hint = new Label("Файл .xlsx или текстовый (разделитель \";\"): название; срок годности в днях; единицы измерения");
        Upload upload = new Upload();
        upload.setButtonCaption("Загрузить файл");
        upload.setImmediate(true);
        // A fresh buffer for each upload, so a second file in the same window does not append to
        // the first. The intersection cast makes the lambda serializable, as Vaadin keeps
        // listeners in its serializable session state.
        upload.setReceiver((Upload.Receiver & Serializable) (fileName, mimeType) -> {
            uploaded = new ByteArrayOutputStream();
            return uploaded;
        });
        // Fires only after the stream is complete, so here the buffer holds the full file.
        upload.addSucceededListener((Upload.SucceededListener & Serializable) event -> {
            importTypes(event.getFilename(), window);
        });
        upload.addFailedListener((Upload.FailedListener & Serializable) event ->
                Notification.show("Ошибка загрузки файла", Notification.Type.ERROR_MESSAGE));
        VerticalLayout content = new VerticalLayout(hint, upload);
        content.setMargin(true);
        content.setSpacing(true);
        window.setContent(content);
        window.setWidth("50%");
        window.center();
        return window;
    }

    private void importTypes(String fileName, Window window) {
        List<String[]> rows;
        try {
            // Any read failure, such as a corrupt workbook, stops the import before anything is
            // added and leaves the window open for another file.
            rows = readRows(fileName, uploaded.toByteArray());
        } catch (Exception e) {
            logger.error("Cannot read resource type file {}", fileName, e);
            Notification.show("Не удалось прочитать файл " + fileName, Notification.Type.ERROR_MESSAGE);
            return;
        }
        ResourceTypeEditor editor = new ResourceTypeEditor();
        editor.setMasterUser(MainView.getMasterUser(VaadinSession.getCurrent()));
        // ANY is treated like no supertype: new types get null instead of ANY, and any other group
        // supertype is passed on unchanged.
        ResourceSupertype supertype = divGroup.getResourceSupertype() != null && divGroup.getResourceSupertype() != ResourceSupertype.ANY
                ? divGroup.getResourceSupertype() : null;
        int added = 0;
        int skipped = 0;
        for (String[] row : rows) {
            // Runs of whitespace collapse to one space, so "Foo   bar " becomes "Foo bar" before
            // the duplicate check against the group; empty names, such as blank lines, count as
            // skipped.
            String name = cell(row, 0).replaceAll("\\s+", " ").trim();
            if (name.isEmpty() || editor.isDivGroupContainsResourceType(name, divGroup)) {
                skipped++;
                continue;
            }
            // Everything but digits is dropped, so "30 дней" gives "30", and an empty or
            // digit-free cell is sent as "0".
            String shelfLifeDays = cell(row, 1).replaceAll("[^0-9]", "");
            try {
                // Besides the name and shelf life, the only column used is the third, cell(row,
                // 2); the other arguments are fixed defaults. If one row fails, it is logged and
                // counted as skipped, and the loop goes on.
                editor.addNewResourceType(name, divGroup, shelfLifeDays.isEmpty() ? "0" : shelfLifeDays, "0", "0", "0",
                        supertype, ResourceTypeStatus.ACTIVE, "", null, null, null, null, null, 0.0,
                        cell(row, 2).trim(), "", null, null, "");
                added++;
            } catch (Exception e) {
                logger.error("Cannot add resource type {}", name, e);
                skipped++;
            }
        }
        // Skipped counts empty names, names already in the group, and rows the editor rejected.
        Notification.show("Добавлено типов ресурсов: " + added + ", пропущено: " + skipped);
        mainResourceBoard.fillResourceTypeGrid();
        window.close();
    }

    /**
     * Pads short rows: a missing or null column reads as "", so a text line holding only a name
     * still imports.
     */
    private static String cell(String[] row, int index) {
        return index < row.length && row[index] != null ? row[index] : "";
    }

    /**
     * The extension alone picks the parser: .xlsx or .xls in any case goes through POI, and
     * anything else is decoded as UTF-8 text.
     */
    private static List<String[]> readRows(String fileName, byte[] content) throws Exception {
        List<String[]> rows = new ArrayList<>();
        String lowerName = fileName.toLowerCase();
        if (lowerName.endsWith(".xlsx") || lowerName.endsWith(".xls")) {
            try (InputStream inputStream = new ByteArrayInputStream(content);
                 Workbook workbook = WorkbookFactory.create(inputStream)) {
                // Only the first sheet is read, and every row of it is returned; columns after the
                // third are ignored.
                Sheet sheet = workbook.getSheetAt(0);
                // DataFormatter returns the cell as displayed, so a numeric 30 in General format
                // reads as "30" rather than "30.0".
                DataFormatter formatter = new DataFormatter();
                for (Row row : sheet) {
                    String[] values = new String[3];
                    for (int i = 0; i < 3; i++) {
                        values[i] = row.getCell(i) == null ? "" : formatter.formatCellValue(row.getCell(i));
                    }
                    rows.add(values);
                }
            }
        } else {
            // Lines split on LF or CRLF, and each line on ";" or tab, so "Бинт;365;шт" gives three
            // columns.
            for (String line : new String(content, StandardCharsets.UTF_8).split("\\r?\\n")) {
                rows.add(line.split("[;\\t]"));
            }
        }
        return rows;
    }
}
