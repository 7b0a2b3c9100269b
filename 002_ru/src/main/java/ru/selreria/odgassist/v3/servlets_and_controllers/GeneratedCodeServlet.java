/*
 * Serves a PNG image of a generated code. doGet takes the id from the request path and looks up
 * the GeneratedCode record for it. XLabel then renders the record in its barcode format, and the
 * returned bytes are written to the response.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.XLabel;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.trace.GeneratedCode;
import ru.selreria.odgassist.service.DefaultService;

@WebServlet(urlPatterns = "/dynamic/generated_code/*", name = "GeneratedCodeServlet", asyncSupported = true)
public class GeneratedCodeServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(GeneratedCodeServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("image/png");
        Long processId = null;
        String pathInfo = request.getPathInfo();
        logger.debug("Path info for response is {} ", pathInfo);
        // The id is the text between "code" and the first dot with slashes removed, e.g.
        // /code/15.png gives "/15" and then 15. A path without "code" leaves the id null and the
        // response body empty.
        if (pathInfo.contains("code")) {
            logger.debug("Path info contains id");
            String proc = pathInfo.substring(pathInfo.indexOf("code") +"code".length(),pathInfo.indexOf("."));
            proc = proc.replace("/","");
            processId = Long.parseLong(proc);
            logger.debug("Code id is {} ", processId);
        }

        if (processId != null) {
            try {
                logger.debug("process id is {} ", processId);
                // The lookup takes the id as a string.
                GeneratedCode generatedCode = DefaultService.getProcessManagementService().findByString("" +processId);
                XLabel xLabel = new XLabel(generatedCode,
                        new XWPFDocument());
                xLabel.setCodeType(generatedCode.getBarcodeFormat());
                byte[] bts = xLabel.convert();
                response.getOutputStream().write(bts);
            } catch (Throwable e) {
                logger.error("Unable to create or convert document", e);
            }
        }
    }

    /**
     * Formats the id between "code" and a trailing dot, e.g. id 7 gives
     * /dynamic/division_task_code/code7.
     */
    public static String getPath(ResourceInstallation resourceInstallation) {
        return String.format("/dynamic/division_task_code/code%d.", resourceInstallation.getId());
    }
}
