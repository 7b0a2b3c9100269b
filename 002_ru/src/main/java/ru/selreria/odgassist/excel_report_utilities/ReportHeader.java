package ru.selreria.odgassist.excel_report_utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Captions of the value columns of an Excel report, in column order (the date column comes before them).
 */
public class ReportHeader {

    private final List<String> headers = new ArrayList<>();

    /**
     * The first caption goes to column 1; column 0 holds the date.
     */
    public void addHeader(String header) {
        headers.add(header);
    }

    public List<String> getHeaders() {
        return headers;
    }
}
