/*
 * Fills an Excel workbook with a sheet for the set inventory task: a header row, one row per
 * element, a blank row, and then a four-row summary of the task. setInventoryTask must be called
 * before createBlock, which reads everything from that task. Calling createBlock again with
 * another task adds another sheet to the same workbook. Writing the header, sizing the columns and
 * writing the workbook to a temporary file are handed to the shared helpers of the balance report
 * generator.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.File;
import java.io.IOException;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;

/**
 * Inventory report: one sheet with the task's data and a row per checked lot (recorded and counted
 * amount, whether they match, who checked and approved it).
 */
public class XInventoryReportGenerator {

    /**
     * Eleven captions; the cell indexes 0 to 10 written in createBlock follow this order, and
     * autoSize uses its length.
     */
    private static final String[] HEADER = {"Ресурс", "Код", "Учетное количество", "Фактическое количество",
            "Совпадает", "В наличии", "Утилизация", "Проверил", "Дата проверки", "Подтвердил", "Примечание"};

    private final XSSFWorkbook xssfWorkbook;
    private InventoryTask inventoryTask;

    public XInventoryReportGenerator(XSSFWorkbook xssfWorkbook) {
        this.xssfWorkbook = xssfWorkbook;
    }

    public void setInventoryTask(InventoryTask inventoryTask) {
        this.inventoryTask = inventoryTask;
    }

    public void createBlock() {
        // The sheet name carries the task id, and a workbook refuses a second sheet with a name
        // already in use.
        XSSFSheet sheet = xssfWorkbook.createSheet("Инвентаризация " + inventoryTask.getId());
        XResourceTypeBalanceGeneratorExcel.writeHeader(xssfWorkbook, sheet, HEADER);
        CellStyle dateStyle = xssfWorkbook.createCellStyle();
        // A single style is shared by all date cells instead of one per cell, since a workbook can
        // hold only a limited number of cell styles.
        dateStyle.setDataFormat(xssfWorkbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy hh:mm"));

        // Row 0 holds the header, so element rows start at 1.
        int rowIndex = 1;
        for (InventoryElement element : inventoryTask.getInventoryElements()) {
            Row row = sheet.createRow(rowIndex++);
            // Missing values leave their cells uncreated, so the sheet shows them blank rather
            // than as zero.
            if (element.getResourceInstallation() != null) {
                row.createCell(0).setCellValue(element.getResourceInstallation().toString());
                row.createCell(1).setCellValue(element.getResourceInstallation().getCodeText());
            }
            if (element.getOldValue() != null) {
                row.createCell(2).setCellValue(element.getOldValue().doubleValue());
            }
            if (element.getCurrentValue() != null) {
                row.createCell(3).setCellValue(element.getCurrentValue().doubleValue());
            }
            row.createCell(4).setCellValue(yesNo(element.getMatch()));
            row.createCell(5).setCellValue(yesNo(element.getInStock()));
            row.createCell(6).setCellValue(yesNo(element.getUtilization()));
            row.createCell(7).setCellValue(element.getChecked() == null ? "" : element.getChecked().toString());
            if (element.getCheckDate() != null) {
                row.createCell(8).setCellValue(element.getCheckDate());
                row.getCell(8).setCellStyle(dateStyle);
            }
            row.createCell(9).setCellValue(element.getApprovedBy() == null ? "" : element.getApprovedBy().toString());
            row.createCell(10).setCellValue(element.getDescription() == null ? "" : element.getDescription());
        }

        // Leaves one empty row before the summary; for example, three elements fill rows 1 to 3,
        // row 4 stays empty, and the summary takes rows 5 to 8.
        rowIndex++;
        sheet.createRow(rowIndex++).createCell(0).setCellValue("Задача инвентаризации № " + inventoryTask.getId());
        Row created = sheet.createRow(rowIndex++);
        created.createCell(0).setCellValue("Дата создания");
        if (inventoryTask.getCreationDate() != null) {
            created.createCell(1).setCellValue(inventoryTask.getCreationDate());
            created.getCell(1).setCellStyle(dateStyle);
        }
        Row responsible = sheet.createRow(rowIndex++);
        responsible.createCell(0).setCellValue("Ответственный");
        responsible.createCell(1).setCellValue(inventoryTask.getResponsible() == null ? "" : inventoryTask.getResponsible().toString());
        Row complete = sheet.createRow(rowIndex);
        complete.createCell(0).setCellValue("Завершена");
        complete.createCell(1).setCellValue(inventoryTask.getComplete() ? "Да" : "Нет");
        XResourceTypeBalanceGeneratorExcel.autoSize(sheet, HEADER.length);
    }

    private static String yesNo(Boolean value) {
        // Null gives empty cell text, so an unknown value is shown differently from "Нет".
        if (value == null) {
            return "";
        }
        return value ? "Да" : "Нет";
    }

    public File createFile() throws IOException {
        return XResourceTypeBalanceGeneratorExcel.writeToTemporaryFile(xssfWorkbook, "inventory");
    }
}
