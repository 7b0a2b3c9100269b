package ru.selreria.odgassist.report_utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ReportBlockTest {

    /**
     * A minimal template with one parameter, "title", printed once in the title band, and one
     * field, "name", printed once per bean in the detail band.
     */
    private static final String JRXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"beans\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">\n"
            + "<parameter name=\"title\" class=\"java.lang.String\"/>\n"
            + "<field name=\"name\" class=\"java.lang.String\"/>\n"
            + "<title><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[$P{title}]]></textFieldExpression></textField></band></title>\n"
            + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/>"
            + "<textFieldExpression><![CDATA[$F{name}]]></textFieldExpression></textField></band></detail>\n"
            + "</jasperReport>";

    /**
     * Public, static and with a getter, because JRBeanCollectionDataSource reads the template's
     * "name" field through getName.
     */
    public static class Row {
        private final String name;

        public Row(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Exports the print to PDF bytes and reads them back with PdfReader. It joins the extracted
     * text of every page, numbered from 1, so assertions can search it.
     */
    private static String pdfText(JasperPrint print) throws Exception {
        PdfReader reader = new PdfReader(JasperExportManager.exportReportToPdf(print));
        StringBuilder text = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(new PdfTextExtractor(reader).getTextFromPage(page));
        }
        return text.toString();
    }

    @Test
    public void compiledTemplateListsItsParametersAndFillsFromBeans() throws Exception {
        ReportBlock block = new ReportBlock(JRXML);
        // prepareBlock compiles the template. Both obtainParametersList and getJasperReport are
        // used only after it.
        block.prepareBlock();
        // Only the declared "title" is listed, not JasperReports' built-in parameters.
        assertEquals(Collections.singletonList("title"), block.obtainParametersList());

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("title", "Sample report");
        // Fills the compiled report directly from a list of two beans, one detail band each,
        // without going through ReportBlock's own fill.
        JasperPrint print = JasperFillManager.fillReport(block.getJasperReport(), parameters,
                new JRBeanCollectionDataSource(Arrays.asList(new Row("Ethanol"), new Row("Acetone"))));
        String text = pdfText(print);
        assertTrue(text, text.contains("Sample report"));
        assertTrue(text, text.contains("Ethanol"));
        assertTrue(text, text.contains("Acetone"));
    }

    @Test
    public void capaTemplateShowsTheValuesOfTheParameterMap() throws Exception {
        String jrxml;
        // Loads CAPA3.jrxml from the test classpath. try-with-resources closes the stream once it
        // is read as UTF-8 text.
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("CAPA3.jrxml")) {
            jrxml = IOUtils.toString(stream, "UTF-8");
        }
        ReportBlock block = new ReportBlock(jrxml);
        block.prepareBlock();
        Map<String, Object> parameters = new HashMap<>();
        // The keys are the template's parameter names, and the id is passed as a Long.
        parameters.put("od__Description", "Заменить фильтр");
        parameters.put("od__Id", 17L);
        // fillBlock keeps its result in the block, where getJasperPrint reads it.
        block.fillBlock(parameters, null);
        String text = pdfText(block.getJasperPrint());
        assertTrue(text, text.contains("Заменить фильтр"));
        // The Long id 17 must appear as text in the exported PDF.
        assertTrue(text, text.contains("17"));
    }
}
