/*
 * Builds a complete test fixture from a code taken out of the request URL. First it makes sure the
 * admin master user controls its own accessed user. It then creates a division group, a sampler
 * division with test points, a process template whose generated BPMN is written to disk, a storage
 * position, and three resource types each with one installation, linking the types to the sampler
 * through division properties. Every step goes through DefaultService's static managers in a fixed
 * order, because later objects reference earlier ones that must already be saved and have ids.
 * Nothing is written to the HTTP response.
 */
package ru.selreria.odgassist.v3.servlets_and_controllers;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.od.bpmn.BPMNCreator;
import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ParameterStringParameters;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.PointType;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;

@WebServlet(urlPatterns = {"/test/generate_with_pred/*"}, name = "TestDataServlet", asyncSupported = true)
public class TestDataPreparatorServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(TestDataPreparatorServlet.class);

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Path info is the part of the URL after /test/generate_with_pred, e.g. "/code/abc.x".
        String pathInfo = request.getPathInfo();
        createData(pathInfo);
    }

    public void createData(String pathInfo) {
        String proc = null;


        // The accessed user is added to its own controllable list only when absent, and saved only
        // then, so repeated calls add no duplicates.
        MasterUser usr = DefaultService.getMasterUserManagementService().getMasterUser("admin");
        if (!usr.getControllableUsers().contains(usr.getAccessedUser())) {
            usr.getControllableUsers().add(usr.getAccessedUser());
            DefaultService.getMasterUserManagementService().save(usr);
        }


        logger.debug("Path info for response is {} ", pathInfo);
        // A path without "code" anywhere only logs and creates nothing.
        if (pathInfo.contains("code")) {
            logger.debug("Path info contains id");
            // Takes the text between the first "code" and the first ".". For "/code/abc.json",
            // start = 1 + 4 = 5 and end = 9, giving "/abc"; the replace then gives "abc". A "."
            // must follow "code", otherwise substring throws StringIndexOutOfBoundsException.
            proc = pathInfo.substring(pathInfo.indexOf("code") + "code".length(), pathInfo.indexOf("."));
            proc = proc.replace("/", "");
            logger.debug("Code id is {} ", proc);


            // The group is saved before the division so the division can reference it. It is saved
            // again after addAsChild so the child link is stored.
            DivGroup divGroup = new DivGroup();
            divGroup.setName(proc);
            DefaultService.getDivisionGroupManagementService().save(divGroup);
            Division sampler = new Division();
            sampler.setTimeInHoursToNotifyWorker(5);

            // This name is reused for the division, the process template and the storage position.
            String name = "Сэмплер_" + proc;
            sampler.setName(name);
            sampler.setDivGroup(divGroup);
            DefaultService.getDivisionManagementService().addDivision(sampler);
            divGroup.addAsChild(sampler);
            DefaultService.getDivisionGroupManagementService().save(divGroup);

            //prepare points
            for (PointType pointType : PointType.values()) {
                // Only these five point types get a point, named after the type; all other
                // PointType values are skipped.
                if (pointType == PointType.FLAG
                        || pointType == PointType.FLOAT
                        || pointType == PointType.MULTIPLE_SELECTION
                        || pointType == PointType.SINGLE_SELECTION
                        || pointType == PointType.FILE) {
                    Point point = new Point();
                    point.setName(pointType.toString());
                    point.setPointType(pointType);
                    sampler.addPoint(point);

                    // Each selection point gets two options, e.g. "SINGLE_SELECTION1" and
                    // "SINGLE_SELECTION2". They are saved before the point so it refers to stored
                    // parameters.
                    if (pointType == PointType.MULTIPLE_SELECTION || pointType == PointType.SINGLE_SELECTION) {
                        ParameterStringParameters param1 = new ParameterStringParameters(pointType.toString() + "1");
                        DefaultService.getPointManagementService().save(param1);
                        ParameterStringParameters param2 = new ParameterStringParameters(pointType.toString() + "2");
                        DefaultService.getPointManagementService().save(param2);
                        point.getParameters().add(param1);
                        point.getParameters().add(param2);
                    }
                    DefaultService.getPointManagementService().savePoint(point);
                }
            }
            // The division is updated after the loop so its added points are persisted with it.
            DefaultService.getDivisionManagementService().updateDivision(sampler);


            ProcessTemplate processTemplate = new ProcessTemplate();
            processTemplate.setName(name);
            processTemplate.getDivisions().add(sampler);
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);

            ProcessInstance processInstance = new ProcessInstance();
            processInstance.setTemplate(processTemplate);
            // The BPMN is built from a list copy of the template's divisions, holding only the
            // sampler, and from a fresh instance that is never saved here.
            BPMNCreator bpmnCreator = new BPMNCreator(new ArrayList<>(processTemplate.getDivisions()), processInstance);
            bpmnCreator.create();
            String bpmn = bpmnCreator.getResult().toString();

            // The template id exists because the template was saved above. For id 42 the file is
            // /srv/assist/42.bpmn.
            String inBpmPath = "/srv/assist/" + processTemplate.getId() + ".bpmn";

            // bpmPath is set only after a successful write. On failure the stack trace is printed,
            // the path stays unset, and the template is still saved below.
            try {
                OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(inBpmPath), StandardCharsets.UTF_8);
                os.write(bpmn);
                os.close();
                processTemplate.setBpmPath(inBpmPath);
                DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);

            // A single storage position in the group holds all three installations created below.
            ResourceStoragePosition resourceStoragePosition = new ResourceStoragePosition();
            resourceStoragePosition.setPositionName(name);
            resourceStoragePosition.setDivGroup(divGroup);

            DefaultService.getResourceManagementService().save(resourceStoragePosition);


            String equipTypeName = "Оборудование " + proc;

            ResourceSupertype equipment = ResourceSupertype.EQUIPMENT;
            // Three types are created: equipment, raw material and prepared material. Each gets
            // one installation whose serial number is the code.
            ResourceType equipmentType = prepareTypeWIthInstallation(divGroup, equipTypeName, equipment, resourceStoragePosition, proc);

            ResourceType reagentType = prepareTypeWIthInstallation(divGroup, "Реагент " + proc, ResourceSupertype.RAW_MATERIAL, resourceStoragePosition, proc);

            ResourceType mixtureType = prepareTypeWIthInstallation(divGroup, "Раствор " + proc, ResourceSupertype.PREPARED_MATERIAL, resourceStoragePosition, proc);

            // Each type is attached to the sampler by a property that has the same name as the
            // type.
            saveProperties(sampler, equipTypeName, equipmentType);
            saveProperties(sampler, "Реагент " + proc, reagentType);
            saveProperties(sampler, "Раствор " + proc, mixtureType);
            // The mixture is declared as prepared from the reagent and saved again so that link is
            // stored.
            mixtureType.getPreparationResourceTypeSources().add(reagentType);
            DefaultService.getResourceManagementService().save(mixtureType);
            DefaultService.getProcessManagementService().saveProcessTemplate(processTemplate);
            // The group is reloaded by id before the template is added, so the save starts from
            // the stored group rather than the instance changed earlier.
            DivGroup storedGroup = DefaultService.getDivisionGroupManagementService().getDivGroupById(divGroup.getId());
            storedGroup.getProcessTemplates().add(processTemplate);
            DefaultService.getDivisionGroupManagementService().save(storedGroup);
            logger.debug("Create {} naem {} ", processTemplate.getId(), processTemplate.getName());
        } else {
            logger.debug("No code");
        }
    }

    // Creates one division property whose only possible type is the given one. The parameters are
    // named for equipment but are used for all three types.
    private void saveProperties(Division sampler, String equipTypeName, ResourceType equipmentType) {
        DivisionResourceProperties divisionResourceProperties = new DivisionResourceProperties();
        divisionResourceProperties.setDivision(sampler);
        divisionResourceProperties.getPossibleTypes().add(equipmentType);
        divisionResourceProperties.setResourcePropertyName(equipTypeName);
        DefaultService.getDivisionManagementService().save(divisionResourceProperties);
    }

    // Saves a type with shelf life and preparation time both set to 1000, then one installation
    // with current value 1000.0, installed now and current for one month. The type is saved first
    // so the installation references a stored type. The parameter named equipment carries
    // whichever supertype is passed in.
    private ResourceType prepareTypeWIthInstallation(DivGroup divGroup, String typeName, ResourceSupertype equipment, ResourceStoragePosition resourceStoragePosition, String proc) {
        ResourceType resourceType = new ResourceType();
        resourceType.setName(
                typeName);
        resourceType.setDivGroup(divGroup);
        resourceType.setShelfLife(1000L);
        resourceType.setPreparationTime(1000L);
        resourceType.setResourceSupertype(equipment);
        DefaultService.getResourceManagementService().save(resourceType);
        ResourceInstallation resourceInstallation = new ResourceInstallation();
        resourceInstallation.setSerialNumber(proc);
        resourceInstallation.setResourceType(
                resourceType);
        resourceInstallation.setCurrentValue(1000.0);
        resourceInstallation.setInstallationDate(new Date());
        resourceInstallation.setResourceStoragePosition(
                resourceStoragePosition);
        Calendar c = Calendar.getInstance();
        // Calendar clamps to the month's length, so adding one month to January 31 gives the last
        // day of February.
        c.add(Calendar.MONTH, 1);
        Date newDate = c.getTime();
        resourceInstallation.setActualityDate(
                newDate);
        DefaultService.getResourceManagementService().save(resourceInstallation);
        return resourceType;
    }
}
