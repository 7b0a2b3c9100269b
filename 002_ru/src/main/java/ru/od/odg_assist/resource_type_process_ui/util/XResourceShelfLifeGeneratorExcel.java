/*
 * Adds one sheet of soon-expiring or expired lots to a workbook supplied by the caller, using the
 * header and column-sizing helpers of XResourceTypeBalanceGeneratorExcel. createBlock reads the
 * lots once from the resource service, drops those without an expiry date, sorts the rest and
 * writes one row for each; writing the workbook out is left to the caller.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Sheet of the resource lots whose shelf life ends soon or has ended (as the resource service selects
 * them): lot, code, storage place, current amount, expiry date and state; earliest expiry first.
 */
public class XResourceShelfLifeGeneratorExcel {

    public static final String SHEET_NAME = "Срок годности";

    private static final String[] HEADER = {"Ресурс", "Код", "Место хранения", "Текущее количество", "Годен до", "Состояние"};

    private final XSSFWorkbook xssfWorkbook;

    public XResourceShelfLifeGeneratorExcel(XSSFWorkbook xssfWorkbook) {
        this.xssfWorkbook = xssfWorkbook;
    }

    public void createBlock() {
        // Taken once, so every row is judged against the same instant.
        Date now = new Date();
        // Lots without an actuality date are filtered out before sorting, because both the
        // comparator and the state column need the date.
        List<ResourceInstallation> installations = DefaultService.getResourceManagementService()
                .getResourceInstallationsWhereResourcesWillSoonExpire()
                .stream()
                .filter(installation -> installation.getActualityDate() != null)
                .sorted(Comparator.comparing(ResourceInstallation::getActualityDate))
                .collect(Collectors.toList());

        // POI's createSheet rejects a name already present in the workbook, so this sheet can be
        // added once per workbook.
        XSSFSheet sheet = xssfWorkbook.createSheet(SHEET_NAME);
        XResourceTypeBalanceGeneratorExcel.writeHeader(xssfWorkbook, sheet, HEADER);
        // One date style is shared by all date cells; in this Excel format, mm after hh means
        // minutes.
        CellStyle dateStyle = xssfWorkbook.createCellStyle();
        dateStyle.setDataFormat(xssfWorkbook.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy hh:mm"));

        // Row 0 holds the header, so data starts at row 1.
        int rowIndex = 1;
        for (ResourceInstallation installation : installations) {
            Row row = sheet.createRow(rowIndex++);
            row.createCell(0).setCellValue(installation.toString());
            row.createCell(1).setCellValue(installation.getCodeText());
            row.createCell(2).setCellValue(installation.getResourceStoragePosition() == null ? "" : installation.getResourceStoragePosition().toString());
            if (installation.getCurrentValue() != null) {
                row.createCell(3).setCellValue(installation.getCurrentValue());
            }
            // Excel stores the date as a number; the style makes it display as a date.
            row.createCell(4).setCellValue(installation.getActualityDate());
            row.getCell(4).setCellStyle(dateStyle);
            // An expiry exactly equal to now counts as already expired.
            row.createCell(5).setCellValue(installation.getActualityDate().after(now) ? "Истекает срок годности" : "Истек срок годности");
        }
        XResourceTypeBalanceGeneratorExcel.autoSize(sheet, HEADER.length);
    }
}
