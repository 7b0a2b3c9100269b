/*
 * Reads the spreadsheet file a point refers to and lists every formula cell of every sheet. Each
 * entry gets a position label, the nearest text to the cell's left in the same row and the nearest
 * text above it in the same column. processPoint clears and refills the result list, and getResult
 * hands out that same list. A missing file leaves the list empty, and a read error is logged and
 * leaves whatever was gathered before it.
 */
package ru.selreria.odgassist.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Point;

/**
 * Finds the formula cells of a point's spreadsheet with the nearest texts to their left (same row) and
 * above them (same column), as candidates for parameters computed from the sheet.
 */
public class SpreadsheetLabeledPointsController {

    private static final Logger logger = LoggerFactory.getLogger(SpreadsheetLabeledPointsController.class);

    /**
     * Reused between calls; each processPoint starts by clearing it.
     */
    private final List<FormulaPointWrapper> result = new ArrayList<>();

    public void processPoint(Point point) {
        result.clear();
        String path = point.getSpreadSheetPath();
        // A point with no path, or a path that is not a regular file, yields an empty result.
        if (path == null || !new File(path).isFile()) {
            return;
        }
        try (InputStream inputStream = new FileInputStream(path); Workbook workbook = WorkbookFactory.create(inputStream)) {
            for (int page = 0; page < workbook.getNumberOfSheets(); page++) {
                Sheet sheet = workbook.getSheetAt(page);
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        if (cell.getCellTypeEnum() != CellType.FORMULA) {
                            continue;
                        }
                        // The label uses 1-based numbers: a formula in cell C5 of the second sheet
                        // gives "page2row5col3".
                        String label = String.format("page%srow%scol%s", page + 1, cell.getRowIndex() + 1, cell.getColumnIndex() + 1);
                        result.add(new FormulaPointWrapper(label, leftText(row, cell.getColumnIndex()),
                                topText(sheet, cell.getRowIndex(), cell.getColumnIndex())));
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Unable to read spreadsheet {} of point {}", path, point.getId(), e);
        }
    }

    public List<FormulaPointWrapper> getResult() {
        return result;
    }

    private static String leftText(Row row, int column) {
        // Walks left from the neighbouring cell and takes the first non-blank text; gives "" when
        // there is none.
        for (int col = column - 1; col >= 0; col--) {
            String text = text(row.getCell(col));
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    private static String topText(Sheet sheet, int rowIndex, int column) {
        for (int r = rowIndex - 1; r >= 0; r--) {
            Row row = sheet.getRow(r);
            // Missing rows are skipped while walking upwards.
            String text = row == null ? null : text(row.getCell(column));
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    private static String text(Cell cell) {
        // Only text cells count: numbers, formulas and blank or whitespace-only strings are passed
        // over.
        if (cell == null || cell.getCellTypeEnum() != CellType.STRING) {
            return null;
        }
        String value = cell.getStringCellValue().trim();
        return value.isEmpty() ? null : value;
    }
}
