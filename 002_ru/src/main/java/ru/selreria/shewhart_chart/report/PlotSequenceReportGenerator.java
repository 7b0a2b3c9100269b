/*
 * Builds a one-sheet Excel workbook from a PlotSequence. The sheet gets a first row describing the
 * reference value, then a header row, then one row per value with its series sign, the value and
 * the low and high limits. The constructor creates the empty workbook and sheet, createBlock fills
 * them, and createFile writes the result to a temporary file and closes the workbook, so
 * createBlock has to run before createFile. Column positions live in titlesMap, which is filled
 * once per createBlock and then read by both prepareTitles and createCellAndSetValue.
 */
package ru.selreria.shewhart_chart.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kotlin.Pair;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.shewhart_chart.controller.PlotSequence;

public class PlotSequenceReportGenerator {
    private final PlotSequence plotSequence;
    private final XSSFWorkbook xssfWorkbook;
    private final XSSFSheet sheet;
    private String serialHeader = "Серия";
    private String valueHeader = "Значение";
    private String referenceLow = "Нижняя граница";
    private String referenceHigh = "Верхняя граница";
    private Map<String, Integer> titlesMap;
    private final List<String> headers = new ArrayList<>();

    public PlotSequenceReportGenerator(PlotSequence plotSequence) {
        this.plotSequence = plotSequence;

        this.xssfWorkbook = new XSSFWorkbook();
        this.sheet = xssfWorkbook.createSheet("Значения");
    }

    /**
     * fills blocks
     */
    public void createBlock() {
        // The column map has to exist before any row is written, because every cell looks up its
        // column index in it.
        prepareTitlesMap();
        int rowCount = 0;

        ReferenceValue referenceValue = plotSequence.getReferenceValue();

        rowCount = createRowWithParameterName(rowCount, referenceValue);

        rowCount = prepareTitles(rowCount);
        // Rows are driven by the value count, so the sign list must hold at least as many entries
        // as the value list, or get(i) throws.
        for (int i = 0; i < plotSequence.getValues().size(); i++) {
            XSSFRow xssfRow = sheet.createRow(rowCount++);
            String serial = plotSequence.getSigns().get(i);
            Double value = plotSequence.getValues().get(i);
            createCellAndSetValue(serialHeader, serial, xssfRow);
            // Every cell is written as text, so a null value throws here and numbers reach the
            // sheet as strings.
            createCellAndSetValue(valueHeader, value.toString(), xssfRow);
            // The limits depend only on the sequence, not on i, so every data row carries the same
            // pair.
            Pair<Double, Double> pair = getReferenceValue(plotSequence);
            createCellAndSetValue(referenceLow, pair.getFirst().toString(), xssfRow);
            createCellAndSetValue(referenceHigh, pair.getSecond().toString(), xssfRow);
        }
    }

    /**
     * Each limit is chosen on its own: an explicit level from ReferenceValue wins, otherwise
     * average ±3 sigma is used. For example, with average 10, sigma 0.5, a high level of 12 and no
     * low level, it returns (8.5, 12). When a fallback is needed, sigma must be non-null, or
     * unboxing throws.
     */
    private Pair<Double, Double> getReferenceValue(PlotSequence basePlotSequence) {
        ReferenceValue referenceValue = basePlotSequence.getReferenceValue();
        Double highV = 0d;
        Double sigmaValue = basePlotSequence.getSigmaValue();
        if (referenceValue != null && referenceValue.getHiLevel() != null) {
            highV = referenceValue.getHiLevel();
        } else {
            highV = basePlotSequence.getAverageLine() + 3 * sigmaValue;
        }
        Double lowV = 0d;
        if (referenceValue != null && referenceValue.getLoLevel() != null) {
            lowV = referenceValue.getLoLevel();
        } else {
            lowV = basePlotSequence.getAverageLine() - 3 * sigmaValue;
        }
        return new Pair<>(lowV, highV);
    }

    /**
     * fill headers
     */
    private void prepareTitlesMap() {
        // The TreeMap sorts its keys by text, but the column comes from the stored index, so the
        // columns stay serial 0, value 1, low 2, high 3.
        titlesMap = new TreeMap<>();
        this.headers.add(serialHeader);
        this.headers.add(valueHeader);
        this.headers.add(referenceLow);
        this.headers.add(referenceHigh);
        for (int i = 0; i < headers.size(); i++) {
            titlesMap.put(headers.get(i), i);
        }
    }

    /**
     * Writes the reference value description into the first cell of a new row.
     */
    private int createRowWithParameterName(int rowCount, ReferenceValue referenceValue) {
        // This writes the description row at the given index and returns the next free row index;
        // a missing reference value is shown as "-".
        XSSFRow row = sheet.createRow(rowCount++);
        XSSFCell cell = row.createCell(0, CellType.STRING);
        if (referenceValue != null) {
            cell.setCellValue(referenceValue.toString());
        } else {
            cell.setCellValue("-");
        }
        return rowCount;
    }

    /**
     * Prepares sheet titles.
     */
    private int prepareTitles(int rowCount) {
        XSSFRow row = sheet.createRow(rowCount++);
        // The map's key order does not matter here because each header is placed by its stored
        // index.
        for (String header : titlesMap.keySet()) {
            Cell headerCell = row.createCell(titlesMap.get(header), CellType.STRING);
            headerCell.setCellValue(header);
        }
        return rowCount;
    }

    private void createCellAndSetValue(String columnName, String cellValue, XSSFRow xssfRow) {
        Cell cell = xssfRow.createCell(titlesMap.get(columnName), CellType.STRING);
        cell.setCellValue(cellValue);
    }

    public File createFile() throws IOException {
        // The current time in milliseconds goes into the temp-file prefix, and the ".xlsx" suffix
        // lets spreadsheet tools recognise the file.
        File file = File.createTempFile("shelfLife" + (new Date()).getTime(), ".xlsx");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            xssfWorkbook.write(outputStream);
        }
        // The workbook is closed after a successful write, so this generator cannot write again;
        // if the write throws, the stream is still closed but the workbook is not.
        xssfWorkbook.close();
        return file;
    }
}
