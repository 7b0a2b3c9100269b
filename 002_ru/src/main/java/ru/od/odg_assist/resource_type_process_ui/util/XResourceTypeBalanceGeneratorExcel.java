/*
 * Writes resource types and their balances as rows of one sheet, and holds the package-private
 * helpers the other Excel generators reuse: a bold header row, column sizing and writing a
 * workbook to a temporary file. createBlock must run before createFile, which writes whatever
 * sheets the workbook holds at that moment.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.selreria.odgassist.model.resource.ResourceType;

/**
 * Sheet of resource types with their stock: name, kind, unit, minimum balance and the current amount
 * (the map's value). Several sheets can share one workbook, which {@link #createFile()} writes out.
 */
public class XResourceTypeBalanceGeneratorExcel {

    public static final String DEFAULT_SHEET_NAME = "Неснижаемый остаток";

    private static final String[] HEADER = {"Ресурс", "Вид", "Размерность", "Неснижаемый остаток", "Текущий остаток"};

    /**
     * Each key becomes one row; a null value leaves the current-balance cell empty.
     */
    private final HashMap<ResourceType, Double> resourceTypeBalances;
    private final String sheetName;
    private final XSSFWorkbook xssfWorkbook;

    public XResourceTypeBalanceGeneratorExcel(HashMap<ResourceType, Double> resourceTypeBalances) {
        // Starts a workbook of its own; the three-argument constructor lets several generators add
        // sheets to one shared workbook.
        this(resourceTypeBalances, DEFAULT_SHEET_NAME, new XSSFWorkbook());
    }

    public XResourceTypeBalanceGeneratorExcel(HashMap<ResourceType, Double> resourceTypeBalances, String sheetName,
                                              XSSFWorkbook xssfWorkbook) {
        this.resourceTypeBalances = resourceTypeBalances;
        this.sheetName = sheetName;
        this.xssfWorkbook = xssfWorkbook;
    }

    public void createBlock() {
        XSSFSheet sheet = xssfWorkbook.createSheet(sheetName);
        writeHeader(xssfWorkbook, sheet, HEADER);

        List<Map.Entry<ResourceType, Double>> entries = new ArrayList<>(resourceTypeBalances.entrySet());
        // HashMap iteration order is unspecified, so rows are sorted by name to keep a stable
        // order; a null name sorts as the empty string, ahead of all others.
        entries.sort(Comparator.comparing(entry -> entry.getKey().getName() == null ? "" : entry.getKey().getName()));
        // Row 0 is the header, so data rows start at 1.
        int rowIndex = 1;
        for (Map.Entry<ResourceType, Double> entry : entries) {
            ResourceType resourceType = entry.getKey();
            Row row = sheet.createRow(rowIndex++);
            row.createCell(0).setCellValue(resourceType.getName());
            row.createCell(1).setCellValue(resourceType.getResourceSupertype() == null ? "" : resourceType.getResourceSupertype().toString());
            row.createCell(2).setCellValue(resourceType.getDimensions());
            Cell balance = row.createCell(3);
            // Cells for a missing minimum or current balance are still created but left blank.
            if (resourceType.getBalance() != null) {
                balance.setCellValue(resourceType.getBalance());
            }
            Cell current = row.createCell(4);
            if (entry.getValue() != null) {
                current.setCellValue(entry.getValue());
            }
        }
        autoSize(sheet, HEADER.length);
    }

    public XSSFWorkbook getXssfWorkbook() {
        return xssfWorkbook;
    }

    /**
     * Writes the whole workbook to a new temporary .xlsx file.
     */
    public File createFile() throws IOException {
        return writeToTemporaryFile(xssfWorkbook, "resources");
    }

    /**
     * Creates a new bold style on each call and writes the header into row 0, so callers start
     * their data at row 1.
     */
    static void writeHeader(XSSFWorkbook workbook, XSSFSheet sheet, String[] header) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        Row row = sheet.createRow(0);
        for (int i = 0; i < header.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(header[i]);
            cell.setCellStyle(style);
        }
    }

    /**
     * Call after the rows are written, because autoSizeColumn measures the cells present at that
     * time.
     */
    static void autoSize(XSSFSheet sheet, int columns) {
        for (int i = 0; i < columns; i++) {
            sheet.autoSizeColumn(i);
        }
    }

    /**
     * File.createTempFile adds a random part to the prefix, and the file is not deleted here; the
     * stream is closed even when writing fails.
     */
    static File writeToTemporaryFile(XSSFWorkbook workbook, String prefix) throws IOException {
        File file = File.createTempFile(prefix, ".xlsx");
        try (OutputStream outputStream = new FileOutputStream(file)) {
            workbook.write(outputStream);
        }
        return file;
    }
}
