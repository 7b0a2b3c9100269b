/*
 * Writes one task's block into a Word document and provides the static helpers that the other
 * report generators share for headings, text, tables, rows, dates and table widths. convert adds a
 * centered heading, then a two-column metadata table if setShowMetadata(true) was called first,
 * then a four-column results table. The process comes from the constructor when one is given and
 * from the task otherwise; this applies both to the metadata and to the results fallback. Each
 * table is created with an equal column grid and is stretched to the page's text width by
 * setTableWidth once all its rows are in.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGrid;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblWidth;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTblWidth;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.DivisionTaskAssignationHistory;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.service.ProcessManagementService;
import ru.selreria.odgassist.v3.util_domains.PointResultView;

/**
 * Writes the block of one task into a Word document: the block name, optionally the task's metadata
 * (process, dates, who closed it, assignments) and a table of the results entered in the task.
 */
public class XDivisionBlockGenerator {

    /** Text width of an A4 page with 2 cm margins, in twentieths of a point. */
    private static final int DEFAULT_TEXT_WIDTH = 9638;

    /**
     * Day, month and four-digit year followed by 24-hour time, used for every date cell in these
     * reports.
     */
    private static final String DATE_PATTERN = "dd.MM.yyyy HH:mm";

    private final XWPFDocument document;
    private final DivisionTask divisionTask;
    private final ProcessInstance processInstance;
    private final ProcessManagementService processManagementService;
    /**
     * Off by default, so convert writes only the heading and the results table unless
     * setShowMetadata(true) is called before it.
     */
    private boolean showMetadata;

    public XDivisionBlockGenerator(XWPFDocument document, DivisionTask divisionTask, ProcessInstance processInstance,
                                   ProcessManagementService processManagementService) {
        this.document = document;
        this.divisionTask = divisionTask;
        this.processInstance = processInstance;
        this.processManagementService = processManagementService;
    }

    public void setShowMetadata(boolean showMetadata) {
        this.showMetadata = showMetadata;
    }

    public void convert() {
        // The heading uses the division name, replaced by the pseudoname when that has any
        // non-blank text; with neither, the heading is empty.
        String blockName = divisionTask.getDivision() == null ? "" : divisionTask.getDivision().getName();
        if (divisionTask.getPseudoname() != null && !divisionTask.getPseudoname().trim().isEmpty()) {
            blockName = divisionTask.getPseudoname();
        }
        addHeading(document, blockName);

        if (showMetadata) {
            XWPFTable metadataTable = createTable(document, new String[]{"Сведения", "Значение"});
            ProcessInstance process = processInstance != null ? processInstance : divisionTask.getProcess();
            if (process != null) {
                // The template name and batch number are joined with a space and then trimmed, so
                // a missing template leaves just the batch number without a leading space.
                String processName = process.getTemplate() == null ? "" : process.getTemplate().getName();
                if (process.getBatchNumber() != null) {
                    processName = processName + " " + process.getBatchNumber();
                }
                addRow(metadataTable, "Процесс", processName.trim());
            }
            addRow(metadataTable, "Дата создания", formatDate(divisionTask.getCreationDate()));
            addRow(metadataTable, "Дата начала", formatDate(divisionTask.getRealStartDate()));
            addRow(metadataTable, "Срок выполнения", formatDate(divisionTask.getDeadLine()));
            addRow(metadataTable, "Дата завершения", formatDate(divisionTask.getCloseTime()));
            addRow(metadataTable, "Завершил", divisionTask.getCloseUser() == null ? "" : divisionTask.getCloseUser().toString());
            // With no service, assignment rows are skipped; otherwise one row is written for each
            // history entry, in the order the service returns them.
            if (processManagementService != null) {
                for (DivisionTaskAssignationHistory history : processManagementService.findAssignationHistoryForDivision(divisionTask)) {
                    addRow(metadataTable, "Назначение", history.getAssignedUsersString());
                }
            }
            setTableWidth(metadataTable, document);
        }

        XWPFTable resultTable = createTable(document, new String[]{"Параметр", "Значение", "Дата", "Исполнитель"});
        // Each result is read through PointResultView; a missing user leaves the executor cell
        // empty.
        for (DesktopSweepPointV2 result : collectResults()) {
            PointResultView view = new PointResultView(result);
            addRow(resultTable, view.getName(), view.getValue(), formatDate(view.getDate()),
                    view.getUser() == null ? "" : view.getUser().toString());
        }
        setTableWidth(resultTable, document);
    }

    /**
     * The results entered in the task; a task without own results shows the results of its block
     * stored in the process.
     */
    private List<DesktopSweepPointV2> collectResults() {
        List<DesktopSweepPointV2> results = new ArrayList<>();
        // Null entries in the task's own results are dropped before anything else is checked.
        if (divisionTask.getTaskResults() != null) {
            divisionTask.getTaskResults().stream().filter(Objects::nonNull).forEach(results::add);
        }
        ProcessInstance process = processInstance != null ? processInstance : divisionTask.getProcess();
        // The fallback runs only when the task supplied no results. It takes the process points
        // whose parent point belongs to the task's division and skips points without a parent
        // point.
        if (results.isEmpty() && process != null && process.getPoints() != null && divisionTask.getDivision() != null) {
            for (DesktopSweepPointV2 result : process.getPoints()) {
                if (result != null && result.getParentPoint() != null
                        && divisionTask.getDivision().equals(result.getParentPoint().getDivision())) {
                    results.add(result);
                }
            }
        }
        return results;
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat is made on each call because that class keeps mutable state and
        // is not safe to share across threads; it formats in the JVM default time zone.
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    public static XWPFParagraph addHeading(XWPFDocument document, String text) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.CENTER);
        XWPFRun run = paragraph.createRun();
        run.setBold(true);
        run.setFontSize(14);
        // Null text becomes an empty run, so the heading paragraph is still created.
        run.setText(text == null ? "" : text);
        return paragraph;
    }

    public static XWPFParagraph addText(XWPFDocument document, String text) {
        XWPFParagraph paragraph = document.createParagraph();
        paragraph.createRun().setText(text == null ? "" : text);
        return paragraph;
    }

    /**
     * A table with one bold header row holding the given captions, and its column grid (which the XHTML
     * converter needs) of equal columns.
     */
    public static XWPFTable createTable(XWPFDocument document, String[] header) {
        // The table is created with one row and one cell per caption; each caption goes into the
        // paragraph that a new cell already holds.
        XWPFTable table = document.createTable(1, header.length);
        CTTblGrid grid = table.getCTTbl().addNewTblGrid();
        XWPFTableRow row = table.getRow(0);
        for (int i = 0; i < header.length; i++) {
            // Each grid column gets the default text width split by integer division, for example
            // 9638 / 4 = 2409 for four columns; setTableWidth later sets cell widths but leaves
            // this grid as it is.
            grid.addNewGridCol().setW(BigInteger.valueOf(DEFAULT_TEXT_WIDTH / header.length));
            XWPFRun run = row.getCell(i).getParagraphs().get(0).createRun();
            run.setBold(true);
            run.setText(header[i]);
        }
        return table;
    }

    public static XWPFTableRow addRow(XWPFTable table, String... values) {
        XWPFTableRow row = table.createRow();
        for (int i = 0; i < values.length; i++) {
            XWPFTableCell cell = row.getCell(i);
            // When the new row has fewer cells than there are values, cells are added at the end,
            // so extra values still appear; null values become empty text.
            if (cell == null) {
                cell = row.addNewTableCell();
            }
            cell.getParagraphs().get(0).createRun().setText(values[i] == null ? "" : values[i]);
        }
        return row;
    }

    /**
     * Stretches the table over the text width of the document's page and gives its columns equal widths.
     */
    public static void setTableWidth(XWPFTable table, XWPFDocument document) {
        int width = textWidth(document);
        CTTblPr tblPr = table.getCTTbl().getTblPr();
        if (tblPr == null) {
            tblPr = table.getCTTbl().addNewTblPr();
        }
        // An existing table width element is reused and overwritten rather than a second one
        // added; the DXA type means the value is in twentieths of a point.
        CTTblWidth tblW = tblPr.isSetTblW() ? tblPr.getTblW() : tblPr.addNewTblW();
        tblW.setType(STTblWidth.DXA);
        tblW.setW(BigInteger.valueOf(width));
        for (XWPFTableRow row : table.getRows()) {
            List<XWPFTableCell> cells = row.getTableCells();
            if (cells.isEmpty()) {
                continue;
            }
            // Each row splits the width evenly over its own cells; for example, 9638 over 4 cells
            // gives 2409 each, and the remainder of 2 is left unused.
            BigInteger cellWidth = BigInteger.valueOf(width / cells.size());
            for (XWPFTableCell cell : cells) {
                // The cell's width element is reused when present; otherwise the cell properties
                // are created if missing and a width element is added.
                CTTblWidth tcW = cell.getCTTc().isSetTcPr() && cell.getCTTc().getTcPr().isSetTcW()
                        ? cell.getCTTc().getTcPr().getTcW()
                        : (cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr()).addNewTcW();
                tcW.setType(STTblWidth.DXA);
                tcW.setW(cellWidth);
            }
        }
    }

    private static int textWidth(XWPFDocument document) {
        CTSectPr sectPr = document.getDocument().getBody().getSectPr();
        // Falls back to the default when the document has no section properties, no page size, or
        // no page width.
        if (sectPr == null || !sectPr.isSetPgSz() || sectPr.getPgSz().getW() == null) {
            return DEFAULT_TEXT_WIDTH;
        }
        CTPageSz pageSize = sectPr.getPgSz();
        // Text width is the page width minus the left and right margins, for example 11906 − 1134
        // − 1134 = 9638; a missing margin counts as zero.
        int width = pageSize.getW().intValue();
        if (sectPr.isSetPgMar()) {
            CTPageMar margins = sectPr.getPgMar();
            if (margins.getLeft() != null) {
                width -= margins.getLeft().intValue();
            }
            if (margins.getRight() != null) {
                width -= margins.getRight().intValue();
            }
        }
        // A zero or negative result, as with margins wider than the page, falls back to the
        // default.
        return width > 0 ? width : DEFAULT_TEXT_WIDTH;
    }
}
