// Stand-in for the Vaadin Spreadsheet add-on (com.vaadin.addon.spreadsheet), which no registry
// serves: a server-side component that shows each sheet of a POI workbook as a table of text
// fields (one tab per sheet), writes edits back into the workbook and reports them to listeners.
package com.vaadin.addon.spreadsheet;

import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Table;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.TextField;
import com.vaadin.ui.themes.ValoTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imitates the Vaadin Spreadsheet component by giving each visible sheet a tab holding a Vaadin
 * Table whose generated columns build one text field per cell, unlike the real add-on, which draws
 * the grid with its own client-side widget. setWorkbook rebuilds all tabs. Focusing a field
 * records the selection. An edit writes text, a number or a formula into the POI cell, refreshes
 * the formula fields already built and then notifies the listeners.
 */
public class Spreadsheet extends CustomComponent {

    public interface CellValueChangeListener extends Serializable {
        void onCellValueChange(CellValueChangeEvent event);
    }

    public interface SelectionChangeListener extends Serializable {
        void onSelectionChange(SelectionChangeEvent event);
    }

    /** The cells (with their sheet names) whose values a user has just changed. */
    public static class CellValueChangeEvent extends Component.Event {
        private final Set<CellReference> changedCells;

        public CellValueChangeEvent(Component source, Set<CellReference> changedCells) {
            super(source);
            this.changedCells = changedCells;
        }

        public Set<CellReference> getChangedCells() {
            return changedCells;
        }
    }

    /** The cell a user has moved to; a single-cell selection has no ranges. */
    public static class SelectionChangeEvent extends Component.Event {
        private final CellReference selectedCellReference;
        private final List<CellRangeAddress> cellRangeAddresses;

        public SelectionChangeEvent(Component source, CellReference selectedCellReference, List<CellRangeAddress> cellRangeAddresses) {
            super(source);
            this.selectedCellReference = selectedCellReference;
            this.cellRangeAddresses = cellRangeAddresses;
        }

        public CellReference getSelectedCellReference() {
            return selectedCellReference;
        }

        public List<CellRangeAddress> getCellRangeAddresses() {
            return cellRangeAddresses;
        }
    }

    private static final int SPARE_ROWS = 10;
    private static final int SPARE_COLUMNS = 3;
    private static final int MIN_ROWS = 30;
    private static final int MIN_COLUMNS = 10;

    private final TabSheet tabs = new TabSheet();
    private final Map<Component, Integer> sheetOfTab = new HashMap<>();
    private final Map<String, TextField> formulaFields = new HashMap<>();
    private final List<CellValueChangeListener> cellValueChangeListeners = new ArrayList<>();
    private final List<SelectionChangeListener> selectionChangeListeners = new ArrayList<>();
    private final DataFormatter formatter = new DataFormatter();
    private Workbook workbook;
    private FormulaEvaluator evaluator;
    private CellReference selectedCellReference;
    private boolean rowColHeadingsVisible = true;
    private boolean building;
    private boolean refreshing;

    /** An empty workbook with one sheet. */
    public Spreadsheet() {
        tabs.setSizeFull();
        tabs.addStyleName(ValoTheme.TABSHEET_COMPACT_TABBAR);
        tabs.addSelectedTabChangeListener(event -> {
            Integer index = sheetOfTab.get(tabs.getSelectedTab());
            if (!building && index != null) {
                workbook.setActiveSheet(index);
            }
        });
        setCompositionRoot(tabs);
        setSizeFull();
        XSSFWorkbook empty = new XSSFWorkbook();
        empty.createSheet();
        setWorkbook(empty);
    }

    /** Opens an .xls or .xlsx file; the file itself is not kept open. */
    public Spreadsheet(File file) throws IOException {
        this();
        try (InputStream in = new FileInputStream(file)) {
            read(in);
        }
    }

    public void read(InputStream in) throws IOException {
        try {
            setWorkbook(WorkbookFactory.create(in));
        } catch (InvalidFormatException e) {
            throw new IOException(e);
        }
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
        evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        selectedCellReference = null;
        build();
    }

    public Sheet getActiveSheet() {
        return workbook.getSheetAt(workbook.getActiveSheetIndex());
    }

    public int getActiveSheetIndex() {
        return workbook.getActiveSheetIndex();
    }

    public CellReference getSelectedCellReference() {
        return selectedCellReference;
    }

    /** The cell at the reference (its sheet, else the active one), or null where there is none. */
    public Cell getCell(CellReference reference) {
        Sheet sheet = reference.getSheetName() != null ? workbook.getSheet(reference.getSheetName()) : getActiveSheet();
        Row row = sheet == null ? null : sheet.getRow(reference.getRow());
        return row == null ? null : row.getCell(reference.getCol());
    }

    /** Writes the workbook in its own format (xls or xlsx); the caller closes the stream. */
    public void write(OutputStream out) throws IOException {
        workbook.setForceFormulaRecalculation(true);
        workbook.write(out);
        out.flush();
    }

    public void write(String fileName) throws IOException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            write(out);
        }
    }

    public void addCellValueChangeListener(CellValueChangeListener listener) {
        cellValueChangeListeners.add(listener);
    }

    public void addSelectionChangeListener(SelectionChangeListener listener) {
        selectionChangeListeners.add(listener);
    }

    public void setRowColHeadingsVisible(boolean visible) {
        rowColHeadingsVisible = visible;
        for (Component tab : sheetOfTab.keySet()) {
            applyHeadings((Table) tab);
        }
    }

    public void setSheetSelectionBarVisible(boolean visible) {
        tabs.setTabsVisible(visible);
    }

    /** Read-only sheets show their values as plain text. */
    @Override
    public void setReadOnly(boolean readOnly) {
        super.setReadOnly(readOnly);
        formulaFields.clear();
        for (Component tab : sheetOfTab.keySet()) {
            ((Table) tab).refreshRowCache();
        }
    }

    private void build() {
        building = true;
        tabs.removeAllComponents();
        sheetOfTab.clear();
        formulaFields.clear();
        Component active = null;
        for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
            if (workbook.isSheetHidden(i) || workbook.isSheetVeryHidden(i)) {
                continue;
            }
            Table table = sheetTable(i);
            sheetOfTab.put(table, i);
            tabs.addTab(table, workbook.getSheetName(i));
            if (i == workbook.getActiveSheetIndex() || active == null) {
                active = table;
            }
        }
        if (active != null) {
            tabs.setSelectedTab(active);
        }
        building = false;
    }

    private Table sheetTable(int sheetIndex) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        Table table = new Table();
        table.setSizeFull();
        table.addStyleName(ValoTheme.TABLE_COMPACT);
        table.addStyleName(ValoTheme.TABLE_SMALL);
        int columns = 0;
        for (Row row : sheet) {
            columns = Math.max(columns, row.getLastCellNum());
        }
        columns = Math.max(columns + SPARE_COLUMNS, MIN_COLUMNS);
        // The grid stops at the used rows plus ten (at least 30) and the used columns plus three
        // (at least 10), so cells further out cannot be reached in this stub, unlike the real
        // component, which lets the user scroll well beyond the used area.
        int rows = Math.max(sheet.getLastRowNum() + 1 + SPARE_ROWS, MIN_ROWS);
        for (int c = 0; c < columns; c++) {
            final int column = c;
            String name = CellReference.convertNumToColString(c);
            table.addGeneratedColumn(name, (source, itemId, columnId) ->
                    cellComponent(sheetIndex, (Integer) itemId - 1, column));
            table.setColumnWidth(name, Math.max(50, sheet.getColumnWidth(c) * 8 / 256));
        }
        for (int r = 1; r <= rows; r++) {
            table.addItem(r);
        }
        applyHeadings(table);
        return table;
    }

    private void applyHeadings(Table table) {
        table.setRowHeaderMode(rowColHeadingsVisible ? Table.RowHeaderMode.ID : Table.RowHeaderMode.HIDDEN);
        table.setColumnHeaderMode(rowColHeadingsVisible ? Table.ColumnHeaderMode.EXPLICIT_DEFAULTS_ID : Table.ColumnHeaderMode.HIDDEN);
    }

    private Object cellComponent(int sheetIndex, int row, int column) {
        Sheet sheet = workbook.getSheetAt(sheetIndex);
        String text = display(sheet, row, column);
        if (isReadOnly()) {
            return text;
        }
        TextField field = new TextField();
        field.setValue(text);
        field.setWidth("100%");
        field.addStyleName(ValoTheme.TEXTFIELD_TINY);
        field.addStyleName(ValoTheme.TEXTFIELD_BORDERLESS);
        field.setImmediate(true);
        field.addFocusListener(event -> select(sheet, row, column));
        field.addValueChangeListener(event -> {
            if (!refreshing) {
                edited(sheet, row, column, field.getValue());
            }
        });
        Cell cell = sheet.getRow(row) == null ? null : sheet.getRow(row).getCell(column);
        if (cell != null && cell.getCellTypeEnum() == CellType.FORMULA) {
            formulaFields.put(key(sheet, row, column), field);
        }
        return field;
    }

    private String display(Sheet sheet, int row, int column) {
        Row sheetRow = sheet.getRow(row);
        Cell cell = sheetRow == null ? null : sheetRow.getCell(column);
        if (cell == null) {
            return "";
        }
        try {
            return formatter.formatCellValue(cell, evaluator);
        } catch (RuntimeException e) {
            return cell.toString();
        }
    }

    /** Text starting with = becomes a formula, a number a numeric cell, empty text a blank cell. */
    private void edited(Sheet sheet, int row, int column, String text) {
        String value = text == null ? "" : text;
        if (value.equals(display(sheet, row, column))) {
            return;
        }
        Row sheetRow = sheet.getRow(row) != null ? sheet.getRow(row) : sheet.createRow(row);
        Cell cell = sheetRow.getCell(column) != null ? sheetRow.getCell(column) : sheetRow.createCell(column);
        if (cell.getCellTypeEnum() == CellType.FORMULA) {
            cell.setCellType(CellType.BLANK);
            formulaFields.remove(key(sheet, row, column));
        }
        if (value.isEmpty()) {
            cell.setCellType(CellType.BLANK);
        } else if (value.startsWith("=") && value.length() > 1) {
            try {
                cell.setCellFormula(value.substring(1));
            } catch (FormulaParseException e) {
                cell.setCellValue(value);
            }
        } else {
            try {
                // Numbers are read only with Double.parseDouble, so percentages and
                // locale-formatted numbers are stored as text in this stub, unlike the real
                // component, which parses typed values using the locale and cell format.
                cell.setCellValue(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                cell.setCellValue(value);
            }
        }
        evaluator.clearAllCachedResultValues();
        refreshFormulas();
        CellValueChangeEvent event = new CellValueChangeEvent(this,
                Collections.singleton(new CellReference(sheet.getSheetName(), row, column, false, false)));
        new ArrayList<>(cellValueChangeListeners).forEach(listener -> listener.onCellValueChange(event));
    }

    /** Shows the new results of the formula cells on screen. */
    private void refreshFormulas() {
        refreshing = true;
        try {
            for (Map.Entry<String, TextField> entry : formulaFields.entrySet()) {
                CellReference reference = new CellReference(entry.getKey());
                entry.getValue().setValue(display(workbook.getSheet(reference.getSheetName()), reference.getRow(), reference.getCol()));
            }
        } finally {
            refreshing = false;
        }
    }

    private void select(Sheet sheet, int row, int column) {
        selectedCellReference = new CellReference(sheet.getSheetName(), row, column, false, false);
        // The range list is always empty here and a selection is recorded only when a single field
        // gets focus, so a multi-cell selection is never reported, unlike the real component,
        // which passes the selected ranges.
        SelectionChangeEvent event = new SelectionChangeEvent(this, selectedCellReference, Collections.emptyList());
        new ArrayList<>(selectionChangeListeners).forEach(listener -> listener.onSelectionChange(event));
    }

    private static String key(Sheet sheet, int row, int column) {
        return new CellReference(sheet.getSheetName(), row, column, false, false).formatAsString();
    }
}
