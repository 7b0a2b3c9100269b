/*
 * Immutable holder of a target file, point text, sheet name and cell bounds; every field is final
 * and set once in the constructor.
 */
package ru.selreria.odgassist.model.hardware_processors.v2;

import java.io.File;
import java.io.Serializable;

/**
 * The spreadsheet cell range selected in a task, into which equipment data are written.
 */
public class SpreadSheetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final File file;
    private final String point;
    private final String sheet;
    private final short firstRow;
    private final int firstCell;
    private final short lastRow;
    private final short lastCol;

    /**
     * Argument order is file, point, sheet, first row, first cell, last row, last column; the row
     * bounds and last column are short (at most 32767) while the first cell is int, so int values
     * for the short ones need a cast.
     */
    public SpreadSheetInfo(File file, String point, String sheet, short firstRow, int firstCell, short lastRow, short lastCol) {
        this.file = file;
        this.point = point;
        this.sheet = sheet;
        this.firstRow = firstRow;
        this.firstCell = firstCell;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public File getFile() {
        return file;
    }

    public String getPoint() {
        return point;
    }

    public String getSheet() {
        return sheet;
    }

    public short getFirstRow() {
        return firstRow;
    }

    public int getFirstCell() {
        return firstCell;
    }

    public short getLastRow() {
        return lastRow;
    }

    public short getLastCol() {
        return lastCol;
    }
}
