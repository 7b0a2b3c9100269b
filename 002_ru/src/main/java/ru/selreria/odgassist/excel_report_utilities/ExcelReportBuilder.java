/*
 * Collects title lines, footer lines and data rows, and builds a one-sheet XSSF workbook from them
 * when generateExcel runs; saveToPath and getWorkbook need that call first. The sheet gets the
 * titles merged across all columns and a bold, bordered header row: a date column plus one column
 * per caption. Next comes one bordered row per data row, with its formatted date and its numbers
 * in order. A blank row and the footers close the sheet. Each call builds a fresh workbook from
 * the current lists.
 */
package ru.selreria.odgassist.excel_report_utilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds an .xlsx table: the title lines, a header row ("Дата" and the captions of the {@link ReportHeader}),
 * one row per {@link ReportDataRow} (its date and values) and the footer lines below.
 * Rows and header captions may be filled after they are added; {@link #generateExcel()} reads them.
 */
public class ExcelReportBuilder {

    public static final String DATE_CAPTION = "Дата";

    private final ReportHeader reportHeader;
    private final List<String> titleStrings = new ArrayList<>();
    private final List<String> footerStrings = new ArrayList<>();
    private final List<ReportDataRow> dataRows = new ArrayList<>();
    /**
     * Null until generateExcel runs, and replaced by each later call.
     */
    private XSSFWorkbook workbook;

    public ExcelReportBuilder(ReportHeader reportHeader) {
        this.reportHeader = reportHeader;
    }

    public void addTitleString(String title) {
        titleStrings.add(title);
    }

    public void addFooterString(String footer) {
        footerStrings.add(footer);
    }

    public void addDataRow(ReportDataRow dataRow) {
        dataRows.add(dataRow);
    }

    public void generateExcel() {
        workbook = new XSSFWorkbook();
        XSSFSheet sheet = workbook.createSheet("Отчет");
        CreationHelper creationHelper = workbook.getCreationHelper();
        // One date column plus one per caption; for example, three captions give four columns,
        // indices 0 to 3.
        int columnCount = reportHeader.getHeaders().size() + 1;
        // Right edge of the merged title and footer rows.
        int lastColumn = Math.max(columnCount - 1, 0);

        CellStyle headerStyle = workbook.createCellStyle();
        Font boldFont = workbook.createFont();
        boldFont.setBold(true);
        headerStyle.setFont(boldFont);
        setBorders(headerStyle);

        CellStyle dateStyle = workbook.createCellStyle();
        dateStyle.setDataFormat(creationHelper.createDataFormat().getFormat("dd.mm.yyyy hh:mm"));
        setBorders(dateStyle);

        CellStyle valueStyle = workbook.createCellStyle();
        setBorders(valueStyle);

        int rowIndex = 0;
        for (String title : titleStrings) {
            Row row = sheet.createRow(rowIndex);
            row.createCell(0).setCellValue(title);
            // With no captions there is one column only, and a merged region needs at least two
            // cells, so nothing is merged.
            if (lastColumn > 0) {
                sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, lastColumn));
            }
            rowIndex++;
        }

        Row headerRow = sheet.createRow(rowIndex++);
        Cell dateHeader = headerRow.createCell(0);
        dateHeader.setCellValue(DATE_CAPTION);
        dateHeader.setCellStyle(headerStyle);
        for (int i = 0; i < reportHeader.getHeaders().size(); i++) {
            Cell cell = headerRow.createCell(i + 1);
            cell.setCellValue(reportHeader.getHeaders().get(i));
            cell.setCellStyle(headerStyle);
        }

        for (ReportDataRow dataRow : dataRows) {
            Row row = sheet.createRow(rowIndex++);
            Cell dateCell = row.createCell(0);
            // A row without a date still gets an empty, bordered date cell.
            if (dataRow.getDate() != null) {
                dateCell.setCellValue(dataRow.getDate());
            }
            dateCell.setCellStyle(dateStyle);
            // Values follow the date from left to right; a null value leaves an empty, bordered
            // cell, and a row with more values than captions fills unlabelled columns.
            for (int i = 0; i < dataRow.getData().size(); i++) {
                Cell cell = row.createCell(i + 1);
                Double value = dataRow.getData().get(i);
                if (value != null) {
                    cell.setCellValue(value);
                }
                cell.setCellStyle(valueStyle);
            }
        }

        // Leaves one empty row between the data and the footer lines.
        rowIndex++;
        for (String footer : footerStrings) {
            Row row = sheet.createRow(rowIndex);
            row.createCell(0).setCellValue(footer);
            if (lastColumn > 0) {
                sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, lastColumn));
            }
            rowIndex++;
        }

        for (int i = 0; i < columnCount; i++) {
            // Widths are in 1/256 of a character: 20 characters for the date column and 15 for the
            // others.
            sheet.setColumnWidth(i, i == 0 ? 20 * 256 : 15 * 256);
        }
    }

    private static void setBorders(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }

    /**
     * Writes the workbook made by {@link #generateExcel()} to the file.
     */
    public void saveToPath(String path) throws IOException {
        // Needs generateExcel to have run; the stream is closed even when writing fails.
        try (OutputStream outputStream = new FileOutputStream(path)) {
            workbook.write(outputStream);
        }
    }

    public XSSFWorkbook getWorkbook() {
        return workbook;
    }
}
