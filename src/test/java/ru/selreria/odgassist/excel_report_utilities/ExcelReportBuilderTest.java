/*
 * Builds a two-column report with ExcelReportBuilder, saves it to a temporary .xlsx file and reads
 * it back with Apache POI to check where each part lands. The title goes in row 0 and the header
 * row in row 1, with a date column first. Each data row follows in order, then one empty row, then
 * the footer. Headers and values are added to their objects only after those objects are handed to
 * the builder, so the test relies on the builder reading their contents no earlier than
 * generateExcel.
 */
package ru.selreria.odgassist.excel_report_utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

public class ExcelReportBuilderTest {

    @Test
    public void workbookHoldsTitleHeaderRowsAndFooter() throws Exception {
        ReportHeader header = new ReportHeader();
        ExcelReportBuilder builder = new ExcelReportBuilder(header);
        header.addHeader("pH");
        header.addHeader("Температура");
        builder.addTitleString("Журнал");
        builder.addFooterString("Проверил:");
        Date date = new Date(1700000000000L);
        ReportDataRow first = new ReportDataRow(date);
        builder.addDataRow(first);
        first.addData(7.2);
        // A null value is kept as a gap in the row; row 49 expects that cell to come out BLANK
        // rather than as zero.
        first.addData(null);
        ReportDataRow second = new ReportDataRow(date);
        builder.addDataRow(second);
        second.addData(6.9);
        second.addData(21.5);

        // generateExcel must run before saveToPath, which only writes the workbook the builder has
        // already laid out.
        builder.generateExcel();
        File file = File.createTempFile("report", ".xlsx");
        file.deleteOnExit();
        builder.saveToPath(file.getPath());

        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = workbook.getSheetAt(0);
            assertEquals("Журнал", sheet.getRow(0).getCell(0).getStringCellValue());
            // Column 0 of the header row is "Дата" although the test never adds it, so the builder
            // puts the date column in front of the added headers, shifting them to columns 1 and
            // 2.
            assertEquals("Дата", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("pH", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals("Температура", sheet.getRow(1).getCell(2).getStringCellValue());
            assertEquals(date, sheet.getRow(2).getCell(0).getDateCellValue());
            assertEquals(7.2, sheet.getRow(2).getCell(1).getNumericCellValue(), 1e-9);
            assertEquals(CellType.BLANK, sheet.getRow(2).getCell(2).getCellTypeEnum());
            assertEquals(21.5, sheet.getRow(3).getCell(2).getNumericCellValue(), 1e-9);
            // Two data rows fill rows 2 and 3, row 4 is left out entirely, and the footer lands in
            // row 5.
            assertNull(sheet.getRow(4));
            assertEquals("Проверил:", sheet.getRow(5).getCell(0).getStringCellValue());
        }
    }
}
