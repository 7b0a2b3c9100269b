/*
 * Wraps either a DivisionTask or a Capa, together with a description and a users string, so both
 * kinds can sit in one grid. The constructors precompute display strings: dates are formatted with
 * the service's date-time format, and the template and batch number are read from the linked
 * process instance. Any value the source lacks stays "-", or null for the template. Getters return
 * these stored values, except getDescription, which adds a prefix for a Capa and strips HTML.
 * equals and hashCode compare only the description, the wrapped object and the users.
 */
package ru.selreria.odgassist.v3.entity_wrapper;

import java.util.Date;
import java.util.Objects;

import org.jsoup.Jsoup;

import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.optimaldrive.odg.deviation.domain.Capa;

/**
 * Обертка для Капа и для DivisionTask, чтобы показывать их в одном гриде рядом друг с другом
 */
public class CapaAndDivisionTaskWrapper {
    /**
     * May contain HTML markup; getDescription returns only its text.
     */
    private String description;
    /**
     * Holds a DivisionTask, a Capa or any other object passed to the Object constructor; its
     * runtime type picks the branches in getDescription and toString.
     */
    private Object object;
    private String users;
    /**
     * "-" is the display value whenever the source has no such date or batch number.
     */
    private String assignationDate = "-";
    private String realStartDate = "-";
    private String closeTime = "-";
    private String batchNumber = "-";
    /**
     * Stays null when there is no process instance or the instance has no template.
     */
    private ProcessTemplate processTemplate;
    /**
     * divisionTask must be non-null. The assignation date here comes from the BPMN start date.
     */
    public CapaAndDivisionTaskWrapper(String description, DivisionTask divisionTask, String users) {
        this.description = description;
        this.object = divisionTask;
        this.users = users;
        if (divisionTask.getRealStartDate() != null) {
            realStartDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getRealStartDate());
        }
        if (divisionTask.getBpmnStartDate() != null) {
            assignationDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getBpmnStartDate());
        }
        if (divisionTask.getCloseTime() != null) {
            closeTime = DefaultService.getDateTimeFormatClass().format(divisionTask.getCloseTime());
        }
        ProcessInstance processInstance = divisionTask.getProcess();
        if (processInstance != null){
            if (processInstance.getTemplate() != null){
                processTemplate = processInstance.getTemplate();
            }
            // An empty batch number also keeps "-".
            if (processInstance.getBatchNumber() != null && !processInstance.getBatchNumber().isEmpty()) {
                batchNumber = processInstance.getBatchNumber();
            }
        }
    }
    /**
     * Unlike the other constructors, this one takes the assignation date from the creation date,
     * leaves the real start date "-" and reads no process data, so the template stays null and the
     * batch stays "-".
     */
    @Deprecated
    public CapaAndDivisionTaskWrapper(String description, DivisionTask divisionTask, String users, Date start, Date close) {
        this.description = description;
        this.object = divisionTask;
        this.users = users;
        if (divisionTask.getCreationDate() != null) {
            assignationDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getCreationDate());
        }
        if (divisionTask.getCloseTime() != null) {
            closeTime = DefaultService.getDateTimeFormatClass().format(divisionTask.getCloseTime());
        }
    }
    /**
     * Dispatches on the runtime type. A DivisionTask gets the same fields as the first
     * constructor. A Capa yields only the template and batch, so its dates stay "-". A null or
     * other object keeps every default.
     */
    public CapaAndDivisionTaskWrapper(String description, Object object, String users) {
        this.description = description;
        this.object = object;
        this.users = users;
        if (object instanceof DivisionTask) {
            DivisionTask divisionTask = (DivisionTask) object;
            if (divisionTask.getRealStartDate() != null) {
                realStartDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getRealStartDate());
            }
            if (divisionTask.getBpmnStartDate() != null) {
                assignationDate = DefaultService.getDateTimeFormatClass().format(divisionTask.getBpmnStartDate());
            }
            if (divisionTask.getCloseTime() != null) {
                closeTime = DefaultService.getDateTimeFormatClass().format(divisionTask.getCloseTime());
            }
            ProcessInstance processInstance = divisionTask.getProcess();
            if (processInstance != null){
                if (processInstance.getTemplate() != null){
                    processTemplate = processInstance.getTemplate();
                }
                if (processInstance.getBatchNumber() != null && !processInstance.getBatchNumber().isEmpty()) {
                    batchNumber = processInstance.getBatchNumber();
                }
            }
        } else if (object instanceof Capa){
            Capa capa = (Capa) object;
            ProcessInstance processInstance = capa.getProcessInstance();
            if (processInstance != null){
                if (processInstance.getTemplate() != null){
                    processTemplate = processInstance.getTemplate();
                }
                if (processInstance.getBatchNumber() != null && !processInstance.getBatchNumber().isEmpty()) {
                    batchNumber = processInstance.getBatchNumber();
                }
            }
        }
    }
    public String getDescription() {
        String result;
        if (object instanceof Capa){
            result = "Действие: " + description;
        }else{
            result = description;
        }
        // Jsoup parses the string as HTML and returns its visible text. For example, a Capa with
        // description "<b>Fix</b>" gives "Действие: <b>Fix</b>" and then "Действие: Fix".
        return Jsoup.parse(result).text();
    }
    public String getAssignationDate() {
        return assignationDate;
    }
    public String getRealStartDate() {
        return realStartDate;
    }
    public String getCloseTime() {
        return closeTime;
    }
    public Object getObject() {
        return object;
    }
    public String getUsers() {
        return users;
    }
    public String getBatchNumber() {
        return batchNumber;
    }
    public ProcessTemplate getProcessTemplate(){
        return processTemplate;
    }

    /**
     * Formatted dates, batch and template are left out; this matches hashCode, so two wrappers
     * equal here also hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CapaAndDivisionTaskWrapper that = (CapaAndDivisionTaskWrapper) o;
        return Objects.equals(description, that.description) &&
                Objects.equals(object, that.object) &&
                Objects.equals(users, that.users);
    }

    @Override
    public int hashCode() {
        return Objects.hash(description, object, users);
    }

    @Override
    public String toString() {
        // Uses the wrapped object's own text, with the same prefix for a Capa as getDescription.
        if (object instanceof DivisionTask){
            DivisionTask divisionTask = (DivisionTask) object;
            return divisionTask.toString();
        }else if (object instanceof Capa){
            Capa capa = (Capa) object;
            return "Действие: " + capa.toString();
        }else{
            return "CapaAndDivisionTaskWrapper{" +
                    "object=" + object +
                    '}';
        }
    }
}
