/*
 * Shows a spreadsheet file for editing in a window, opened from a temporary copy under /tmp. Cells
 * whose text is a resource anchor are filled with values from the division task. Every cell edit
 * turns decimal-comma numbers into numeric cells, writes the whole workbook back to the original
 * file, and records a history entry for the point. Detaching also saves. Selections are reported
 * through an optional CellSelectionCallBack. The window and its spreadsheet are read-only when the
 * task is complete, cannot be run, or the window is disabled, and then nothing is written.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components;

import com.google.common.io.Files;
import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.ui.Notification;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.wordreportgenerator.domain.ResourceAnchor;

public class SpreadSheetWindow extends Window {
    /**
     * The point passed with every history entry; the callback receives its parent point's name.
     */
    private final DesktopSweepPointV2 result;
    private Spreadsheet spreadsheet;
    private final VerticalLayout rootLayout = new VerticalLayout();
    /**
     * The original file that saves overwrite, not the temporary copy the spreadsheet was loaded
     * from.
     */
    private File file;
    private final MasterUser currentUser;
    private DivisionTask divisionTask;
    private static final Logger logger = LoggerFactory.getLogger(SpreadSheetWindow.class);
    private CellSelectionCallBack cellSelectionCallBack;
    /**
     * True only while cellChanged is running.
     */
    private boolean transientValue;

    public void setCellSelectionCallBack(CellSelectionCallBack cellSelectionCallBack) {
        this.cellSelectionCallBack = cellSelectionCallBack;
    }
    public boolean isTransientValue() { return transientValue;  }

    /**
     * The division task must not be null, because it is dereferenced below. prepareComponents must
     * run before setReadOnly, since setReadOnly also reaches into the spreadsheet.
     */
    public SpreadSheetWindow(String spreadSheetPath, DesktopSweepPointV2 desktopSweepPointV2, MasterUser user, DivisionTask divisionTask) {
        this.result = desktopSweepPointV2;
        this.divisionTask = divisionTask;
        this.currentUser = user;
        prepareComponents(spreadSheetPath);
        addComponents();
        if(divisionTask.isComplete() || !divisionTask.getCanBeRun()) {
            setReadOnly(true);
        }
        // The callback gets the first selected range, or the single selected cell when there is no
        // range. A missing sheet name falls back to the active sheet. For example, selecting B3:D5
        // reports firstRow 2, firstCell 1, lastRow 4 and lastCol 3. Rows above 32767 wrap to
        // negative values when cast to short.
        spreadsheet.addSelectionChangeListener((Spreadsheet.SelectionChangeListener & Serializable) selectionChangeEvent -> {
            if(cellSelectionCallBack != null) {
                CellRangeAddress find = selectionChangeEvent.getCellRangeAddresses().stream().findFirst().orElse(null);
                CellReference selectedCellReference = selectionChangeEvent.getSelectedCellReference();

                if(find != null) {
                    cellSelectionCallBack.cellSelected(file,
                            desktopSweepPointV2.getParentPoint().getName(),
                            selectedCellReference.getSheetName() == null ? spreadsheet.getActiveSheet().getSheetName() : selectedCellReference.getSheetName(),
                            (short) find.getFirstRow(), find.getFirstColumn(),
                            (short) find.getLastRow(), (short) find.getLastColumn());
                } else if (selectedCellReference != null){
                    cellSelectionCallBack.cellSelected(file,
                            desktopSweepPointV2.getParentPoint().getName(),
                            selectedCellReference.getSheetName() == null ? spreadsheet.getActiveSheet().getSheetName() : selectedCellReference.getSheetName(),
                            (short) selectedCellReference.getRow(), selectedCellReference.getCol(),
                            (short) selectedCellReference.getRow(), selectedCellReference.getCol());
                }
            }

        });
    }

    @Override
    public void attach() {
        super.attach();
    }

    /**
     * Removing the window saves it, so edits are kept when it is closed; in read-only mode this
     * only shows a notification.
     */
    @Override
    public void detach() {
        super.detach();
        save();
    }

    /**
     * The whole workbook is written over the original file. On an IOException the user is shown
     * the file path, and the spreadsheet is left as it is.
     */
    public void save() {
        if(!isReadOnly()) {
            try {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    spreadsheet.write(out);
                    logger.debug("File write success {} ", file);
                }
            } catch (IOException e) {
                Notification.show("Ошибка при сохранении. Попробуйте переоткрыть файл. "
                        , "Если не поможет, обратитесь к администратору с указанием пути " + file.getAbsolutePath(), Notification.Type.ERROR_MESSAGE);
                e.printStackTrace();
            }
        } else {
            Notification.show("Таблица была сохранена в режиме только для чтения. Изменения не сохраняются");
        }
    }

    private void addComponents() {
        setContent(rootLayout);
        rootLayout.addComponents(spreadsheet);
    }

    private void prepareComponents(String spreadSheetPath) {
        rootLayout.setSizeFull();
        spreadsheet = null;
        try {
            file = new File(spreadSheetPath);
            // the spreadsheet is opened from a temporary copy, changes are written back to the original file
            File tempFileForOpen = new File("/tmp/" + new Date().getTime() + file.getName());
            Files.copy(file, tempFileForOpen);
            spreadsheet = new Spreadsheet(tempFileForOpen);
            Workbook wb = spreadsheet.getWorkbook();
            try {
                // replace resource anchors with values from the division task
                for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                    Sheet sheet = wb.getSheetAt(i);
                    if (sheet != null) {
                        int firstRow = sheet.getFirstRowNum();
                        int lastRow = sheet.getLastRowNum();
                        for (int rowNum = firstRow; rowNum <= lastRow; rowNum++) {
                            Row row = sheet.getRow(rowNum);
                            if (row != null) {
                                // POI returns -1 as the first cell index for a row without cells,
                                // which the check below skips; a column with no cell gives null
                                // from getCell and is skipped too.
                                for (int colNum = row.getFirstCellNum(); colNum <= row.getLastCellNum(); colNum++) {
                                    if (colNum >= 0) {
                                        Cell cell = row.getCell(colNum);
                                        if (cell != null) {
                                            // Each cell has its own try block, so one anchor that
                                            // fails does not stop the rest from being replaced.
                                            try {
                                                if (cell.getCellType() == CellType.STRING.getCode()) {
                                                    String stringCellValue = cell.getStringCellValue();
                                                    if (stringCellValue != null && stringCellValue.startsWith("rxsxource___") && divisionTask != null) {
                                                        ResourceAnchor resourceAnchor = ResourceAnchor.parceAnchor(stringCellValue);
                                                        String s = resourceAnchor.obtainValue(divisionTask);
                                                        // When the task yields no value, the anchor text
                                                        // stays in the cell.
                                                        if (s != null) {
                                                            cell.setCellValue(s);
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
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            spreadsheet.setSizeFull();
            // Edits made before this listener is added, such as the anchor replacement, do not
            // create history entries.
            spreadsheet.addCellValueChangeListener((Spreadsheet.CellValueChangeListener & Serializable) cellValueChangeEvent -> cellChanged(cellValueChangeEvent));
            spreadsheet.setRowColHeadingsVisible(false);
            spreadsheet.setSheetSelectionBarVisible(true);
            hideNotODGSheets();
            // A window disabled before this point also gets a read-only spreadsheet; later calls
            // to setEnabled(false) make the window and the spreadsheet read-only.
            if(!enabled) {
                spreadsheet.setReadOnly(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The caption is set even when loading failed and an exception was printed.
        setCaption("Редактирование таблицы");
    }

    private void hideNotODGSheets() {
    }

    private void cellChanged(Spreadsheet.CellValueChangeEvent cellValueChangeEvent) {
        transientValue = true;
        try {
            // string cells holding a number with a decimal comma are converted to numeric cells
            cellValueChangeEvent.getChangedCells().forEach(cell -> {
                // Cells are looked up on the active sheet, so the changed row must exist there.
                Cell cell1 = spreadsheet.getActiveSheet().getRow(cell.getRow()).getCell(cell.getCol());
                if(cell1.getCellType() == CellType.STRING.getCode()) {
                    String stringCellValue = cell1.getStringCellValue();
                    try {
                        // Text that already parses, such as 12.5, stays a string cell; only text
                        // that parses after replacing commas is converted. For example, 12,5
                        // becomes the number 12.5, while 1,234,5 becomes 1.234.5, fails to parse
                        // and stays text.
                        Double.valueOf(Double.parseDouble(stringCellValue));
                    } catch (Exception e) {
                        String newValue = stringCellValue.replace(',', '.');
                        try {
                            Double.valueOf(Double.parseDouble(newValue));
                            cell1.setCellValue(Double.parseDouble(newValue));
                        } catch (Exception ee) {

                        }

                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Saved after the conversion, so the file gets the numeric values.
        save();

        // One history entry covers the whole event: the texts of all changed cells are joined with
        // no separator, and the row and column recorded are those of the last cell iterated. They
        // stay 0 if the set is empty.
        Set<CellReference> changedCells = cellValueChangeEvent.getChangedCells();
        int rowNum = 0, colNum = 0;
        StringBuilder stringBuilder = new StringBuilder();
        for (CellReference cell : changedCells) {
            rowNum = cell.getRow();
            colNum = cell.getCol();
            try {
                stringBuilder.append(spreadsheet.getCell(cell).toString());
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

        }
        DefaultService.getResultManagementService().traceSpreadSheetHistory(stringBuilder.toString(), colNum, rowNum, result, currentUser);

        transientValue = false;
    }

    /**
     * Anchor replacement and the read-only decision happen in the constructor, so a task set here
     * does not change either of them.
     */
    public void setDivisionTask(DivisionTask divisionTask) {
        this.divisionTask = divisionTask;
    }

    private boolean enabled = true;

    /**
     * Disabling makes the window read-only. Enabling it again does not clear read-only, so a
     * disabled window stays unsaved.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        super.setEnabled(enabled);
        // The content is shown inside the editor, not in this window, so a disabled editor
        // gets a read-only sheet that save() does not write back.
        if (!enabled) {
            setReadOnly(true);
        }
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        // Kept in step with the window, because save checks the window's flag while the user edits
        // the spreadsheet itself.
        spreadsheet.setReadOnly(readOnly);
    }
}
