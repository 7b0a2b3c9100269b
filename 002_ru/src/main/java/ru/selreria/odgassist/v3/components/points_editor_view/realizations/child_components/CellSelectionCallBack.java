/*
 * Receives the file, point name, sheet and zero-based bounds of a spreadsheet range the user
 * selected.
 */
package ru.selreria.odgassist.v3.components.points_editor_view.realizations.child_components;

import java.io.File;

public interface CellSelectionCallBack {
    void cellSelected(File file, String point, String sheet, short firstRow, int firstCell, short lastRow, short lastCol);
}
