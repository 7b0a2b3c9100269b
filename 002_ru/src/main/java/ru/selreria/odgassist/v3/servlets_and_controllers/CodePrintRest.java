/*
 * Serves an HTML page from which a browser sends the printer commands for one resource
 * installation's label to a printer. startProcess loads the installation, chooses which line
 * formulas the label converter may use and runs the converter. It then builds a command text from
 * the prefix, one command for each non-blank line, and the postfix. That text is HTML-escaped and
 * placed in the template's textarea, whose button writes the raw text into a plain-text window and
 * prints it. getPath gives the URL for a given installation.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

import ru.od.odg_assist.resource_type_process_ui.util.XLabel;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.service.DefaultService;

@RestController
public class CodePrintRest {

    Logger logger = LoggerFactory.getLogger(CodePrintRest.class);

    /**
     * The single %s sits inside the textarea, so String.format in startProcess must receive text
     * that is already escaped. Any other percent sign added here would also be read as a format
     * specifier.
     */
    private static final String template =
            "<!doctype html>\n" +
                    "<html lang=\"en\">\n" +
                    "<head>\n" +
                    "  <title>Печать</title>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "  <h1>Печать из браузера</h1>\n" +
                    "\n" +
                    "  <script type=\"text/javascript\">\n" +
                    "    function printZpl(zpl) {\n" +
                    "      var printWindow = window.open();\n" +
                    "      printWindow.document.open('text/plain')\n" +
                    "      printWindow.document.write(zpl);\n" +
                    "      printWindow.document.close();\n" +
                    "      printWindow.focus();\n" +
                    "      printWindow.print();\n" +
                    "      printWindow.close();\n" +
                    "    }\n" +
                    "  </script>\n" +
                    "\n" +
                    "</body>\n" +
                    "\n" +
                    "<input type=\"button\" style=\"height:200px;width:200px\" value=\"Распечатать этикетку\" onclick=\"printZpl(document.getElementById('zplcode').value)\" /><br/>\n" +
                    "<textarea id=\"zplcode\" cols=\"40\" rows=\"40\">%s</textarea>\n" +
                    "\n" +
                    "<p>Используете встроенный [Generic / Text Only] драйвер для печати. Не используйте драйвер принтера. </p>\n" +
                    "\n" +
                    "<p>Проверено в: <b>Edge, Internet Explorer, Firefox</b></p>\n" +
                    "\n" +
                    "<p>Не работает: Chrome (Печатает как изображение)</p>\n" +
                    "\n" +
                    "</html>";

    @RequestMapping("ezpcodegenerate")
    public String startProcess(@RequestParam(value = "resource_id", defaultValue = "") Long resourceId) {

        // A null id skips all lookups and returns the plain message at the end instead of the
        // page.
        if (resourceId != null) {
            try {
                logger.debug("process id is {} ", resourceId);
                ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceId);
                XLabel xLabel = new XLabel(resourceInstallation,
                        new XWPFDocument());
                ResourceTypeDivGroupProperties props = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(resourceInstallation.getResourceType().getDivGroup());
                List<String> formulasToGenerateAdditionalLines;
                // If a creation process has already started, every configured formula is kept.
                // Otherwise the 'clear_all_lines' formula and any formula containing '<{' are
                // dropped. With no properties at all, the converter gets an empty list.
                if (props != null && resourceInstallation != null && resourceInstallation.getStartedCreationProcessInstance() != null) {
                    formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines();
                } else if (props != null) {
                    formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines().stream().filter(formula -> !formula.equals("clear_all_lines")).filter(formula -> !formula.contains("<{")).collect(Collectors.toList());
                } else {
                    formulasToGenerateAdditionalLines = new ArrayList<>();
                }
                xLabel.setFormulasToCreateLines(formulasToGenerateAdditionalLines);
                xLabel.convert();
                // The lines are read after convert has run. Null and blank entries are removed so
                // that the index below counts only printed lines, e.g. ["A", " ", "B", "C"]
                // becomes [A, B, C].
                List<String> cleanList = resourceInstallation.getLines().stream().filter(Objects::nonNull).filter(line -> !line.trim().isEmpty()).collect(Collectors.toList());
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(String.format(prefix, resourceInstallation.getCodeText()));
                // The first kept line uses firstline with its fixed values. Each later line uses
                // textline with its number field at 140 + 20 * (i - 1), so B gets 140 and C gets
                // 160.
                for (int i = 0; i < cleanList.size(); i++) {
                    if (i == 0) {
                        stringBuilder.append(String.format(firstline, cleanList.get(i)));
                    } else {
                        stringBuilder.append(String.format(textline, 140 + 20 * (i - 1), cleanList.get(i)));
                    }
                }
                stringBuilder.append(postfix);
                // Escaping stops characters such as < or & in the commands from being parsed as
                // markup. The textarea then shows and submits the unescaped text.
                return String.format(template, HtmlUtils.htmlEscape(stringBuilder.toString()));
            } catch (Throwable e) {
                logger.error("Unable to create or convert document", e);
                return "Невозможно сгенерировать" + e;
            }
        }
        return "Необходим идентификатор ресурса";
    }

    /**
     * Printer command header whose %s, on its last line, receives the installation's code text.
     * These templates are instance fields and are used only through String.format in startProcess.
     */
    String prefix = "^Q40,3\n" +
            "^W58\n" +
            "^H5\n" +
            "^P1\n" +
            "^S2\n" +
            "^AD\n" +
            "^C1\n" +
            "^R0\n" +
            "~Q+0\n" +
            "^O0\n" +
            "^D0\n" +
            "^E12\n" +
            "~R200\n" +
            "^XSET,ROTATION,0\n" +
            "^L\n" +
            "Dy2-me-dd\n" +
            "Th:m:s\n" +
            "\n" +
            "Dy2-me-dd\n" +
            "Th:m:s\n" +
            "\n" +
            "BQ,12,8,2,2,80,0,1,%s\n";

    String firstline = "AC,10,112,1,1,0,0,%s\n";
    String textline = "AA,10,%d,1,1,0,0,%s\n";
    String postfix = "E";

    /**
     * Builds the relative URL handled by startProcess, e.g. an installation with id 42 gives
     * /ezpcodegenerate?resource_id=42.
     */
    public static String getPath(ResourceInstallation resourceInstallation) {
        return String.format("/ezpcodegenerate?resource_id=%d", resourceInstallation.getId());
    }
}
