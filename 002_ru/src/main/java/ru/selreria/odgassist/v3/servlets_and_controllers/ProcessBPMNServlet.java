package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

@WebServlet(
        urlPatterns = {"/process_bpmn/*"},
        name = "MyBpmnServlet",
        asyncSupported = true
)
public class ProcessBPMNServlet extends HttpServlet {

    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(ProcessBPMNServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // XML is the default type. The /state branch switches to JSON only after the instance
        // checks pass, so an unknown id yields an empty response still typed as XML.
        response.setContentType("application/xml");

        /* parses urls like:
         * /bpm10  loads bpm file of process instance 10 (/bpmt10 - of process template 10)
         * /state10  gets bpm process state from database
         *  */

        String pathInfo = request.getPathInfo();

        // /bpm is tested first, and a path matching neither prefix gets an empty response.
        if (pathInfo.startsWith("/bpm")) {
            returnBpmXml(response, pathInfo);
        } else if (pathInfo.startsWith("/state")) {
            // Removes every occurrence of /state and parses the rest, so /state10 gives instance
            // 10. Anything non-numeric throws NumberFormatException.
            final Long processInstanceId = Long.parseLong(pathInfo.replace("/state", ""));
            ServletOutputStream stream = response.getOutputStream();
            DefaultService.getTransactionService().wrapWithTransaction((t) -> {

                ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(processInstanceId.intValue());
                // State is reported only for instances whose template has a diagram path, even
                // though the file itself is not read in this branch.
                if (processInstance == null || processInstance.getTemplate() == null || processInstance.getTemplate().getBpmPath() == null) {
                    return;
                }

                try {
                    response.setContentType("application/json");

                    List<String> completeTasks = new ArrayList<>();
                    List<String> waitingTasks = new ArrayList<>();

                    // Each assigned division task is tagged by its division id. A task that is
                    // both complete and runnable lands in both lists at this point.
                    processInstance.getAssignedUsers().forEach(divisionTask -> {
                        if (divisionTask.isComplete()) {
                            completeTasks.add("\"division_" + divisionTask.getDivision().getId() + "\"");
                        }

                        if (divisionTask.getCanBeRun()) {
                            waitingTasks.add("\"division_" + divisionTask.getDivision().getId() + "\"");
                        }

                    });

                    // Complete entries are then removed from the work list, so a division listed
                    // under complete never also appears under work. Example: if division 3 is
                    // complete and runnable and division 5 is runnable only, the result is
                    // {"complete":["division_3"],"work":["division_5"]}.
                    waitingTasks.removeAll(completeTasks);

                    StringBuilder stringBuilder = new StringBuilder();
                    // The JSON is assembled by hand: the first element is written, then each
                    // remaining element is prefixed with a comma, which yields [] for an empty
                    // list. The ids are already quoted when they are added to the lists.
                    stringBuilder.append("{\"complete\":[");
                    if (completeTasks.size() > 0) {
                        stringBuilder.append(completeTasks.get(0));
                    }
                    for (int i = 1; i < completeTasks.size(); i++) {
                        stringBuilder.append(",").append(completeTasks.get(i));
                    }
                    stringBuilder.append("]");
                    stringBuilder.append(",\"work\":[");
                    if (waitingTasks.size() > 0) {
                        stringBuilder.append(waitingTasks.get(0));
                    }
                    for (int i = 1; i < waitingTasks.size(); i++) {
                        stringBuilder.append(",").append(waitingTasks.get(i));
                    }
                    stringBuilder.append("]");
                    stringBuilder.append("}");


                    // getBytes() encodes with the platform default charset.
                    stream.write(stringBuilder.toString().getBytes());

                } catch (IOException e) {
                    e.printStackTrace();
                }

            });
        }
    }

    // Prints the request, then ignores any path not starting with /save; doPost already applies
    // the same filter before calling this. The id is taken from the path, so /save10 targets
    // template 10.
    private void saveRequest(HttpServletRequest request, String pathInfo) {

        System.out.println(request.toString());

        if (!pathInfo.startsWith("/save")) {
            return;
        }

        //получаем id шаблона из пути "/save10", отрезаем лишнее, остается "10"
        final Long templateId = Long.parseLong(pathInfo.replace("/save", ""));

        try {
            // readLine strips line terminators, so the saved file is the whole body joined into a
            // single line.
            BufferedReader reader = new BufferedReader(request.getReader());
            String line = "";
            final StringBuilder stringBuilder = new StringBuilder();
            while (line != null) {
                line = reader.readLine();
                if (line != null) {
                    stringBuilder.append(line);
                    System.out.println(line);
                }
            }

            // Loads the template by the parsed id and overwrites the file at its bpm path as
            // UTF-8. A template without a path is left untouched. Open and write failures are
            // logged and rethrown as UncheckedIOException out of the transaction lambda.
            DefaultService.getTransactionService().wrapWithTransaction((t) -> {
                ProcessTemplate template = DefaultService.getProcessManagementService().getProcessTemplateById(templateId);
                String path = template.getBpmPath();

                if (path != null) {
                    OutputStreamWriter writer = null;
                    try {
                        writer = new OutputStreamWriter(new FileOutputStream(path),
                                StandardCharsets.UTF_8);
                        writer.write(stringBuilder.toString());
                        writer.close();
                    } catch (FileNotFoundException e1) {
                        logger.error("Cannot open bpm file for writing: " + path, e1);
                        throw new UncheckedIOException(e1);
                    } catch (IOException e1) {
                        logger.error("Cannot write bpm file: " + path, e1);
                        throw new UncheckedIOException(e1);
                    }
                }


            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void returnBpmXml(HttpServletResponse response, String pathInfo) throws IOException {
        // Removes /bpm, then checks for a leading t to select template mode: /bpmt10 reads
        // template 10, while /bpm10 reads the template of instance 10. replace removes every t in
        // the remainder before parsing, not only the first.
        String replace = pathInfo.replace("/bpm", "");
        boolean template;
        if (replace.startsWith("t")) {
            template = true;
            replace = replace.replace("t","");
        } else {
            template = false;
        }
        final Long processInstanceId = Long.parseLong(replace);
        ServletOutputStream stream = response.getOutputStream();
        DefaultService.getTransactionService().wrapWithTransaction((t) -> {
            ProcessTemplate processTemplate = null;
            if (!template) {
                ProcessInstance processInstance = DefaultService.getProcessManagementService().getById(processInstanceId.intValue());
                if (processInstance == null) {
                    return;
                }
                processTemplate = processInstance.getTemplate();

            } else {
                processTemplate = DefaultService.getProcessManagementService().getProcessTemplateById(processInstanceId);
            }

            // Nothing is written when the template or its diagram path is missing.
            if (processTemplate == null || processTemplate.getBpmPath() == null) {
                return;
            }

            try {

                String path = processTemplate.getBpmPath();

                // The stored path is opened directly on the file system and copied to the response
                // in 8192-byte chunks.
                InputStream inputStream = new FileInputStream(path);

                byte[] buffer = new byte[8192];
                int len;
                while ((len = inputStream.read(buffer)) > 0) {
                    stream.write(buffer, 0, len);
                }

                inputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        });
    }

    // Only /save POST requests are handled; any other path gets an empty response.
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String pathInfo = req.getPathInfo();
        if (pathInfo.startsWith("/save")) {
            saveRequest(req, pathInfo);
        }
    }
}
