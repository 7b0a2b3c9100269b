/*
 * Shows one or more time series as a zoomable line chart, and offers two downloads built from the
 * same data: an SVG of the chart and an Excel table of values sampled into fixed time buckets.
 * Construction first widens the date range to whole days and splits it into four-hour bucket
 * boundaries held in dateBuckets. Each addData call plots the raw points plus optional threshold
 * lines, and records one value per bucket for that series name in valuesBuckets. The download
 * buttons are bound to stream resources whose content is produced only on click, so it reflects
 * every series added up to then. Their file names carry the time the component was built.
 */
package ru.selreria.odgassist.v3.view.chart;

import com.vaadin.addon.charts.Chart;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataSeries;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.ResetZoomButton;
import com.vaadin.addon.charts.model.ZoomType;
import com.vaadin.addon.charts.util.SVGGenerator;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import ru.selreria.odgassist.excel_report_utilities.ExcelReportBuilder;
import ru.selreria.odgassist.excel_report_utilities.ReportDataRow;
import ru.selreria.odgassist.excel_report_utilities.ReportHeader;
import ru.selreria.odgassist.service.DefaultService;

public class ChartFastPoint extends VerticalLayout {

    Logger logger = LogManager.getLogger(ChartFastPoint.class);

    private Configuration conf;

    private ResetZoomButton resetZoomButton = new ResetZoomButton();

    private Button generateSVGButton = new Button("Сгенерировать SVG");
    private Button downloadTable = new Button("Загрузить таблицу");

    private Date fromDate, toDate;
    /**
     * Bucket boundaries in ascending order: fromDate, then every four hours while still before
     * toDate, then toDate itself as the last entry.
     */
    private List<Date> dateBuckets;

    /**
     * Per series name, one value per entry of dateBuckets, aligned by index, with NaN where no
     * sample landed. Because this is a HashMap, exported column order follows its iteration order,
     * not the order of addData calls. A repeated name replaces the earlier values.
     */
    private Map<String, List<Double>> valuesBuckets = new HashMap<>();

    /**
     * Optional first title line of the Excel export; null leaves it out.
     */
    private String spreadSheetTitle;

    public ChartFastPoint(Date fromDate, Date toDate) {

        // Built before setDates runs, which works because the resource content is generated only
        // at download time.
        FileDownloader fileDownloader = new FileDownloader(createResource());
        fileDownloader.extend(generateSVGButton);

        FileDownloader fileDownloader2 = new FileDownloader(createTableResource());
        fileDownloader2.extend(downloadTable);

        // Must come before any addData, since prepareBuckets and findBucketIndex read dateBuckets.
        setDates(fromDate, toDate);

        VerticalLayout layout = this;
        layout.setMargin(true);

        Chart chart = new Chart();
        chart.setLocale(new Locale("ru", "RU"));

        chart.setSizeFull();
        layout.setSizeFull();

        layout.addComponents(new HorizontalLayout(generateSVGButton, downloadTable), chart);

        // Gives the chart all the height left over after the button row.
        layout.setExpandRatio(chart, 1);

        conf = chart.getConfiguration();

        conf.setTitle("Тренд от " + (DefaultService.getDateTimeFormatClass()).format(new Date()));

        conf.getChart().setType(ChartType.LINE);

        conf.getxAxis().setTitle("Время");
        conf.getyAxis().setTitle("Значение");

        conf.getChart().setZoomType(ZoomType.XY);
        conf.getChart().setResetZoomButton(resetZoomButton);

        // DATETIME places the Date x values from addData on a time scale.
        conf.getxAxis().setType(AxisType.DATETIME);

    }

    /**
     * Widens the range to whole days: fromDate moves to 00:00:00 of its day and toDate to 23:59:59
     * of its day, and a null bound falls back to today. Milliseconds are not reset. Example: 5
     * March 14:20 to 6 March 09:00 becomes 5 March 00:00:00 to 6 March 23:59:59.
     */
    private void setDates(Date fromDate, Date toDate) {
        Calendar calendar = Calendar.getInstance();
        if (fromDate != null) {
            calendar.setTime(fromDate);
        } else {
            calendar.setTime(new Date());
        }

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        this.fromDate = calendar.getTime();

        if (toDate == null) {
            calendar.setTime(new Date());
        } else {
            calendar.setTime(toDate);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        this.toDate = calendar.getTime();

        createBuckets();

    }

    /**
     * Steps four hours at a time from fromDate, adding each point while it is strictly before
     * toDate, then always appends toDate. One day, 00:00:00 to 23:59:59, gives 00, 04, 08, 12, 16,
     * 20 and 23:59:59, which is seven entries. If toDate is not after fromDate, the list holds
     * only toDate.
     */
    private void createBuckets() {
        dateBuckets = new ArrayList<>();
        Date bufferDate = new Date(fromDate.getTime());
        Calendar calendar = Calendar.getInstance();

        while (bufferDate.before(toDate)) {
            dateBuckets.add(bufferDate);
            calendar.setTime(bufferDate);
            calendar.add(Calendar.HOUR_OF_DAY, 4);
            bufferDate = calendar.getTime();
        }
        dateBuckets.add(toDate);
    }

    public void setDimensions(String dimensions) {
        // Replaces the axis title set in the constructor with the given dimension text.
        conf.getxAxis().setTitle("Значение " + dimensions);

    }

    /**
     * Plots the points unchanged and, separately, samples them into buckets for the table export.
     * dates and values are read by the same index, so values needs at least dates.size() entries.
     * Each non-null threshold becomes a flat line between the first and last date, and a null
     * threshold adds no series.
     */
    public void addData(String dataName, List<Date> dates, List<Float> values, Double loAlarm, Double loWarning, Double hiWarning, Double hiAlarm) {

        // Группирую данные по бакетам
        prepareBuckets(dataName, dates, values);

        DataSeries data = new DataSeries(dataName);

        DataSeries loAlarmLevelSeries = new DataSeries("Нижний уровень действия " + dataName);
        DataSeries loWarningLevelSeries = new DataSeries("Нижний уровень тревоги " + dataName);
        DataSeries hiWarningLevelSeries = new DataSeries("Верхний уровень тревоги " + dataName);
        DataSeries hiAlarmLevelSeries = new DataSeries("Верхний уровень действия " + dataName);

        for (int i = 0; i < dates.size(); i++) {
            Date date = dates.get(i);
            data.add(new DataSeriesItem(date, values.get(i)));

            // A point at the first and last sample is enough to draw a flat line across the
            // plotted span. With a single date the condition holds once, so each line is one
            // point.
            if (i == 0 || i == (dates.size() - 1)) {
                addLevelSeries(loAlarmLevelSeries, loAlarm, date);
                addLevelSeries(loWarningLevelSeries, loWarning, date);
                addLevelSeries(hiWarningLevelSeries, hiWarning, date);
                addLevelSeries(hiAlarmLevelSeries, hiAlarm, date);
            }
        }

        conf.addSeries(data);

        // Threshold series are added after the data series.
        checkIsExistsAndAdd(loAlarm, loAlarmLevelSeries);
        checkIsExistsAndAdd(loWarning, loWarningLevelSeries);
        checkIsExistsAndAdd(hiWarning, hiWarningLevelSeries);
        checkIsExistsAndAdd(hiAlarm, hiAlarmLevelSeries);

    }

    /**
     * Stores a NaN-filled list sized to dateBuckets under dataName at once, then fills it.
     * fixedIndex is the last bucket written, and a sample is kept only when its bucket lies beyond
     * that one. So with ascending dates each bucket takes the first sample that falls into it.
     * Example: with boundaries 00:00, 04:00 and 08:00, samples at 01:00, 03:00 and 05:00 map to
     * buckets 0, 0 and 1, so bucket 0 gets the 01:00 value and bucket 1 the 05:00 value.
     */
    private void prepareBuckets(String dataName, List<Date> dates, List<Float> values) {

        try {
            List<Double> elements = new ArrayList<>();

            valuesBuckets.put(dataName, elements);

            int fixedIndex = -1;

            for (int i = 0; i < dateBuckets.size(); i++) {
                elements.add(Double.NaN);
            }

            for (int i = 0; i < dates.size(); i++) {

                Date date = dates.get(i);

                int bucketIndex = findBucketIndex(date);

                if (bucketIndex > fixedIndex) {
                    // The remove followed by an add at the same index replaces the NaN in place,
                    // keeping the list length equal to dateBuckets.size().
                    elements.remove(bucketIndex);

                    Float aFloat = values.get(i);

                    // A null sample is stored as 0, not NaN.
                    if (aFloat == null) {
                        aFloat = 0f;
                    }

                    elements.add(bucketIndex, (double) aFloat);
                    fixedIndex = bucketIndex;
                }
            }

        } catch (Exception e) {
            // The exception is only printed, and the list already in valuesBuckets keeps what was
            // filled so far, with NaN elsewhere.
            e.printStackTrace();
        }
    }

    /**
     * The name prefix is the time this runs, at construction, and every download reuses it. The
     * workbook is rebuilt on each getStream call.
     */
    private Resource createTableResource() {
        String date;
        synchronized (simpleDateFormat) {
            date = simpleDateFormat.format(new Date());
        }
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                generateExcelTable(bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }
        }, date + "table.xlsx");

    }

    /**
     * Headers and each row's cells both come from iterating valuesBuckets.keySet(), so columns
     * line up while the map is unchanged. One row is written per bucket boundary, holding that
     * date and each series' value at the same index.
     */
    private void generateExcelTable(ByteArrayOutputStream byteArrayOutputStream) {

        ReportHeader reportHeader = new ReportHeader();
        ExcelReportBuilder excelReportBuilder = new ExcelReportBuilder(reportHeader);

        for (String s : valuesBuckets.keySet()) {
            reportHeader.addHeader(s);
        }

        if (spreadSheetTitle != null) {
            excelReportBuilder.addTitleString(spreadSheetTitle);
            // Blank line separating the custom title from the fixed heading lines.
            excelReportBuilder.addTitleString("");
        }

        excelReportBuilder.addTitleString("Акционерное общество");
        excelReportBuilder.addTitleString("«Образцовая организация»");
        excelReportBuilder.addTitleString("000000, Город, ул. Примерная, д.1. Тел.: 8(800)000-00-00");

        excelReportBuilder.addFooterString("Распечатал:");
        excelReportBuilder.addFooterString("");
        excelReportBuilder.addFooterString("                  должность                    ФИО                 подпись");

        excelReportBuilder.addFooterString("Проверил:");
        excelReportBuilder.addFooterString("");
        excelReportBuilder.addFooterString("                  должность                    ФИО                 подпись");

        excelReportBuilder.addFooterString(" В случае отклонения параметров за пределы установленных значений, в том числе при аварийных ситуациях, поставлены в известность:");
        excelReportBuilder.addFooterString("");
        excelReportBuilder.addFooterString("                  должность                    ФИО                 подпись");
        excelReportBuilder.addFooterString("");
        excelReportBuilder.addFooterString("");
        excelReportBuilder.addFooterString("                  должность                    ФИО                 подпись");

        for (int i = 0; i < dateBuckets.size(); i++) {

            ReportDataRow dataRow = new ReportDataRow(dateBuckets.get(i));
            excelReportBuilder.addDataRow(dataRow);

            for (String s : valuesBuckets.keySet()) {
                dataRow.addData(valuesBuckets.get(s).get(i));
            }

        }

        excelReportBuilder.generateExcel();

        try {
            // The builder saves to a path, so the workbook goes through a randomly named file
            // under /tmp and is then copied into the stream. On IOException the trace is printed
            // and the download is empty or truncated.
            String filePath = "/tmp/" + Math.random() + ".xlsx";
            excelReportBuilder.saveToPath(filePath);
            Path pathNio = Paths.get(new File(filePath).toURI());
            Files.copy(pathNio, byteArrayOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the bucketed values as semicolon-separated text. The header row starts with an empty
     * cell followed by quoted series names, then there is one row per bucket date. Every dot in a
     * value's text becomes a comma, so 12.5 is written as 12,5, and an empty bucket prints as NaN.
     */
    private void generateTable(ByteArrayOutputStream bos) {
        PrintWriter printWriter = new PrintWriter(bos);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        printWriter.print(";");

        for (String s : valuesBuckets.keySet()) {
            printWriter.print(String.format("\"%s\";", s));
        }

        printWriter.println();

        for (int i = 0; i < dateBuckets.size(); i++) {
            printWriter.print(simpleDateFormat.format(dateBuckets.get(i)) + ";");

            for (String s : valuesBuckets.keySet()) {
                Double value = valuesBuckets.get(s).get(i);
                printWriter.print(("" + value + ";").replace(".", ","));
            }
            printWriter.println();
        }
        // Closing flushes the buffered text into bos.
        printWriter.close();
    }

    /**
     * Returns i when the date lies strictly between boundaries i and i+1, and the last index for
     * dates after the last boundary. Everything else returns 0, including dates up to fromDate and
     * a date exactly on an inner boundary, since both comparisons are strict. Example: with
     * boundaries 00:00, 04:00, 08:00 and 23:59:59, 06:00 gives 1 and exactly 04:00 gives 0.
     */
    private int findBucketIndex(Date dateToCheck) {

        int lastElement = dateBuckets.size() - 1;

        for (int i = 0; i < lastElement; i++) {
            Date fromBucket = dateBuckets.get(i);
            Date toBucket = dateBuckets.get(i + 1);

            if (fromBucket.before(dateToCheck) && toBucket.after(dateToCheck)) {
                return i;
            }
        }

        if ((dateToCheck).after(dateBuckets.get(lastElement))) {
            return lastElement;
        }

        return 0;
    }

    private void checkIsExistsAndAdd(Double loAlarm, DataSeries loAlarmLevelSeries) {
        // Skips adding the series when the threshold is null.
        if (loAlarm != null) {
            conf.addSeries(loAlarmLevelSeries);
        }
    }

    private void addLevelSeries(DataSeries loLevelSeries, Double loAlarm, Date date) {
        if (loAlarm != null) {
            loLevelSeries.add(new DataSeriesItem(date, loAlarm));
        }
    }

    public void addData(String dataName, List<Date> dates, List<Float> values) {
        addData(dataName, dates, values, null, null, null, null);
    }


    /**
     * Renders the configuration, with all series added so far, to SVG text with the charts add-on
     * generator. The text is written into bos in the platform default charset.
     */
    public void generateSVG(ByteArrayOutputStream bos) {

        String svg = SVGGenerator.getInstance().generate(conf);
        PrintWriter printWriter = new PrintWriter(bos);
        printWriter.write(svg);
        printWriter.close();

    }

    /**
     * This formatter is static and shared by every instance across sessions; SimpleDateFormat is
     * not thread-safe, so each use is synchronized on it.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy_HH.mm.ss");

    /**
     * Follows the same pattern as createTableResource: the name is fixed at construction, and the
     * SVG is generated per download.
     */
    private StreamResource createResource() {
        String date;
        synchronized (simpleDateFormat) {
            date = simpleDateFormat.format(new Date());
        }
        return new StreamResource(new StreamResource.StreamSource() {
            @Override
            public InputStream getStream() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                generateSVG(bos);
                return new ByteArrayInputStream(bos.toByteArray());
            }
        }, date + "plot.svg");

    }

    /**
     * Read only when the Excel table is generated, so setting it any time before the download
     * takes effect.
     */
    public void setSpreadSheetTitle(String spreadSheetTitle) {
        this.spreadSheetTitle = spreadSheetTitle;
    }
}
