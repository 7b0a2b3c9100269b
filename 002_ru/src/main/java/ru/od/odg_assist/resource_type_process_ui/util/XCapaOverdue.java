/*
 * Appends to a Word document a heading and a table of CAPAs with number, description, deadline,
 * state caption, and a link to the external view built from the host address. The entries come
 * from a map of CAPA to state, which the caller fills through setCapaHashMap before calling
 * createBlock. A map left unset gives a table with only its header row.
 */
package ru.od.odg_assist.resource_type_process_ui.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Status list of the CAPAs a user is responsible for: each with its deadline, its state against the
 * deadline and the link that opens it; overdue ones first.
 */
public class XCapaOverdue {

    private final XWPFDocument document;
    private final String hostAddress;
    private HashMap<Capa, XDivisionTaskOverdue.TaskStateEnum> capaHashMap = new HashMap<>();

    public XCapaOverdue(XWPFDocument document, String hostAddress) {
        this.document = document;
        this.hostAddress = hostAddress;
    }

    public void setCapaHashMap(HashMap<Capa, XDivisionTaskOverdue.TaskStateEnum> capaHashMap) {
        this.capaHashMap = capaHashMap;
    }

    public void createBlock() {
        List<Map.Entry<Capa, XDivisionTaskOverdue.TaskStateEnum>> entries = new ArrayList<>(capaHashMap.entrySet());
        // Sorting follows the enum's declared order, so overdue entries come first, then close to
        // deadline, then valid. Within one state the earlier deadline comes first, and a missing
        // deadline is mapped to the latest possible date, so it goes last.
        entries.sort(Comparator.comparing((Map.Entry<Capa, XDivisionTaskOverdue.TaskStateEnum> entry) -> entry.getValue())
                .thenComparing(entry -> entry.getKey().getDateOfEnding() == null ? new Date(Long.MAX_VALUE) : entry.getKey().getDateOfEnding()));

        XDivisionBlockGenerator.addHeading(document, "Мероприятия CAPA");
        XWPFTable table = XDivisionBlockGenerator.createTable(document,
                new String[]{"Номер", "Описание", "Срок", "Состояние", "Ссылка"});
        for (Map.Entry<Capa, XDivisionTaskOverdue.TaskStateEnum> entry : entries) {
            Capa capa = entry.getKey();
            XDivisionBlockGenerator.addRow(table,
                    String.valueOf(capa.getId()),
                    capa.getDescription(),
                    XDivisionBlockGenerator.formatDate(capa.getDateOfEnding()),
                    entry.getValue().getCaption(),
                    String.format("%s/#!capa_external_view/%d", hostAddress, capa.getId()));
        }
        // Widths are set only after every row exists, because each row's cells are sized by their
        // own count.
        XDivisionBlockGenerator.setTableWidth(table, document);
    }
}
