/*
 * Handles POST /transfer/process, which starts a process from a template and fills one of its
 * tasks with the values from the request. It checks three things in order: the template exists,
 * exactly one of its divisions carries the request's tag, and that division has a point tagged for
 * every one of seven parameter names. If all hold, it starts a process as the "admin" user and
 * writes each value as a result on the matching task. The response is always HTTP 200, with a text
 * message; the message is empty when the body or template id is null.
 */
package ru.selreria.odgassist.v3.integration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

import ru.selreria.odgassist.model.DesktopSweepPointV2;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;

@Controller
@RequestMapping("/transfer")
public class TransferTaskController {
    private final Logger logger = LoggerFactory.getLogger(TransferTaskController.class);

    private String taskTag = "taskTag";

    /**
     * These tag names must match both the point tags configured in the division and the fields of
     * TransferTaskParameters; checkPointsInDivision and createResultFromJson both rely on them.
     */
    private String lot = "lot";
    private String volume = "volume";
    private String supplier = "supplier";
    private String proddate = "proddate";
    private String receivedate = "receivedate";
    private String identnum = "identnum";
    private String expirydate = "expirydate";

    /**
     * Text returned as the response body when a check fails.
     */
    public static String NO_PROCESS_TEMPLATE = "НЕТ шаблона процесса с указанным id";
    public static String NO_DIVISION = "В шаблоне процесса НЕТ задачи с настроенным тегом";
    public static String MANY_DIVISION_WITH_TAG = "В шаблоне процесса НЕСКОЛЬКО задач с указанным тегом";
    public static String NO_POINTS = "НЕ настроены параметры: ";

    @PostMapping("/process")
    public ResponseEntity process(@RequestBody TransferTask transferTask) {

        ResponseEntity.BodyBuilder ok = ResponseEntity.ok();
        String message = "";
        if (transferTask != null) {
            String processTemplateId = transferTask.getProcessTemplate();
            if (processTemplateId != null) {
                // A non-numeric id throws NumberFormatException out of this method.
                long processTemplateLongId = Long.parseLong(processTemplateId);
                ProcessTemplate processTemplateById = DefaultService.getProcessManagementService().getProcessTemplateById(processTemplateLongId);
                if (processTemplateById != null) {
                    // Finding a division and counting divisions are separate steps: with two
                    // divisions tagged "intake" the first is found but the count is 2, so
                    // MANY_DIVISION_WITH_TAG is returned.
                    Division divisionByTagInProcessTemplate = findDivisionByTagInProcessTemplate(processTemplateById, transferTask.getTaskTag());
                    Boolean onlyOneDivisionWithTag = inProcessTemplateOnlyOneDivisionWithTag(processTemplateById, transferTask.getTaskTag());
                    if (divisionByTagInProcessTemplate != null) {
                        if (onlyOneDivisionWithTag) {
                            // Returns the names of parameters that have no tagged point; the
                            // process only starts if this list is empty.
                            List<String> strings = checkPointsInDivision(divisionByTagInProcessTemplate);
                            if (strings.isEmpty()) {
                                MasterUser admin = DefaultService.getMasterUserManagementService().findByLoginName("admin");
                                ProcessInstance processInstance = DefaultService.getProcessManagementService().startNewProcess(processTemplateById, admin);

                                // The new process's task is matched to the tagged division by
                                // equality; if none matches, no values are stored but the started
                                // process id is still reported.
                                DivisionTask divisionTask = processInstance.getTasks().stream().filter(a -> a.getDivision().equals(divisionByTagInProcessTemplate)).findFirst().orElse(null);
                                if (divisionTask != null) {
                                    createResultFromJson(divisionTask, lot, transferTask.getTaskParams().getLot());
                                    createResultFromJson(divisionTask, volume, transferTask.getTaskParams().getVolume());
                                    createResultFromJson(divisionTask, supplier, transferTask.getTaskParams().getSupplier());
                                    createResultFromJson(divisionTask, proddate, transferTask.getTaskParams().getProddate());
                                    createResultFromJson(divisionTask, receivedate, transferTask.getTaskParams().getReceivedate());
                                    createResultFromJson(divisionTask, identnum, transferTask.getTaskParams().getIdentnum());
                                    createResultFromJson(divisionTask, expirydate, transferTask.getTaskParams().getExpirydate());
                                }
                                message = "Процесс запущен с id = " + processInstance.getId();
                            } else {
                                // If there are no points tagged volume or identnum, the message
                                // ends with "volume, identnum", in the order checkPointsInDivision
                                // checks them.
                                message = NO_POINTS + String.join(", ", strings);
                            }
                        } else {
                            message = MANY_DIVISION_WITH_TAG;
                        }
                    } else {
                        message = NO_DIVISION;
                    }
                } else {
                    message = NO_PROCESS_TEMPLATE;
                }
            }
        }

        ResponseEntity<String> body = ok.body(message);
        return body;
    }

    /**
     * Divisions with null tags are skipped; only a count of exactly 1 passes, and a count of 0
     * never gets here because the division lookup already returned null.
     */
    private Boolean inProcessTemplateOnlyOneDivisionWithTag(ProcessTemplate processTemplate, String taskTag) {
        long count = processTemplate.getDivisions().stream()
                .filter(division -> division.getTags() != null)
                .filter(division -> division.getTags().contains(taskTag))
                .count();

        boolean b = count == 1l;
        return b;
    }

    /**
     * Checks the seven names in a fixed order, so the error list keeps that order.
     */
    private List<String> checkPointsInDivision(Division division) {
        List<String> listOfJsonTags = new ArrayList<String>();
        listOfJsonTags.add(lot);
        listOfJsonTags.add(volume);
        listOfJsonTags.add(supplier);
        listOfJsonTags.add(proddate);
        listOfJsonTags.add(receivedate);
        listOfJsonTags.add(identnum);
        listOfJsonTags.add(expirydate);

        List<String> errors = new ArrayList<String>();

        for (String tag : listOfJsonTags
        ) {
            boolean noPointWithTagInDivision = division.getPoints().stream().filter(a -> a.getTags() != null).noneMatch(a -> a.getTags().contains(tag));
            if (noPointWithTagInDivision){
                errors.add(tag);
            }
        }

        return errors;
    }

    /**
     * Stores one value on the first point of the task's division tagged with parameterTag. TEXT
     * keeps the string as it is. FLOAT parses it, so "12.5" becomes 12.5, and a non-number throws.
     * DATE and DATE_ONLY parse it as dd.MM.yyyy; if parsing fails, the stack trace is printed and
     * no date is set. For other point types the result is only linked to the point. If no point
     * has the tag, nothing is stored.
     */
    private void createResultFromJson(DivisionTask targetDivisionTask, String parameterTag, String jsonValue) {
        ProcessInstance processInstance = targetDivisionTask.getProcess();
        Point point = targetDivisionTask.getDivision().getPoints().stream()
                .filter(a -> a.getTags() != null)
                .filter(a -> a.getTags().contains(parameterTag))
                .findFirst().orElse(null);

        if (point != null) {
            DesktopSweepPointV2 desktopSweepPointV2 = new DesktopSweepPointV2();
            desktopSweepPointV2.setParentPoint(point);
            switch (point.getPointType()) {
                case TEXT: {
                    desktopSweepPointV2.setSelectedFreeParameter(jsonValue);
                    break;
                }
                case FLOAT: {
                    desktopSweepPointV2.setDoubleValue(Double.parseDouble(jsonValue));
                    break;
                }
                case DATE:
                case DATE_ONLY: {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
                    try {
                        Date date = formatter.parse(jsonValue);
                        desktopSweepPointV2.setDateValue(date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }
            // The result is linked to the process and saved on its own first, then added to the
            // task's results, and then the task is saved.
            desktopSweepPointV2.setProcess(processInstance);

            DefaultService.getResultManagementService().saveResult(desktopSweepPointV2);
            targetDivisionTask.getTaskResults().add(desktopSweepPointV2);
            DefaultService.getResultManagementService().save(targetDivisionTask);
        }
    }

    /**
     * Returns the first division whose tags contain taskTag, or null if there is none.
     */
    private Division findDivisionByTagInProcessTemplate(ProcessTemplate processTemplate, String taskTag) {
        Optional<Division> first = processTemplate.getDivisions()
                .stream()
                .filter(a -> a.getTags() != null)
                .filter(a -> a.getTags().contains(taskTag))
                .findFirst();

        return first.orElse(null);
    }
}
