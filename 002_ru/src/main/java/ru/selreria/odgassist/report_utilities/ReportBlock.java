package ru.selreria.odgassist.report_utilities;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * One JasperReports template given as JRXML text: compiled by {@link #prepareBlock()}, filled by
 * {@link #fillBlock(Map, Connection)} from the database connection (the report's own query) or, without
 * a connection, as a single record page built from the parameters alone.
 */
public class ReportBlock {

    private final String reportText;
    private JasperReport jasperReport;
    private JasperPrint jasperPrint;

    public ReportBlock(String reportText) {
        this.reportText = reportText;
    }

    /**
     * Reads the template text as UTF-8 and compiles it. If loading or compiling throws
     * JRException, the previously compiled report (null on the first call) is kept. This must run
     * before fillBlock, which uses the compiled report.
     */
    public void prepareBlock() throws JRException {
        JasperDesign jasperDesign = JRXmlLoader.load(new ByteArrayInputStream(reportText.getBytes(StandardCharsets.UTF_8)));
        jasperReport = JasperCompileManager.compileReport(jasperDesign);
    }

    /**
     * Names of the parameters the template declares itself (the built-in ones left out), in declaration
     * order; empty when the template could not be compiled.
     */
    public List<String> obtainParametersList() {
        List<String> parameters = new ArrayList<>();
        if (jasperReport == null) {
            return parameters;
        }
        for (JRParameter parameter : jasperReport.getParameters()) {
            if (!parameter.isSystemDefined()) {
                parameters.add(parameter.getName());
            }
        }
        return parameters;
    }

    /**
     * Each call replaces the previous print. A null parameter map fills with no parameters. The
     * raw Map may hold keys of any type, so they are copied into a String-keyed map.
     */
    public void fillBlock(Map parameters, Connection connection) throws JRException {
        Map<String, Object> fillParameters = new HashMap<>();
        if (parameters != null) {
            for (Object key : parameters.keySet()) {
                // Keys are turned into their string form, so a null key becomes "null". If two
                // keys share a string form, whichever is iterated last wins.
                fillParameters.put(String.valueOf(key), parameters.get(key));
            }
        }
        // A connection lets the report run its own query. Without one, the report gets a single
        // empty record, so detail bands print once from parameters alone.
        if (connection != null) {
            jasperPrint = JasperFillManager.fillReport(jasperReport, fillParameters, connection);
        } else {
            jasperPrint = JasperFillManager.fillReport(jasperReport, fillParameters, new JREmptyDataSource());
        }
    }

    public JasperPrint getJasperPrint() {
        return jasperPrint;
    }

    public JasperReport getJasperReport() {
        return jasperReport;
    }
}
