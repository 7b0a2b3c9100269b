/*
 * Appends a heading and a two-column table of documents whose validity is ending, and writes the
 * Word document to a temporary file. The map given to the constructor pairs each document, which
 * supplies the date, with the text shown for it. Rows are ordered by date, and documents without a
 * date go at the end.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import ru.od.print_control.entity.Document;

/**
 * List of the documents whose validity ends soon or has ended: each document (by its path in the
 * document tree) with the date it goes out of order, earliest first.
 */
public class XDocumentOutOfOrderGenerator {

    private final XWPFDocument document;
    private final HashMap<Document, String> documents;

    public XDocumentOutOfOrderGenerator(XWPFDocument document, HashMap<Document, String> documents) {
        this.document = document;
        this.documents = documents;
    }

    public void createBlock() {
        List<Map.Entry<Document, String>> entries = new ArrayList<>(documents.entrySet());
        // A document without a date sorts as if dated at the latest possible moment; equal dates
        // keep the map's iteration order, which HashMap leaves unspecified.
        entries.sort(Comparator.comparing((Map.Entry<Document, String> entry) ->
                entry.getKey().getOutOfOrderDate() == null ? new Date(Long.MAX_VALUE) : entry.getKey().getOutOfOrderDate()));

        XDivisionBlockGenerator.addHeading(document, "Документы с истекающим сроком действия");
        XWPFTable table = XDivisionBlockGenerator.createTable(document, new String[]{"Документ", "Действует до"});
        for (Map.Entry<Document, String> entry : entries) {
            XDivisionBlockGenerator.addRow(table, entry.getValue(),
                    XDivisionBlockGenerator.formatDate(entry.getKey().getOutOfOrderDate()));
        }
        XDivisionBlockGenerator.setTableWidth(table, document);
    }

    public File createFile() throws IOException {
        return XDivisionTaskOverdue.writeToTemporaryFile(document, "documents_out_of_order");
    }
}
