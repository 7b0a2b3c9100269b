/*
 * Imports a register from the first sheet of an xlsx file into a division. The header row is read
 * first: each header names a point of the division, either an existing unstashed point with that
 * name or a new TEXT point, and the column index is mapped to that point. Then each later row
 * becomes a new saved DivisionTask, with one saved result per mapped, non-null cell, converted
 * according to the point's type. The path and the division must be set before proceed; results are
 * attributed to the "system" user looked up at construction.
 */
package ru.selreria.odgassist.v3;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.service.DefaultService;

public class AutoRegisterGenerator {

    private final Logger logger = LoggerFactory.getLogger(LoggerFactory.class);
    private Division division;
    private String path;
    /**
     * Column index to point, filled from the header row; cells in unmapped columns are skipped.
     */
    private Map<Integer, Point> pointMap = new HashMap<>();
    /**
     * Set by linkPointAndXlsxColumnNumber and read row by row afterwards.
     */
    private XSSFSheet sheet;
    /**
     * Task of the row being processed; processCell appends each result to it.
     */
    private DivisionTask divisionTask;
    private MasterUser masterUser;

    public AutoRegisterGenerator() {
        checkDefaultService();
    }

    /**
     * If the lookup fails, only an error is logged and masterUser keeps its earlier value.
     */
    private void checkDefaultService() {
        try {
            masterUser = DefaultService.getMasterUserManagementService().getMasterUser("system");
        } catch (Exception ex) {
            logger.error(String.format("Пользователь %s не найден", masterUser));
        }
    }

    public AutoRegisterGenerator(Division division) {
        checkDefaultService();
        this.division = division;
    }

    /**
     * Метод запуска конвертации данных из xlsx
     */
    public void proceed() {

        if (!isPathExists()) {
            logger.error("Файл не существет");

        } else if (!isDivisionExists()) {
            String preparedTextForLogger = "Автоматическое заполнение реестра";
            logger.error(String.format("%s: Division: %s не передан", preparedTextForLogger, division));
        } else {
            try {
                // The header must be linked first, since row processing reads both sheet and
                // pointMap.
                linkPointAndXlsxColumnNumber();
                proceedRowsInXLSX();
            } catch (IOException e) {
                logger.error("Ошибка доступа к файлу", e);
            }

        }

    }

    private void proceedRowsInXLSX() {

        // Row 0 is skipped as the header; the bound is inclusive because getLastRowNum is the
        // index of the last row, and missing rows are skipped.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            if (sheet.getRow(i) != null) {
                processRow(sheet.getRow(i));
            }
        }
    }

    private void processRow(XSSFRow row) {

        // The task is saved once while empty and again after its results are added.
        divisionTask = new DivisionTask();
        divisionTask.setDivision(division);
        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);

        // getLastCellNum is one past the last cell index, hence the exclusive bound.
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            if (row.getCell(i) != null && pointMap.get(i) != null) {
                processCell(row.getCell(i), pointMap.get(i));
            }
        }

        DefaultService.getProcessManagementService().saveDivisionTask(divisionTask);
    }

    private void processCell(XSSFCell xssfCell, Point point) {

        DesktopSweepPointV2 dataBaseValue = new DesktopSweepPointV2();
        dataBaseValue.setParentPoint(point);
        dataBaseValue.setMaker(masterUser.getAccessedUser());

        PointType pointType = dataBaseValue.getParentPoint().getPointType();

        // FLOAT and date cells get an empty value because they are read below as typed values.
        // Formula cells use their string value; others use the displayed text, trimmed.
        String value = (pointType == PointType.FLOAT || pointType == PointType.DATE_ONLY || pointType == PointType.DATE)
                ? "" : (xssfCell.getCellTypeEnum() == CellType.FORMULA ? xssfCell.getStringCellValue() : new DataFormatter().formatCellValue(xssfCell)).trim();

        // Only "да" and "нет", in any letter case, set the flag; any other text leaves it unset,
        // but the result is still saved.
        if (pointType == PointType.FLAG) {
            if (value.toLowerCase().equals("да")) {
                dataBaseValue.setFlagValue(true);
                dataBaseValue.setStringValueRepresentation("Правда");
            } else if (value.toLowerCase().equals("нет")) {
                dataBaseValue.setFlagValue(false);
                dataBaseValue.setStringValueRepresentation("Ложь");
            }
        } else if (pointType == PointType.FLOAT) {
            double doubleValue = xssfCell.getNumericCellValue();
            dataBaseValue.setDoubleValue(doubleValue);
            // The point's precision sets the decimals; for example, precision 2 and 3.14159 give
            // "3.14", with Locale.US forcing a dot.
            dataBaseValue.setStringValueRepresentation(String.format(Locale.US, "%." + point.getPrecision() + "f", doubleValue));
        } else if (pointType == PointType.TEXT) {
            dataBaseValue.setSelectedFreeParameter(value);
            dataBaseValue.setStringValueRepresentation(value);
        } else if (pointType == PointType.MULTIPLE_SELECTION || pointType == PointType.SINGLE_SELECTION) {
            ParameterStringParameters parameter;
            // An option not yet known to the point is created, saved, added to the point and the
            // point re-saved, so the lookup below then finds it.
            if (!point.getParameters()
                    .stream()
                    .anyMatch(e -> e.getName().equals(value))) {
                parameter = new ParameterStringParameters();
                parameter.setName(value);
                DefaultService.getPointManagementService().save(parameter);
                point.getParameters().add(parameter);
                DefaultService.getPointManagementService().savePoint(point);
            }

            parameter = point.getParameters()
                    .stream()
                    .filter(e -> e.getName().equals(value))
                    .findFirst()
                    .orElse(null);
            parameter.setName(value);
            dataBaseValue.setStringValueRepresentation(parameter.getName());
            dataBaseValue.getSelectedParameters().add(parameter);
        } else if (pointType == PointType.DATE_ONLY || pointType == PointType.DATE) {
            // Only a non-null date is stored; otherwise the result is saved without a value.
            Date date = xssfCell.getDateCellValue();
            if (date != null) {
                dataBaseValue.setDateValue(date);
                dataBaseValue.setStringValueRepresentation(DefaultService.getDateTimeFormatClass().format(date));
            }
        } else if (pointType == PointType.RTF_TEXT) {


            // RTF text is written to a .txt file named by the current time in milliseconds in a
            // fixed directory, and only the placeholder "Текст" is stored as its representation.
            try {
                String path_for_error_file = "/srv/assist/docx/";
                File file = new File(path_for_error_file);
                if (!file.exists()) {
                    file.mkdir();
                }
                file = new File(String.format("%s%s%s", path_for_error_file, new Date().getTime(), ".txt"));

                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                    writer.write(value);
                }
                dataBaseValue.setStringValueRepresentation("Текст");
            } catch (Exception ex) {
                logger.error("Ошибка доступа к файлу", ex);
            }
        }

        // Each mapped cell produces a saved result, whatever its type, and the result is linked to
        // the row's task.
        DefaultService.getResultManagementService().saveResult(dataBaseValue);
        divisionTask.getTaskResults().add(dataBaseValue);

    }

    /**
     * Opens the workbook at path, keeps its first sheet and maps each non-empty header cell of its
     * first row to a point.
     */
    private void linkPointAndXlsxColumnNumber() throws IOException {

        XSSFWorkbook workbook = new XSSFWorkbook(path);
        sheet = workbook.getSheetAt(0);

        XSSFRow row = sheet.getRow(sheet.getFirstRowNum());
        for (int i = row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
            XSSFCell cell = row.getCell(i);
            if (cell == null) {
                continue;
            }

            // A non-string header cell, such as a number, is read as its displayed text.
            String value = new DataFormatter().formatCellValue(cell).trim();

            //Поиск на существование
            Point point = division.getPoints()
                    .stream()
                    .filter(e -> !e.getStashed())
                    .filter(e -> e.getName().equals(value))
                    .findFirst()
                    .orElse(null);

            // New points default to TEXT type, so their cells are stored as plain text.
            if (point == null) {
                //Создание пункта
                point = new Point();
                point.setPointType(PointType.TEXT);
                point.setName(value);
                point.setDivision(division);

            }

            //Добавление в подразделение и сохранение
            DefaultService.getPointManagementService().savePoint(point);
            // Points found by name are also saved again and added to the division's list, and the
            // division is saved once per column.
            division.getPoints().add(point);
            DefaultService.getDivisionManagementService().addDivision(division);
            //Промежуточная Мапа
            pointMap.put(i, point);

        }


    }

    public MasterUser getMasterUser() {
        return masterUser;
    }

    public void setMasterUser(MasterUser masterUser) {
        this.masterUser = masterUser;
    }

    public Boolean isDivisionExists() {

        return division != null;
    }

    public Boolean isPathExists() {
        // Throws if path was never set, since File rejects a null path.
        if (new File(path).exists()) {
            return true;
        } else {
            return false;
        }
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
