package ru.od.bpmn.util;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.od.deviation_control.services.repositories.CapaRepository;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionType;
import ru.selreria.odgassist.model.process.DivisionDefaultRole;
import ru.selreria.odgassist.model.FieldUser;
import ru.selreria.odgassist.model.FieldUserRole;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.servlets_and_controllers.CapaFinishController;
import ru.selreria.odgassist.v3.servlets_and_controllers.TestDataPreparatorServlet;

import static org.junit.Assert.assertTrue;

/**
 * J-BG-*: the routines that ApplicationOdgAssist.loadData starts, run through their work methods.
 */
public class BackgroundRoutinesTest extends ApplicationTestBase {

    @Autowired
    private BpmnOdgProcessEngine bpmnOdgProcessEngine;

    @Autowired
    private CapaFinishController capaFinishController;

    @Autowired
    private CapaRepository capaRepository;

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    private ProcessInstance runningProcessOfNewTemplate(String code, DivisionType type) throws Exception {
        new TestDataPreparatorServlet().createData("/code" + code + ".");
        ProcessTemplate template = DefaultService.getProcessManagementService().getProcessTemplatesByName("Сэмплер_" + code).get(0);
        Division division = template.getDivisions().iterator().next();
        division.setDivisionType(type);
        DefaultService.getDivisionManagementService().updateDivision(division);
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        long processId = DefaultService.getProcessManagementService().startNewProcess(template, admin).getId();
        waitFor(() -> DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .anyMatch(DivisionTask::getCanBeRun));
        return DefaultService.getProcessManagementService().getById(processId);
    }

    @Test
    public void capaTaskClosesOnceAllItsActionsAreDone() throws Exception {
        ProcessInstance processInstance = runningProcessOfNewTemplate("bgcapa" + System.nanoTime(), DivisionType.CAPA);
        DivisionTask task = processInstance.getTasks().iterator().next();
        Capa capa = new Capa();
        capa.setDescription("done");
        capa.setProcessInstance(processInstance);
        capa.setParentDivisionTask(task);
        capa.setComplete(true);
        capaRepository.save(capa);

        capaFinishController.checkRoutine();

        assertTrue(DefaultService.getProcessManagementService().getDivisionTask(task.getId()).isComplete());
    }

    @Test
    public void assignationWatchdogGivesAnUnassignedTaskToTheBlocksDefaultRole() throws Exception {
        String code = "bg" + System.nanoTime();
        new TestDataPreparatorServlet().createData("/code" + code + ".");
        ProcessTemplate template = DefaultService.getProcessManagementService().getProcessTemplatesByName("Сэмплер_" + code).get(0);
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ProcessInstance processInstance = DefaultService.getProcessManagementService().startNewProcess(template, admin);
        long processId = processInstance.getId();
        waitFor(() -> DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .anyMatch(DivisionTask::getCanBeRun));

        FieldUserRole role = new FieldUserRole();
        role.setName(code);
        FieldUser fieldUser = admin.getAccessedUser();
        role.getUsers().add(fieldUser);
        DefaultService.getFieldUserManagementService().save(role);
        role = DefaultService.getFieldUserManagementService().getAllRoles().stream().filter(r -> code.equals(r.getName())).findFirst().get();
        DivisionDefaultRole defaultRole = new DivisionDefaultRole();
        defaultRole.setDivisionId(template.getDivisions().iterator().next().getId());
        defaultRole.setFieldUserRoleId(role.getId());
        DefaultService.getProcessManagementService().save(defaultRole);
        ProcessTemplate stored = DefaultService.getProcessManagementService().getProcessTemplateById(template.getId());
        stored.getDefaultRolesForUserSet().add(defaultRole);
        DefaultService.getProcessManagementService().saveProcessTemplate(stored);

        new DivisionTaskAssignationService(bpmnOdgProcessEngine).findTasks();

        DivisionTask task = DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .filter(DivisionTask::getCanBeRun).findFirst().get();
        assertTrue(task.getAccessedUsers().contains(fieldUser));
    }
}
