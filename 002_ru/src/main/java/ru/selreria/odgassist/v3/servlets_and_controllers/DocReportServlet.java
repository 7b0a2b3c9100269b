/*
 * Writes an HTML report for a process to the response. The process id is taken from the request
 * path and passed, with the output stream, to XReportProcessTemplate.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.odg_assist.resource_type_process_ui.util.XReportProcessTemplate;

@WebServlet(urlPatterns = "/dynamic/report/*", name = "ReportServlet", asyncSupported = true)
public class DocReportServlet extends HttpServlet {
    private static final Logger logger = LoggerFactory.getLogger(DocReportServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The content type and encoding are set before the output stream is obtained below.
        response.setContentType("text/html");
        response.setCharacterEncoding("Utf-8");

        Long processId = null;
        String pathInfo = request.getPathInfo();
        logger.debug("Path info for response is {} ", pathInfo);
        // The id is the text between "proc" and the first dot, e.g. /proc42.html gives 42. A path
        // without "proc" leaves processId null, and that null is still passed on.
        if (pathInfo.contains("proc")) {
            logger.debug("Path info contains proc");
            processId = Long.parseLong(pathInfo.substring(pathInfo.indexOf("proc") + "proc".length(), pathInfo.indexOf(".")));
            logger.debug("Process id is {} ", processId);
        }

        OutputStream out = response.getOutputStream();
        XReportProcessTemplate.writeProcessToStream(processId, out, this.getClass());
    }
}
