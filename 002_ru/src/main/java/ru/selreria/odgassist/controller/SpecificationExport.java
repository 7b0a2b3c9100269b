/*
 * Renders one specification version into a caller's Word document by appending paragraphs and
 * tables with Apache POI. run writes a heading with the name and number, then the version number,
 * the validity period and any changes. After that, for each used block reference in specification
 * order, it writes a bold block name and a six-column table of that block's used reference values.
 * Null texts print as empty, missing dates as a dash and missing limits as empty cells.
 */
package ru.selreria.odgassist.controller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.model.specifications.ReferenceValue;
import ru.selreria.odgassist.model.specifications.Specification;
import ru.selreria.odgassist.model.specifications.SpecificationVersion;

/**
 * Writes a specification version into a Word document: its title and validity, then per block a table of
 * its parameters with their limits and expected values.
 */
public class SpecificationExport {

    /**
     * Column captions of each block table: the first fills the cell that a new table already has,
     * and the other five are appended.
     */
    private static final String[] HEADERS = {"Параметр", "Нижний предел", "Нижняя граница предупреждения",
            "Верхняя граница предупреждения", "Верхний предел", "Значение"};

    private final SpecificationVersion specificationVersion;
    /**
     * This class only appends to the document and never writes it out.
     */
    private final XWPFDocument document;

    public SpecificationExport(SpecificationVersion specificationVersion, XWPFDocument document) {
        this.specificationVersion = specificationVersion;
        this.document = document;
    }

    public void run() {
        // Validity dates are printed as day.month.year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Specification specification = specificationVersion.getSpecification();
        // Without a specification the heading is the bare word for specification; the "№" part is
        // added only when a number exists.
        String title = specification == null ? "Спецификация" : "Спецификация " + text(specification.getNameOfSpecification())
                + (specification.getSpecificationNumber() == null ? "" : " № " + specification.getSpecificationNumber());
        addParagraph(title, true, 16);
        addParagraph("Версия: " + text(specificationVersion.getVersionNumber()), false, 11);
        addParagraph("Действует с " + date(dateFormat, specificationVersion.getValidFrom())
                + " по " + date(dateFormat, specificationVersion.getValidTo()), false, 11);
        if (specificationVersion.getChanges() != null && !specificationVersion.getChanges().isEmpty()) {
            addParagraph("Изменения: " + specificationVersion.getChanges(), false, 11);
        }

        // Filtering and sorting work on a copy, so the version's own list keeps its content and
        // order.
        List<DivisionReferences> references = new ArrayList<>(specificationVersion.getDivisionReferences());
        references.removeIf(reference -> reference == null || Boolean.FALSE.equals(reference.getUsed()));
        // References without an order sort as 0, together with the first one; the sort is stable,
        // so equal orders keep their stored sequence.
        references.sort(Comparator.comparing(reference -> reference.getOrderInSpecification() == null ? 0 : reference.getOrderInSpecification()));
        for (DivisionReferences reference : references) {
            // The pseudoname comes before the block's own name; a reference with neither gets an
            // empty heading.
            String blockName = reference.getPseudoname() != null ? reference.getPseudoname()
                    : reference.getDivision() == null ? "" : reference.getDivision().getName();
            addParagraph(text(blockName), true, 13);
            XWPFTable table = document.createTable();
            // A table made by createTable already has one row with one cell, so the header reuses
            // that cell and adds the rest.
            XWPFTableRow header = table.getRow(0);
            for (int i = 0; i < HEADERS.length; i++) {
                (i == 0 ? header.getCell(0) : header.addNewTableCell()).setText(HEADERS[i]);
            }
            for (ReferenceValue value : reference.getReferenceValue()) {
                if (value == null || Boolean.FALSE.equals(value.getUsed())) {
                    continue;
                }
                // createRow gives the new row as many cells as the header row, so cells 0 to 5
                // exist without being added.
                XWPFTableRow row = table.createRow();
                String name = value.getPseudoname() != null ? value.getPseudoname()
                        : value.getPoint() == null ? "" : value.getPoint().getName();
                row.getCell(0).setText(text(name));
                row.getCell(1).setText(number(value.getLoLevel()));
                row.getCell(2).setText(number(value.getLoWarnLevel()));
                row.getCell(3).setText(number(value.getHiWarnLevel()));
                row.getCell(4).setText(number(value.getHiLevel()));
                // The last column shows the expected choice when there is one, otherwise the
                // reference's description.
                row.getCell(5).setText(value.getParameterValue() == null ? text(value.getReferenceDescription())
                        : String.valueOf(value.getParameterValue()));
            }
        }
    }

    /**
     * Each call appends a new paragraph with a single run in the given weight and size.
     */
    private void addParagraph(String text, boolean bold, int size) {
        XWPFParagraph paragraph = document.createParagraph();
        XWPFRun run = paragraph.createRun();
        run.setBold(bold);
        run.setFontSize(size);
        run.setText(text);
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String number(Double value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String date(SimpleDateFormat format, Date date) {
        // A missing date prints as a dash, so an open-ended version reads "по —".
        return date == null ? "—" : format.format(date);
    }
}
