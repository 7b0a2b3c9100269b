/*
 * Turns a deviation, an investigation or a CAPA record into a PDF by reflection. Every public
 * method whose name starts with "get" or "is" is called, and its result is stored in gridMap under
 * "od__" plus the name with that prefix removed. Null results then become empty strings. doReport
 * loads a JRXML template from the classpath, adds "" for each template parameter still missing,
 * fills the template through ReportBlock and writes the PDF into the working directory. gridMap is
 * rebuilt by each take method and cleared after export, so calls on one instance must not overlap.
 */
package ru.od.deviation_control.services.reports;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

import ru.selreria.odgassist.report_utilities.ReportBlock;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.Deviation;
import ru.optimaldrive.odg.deviation.domain.DeviationsInvestigation;

public class ReportDownload {

    /**
     * Report parameter values keyed by parameter name: formatted dates, yes/no words,
     * HTML-stripped text, or whatever a getter returned.
     */
    private Map gridMap;
    /**
     * Template wrapper from the latest doReport call, and the only state kept between reports;
     * null until the first report.
     */
    private ReportBlock reportBlock;

    /**
     * Month-first date pattern with a trailing space, used for every date put into gridMap,
     * including od_Parameter8.
     */
    SimpleDateFormat format1 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss ");


    /**
     * Deviation report: checkFields gives special handling to the dates and the stop flag, then
     * the deviation4 template is written to Отклонение.pdf.
     */
    public void takeObjFieldsForDeviation(Deviation deviation) throws JRException, IOException {
        gridMap = new HashMap();
        Class c = deviation.getClass();
        // getMethods includes inherited public methods such as Object.getClass, so "od__Class" is
        // filled too.
        Method[] publicFields = c.getMethods();
        checkFields(deviation, publicFields);
        changeNullFields();
        String filePath = "";
        // The empty path resolves to the JVM working directory, so the PDF lands wherever the
        // process was started.
        String filePaths = new File("").getAbsolutePath();
        filePath = filePaths + "/Отклонение.pdf";
        doReport("deviation4.jrxml", filePath);
    }

    /**
     * Investigations use the generic checkCapasFields with no date formatting, and the result is
     * written to Investigation.pdf.
     */
    public void takeFieldsForInvestigation(DeviationsInvestigation investigation) throws JRException, IOException {
        gridMap = new HashMap();
        Class c = investigation.getClass();
        Method[] publicFields = c.getMethods();
        checkCapasFields(investigation, publicFields);
        changeNullFields();
        String filePath = "";
        String filePaths = new File("").getAbsolutePath();
        filePath = filePaths + "/Investigation.pdf";
        doReport("Investigation2.jrxml", filePath);
    }

    /**
     * CAPA records take the same generic path as investigations, with the CAPA3 template and
     * CAPA.pdf as output.
     */
    public void takeFieldsForCapa(Capa capa) throws JRException, IOException {

        gridMap = new HashMap();
        Class c = capa.getClass();
        Method[] publicFields = c.getMethods();
        checkCapasFields(capa, publicFields);
        changeNullFields();
        String filePath = "";
        String filePaths = new File("").getAbsolutePath();
        filePath = filePaths + "/CAPA.pdf";
        doReport("CAPA3.jrxml", filePath);
    }

    private void checkFields(Deviation deviation, Method[] publicFields) {
        for (Method field : publicFields) {
            StringBuilder str = new StringBuilder(field.getName());
            StringBuilder string = new StringBuilder("od__");
            // "getDescription" gives key od__Description and "isActive" gives od__Active; any name
            // starting with "is" loses two letters, so "issueDate" would give od__sueDate.
            if (field.getName().startsWith("get") || field.getName().startsWith("is")) {
                try {
                    if (field.getName().startsWith("get"))
                        str.delete(0, 3);
                    else if (field.getName().startsWith("is"))
                        str.delete(0, 2);

                    // The creation date is stored formatted and left out when null, so doReport
                    // later sets it to "" if the template declares it.
                    if (field.getName().equals("getCreationDate")) {
                        string.append(str);
                        if (deviation.getCreationDate() != null) {
                            String myDate = format1.format(deviation.getCreationDate());
                            this.gridMap.put(string.toString(), myDate);
                        }
                    } else if (field.getName().equals("getAppearsDate") & deviation.getAppearsDate() != null) {
                        string.append(str);
                        String myDate = format1.format(deviation.getAppearsDate());
                        this.gridMap.put(string.toString(), myDate);
                    } else if (field.getName().equals("getIsProccesStopped") & deviation.getIsProccesStopped() != null) {
                        string.append(str);
                        String proccesStop;
                        if (deviation.getIsProccesStopped().equals("true")) proccesStop = "да";
                        else proccesStop = "нет";
                        this.gridMap.put(string.toString(), proccesStop);
                    } else {
                        string.append(str);
                        Object invokedObject = field.invoke(deviation);

                        // Strings lose their HTML markup; other values, such as numbers or
                        // entities, are stored exactly as returned.
                        if (invokedObject instanceof String) {
                            invokedObject = html2text((String) invokedObject);
                        }

                        this.gridMap.put(string.toString(), invokedObject);
                    }
                } catch (IllegalAccessException e) {
                    // A failing getter is printed and skipped, so its key stays absent.
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // These keys use a single underscore, so they never collide with od__ getter keys and are
        // always "нет".
        this.gridMap.put("od_Parameter3", "нет");
        this.gridMap.put("od_Parameter4", "нет");
        this.gridMap.put("od_Parameter5", "нет");
        this.gridMap.put("od_Parameter13", "нет");
        this.gridMap.put("od_Parameter14", "нет");
    }

    /**
     * Generic collector for investigations and CAPAs with no special cases: every get/is result is
     * stored, with strings passed through html2text.
     */
    private void checkCapasFields(Object capa, Method[] publicFields) {
        for (Method method : publicFields) {
            StringBuilder str = new StringBuilder(method.getName());
            StringBuilder builtString = new StringBuilder("od__");

            if (method.getName().startsWith("get") || method.getName().startsWith("is")) {
                try {
                    if (method.getName().startsWith("get"))
                        str.delete(0, 3);
                    else if (method.getName().startsWith("is"))
                        str.delete(0, 2);

                    builtString.append(str);
                    Object invokedObject = method.invoke(capa);

                    if (invokedObject instanceof String) {
                        invokedObject = html2text((String) invokedObject);
                    }

                    this.gridMap.put(builtString.toString(), invokedObject);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        // Constant parameters for the investigation and CAPA templates; od_Parameter8 receives the
        // current time formatted with format1.
        this.gridMap.put("od_Parameter1", "нет");
        this.gridMap.put("od_Parameter4", "нет");
        this.gridMap.put("od_Parameter2", "нет");
        this.gridMap.put("od_Parameter3", "нет");
        this.gridMap.put("od_Parameter8", format1.format(new Date()));
    }

    private void doReport(String nameOfFile, String destFileName) throws IOException, JRException {

        // The template name is resolved against the classpath root and read whole as text in the
        // platform default encoding.
        InputStream stream = getClass().getClassLoader().getResourceAsStream(nameOfFile);
        String contents = IOUtils.toString(stream);

        this.reportBlock = new ReportBlock(contents);
        this.reportBlock.prepareBlock();
        // Every parameter the template declares is put as "" unless a value is already stored
        // under that name.
        this.reportBlock.obtainParametersList().forEach(parame -> gridMap.putIfAbsent(parame, ""));
        this.reportBlock.fillBlock(gridMap, null);
        // The print produced by fillBlock is written as a PDF to destFileName, the same fixed name
        // on every call.
        JasperExportManager.exportReportToPdfFile(this.reportBlock.getJasperPrint(), destFileName);
        // Clearing afterwards leaves gridMap empty between reports; getJasperPrint still works
        // because reportBlock is kept.
        gridMap.clear();

    }

    /**
     * Nulls are replaced in place through Entry.setValue, which the iterator allows without a
     * ConcurrentModificationException.
     */
    private void changeNullFields() {
        Iterator entries = this.gridMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            if (entry.getValue() == null) entry.setValue(new String(""));
        }
    }

    /**
     * Returns the latest report's print; called before any take method, it throws
     * NullPointerException because reportBlock is still null.
     */
    public JasperPrint getJasperPrint() {
        return this.reportBlock.getJasperPrint();
    }


    /**
     * Null yields ""; otherwise Jsoup returns the visible text, e.g. "<p>a &amp;<b> b</b></p>"
     * becomes "a & b".
     */
    public static String html2text(String html) {
        if (html == null) return "";
        return Jsoup.parse(html).text();
    }
}
