/*
 * Serves a PNG image of a machine-readable code label for one resource installation. doGet reads
 * the numeric id from the request path, between "code" and the first ".", and passes the id and
 * the path to getBytes. getBytes loads the installation and chooses which extra-line formulas the
 * label gets. It then picks the code type, and for QR an optional size, from markers in the path,
 * and XLabel.convert renders the bytes. getPath builds the URL in exactly the form doGet parses.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import com.google.zxing.WriterException;

import java.io.IOException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.od.odg_assist.resource_type_process_ui.util.XLabel;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.service.DefaultService;

@WebServlet(urlPatterns = "/dynamic/resource_code/*", name = "ResourceCodeServlet", asyncSupported = true)
public class ResourceInstallationCodeServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(ResourceInstallationCodeServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("image/png");//setting image format
        Long resourceId = null;
        String pathInfo = request.getPathInfo();
        logger.debug("Path info for response is {} ", pathInfo);
        if (pathInfo.contains("code")) {
            logger.debug("Path info contains id");
            // For a path info of "/code42.png" this takes the text between the end of "code" and
            // the first dot, giving "42". A path with no dot makes substring throw here, which is
            // before the try block below.
            String proc = pathInfo.substring(pathInfo.indexOf("code") + "code".length(), pathInfo.indexOf("."));
            // Removing slashes lets "/code/42." parse to the same id as "/code42.".
            proc = proc.replace("/", "");
            resourceId = Long.parseLong(proc);
            logger.debug("Code id is {} ", resourceId);
        }
        // A path without "code" leaves the id null, so the response carries the PNG content type
        // but an empty body.
        if (resourceId != null) {
            try {
                logger.debug("process id is {} ", resourceId);


                byte[] bts = getBytes(resourceId, pathInfo);

                response.getOutputStream().write(bts);
            } catch (Throwable e) {
                logger.error("Unable to create or convert document", e);
            }
        }
    }

    public byte[] getBytes(Long resourceId, String pathInfo) throws WriterException, IOException, InvalidFormatException {
        ResourceInstallation resourceInstallation = DefaultService.getResourceManagementService().getResourceInstallation(resourceId);

        XLabel xLabel = new XLabel(resourceInstallation, new XWPFDocument());

        ResourceTypeDivGroupProperties props = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(resourceInstallation.getResourceType().getDivGroup());
        List<String> formulasToGenerateAdditionalLines;
        // With a started creation process every formula is kept. Otherwise "clear_all_lines" and
        // any formula containing "<{" are dropped. With no properties the label gets no formulas
        // at all.
        if (props != null && resourceInstallation != null && resourceInstallation.getStartedCreationProcessInstance() != null) {
            formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines();
        } else if (props != null) {
            formulasToGenerateAdditionalLines = props.getFormulasToGenerateAdditionalLines().stream().filter(a -> !a.equals("clear_all_lines")).filter(a -> !a.contains("<{")).collect(Collectors.toList());
        } else {
            formulasToGenerateAdditionalLines = new ArrayList<>();
        }
        xLabel.setFormulasToCreateLines(formulasToGenerateAdditionalLines);

        // The code type is matched by the enum name appearing anywhere in the path, and AZTEC is
        // tested first. Only the QR default draws text under the code.
        if (pathInfo.contains(CodeType.AZTEC.toString())) {
            xLabel.setCodeType(CodeType.AZTEC);
            xLabel.setDrawStrings(false);
        } else if (pathInfo.contains(CodeType.DATA_MATRIX.toString())) {
            xLabel.setCodeType(CodeType.DATA_MATRIX);
            xLabel.setDrawStrings(false);
        } else {
            xLabel.setCodeType(CodeType.QR);
            xLabel.setDrawStrings(true);

            // Size is read only for QR. For "/code42.{300|150}" sizePart is "{300|150": the number
            // before the bar is the height (300) and the number after it is the width (150).
            if (pathInfo.contains("|")) {
                String sizePart = pathInfo.substring(pathInfo.indexOf("{"), pathInfo.lastIndexOf("}"));
                Integer height = Integer.valueOf(sizePart.substring(sizePart.indexOf("{") + 1, sizePart.indexOf("|")));
                Integer width = Integer.valueOf(sizePart.substring(sizePart.indexOf("|") + 1));
                xLabel.setScaledWidth(width);
                xLabel.setScaledHeight(height);
            }

        }

        byte[] bts = xLabel.convert();
        return bts;
    }

    /**
     * The trailing dot is what doGet's indexOf(".") stops at, so the id is recovered whether or
     * not an extension or size part follows it.
     */
    public static String getPath(ResourceInstallation resourceInstallation) {
        String format1 = "/dynamic/resource_code/code%d.";
        String format = String.format(format1, resourceInstallation.getId());
        logger.debug(format1);
        logger.debug(resourceInstallation.getId() + "");
        logger.debug(format);
        return format;
    }

}
