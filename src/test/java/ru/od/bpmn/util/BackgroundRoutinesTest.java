/*
 * Integration tests that drive the background routines directly and check their effects in the
 * database or on a mocked notification service. runningProcessOfNewTemplate and the assignation
 * test build a template from TestDataPreparatorServlet data under a unique code. They start it as
 * the admin and poll with waitFor until the engine has opened a runnable task. The CAPA reminder
 * test swaps the NotificationService held in DefaultService's static services map for a Mockito
 * mock and shifts the default time zone. It restores both in a finally block, so later tests see
 * the real service and zone.
 */
package ru.od.bpmn.util;

import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

import ru.od.bpmn.BpmnOdgProcessEngine;
import ru.od.deviation_control.services.repositories.CapaRepository;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaState;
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
import ru.selreria.odgassist.service.camunda_implementation.NotificationService;
import ru.selreria.odgassist.v3.CapaCheckRoutine;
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

    @Autowired
    private CapaCheckRoutine capaCheckRoutine;

    /**
     * Polls the condition every 200 ms and fails the test once 30 seconds have passed without it
     * holding; a condition that is already true returns without sleeping.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    private ProcessInstance runningProcessOfNewTemplate(String code, DivisionType type) throws Exception {
        // The code makes the created names unique, so the template is found as Сэмплер_ plus the
        // code and get(0) takes it.
        new TestDataPreparatorServlet().createData("/code" + code + ".");
        ProcessTemplate template = DefaultService.getProcessManagementService().getProcessTemplatesByName("Сэмплер_" + code).get(0);
        // Only the first division of the template gets the requested type.
        Division division = template.getDivisions().iterator().next();
        division.setDivisionType(type);
        DefaultService.getDivisionManagementService().updateDivision(division);
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        long processId = DefaultService.getProcessManagementService().startNewProcess(template, admin).getId();
        waitFor(() -> DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .anyMatch(DivisionTask::getCanBeRun));
        // Reloads the process, so the caller sees the tasks as they stand after the wait rather
        // than the object returned at start.
        return DefaultService.getProcessManagementService().getById(processId);
    }

    @Test
    public void capaTaskClosesOnceAllItsActionsAreDone() throws Exception {
        // System.nanoTime keeps the template code apart from earlier runs and other tests.
        ProcessInstance processInstance = runningProcessOfNewTemplate("bgcapa" + System.nanoTime(), DivisionType.CAPA);
        DivisionTask task = processInstance.getTasks().iterator().next();
        Capa capa = new Capa();
        capa.setDescription("done");
        capa.setProcessInstance(processInstance);
        capa.setParentDivisionTask(task);
        // The only CAPA of the task is stored complete, so one pass of checkRoutine has nothing
        // left open and must close the task.
        capa.setComplete(true);
        capaRepository.save(capa);

        capaFinishController.checkRoutine();

        // The task is read back from the service, because the local task object predates the
        // check.
        assertTrue(DefaultService.getProcessManagementService().getDivisionTask(task.getId()).isComplete());
    }

    /**
     * The daily check that the start-up schedules (CapaCheckRoutine.additionalStart(5)) reminds the
     * responsible of an overdue CAPA action. Run in a time zone where it is just before 05:00.
     */
    @Test
    public void dailyCheckRemindsTheResponsibleOfAnOverdueCapaAction() throws Exception {
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ProcessInstance processInstance = new ProcessInstance();
        DefaultService.getProcessManagementService().saveProcessInstance(processInstance, admin);
        Capa capa = new Capa();
        capa.setDescription("overdue");
        capa.setCapaState(CapaState.APPROVED);
        // 13 hours back: the end is stored without a zone and read back in the zone set below, up to 12 hours off
        capa.setDateOfEnding(new Date(System.currentTimeMillis() - 13 * 3600_000));
        capa.setProcessInstance(processInstance);
        // The admin's dev user becomes responsible, so the overdue notice has a recipient.
        capa.setResponsibleUserForDev(DefaultService.getMasterUserManagementService().findUserForDevByMasterUser(admin));
        capaRepository.save(capa);

        CountDownLatch reminded = new CountDownLatch(1);
        NotificationService notifications = Mockito.mock(NotificationService.class);
        // Overdue CAPAs stored by other tests may also be reported; only the one saved here
        // releases the latch.
        Mockito.doAnswer(invocation -> {
            if (capa.getId().equals(((Capa) invocation.getArguments()[0]).getId())) {
                reminded.countDown();
            }
            return null;
        }).when(notifications).capaOverdue(Mockito.any(Capa.class));
        // DefaultService hands out services from this private static map, so the mock is put there
        // by reflection; put returns the real service, kept for restoring.
        Map<Class<?>, Object> services = (Map<Class<?>, Object>) ReflectionTestUtils.getField(DefaultService.class, "services");
        Object realNotifications = services.put(NotificationService.class, notifications);
        TimeZone timeZone = TimeZone.getDefault();
        try {
            // Waits out the last two seconds of a minute, so the minute read below does not roll
            // over before additionalStart runs.
            while (System.currentTimeMillis() / 1000 % 60 >= 58) {
                Thread.sleep(500);
            }
            // Offset in minutes that makes local time 04:59, folded into -720..719. Example: at
            // 10:00 UTC the minute of day is 600, and floorMod(299 - 600 + 720, 1440) - 720 =
            // -301, so the zone is GMT-05:01, where it is 04:59.
            int offset = Math.floorMod(4 * 60 + 59 - (int) (System.currentTimeMillis() / 60000 % 1440) + 720, 1440) - 720;
            // Builds an id such as GMT-05:01 from the sign of the offset and its hours and
            // minutes.
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
            capaCheckRoutine.additionalStart(5);
            // The latch wait allows 90 seconds for the run scheduled for 05:00 local time.
            assertTrue(reminded.await(90, TimeUnit.SECONDS));
        } finally {
            TimeZone.setDefault(timeZone);
            services.put(NotificationService.class, realNotifications);
        }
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
        // The role holds the admin's field user, so a task handed to the role becomes visible to
        // that user.
        DefaultService.getFieldUserManagementService().save(role);
        // The role is read back by its unique name to get the id assigned on save.
        role = DefaultService.getFieldUserManagementService().getAllRoles().stream().filter(r -> code.equals(r.getName())).findFirst().get();
        DivisionDefaultRole defaultRole = new DivisionDefaultRole();
        defaultRole.setDivisionId(template.getDivisions().iterator().next().getId());
        defaultRole.setFieldUserRoleId(role.getId());
        DefaultService.getProcessManagementService().save(defaultRole);
        // The template is reloaded before the default role is added, so the save writes the stored
        // instance.
        ProcessTemplate stored = DefaultService.getProcessManagementService().getProcessTemplateById(template.getId());
        stored.getDefaultRolesForUserSet().add(defaultRole);
        DefaultService.getProcessManagementService().saveProcessTemplate(stored);

        // One pass of the watchdog over open tasks, run directly with the test's engine.
        new DivisionTaskAssignationService(bpmnOdgProcessEngine).findTasks();

        DivisionTask task = DefaultService.getProcessManagementService().getById(processId).getTasks().stream()
                .filter(DivisionTask::getCanBeRun).findFirst().get();
        // The runnable task must now list the role's member among its accessed users.
        assertTrue(task.getAccessedUsers().contains(fieldUser));
    }
}
