package ru.selreria.odgassist.excel_report_utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One row of an Excel report: its date and the values of the columns, in header order (null for no value).
 */
public class ReportDataRow {

    private final Date date;
    private final List<Double> data = new ArrayList<>();

    public ReportDataRow(Date date) {
        this.date = date;
    }

    /**
     * Call once per header caption, in caption order; add null to leave a column empty.
     */
    public void addData(Double value) {
        data.add(value);
    }

    public Date getDate() {
        return date;
    }

    public List<Double> getData() {
        return data;
    }
}
