/*
 * Renders a printable HTML label for one ResourceInstallation, served as text/html. doGet parses
 * the installation id and an optional size from the path and loads the installation. It then
 * writes a page that loads a script from the configured domain, draws a Code128 barcode of the
 * code text, and appends the installation's text lines as paragraphs. generateImageText runs an
 * XLabel conversion over the installation before reading those lines. getPath builds the path
 * prefix that doGet parses.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers.resources_servlets;

import com.google.zxing.WriterException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.JavaScriptUtils;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.od.odg_assist.resource_type_process_ui.util.XLabel;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.service.DefaultService;

@WebServlet(urlPatterns = "/dynamic/svg_image/*", name = "SvgImageServlet", asyncSupported = true)
public class SvgImageServlet extends HttpServlet {


    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        resp.setContentType("text/html");
        resp.setCharacterEncoding("Utf-8");

        String pathInfo = req.getPathInfo();

        Long resourceId = null;

        // The id is the text between "code" and the first "." with slashes stripped, e.g.
        // "/code42.html" gives 42. Without "code", resourceId stays null and is passed on as is; a
        // non-numeric id throws NumberFormatException.
        if (pathInfo.contains("code")) {
            String proc = pathInfo.substring(pathInfo.indexOf("code") + "code".length(), pathInfo.indexOf("."));
            proc = proc.replace("/", "");
            resourceId = Long.parseLong(proc);

        }
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceId);

        // Without a size part the label is 2 by 3 (used as cm below) and the font size is width +
        // 1 = 4.0.
        Double height = 2.0;
        Double width = 3.0;
        Double fontSize = width + 1;
        final int imageDensity = 10;
        // The size part is "{H|W}F" after the id, e.g. "/code42.{300|500}12": sizePart is
        // "{300|500", so height = 300/10 = 30.0, width = 500/10 = 50.0, fontSize = 12.0. Only
        // height and width are divided by imageDensity.
        if (pathInfo.contains("|")) {
            String sizePart = pathInfo.substring(pathInfo.indexOf("{"), pathInfo.lastIndexOf("}"));
            height = Double.parseDouble(sizePart.substring(sizePart.indexOf("{")+1, sizePart.indexOf("|"))) / imageDensity;
            width = Double.parseDouble(sizePart.substring(sizePart.indexOf("|")+1)) / imageDensity;
            fontSize = Double.parseDouble(pathInfo.substring(pathInfo.lastIndexOf("}")+1));
        }

        StringBuilder stringBuilder = new StringBuilder();

        // A trailing slash or backslash is cut so that appending "/VAADIN/..." gives a single
        // separator. A missing property throws NullPointerException here, and an empty one throws
        // StringIndexOutOfBoundsException.
        String hostAddress = DefaultService.getApplicationContext().getEnvironment().getProperty("ru.selreria.odgassist.v3.domain");
        if (hostAddress.charAt(hostAddress.length() - 1) == '/' ||hostAddress.charAt(hostAddress.length() - 1) == '\\') {
            hostAddress = hostAddress.substring(0, hostAddress.length() - 1);

        }
        String hostAddressReplacement = hostAddress + "/VAADIN/themes/mytheme/codegen1uw.js";

        // Базовый путь

        String startPath = "<html>\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <style>\n" +
                "        @page {\n" +
                "            margin: 0;\n" +
                "        }\n" +
                "        p {\n" +
                "            font-size: FONT_SIZEpx;\n" +
                "            margin-bottom: 0px;\n" +
                "            margin-top: 0px;\n" +
                "            word-break: break-all\n" +
                "        }" +
                "    </style>\n" +
                "</head>\n" +
                "<body>\n" +
                "<script src=\"hostaddress\"></script>\n\n";

        // String.valueOf on a Double yields e.g. "4.0", so the CSS becomes "font-size: 4.0px".
        startPath = startPath.replace("FONT_SIZEpx", String.valueOf(fontSize));
        startPath = startPath.replace("hostaddress", hostAddressReplacement);

        stringBuilder.append(startPath);

        // Основное тело
        String sizePath = "<div style=\"width:G_Wcm;height:G_Hcm; border: 1px solid black; padding: 2px;\">\n";

        // With the defaults this gives "width:3.0cm;height:2.0cm".
        sizePath = sizePath.replace("G_W", width.toString()).replace("G_H", height.toString());
        stringBuilder.append(sizePath);

        // Code128 is expected from the script loaded in the page head. Every element the barcode
        // inserts into "bar" is stretched to 200% width and 15% height.
        String generatorPath =
                "    <div id=\"bar\"/>\n" +
                        "    <script>\n" +
                        "        (function() {\n" +
                        "            var code = new Code128('r_i_')\n" +
                        "            code.insert(document.getElementById(\"bar\"))\n" +
                        "            const myElement = document.getElementById(\"bar\");\n" +
                        "            for (let i = 0; i < myElement.children.length; i++) {\n" +
                        "                myElement.children[i].style.width = \"200%\";\n" +
                        "                myElement.children[i].style.height = \"15%\";\n" +
                        "            }\n" +
                        "        })();\n" +
                        "    </script>\n";


        // The code text is JavaScript-escaped because it is substituted into a single-quoted
        // string literal inside the inline script.
        stringBuilder.append(generatorPath.replace("r_i_", JavaScriptUtils.javaScriptEscape(resourceInstallation.getCodeText())));

        // div для текста
        try {
            stringBuilder.append("<div style=\" width: 100%;\">");

            StringBuilder s = generateImageText(resourceInstallation);

            String textPart = s.toString();
            stringBuilder.append(textPart);

            stringBuilder.append("</div>");

        } catch (InvalidFormatException | WriterException e) {
            e.printStackTrace();
        }

        // Конец
        String closePath =
                "</div>\n\n" +
                        "</body>\n" +
                        "</html>";

        stringBuilder.append(closePath);

        // Encoded explicitly as UTF-8 to match the response character encoding set at the start.
        byte[] bytes = stringBuilder.toString().getBytes(StandardCharsets.UTF_8);
        resp.getOutputStream().write(bytes);
    }

    private StringBuilder generateImageText(ResourceInstallation resourceInstallation) throws IOException, InvalidFormatException, WriterException {
        XLabel xLabel = new XLabel(resourceInstallation, new XWPFDocument());
        ResourceTypeDivGroupProperties props = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(resourceInstallation.getResourceType().getDivGroup());
        List<String> formulasToGenerateAdditionalLines;
        // Properties plus a started creation process use every formula. Properties without a
        // started process drop "clear_all_lines" and any formula containing "<{". No properties
        // gives an empty list.
        if (props != null && resourceInstallation.getStartedCreationProcessInstance() != null) {
            formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines();
        } else {
            if (props != null) {
                formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines().stream().filter(a -> !a.equals("clear_all_lines")).filter(a -> !a.contains("<{")).collect(Collectors.toList());
            } else {
                formulasToGenerateAdditionalLines = new ArrayList<>();
            }
        }
        xLabel.setFormulasToCreateLines(formulasToGenerateAdditionalLines);
        xLabel.setCodeType(CodeType.QR);
        xLabel.setDrawStrings(true);

        // The printed lines are read from the installation after convert, not from xLabel.
        xLabel.convert();

        List<String> lines = resourceInstallation.getLines(false);
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : lines) {
            // Первую жирным
            if (lines.indexOf(line) == 0) {
                stringBuilder
                        .append("<p>")
                        .append("<b>")
                        .append(HtmlUtils.htmlEscape(line))
                        .append("</b>")
                        .append("</p>\n");
            } else {
                stringBuilder
                        .append("<p>")
                        .append(HtmlUtils.htmlEscape(line))
                        .append("</p>\n");
            }
        }
        return stringBuilder;

    }

    /**
     * Id 42 gives "/dynamic/svg_image/code42.", whose trailing dot is the terminator doGet looks
     * for. Anything appended after the dot, such as a size part, is parsed there.
     */
    public static String getPath(ResourceInstallation resourceInstallation) {
        String format1 = "/dynamic/svg_image/code%d.";
        String format = String.format(format1, resourceInstallation.getId());
        return format;
    }
}
