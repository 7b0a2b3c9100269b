/*
 * Serves a PNG label image for a division task whose id is taken from a request path of the form
 * built by getPath. doGet parses the id, loads the task through the process service, and builds an
 * XLabel over a new Word document. It adds line-generating formulas from the task's division group
 * properties when these exist, sets a QR code type, and writes the converted bytes to the
 * response.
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

import ru.od.odg_assist.resource_type_process_ui.util.CodeType;
import ru.od.odg_assist.resource_type_process_ui.util.XLabel;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.ResourceTypeDivGroupProperties;
import ru.selreria.odgassist.service.DefaultService;

@WebServlet(urlPatterns = "/dynamic/division_task_code/*", name = "DivisionTaskCodeServlet", asyncSupported = true)
public class DivisionTaskCodeServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(DivisionTaskCodeServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        response.setContentType("image/png");
        Long processId = null;
        String pathInfo = request.getPathInfo();
        logger.debug("Path info for response is {} ", pathInfo);
        if (pathInfo.contains("code")) {
            logger.debug("Path info contains id");
            // The id lies between "code" and the first dot; for "/code42.png", indexOf("code") is
            // 1, so the substring runs from 5 to 7 and gives "42".
            String proc = pathInfo.substring(pathInfo.indexOf("code") +"code".length(),pathInfo.indexOf("."));
            // Slashes are dropped so that a form such as "/code/42.png" also parses.
            proc = proc.replace("/","");
            processId = Long.parseLong(proc);
            logger.debug("Code id is {} ", processId);
        }

        // If the path has no "code", nothing is written and the response body stays empty.
        if (processId != null) {
            try {
                logger.debug("process id is {} ", processId);
                DivisionTask divisionTask = DefaultService.getProcessManagementService().getDivisionTask(processId);
                XLabel xLabel = new XLabel(divisionTask,
                        new XWPFDocument());
                 ResourceTypeDivGroupProperties props = DefaultService.getResourceManagementService().findResourceTypePropertiesByDivGroup(divisionTask.getDivision().getDivGroup());
                 if(props != null){
                     xLabel.setFormulasToCreateLines(props.getFormulasToGenerateAdditionalLines());
                 }
                xLabel.setCodeType(CodeType.QR);
                byte[] bts = xLabel.convert();
                response.getOutputStream().write(bts);
            } catch (Throwable e) {
                logger.error("Unable to create or convert document", e);
            }
        }
    }

    /**
     * The trailing dot is needed because doGet reads the id only up to the first dot.
     */
    public static String getPath(DivisionTask divisionTask) {
        return String.format("/dynamic/division_task_code/code%d.", divisionTask.getId());
    }
}
