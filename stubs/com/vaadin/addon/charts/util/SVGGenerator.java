// Stand-in for the Vaadin Charts add-on (com.vaadin.addon.charts): renders a Configuration as a
// self-contained SVG document (title, axes with ticks, line/spline/column series, data labels,
// legend, <title> hints on the points). The Chart stand-in shows the same SVG.
package com.vaadin.addon.charts.util;

import com.vaadin.addon.charts.model.AbstractPlotOptions;
import com.vaadin.addon.charts.model.AxisTitle;
import com.vaadin.addon.charts.model.AxisType;
import com.vaadin.addon.charts.model.ChartType;
import com.vaadin.addon.charts.model.Configuration;
import com.vaadin.addon.charts.model.DataLabels;
import com.vaadin.addon.charts.model.DataSeriesItem;
import com.vaadin.addon.charts.model.HorizontalAlign;
import com.vaadin.addon.charts.model.Labels;
import com.vaadin.addon.charts.model.PlotOptionsColumn;
import com.vaadin.addon.charts.model.Series;
import com.vaadin.addon.charts.model.XAxis;
import com.vaadin.addon.charts.model.YAxis;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SVGGenerator {

    private static final SVGGenerator INSTANCE = new SVGGenerator();
    private static final String[] COLORS = {"#7cb5ec", "#434348", "#90ed7d", "#f7a35c", "#8085e9",
            "#f15c80", "#e4d354", "#2b908f", "#f45b5b", "#91e8e1"};
    private static final int WIDTH = 800;
    private static final int HEIGHT = 400;

    public static SVGGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Draws the chart in Java; the Vaadin Charts SVGGenerator instead has Highcharts render it in
     * a PhantomJS process.
     */
    public String generate(Configuration conf) {
        return new Drawing(conf).draw();
    }

    /** The state of one rendering: scales of the plot area and the SVG text being built. */
    private static final class Drawing {
        private final Configuration conf;
        private final XAxis xAxis;
        private final YAxis yAxis;
        private final List<Series> series;
        private final List<List<double[]>> points = new ArrayList<>();
        private final List<String> categories;
        private final StringBuilder svg = new StringBuilder();
        private final boolean dates;
        private final boolean legend;
        private double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
        private double left, right, top, bottom;

        Drawing(Configuration conf) {
            this.conf = conf;
            xAxis = conf.getxAxis();
            yAxis = conf.getyAxis();
            series = new ArrayList<>(conf.getSeries());
            categories = new ArrayList<>(xAxis.getCategories());
            dates = xAxis.getType() == AxisType.DATETIME;
            legend = conf.getLegend() == null || conf.getLegend().isEnabled();
        }

        String draw() {
            collectPoints();
            boolean columns = series.stream().anyMatch(s -> typeOf(s) == ChartType.COLUMN);
            boolean noData = xMin > xMax;
            if (noData) {
                xMin = 0;
                xMax = 1;
                yMin = 0;
                yMax = 1;
            }
            if (!categories.isEmpty() || columns) {
                xMin = Math.min(xMin, 0) - 0.5;
                xMax = Math.max(xMax, categories.size() - 1) + 0.5;
            } else if (xMin == xMax) {
                xMin -= 1;
                xMax += 1;
            }
            if (yAxis.getMin() != null) {
                yMin = yAxis.getMin().doubleValue();
                yMax = Math.max(yMax, yMin);
            } else if (columns) {
                yMin = Math.min(0, yMin);
            }
            if (yMin == yMax) {
                yMin -= 1;
                yMax += 1;
            }
            double yStep = niceStep((yMax - yMin) / 5);
            if (yAxis.getMin() == null) {
                yMin = Math.floor(yMin / yStep) * yStep;
            }
            yMax = Math.ceil(yMax / yStep) * yStep;

            String titleText = conf.getTitle().getText();
            Labels labels = xAxis.getLabels();
            boolean rotated = labels != null && labels.getRotation() != 0;
            left = 75;
            right = WIDTH - 40;
            top = titleText != null && !titleText.isEmpty() ? 50 : 20;
            bottom = HEIGHT - 10 - (legend && !series.isEmpty() ? 25 : 0) - (rotated ? 70 : 25)
                    - (hasText(xAxis.getTitle()) ? 20 : 0);

            svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"100%\" height=\"100%\" viewBox=\"0 0 ")
                    .append(WIDTH).append(' ').append(HEIGHT)
                    .append("\" font-family=\"Verdana, Arial, sans-serif\" font-size=\"11\">");
            svg.append("<rect width=\"").append(WIDTH).append("\" height=\"").append(HEIGHT).append("\" fill=\"#ffffff\"/>");
            if (top == 50) {
                text(WIDTH / 2.0, 28, titleText, "middle", 0, "font-size=\"16\" fill=\"#333333\"");
            }
            drawYAxis(yStep);
            drawXAxis(labels);
            if (noData) {
                text((left + right) / 2, (top + bottom) / 2, "Нет данных", "middle", 0, "fill=\"#666666\"");
            }
            int columnSeries = (int) series.stream().filter(s -> typeOf(s) == ChartType.COLUMN).count();
            int columnIndex = 0;
            for (int i = 0; i < series.size(); i++) {
                String color = COLORS[i % COLORS.length];
                if (typeOf(series.get(i)) == ChartType.COLUMN) {
                    drawColumns(series.get(i), points.get(i), color, columnIndex++, columnSeries);
                } else {
                    drawLine(series.get(i), points.get(i), color, typeOf(series.get(i)) == ChartType.SPLINE);
                }
            }
            if (legend) {
                drawLegend();
            }
            return svg.append("</svg>").toString();
        }

        private void collectPoints() {
            for (Series s : series) {
                List<double[]> list = new ArrayList<>();
                List<DataSeriesItem> items = s.getItems();
                for (int i = 0; i < items.size(); i++) {
                    DataSeriesItem item = items.get(i);
                    if (item == null || item.getY() == null) {
                        continue;
                    }
                    double x = item.getX() != null ? item.getX().doubleValue() : i;
                    if (item.getName() != null && xAxis.getCategories().isEmpty() && x == Math.rint(x) && x >= 0) {
                        while (categories.size() <= x) {
                            categories.add("");
                        }
                        if (categories.get((int) x).isEmpty()) {
                            categories.set((int) x, item.getName());
                        }
                    }
                    double y = item.getY().doubleValue();
                    list.add(new double[]{x, y});
                    xMin = Math.min(xMin, x);
                    xMax = Math.max(xMax, x);
                    yMin = Math.min(yMin, y);
                    yMax = Math.max(yMax, y);
                }
                list.sort((a, b) -> Double.compare(a[0], b[0]));
                points.add(list);
            }
        }

        private ChartType typeOf(Series s) {
            AbstractPlotOptions options = s.getPlotOptions();
            return options != null ? options.getChartType() : conf.getChart().getType();
        }

        private double sx(double x) {
            return left + (x - xMin) / (xMax - xMin) * (right - left);
        }

        private double sy(double y) {
            return bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
        }

        private void drawYAxis(double step) {
            for (double v = yMin; v <= yMax + step / 1000; v += step) {
                double y = sy(v);
                svg.append("<line x1=\"").append(fmt(left)).append("\" y1=\"").append(fmt(y)).append("\" x2=\"")
                        .append(fmt(right)).append("\" y2=\"").append(fmt(y)).append("\" stroke=\"#e6e6e6\"/>");
                text(left - 6, y + 4, number(Math.abs(v) < step / 1000 ? 0 : v), "end", 0, "fill=\"#666666\"");
            }
            AxisTitle title = yAxis.getTitle();
            if (hasText(title)) {
                text(16, (top + bottom) / 2, title.getText(), "middle", -90, "fill=\"#666666\"");
            }
        }

        private void drawXAxis(Labels labels) {
            svg.append("<line x1=\"").append(fmt(left)).append("\" y1=\"").append(fmt(bottom)).append("\" x2=\"")
                    .append(fmt(right)).append("\" y2=\"").append(fmt(bottom)).append("\" stroke=\"#ccd6eb\"/>");
            int rotation = labels != null ? labels.getRotation() : 0;
            String anchor = rotation != 0 || labels != null && labels.getAlign() == HorizontalAlign.RIGHT ? "end" : "middle";
            String style = "fill=\"#666666\"";
            if (labels != null && labels.getStyle() != null) {
                if (labels.getStyle().getFontSize() != null) {
                    style += " font-size=\"" + escape(labels.getStyle().getFontSize()) + "\"";
                }
                if (labels.getStyle().getFontFamily() != null) {
                    style += " font-family=\"" + escape(labels.getStyle().getFontFamily()) + "\"";
                }
            }
            if (!categories.isEmpty()) {
                // Labels every n-th category, with n = size / 40 and at least 1, so 100 categories
                // label every 2nd; Highcharts instead chooses a label step from the space the
                // labels need.
                int every = Math.max(1, categories.size() / 40);
                for (int i = 0; i < categories.size(); i += every) {
                    text(sx(i), bottom + 16, categories.get(i), anchor, rotation, style);
                }
            } else {
                double step = dates ? (xMax - xMin) / 5 : niceStep((xMax - xMin) / 6);
                double first = dates ? xMin : Math.ceil(xMin / step) * step;
                SimpleDateFormat format = new SimpleDateFormat(xMax - xMin > 2 * 86400000L ? "dd.MM.yyyy" : "dd.MM HH:mm");
                for (double v = first; v <= xMax + step / 1000; v += step) {
                    double x = sx(v);
                    svg.append("<line x1=\"").append(fmt(x)).append("\" y1=\"").append(fmt(bottom)).append("\" x2=\"")
                            .append(fmt(x)).append("\" y2=\"").append(fmt(bottom + 5)).append("\" stroke=\"#ccd6eb\"/>");
                    text(x, bottom + 16, dates ? format.format(new Date((long) v)) : number(v), anchor, rotation, style);
                }
            }
            AxisTitle title = xAxis.getTitle();
            if (hasText(title)) {
                double y = bottom + (rotation != 0 ? 85 : 38);
                text((left + right) / 2, y, title.getText(), "middle", 0, "fill=\"#666666\"");
            }
        }

        private void drawLine(Series s, List<double[]> pts, String color, boolean spline) {
            if (pts.isEmpty()) {
                return;
            }
            StringBuilder path = new StringBuilder("M").append(fmt(sx(pts.get(0)[0]))).append(',').append(fmt(sy(pts.get(0)[1])));
            for (int i = 1; i < pts.size(); i++) {
                double[] p1 = pts.get(i - 1);
                double[] p2 = pts.get(i);
                if (spline) {
                    double[] p0 = pts.get(Math.max(0, i - 2));
                    double[] p3 = pts.get(Math.min(pts.size() - 1, i + 1));
                    path.append(" C").append(fmt(sx(p1[0]) + (sx(p2[0]) - sx(p0[0])) / 6)).append(',')
                            .append(fmt(sy(p1[1]) + (sy(p2[1]) - sy(p0[1])) / 6)).append(' ')
                            .append(fmt(sx(p2[0]) - (sx(p3[0]) - sx(p1[0])) / 6)).append(',')
                            .append(fmt(sy(p2[1]) - (sy(p3[1]) - sy(p1[1])) / 6)).append(' ');
                } else {
                    path.append(" L");
                }
                path.append(fmt(sx(p2[0]))).append(',').append(fmt(sy(p2[1])));
            }
            svg.append("<path d=\"").append(path).append("\" fill=\"none\" stroke=\"").append(color).append("\" stroke-width=\"2\"/>");
            for (double[] p : pts) {
                svg.append("<circle cx=\"").append(fmt(sx(p[0]))).append("\" cy=\"").append(fmt(sy(p[1])))
                        .append("\" r=\"3\" fill=\"").append(color).append("\"><title>").append(escape(hint(s, p)))
                        .append("</title></circle>");
            }
        }

        private void drawColumns(Series s, List<double[]> pts, String color, int index, int count) {
            double group = (right - left) / (xMax - xMin) * 0.8;
            double width = group / count;
            double base = sy(Math.max(yMin, Math.min(0, yMax)));
            DataLabels dataLabels = s.getPlotOptions() instanceof PlotOptionsColumn
                    ? ((PlotOptionsColumn) s.getPlotOptions()).getDataLabels() : null;
            for (double[] p : pts) {
                double x = sx(p[0]) - group / 2 + index * width;
                double y = sy(p[1]);
                svg.append("<rect x=\"").append(fmt(x)).append("\" y=\"").append(fmt(Math.min(y, base)))
                        .append("\" width=\"").append(fmt(Math.max(1, width - 1))).append("\" height=\"")
                        .append(fmt(Math.abs(base - y))).append("\" fill=\"").append(color).append("\"><title>")
                        .append(escape(hint(s, p))).append("</title></rect>");
                if (dataLabels != null && dataLabels.isEnabled()) {
                    String fill = dataLabels.getColor() != null ? dataLabels.getColor().toString() : "#000000";
                    String anchor = dataLabels.getAlign() == HorizontalAlign.RIGHT ? "end" : "middle";
                    text(x + width / 2 + dataLabels.getX(), Math.min(y, base) + dataLabels.getY(), number(p[1]), anchor,
                            dataLabels.getRotation(), "fill=\"" + escape(fill) + "\"");
                }
            }
        }

        private void drawLegend() {
            double x = left;
            double y = HEIGHT - 14;
            for (int i = 0; i < series.size(); i++) {
                String name = series.get(i).getName() != null ? series.get(i).getName() : "Series " + (i + 1);
                double width = 22 + name.length() * 6.5;
                // Items beyond the first row are dropped; Highcharts wraps the legend onto further
                // rows instead.
                if (x + width > right && x > left) {
                    break;
                }
                svg.append("<rect x=\"").append(fmt(x)).append("\" y=\"").append(fmt(y - 9)).append("\" width=\"10\" height=\"10\" fill=\"")
                        .append(COLORS[i % COLORS.length]).append("\"/>");
                text(x + 14, y, name, "start", 0, "fill=\"#333333\"");
                x += width + 12;
            }
        }

        private String hint(Series s, double[] p) {
            String x;
            int index = (int) Math.rint(p[0]);
            if (!categories.isEmpty() && index >= 0 && index < categories.size() && !categories.get(index).isEmpty()) {
                x = categories.get(index);
            } else if (dates) {
                x = new SimpleDateFormat(javaPattern(conf.getTooltip().getXDateFormat())).format(new Date((long) p[0]));
            } else {
                x = number(p[0]);
            }
            return (s.getName() != null ? s.getName() + " — " : "") + x + ": " + number(p[1]);
        }

        private void text(double x, double y, String value, String anchor, int rotation, String attributes) {
            svg.append("<text x=\"").append(fmt(x)).append("\" y=\"").append(fmt(y)).append("\" text-anchor=\"").append(anchor).append('"');
            if (rotation != 0) {
                svg.append(" transform=\"rotate(").append(rotation).append(' ').append(fmt(x)).append(' ').append(fmt(y)).append(")\"");
            }
            svg.append(' ').append(attributes).append('>').append(escape(value)).append("</text>");
        }
    }

    private static boolean hasText(AxisTitle title) {
        return title != null && title.getText() != null && !title.getText().trim().isEmpty();
    }

    private static double niceStep(double raw) {
        if (!(raw > 0) || Double.isInfinite(raw)) {
            return 1;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 2.5 ? 2.5 : fraction <= 5 ? 5 : 10;
        return nice * magnitude;
    }

    private static String number(double value) {
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    private static String fmt(double value) {
        return new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    /** Turns a Highcharts date format (%d.%m.%Y %H:%M) into a SimpleDateFormat pattern. */
    static String javaPattern(String format) {
        if (format == null) {
            // Without xDateFormat this stub always shows day, month, year, hours and minutes;
            // Highcharts instead guesses the format from the smallest distance between points.
            return "dd.MM.yyyy HH:mm";
        }
        StringBuilder pattern = new StringBuilder();
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c == '%' && i + 1 < format.length()) {
                char code = format.charAt(++i);
                switch (code) {
                    case 'd': pattern.append("dd"); break;
                    case 'e': pattern.append('d'); break;
                    case 'm': pattern.append("MM"); break;
                    case 'b': pattern.append("MMM"); break;
                    case 'B': pattern.append("MMMM"); break;
                    case 'Y': pattern.append("yyyy"); break;
                    case 'y': pattern.append("yy"); break;
                    case 'H': pattern.append("HH"); break;
                    case 'M': pattern.append("mm"); break;
                    case 'S': pattern.append("ss"); break;
                    case 'L': pattern.append("SSS"); break;
                    case 'a': pattern.append("EEE"); break;
                    case 'A': pattern.append("EEEE"); break;
                    default: pattern.append('\'').append(code).append('\'');
                }
            } else if (c == '\'') {
                pattern.append("''");
            } else if (Character.isLetter(c)) {
                pattern.append('\'').append(c).append('\'');
            } else {
                pattern.append(c);
            }
        }
        return pattern.toString();
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
