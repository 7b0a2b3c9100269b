/*
 * Turns the current content of a Vaadin table into an .xlsx workbook and offers it as a download.
 * createWorkbook fixes the exported columns first, then writes an optional merged title, a bold
 * header row and one row per item, taking each value from cellValue. export writes that workbook
 * to a temporary file and hands the file to TemporaryFileDownloadResource. The setters only affect
 * the next createWorkbook or export call.
 */
package ru.od.tableexport;

import com.vaadin.data.Property;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports a Vaadin table to an .xlsx file (a title row, the column headers and one row per item, in the
 * table's column and item order) and sends it to the browser of the table's UI.
 */
public class ExcelExport {

    public static final String EXCEL_MIME_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final Table table;
    /**
     * False by default; once set, no method here clears it, so collapsed columns stay excluded.
     */
    private boolean excludeCollapsedColumns;
    /**
     * Null means no title row and the sheet name Table; an empty string gives an empty title row
     * but the same sheet name.
     */
    private String reportTitle;
    private String exportFileName = "Table-Export.xlsx";

    public ExcelExport(Table table) {
        this.table = table;
    }

    public void excludeCollapsedColumns() {
        excludeCollapsedColumns = true;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public void setExportFileName(String exportFileName) {
        this.exportFileName = exportFileName;
    }

    /**
     * Builds the workbook of the table's current content.
     */
    public XSSFWorkbook createWorkbook() {
        // Index i of this list is sheet column i in every row, so the merge, headers, cells and
        // auto-sizing all share positions.
        List<Object> columns = new ArrayList<>();
        for (Object propertyId : table.getVisibleColumns()) {
            if (excludeCollapsedColumns && table.isColumnCollapsed(propertyId)) {
                continue;
            }
            columns.add(propertyId);
        }

        XSSFWorkbook workbook = new XSSFWorkbook();
        // createSafeSheetName replaces characters Excel forbids in sheet names and cuts the title
        // to the allowed length.
        XSSFSheet sheet = workbook.createSheet(reportTitle == null || reportTitle.isEmpty() ? "Table" : WorkbookUtil.createSafeSheetName(reportTitle));
        CellStyle boldStyle = workbook.createCellStyle();
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        boldStyle.setFont(boldFont);
        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy hh:mm"));

        int rowIndex = 0;
        if (reportTitle != null) {
            Row titleRow = sheet.createRow(rowIndex);
            Cell titleCell = titleRow.createCell(0);
            titleCell.setCellValue(reportTitle);
            titleCell.setCellStyle(boldStyle);
            // A merged region needs two or more cells, so one column leaves the title unmerged;
            // with three columns the merge is A1:C1.
            if (columns.size() > 1) {
                sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, columns.size() - 1));
            }
            rowIndex++;
        }

        Row headerRow = sheet.createRow(rowIndex++);
        for (int i = 0; i < columns.size(); i++) {
            String header = table.getColumnHeader(columns.get(i));
            Cell cell = headerRow.createCell(i);
            // Without header text the column is labelled with its property id.
            cell.setCellValue(header == null ? String.valueOf(columns.get(i)) : header);
            cell.setCellStyle(boldStyle);
        }

        for (Object itemId : table.getItemIds()) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < columns.size(); i++) {
                Object value = cellValue(itemId, columns.get(i));
                Cell cell = row.createCell(i);
                // Dates get the date style so they show as dates, not serial numbers; any other
                // non-null value becomes its toString, and null leaves the cell blank.
                if (value instanceof Number) {
                    cell.setCellValue(((Number) value).doubleValue());
                } else if (value instanceof Date) {
                    cell.setCellValue((Date) value);
                    cell.setCellStyle(dateStyle);
                } else if (value instanceof Boolean) {
                    cell.setCellValue((Boolean) value);
                } else if (value != null) {
                    cell.setCellValue(value.toString());
                }
            }
        }

        // Runs after all rows exist, so each width fits the longest header or value in its column.
        for (int i = 0; i < columns.size(); i++) {
            sheet.autoSizeColumn(i);
        }
        return workbook;
    }

    /**
     * A column generator wins over the container property, and a component result is reduced to a
     * value. Property is tested before Component, so a field yields its value and only other
     * components fall back to their caption; a missing property gives null.
     */
    private Object cellValue(Object itemId, Object propertyId) {
        Table.ColumnGenerator generator = table.getColumnGenerator(propertyId);
        Object value;
        if (generator != null) {
            value = generator.generateCell(table, itemId, propertyId);
        } else {
            Property<?> property = table.getContainerProperty(itemId, propertyId);
            value = property == null ? null : property.getValue();
        }
        if (value instanceof Label) {
            return ((Label) value).getValue();
        }
        if (value instanceof AbstractTextField) {
            return ((AbstractTextField) value).getValue();
        }
        if (value instanceof Property) {
            return ((Property<?>) value).getValue();
        }
        if (value instanceof Component) {
            return ((Component) value).getCaption();
        }
        return value;
    }

    /**
     * Writes the workbook to a temporary file and opens it as a download in the table's UI.
     */
    public void export() {
        try {
            File file = File.createTempFile("table-export", ".xlsx");
            // Both resources close before the file is passed on, so the download reads a complete
            // workbook.
            try (XSSFWorkbook workbook = createWorkbook(); OutputStream outputStream = new FileOutputStream(file)) {
                workbook.write(outputStream);
            }
            UI ui = table.getUI() != null ? table.getUI() : UI.getCurrent();
            TemporaryFileDownloadResource resource = new TemporaryFileDownloadResource(ui, exportFileName, EXCEL_MIME_TYPE, file);
            ui.getPage().open(resource, null, false);
        } catch (IOException e) {
            // The FileNotFoundException of the resource constructor also ends up here.
            throw new UncheckedIOException(e);
        }
    }
}
