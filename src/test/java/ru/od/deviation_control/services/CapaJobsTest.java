/*
 * Tests of the CAPA components built as the task editors, registers and link views build them,
 * each in a UI of the test thread. A test first stores its data through services. It then drives
 * menus, forms, grids and buttons found by caption or id, and reads the result back through the
 * services. The helpers share one pattern: admin() reloads the ADMIN user, devUser finds or
 * creates its deviation user, and capaTask saves a template, instance and task chain. uiOf opens a
 * plain UI whose session carries the deviation user under "userForDev". Each UI is closed in a
 * finally block or a try-with-resources statement.
 */
package ru.od.deviation_control.services;

import com.vaadin.navigator.Navigator;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.MenuBar;
import com.vaadin.ui.RichTextArea;
import com.vaadin.ui.TextField;
import com.vaadin.spring.internal.UIID;
import com.vaadin.ui.UI;
import com.vaadin.util.CurrentInstance;
import com.vaadin.ui.Window;

import java.util.List;

import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import ru.od.deviation_control.services.forms.CapaReportForm;
import ru.od.deviation_control.services.v2_clean_components.CapaGrid;
import ru.optimaldrive.odg.deviation.domain.CapaPlan;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaFieldedGrid;
import ru.selreria.odgassist.model.ui.ProcessStarterSettings;
import ru.selreria.odgassist.model.ui.StarterType;
import ru.selreria.odgassist.v3.view.fomalized_register.CapaPlanWithField;
import java.util.ArrayList;
import java.util.Date;
import ru.od.deviation_control.services.editors.CorrectionsEditor;
import ru.od.deviation_control.services.odg_components.IndividualCapaWrapper;
import ru.od.deviation_control.services.odg_components.CorrectionDivisionTaskWrapper;
import ru.od.deviation_control.services.services_Interface.CorrectionService;
import ru.optimaldrive.odg.deviation.domain.Correction;
import ru.selreria.odgassist.v3.view.process_control.ReassignView;
import ru.selreria.odgassist.v3.entity_wrapper.CapaAndDivisionTaskWrapper;
import ru.selreria.odgassist.model.FieldUser;
import ru.optimaldrive.odg.deviation.domain.CapaState;
import com.vaadin.ui.Grid;
import ru.selreria.odgassist.v3.components.division_task_view.five_why.FiveWhyDivisionTask;
import ru.selreria.odgassist.v3.components.division_task_view.five_why.FiveWhyElementView;
import ru.od.deviation_control.services.odg_components.CapaDivisionTaskWrapper;
import ru.od.deviation_control.services.repositories.CapaListToProcessInstanceAssignmentRepository;
import ru.od.deviation_control.services.services_Interface.CapaService;
import ru.od.deviation_control.services.services_Interface.UserService;
import ru.optimaldrive.odg.deviation.domain.Capa;
import ru.optimaldrive.odg.deviation.domain.CapaPlanState;
import ru.optimaldrive.odg.deviation.domain.UserForDev;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.process.ProcessInstance;
import ru.selreria.odgassist.model.process.ProcessTemplate;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.CapaExternalView;
import ru.selreria.odgassist.v3.PlainTestUI;
import ru.selreria.odgassist.v3.ProcessTestSupport;
import ru.selreria.odgassist.v3.VaadinTestSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * CAPA actions: the CAPA components built as the task editors and registers build them, in a UI
 * of the test thread.
 */
public class CapaJobsTest extends ApplicationTestBase {

    /**
     * Supplies the CAPA services and is handed to the components, which take their own beans from
     * it.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Reloads the ADMIN user by nickname on each call.
     */
    private MasterUser admin() {
        return DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
    }

    /**
     * Finds or creates a deviation user, so repeated calls return the same stored user. A new one
     * takes the nickname and password hash of the master user and is linked to it before it is
     * stored.
     */
    private UserForDev devUser(MasterUser masterUser) {
        UserService userService = applicationContext.getBean(UserService.class);
        UserForDev user = userService.findByMasterUser(masterUser);
        if (user == null) {
            user = new UserForDev(masterUser.getNickName(), masterUser.getPasswordHash());
            user.setMasterUser(masterUser);
            userService.addUser(user);
        }
        return user;
    }

    private DivisionTask capaTask(String name) {
        // Saves in dependency order, template, then instance, then task, because each refers to
        // the one saved before it.
        ProcessTemplate template = new ProcessTemplate();
        template.setName(name);
        DefaultService.getProcessManagementService().saveProcessTemplate(template);
        ProcessInstance instance = new ProcessInstance();
        instance.setTemplate(template);
        DefaultService.getProcessManagementService().saveProcessInstance(instance, admin());
        DivisionTask task = new DivisionTask();
        task.setProcess(instance);
        task.setDivision(ProcessTestSupport.newDivision(name, 1));
        DefaultService.getProcessManagementService().saveDivisionTask(task);
        return task;
    }

    private PlainTestUI uiOf(UserForDev user) {
        PlainTestUI ui = new PlainTestUI(ADMIN);
        // The components read the deviation user from this session attribute; null is allowed and
        // is used where a test needs none.
        ui.getUi().getSession().setAttribute("userForDev", user);
        return ui;
    }

    /**
     * Searches the top items and their children, or the top item itself when it has no children,
     * and invokes the first exact text match directly. Matching is case-sensitive, and deeper
     * submenus are not searched. If nothing matches, the test fails with an AssertionError.
     */
    private static void clickMenu(MenuBar menuBar, String text) {
        for (MenuBar.MenuItem top : menuBar.getItems()) {
            for (MenuBar.MenuItem item : top.hasChildren() ? top.getChildren() : java.util.Collections.singletonList(top)) {
                if (text.equals(item.getText())) {
                    item.getCommand().menuSelected(item);
                    return;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** A user who logs in without a deviation user gets one, offered among the responsibles of actions and corrections. */
    @Test
    public void loggedInUserGetsADeviationUserOfferedAsResponsible() {
        MasterUser user = ProcessTestSupport.newMasterUser("dev-" + System.nanoTime());
        // Opening the session logs the user in and must attach a deviation user to it;
        // try-with-resources closes the session.
        try (VaadinTestSession session = new VaadinTestSession(applicationContext, user.getNickName())) {
            UserForDev dev = (UserForDev) session.getSession().getAttribute("userForDev");
            assertEquals(user.getId(), dev.getMasterUser().getId());
            // The new deviation user must be stored, not only kept in the session.
            assertTrue(applicationContext.getBean(UserService.class).findAll().contains(dev));
        }
    }

    /** An action added in a CAPA task through the CAPA form is stored for the process, not yet approved. */
    @Test
    public void actionAddedInACapaTaskIsStoredNotYetApproved() throws Exception {
        DivisionTask task = capaTask("capa-" + System.nanoTime());
        UserForDev dev = devUser(admin());
        CapaService capaService = applicationContext.getBean(CapaService.class);
        UI ui = ProcessTestSupport.openUi(ADMIN);
        try {
            // Set before the wrapper is built, so that the wrapper and its form see the deviation
            // user.
            ui.getSession().setAttribute("userForDev", dev);
            CapaDivisionTaskWrapper wrapper = new CapaDivisionTaskWrapper(applicationContext, task, admin(),
                    ui.getSession(), null, applicationContext.getBean(CapaListToProcessInstanceAssignmentRepository.class));
            wrapper.setOriginallyClickedDivisionTask(task);
            ui.setContent(wrapper);
            // Registers the test UI id as the current UIID, so that UI-scoped Spring beans used by
            // the form resolve to this UI.
            CurrentInstance.set(UIID.class, ProcessTestSupport.UI_ID);
            clickMenu(PlainTestUI.find(wrapper, MenuBar.class, null), "добавить");
            // The menu command opens the CAPA form as the only window.
            Window window = ui.getWindows().iterator().next();
            CapaReportForm form = PlainTestUI.find(window, CapaReportForm.class, null);
            PlainTestUI.find(form, RichTextArea.class, "описание.деиствия").setValue("Replace filter");
            PlainTestUI.find(form, RichTextArea.class, "причина.несоответствия").setValue("Clogged filter");
            PlainTestUI.find(form, RichTextArea.class, "описание.несоответствия").setValue("Low flow");
            // Duration is 3 days, and notification comes 2 days before the deadline.
            PlainTestUI.find(form, TextField.class, "длительность.в.днях").setValue("3");
            PlainTestUI.find(form, TextField.class, "уведомить.до.краинего.срока.за.днеи").setValue("2");
            PlainTestUI.find(form, ComboBox.class, "ответственныи1").setValue(dev);
            PlainTestUI.find(form, Button.class, "сохранить").click();
            // A successful save closes the form window.
            assertTrue(ui.getWindows().isEmpty());
        } finally {
            ProcessTestSupport.closeUi();
        }
        // Read back by process instance, so the action must be stored for the task's process.
        List<Capa> stored = capaService.findByProcessInstance(task.getProcess());
        assertEquals(1, stored.size());
        Capa capa = stored.get(0);
        assertEquals("Replace filter", capa.getDescription());
        assertEquals(dev.getId(), capa.getResponsibleUserForDev().getId());
        // The notification days are stored as a Short, so the value 2 is compared as (short) 2.
        assertEquals(Short.valueOf((short) 2), capa.getNotiryBeforeDays());
        assertEquals(CapaState.OPEN, capa.getCapaState());
        assertNotNull(capa.getDateOfEnding());
        // A plan whose only action is still OPEN must be PREPARING.
        assertEquals(CapaPlanState.PREPARING, CapaPlanState.of(stored));
    }

    /** An answer level added under the root of a five-whys task is there when the task is opened again. */
    @Test
    public void fiveWhyLevelAddedUnderTheRootIsKeptForTheTask() {
        DivisionTask task = capaTask("why-" + System.nanoTime());
        // No deviation user is needed for a five-whys task.
        try (PlainTestUI ui = uiOf(null)) {
            FiveWhyDivisionTask view = ui.show(new FiveWhyDivisionTask(task));
            FiveWhyElementView root = PlainTestUI.find(view, FiveWhyElementView.class, null);
            // The root's button with an empty caption asks for confirmation before a level is
            // added.
            PlainTestUI.find(root, Button.class, "").click();
            Window confirm = ui.getUi().getWindows().iterator().next();
            PlainTestUI.find(confirm, Button.class, "Да").click();
            Window answer = ui.getUi().getWindows().stream().filter(w -> "Настройка ответа".equals(w.getCaption())).findFirst().get();
            // The answer window is closed without further input; the level already exists.
            answer.close();
            // Two element views: the root and its new child.
            assertEquals(2, PlainTestUI.findAll(view, FiveWhyElementView.class, null).size());
        }
        // A second UI and a new view over the same task show that the level was stored, not kept
        // in the first view.
        try (PlainTestUI ui = uiOf(null)) {
            FiveWhyDivisionTask reopened = ui.show(new FiveWhyDivisionTask(task));
            List<FiveWhyElementView> views = PlainTestUI.findAll(reopened, FiveWhyElementView.class, null);
            assertEquals(2, views.size());
            assertEquals(1, DefaultService.getProcessManagementService().findRootFiveWhyElements(task).size());
            // The single root's first child must be at level 2.
            assertEquals(2, DefaultService.getProcessManagementService().findRootFiveWhyElements(task).iterator().next()
                    .getChildrens().iterator().next().getLevel());
        }
    }

    /** An approved action of a subordinate, reassigned to another subordinate, gets that responsible. */
    @Test
    public void approvedActionOfASubordinateIsReassignedToAnother() {
        String suffix = String.valueOf(System.nanoTime());
        MasterUser manager = ProcessTestSupport.newMasterUser("mgr-" + suffix);
        MasterUser from = ProcessTestSupport.newMasterUser("from-" + suffix);
        MasterUser to = ProcessTestSupport.newMasterUser("to-" + suffix);
        // The manager controls both subordinates and is saved, so both appear in its list of
        // controllable users.
        manager.getControllableUsers().add(from.getAccessedUser());
        manager.getControllableUsers().add(to.getAccessedUser());
        DefaultService.getMasterUserManagementService().save(manager);
        // Deviation users of the target and the manager exist before the view opens; the source's
        // is created when the action is given its responsible.
        UserForDev toDev = devUser(to);
        devUser(manager);
        CapaService capaService = applicationContext.getBean(CapaService.class);
        Capa capa = new Capa();
        capa.setDescription("Replace filter " + suffix);
        capa.setCapaState(CapaState.APPROVED);
        capa.setDateOfEnding(new Date());
        capa.setResponsibleUserForDev(devUser(from));
        capaService.addCapa(capa);
        try (PlainTestUI ui = uiOf(null)) {
            ReassignView view = new ReassignView(capaService);
            // The manager is reloaded, so the view works from the stored controllable users.
            view.setCurrentUser(DefaultService.getMasterUserManagementService().getMasterUser(manager.getNickName()));
            ui.show(view);
            Grid actions = PlainTestUI.findAll(view, Grid.class, null).stream()
                    .filter(grid -> "tasksAndActionsGrid".equals(grid.getId())).findFirst().get();
            // Rows are CapaAndDivisionTaskWrapper objects; the row is found by the wrapped CAPA's
            // id.
            Object row = actions.getContainerDataSource().getItemIds().stream()
                    .filter(id -> capa.getId().equals(((Capa) ((CapaAndDivisionTaskWrapper) id).getObject()).getId()))
                    .findFirst().get();
            actions.select(row);
            Grid users = PlainTestUI.findAll(view, Grid.class, null).stream()
                    .filter(grid -> "controllableUsers".equals(grid.getId())).findFirst().get();
            users.select(users.getContainerDataSource().getItemIds().stream()
                    .filter(id -> to.getAccessedUser().getId() == ((FieldUser) id).getId()).findFirst().get());
            PlainTestUI.find(view, Button.class, "назначить").click();
            // The assignment takes effect only after the confirmation window's "Да".
            PlainTestUI.find(ui.getUi().getWindows().iterator().next(), Button.class, "Да").click();
        }
        // The stored action must now have the target's deviation user as responsible.
        assertEquals(toDev.getId(), capaService.findCapaById(capa.getId()).getResponsibleUserForDev().getId());
    }

    /**
     * A CAPA opened from its e-mail link by its responsible user is shown there, and "завершить" finishes it;
     * the link of a second CAPA opened next in the same tab shows only that CAPA.
     */
    @Test
    public void capaOpenedFromItsLinkIsFinishedByItsResponsible() throws Exception {
        CapaService capaService = applicationContext.getBean(CapaService.class);
        Capa[] capas = new Capa[2];
        // Two approved CAPAs with the admin as responsible; each one is opened through its link
        // below.
        for (int i = 0; i < capas.length; i++) {
            capas[i] = new Capa();
            capas[i].setDescription("Link " + System.nanoTime());
            capas[i].setCapaState(CapaState.APPROVED);
            capas[i].setDateOfEnding(new Date());
            capas[i].setResponsibleUserForDev(devUser(admin()));
            capaService.addCapa(capas[i]);
        }
        UI ui = ProcessTestSupport.openUi(ADMIN);
        try {
            CapaExternalView view = new CapaExternalView(applicationContext);
            ui.setContent(view);
            CurrentInstance.set(UIID.class, ProcessTestSupport.UI_ID);
            for (Capa capa : capas) {
                // Each CAPA id is passed as the view parameter, as a link does; the second enter
                // runs in the same view, as in the same tab.
                view.enter(new ViewChangeListener.ViewChangeEvent(Mockito.mock(Navigator.class), null, view,
                        CapaExternalView.NAME, String.valueOf(capa.getId())));
            }
            // After the second link, only one CAPA is shown: the second one, in place of the
            // first.
            assertEquals(1, PlainTestUI.findAll(view, IndividualCapaWrapper.class, null).size());
            // "завершить" acts on the CAPA that is shown, the second one.
            PlainTestUI.find(view, Button.class, "завершить").click();
        } finally {
            ProcessTestSupport.closeUi();
        }
        // The first CAPA is untouched, while the second has moved from APPROVED to
        // WAITFORCOMPLETE.
        assertEquals(CapaState.APPROVED, capaService.findCapaById(capas[0].getId()).getCapaState());
        assertEquals(CapaState.WAITFORCOMPLETE, capaService.findCapaById(capas[1].getId()).getCapaState());
    }

    /** A correction added in a correction task is stored for the process and listed in the task. */
    @Test
    public void correctionAddedInACorrectionTaskIsListed() throws Exception {
        DivisionTask task = capaTask("corr-" + System.nanoTime());
        UserForDev dev = devUser(admin());
        UI ui = ProcessTestSupport.openUi(ADMIN);
        try {
            CorrectionDivisionTaskWrapper wrapper = new CorrectionDivisionTaskWrapper(applicationContext, task, admin(), ui.getSession());
            ui.setContent(wrapper);
            // This menu's item is capitalised, unlike the CAPA menu's; clickMenu matches text
            // exactly.
            clickMenu(PlainTestUI.find(wrapper, MenuBar.class, null), "Добавить");
            Window window = ui.getWindows().iterator().next();
            CorrectionsEditor editor = PlainTestUI.find(window, CorrectionsEditor.class, null);
            PlainTestUI.find(editor, TextField.class, "Описание").setValue("re-label batch");
            PlainTestUI.find(editor, ComboBox.class, "Ответственный пользователь").setValue(dev);
            // The editor's first button saves the correction and closes the window.
            PlainTestUI.find(editor, Button.class, null).click();
            assertTrue(ui.getWindows().isEmpty());
            Grid grid = PlainTestUI.find(wrapper, Grid.class, null);
            // The task's grid must list exactly the one new correction.
            assertEquals(1, grid.getContainerDataSource().size());
            assertEquals("re-label batch", ((Correction) grid.getContainerDataSource().getIdByIndex(0)).getCorrectionsDescription());
        } finally {
            ProcessTestSupport.closeUi();
        }
        // Read back by process instance, so the correction must be stored for the task's process.
        List<Correction> stored = applicationContext.getBean(CorrectionService.class).findByProcessInstance(task.getProcess());
        assertEquals(1, stored.size());
        assertEquals(dev.getId(), stored.get(0).getResponsibleUserForDev().getId());
    }

    /** A plan of a new process of a new template, created now, with one approved action; the starter of the template. */
    private ProcessStarterSettings capaStarterWithPlan(String name) {
        // Builds a new task on a new template, then an approved action and a plan that both refer
        // to the task's process. The plan holds the action. The starter settings name that
        // template, so the register must list exactly this plan.
        DivisionTask task = capaTask(name);
        CapaService capaService = applicationContext.getBean(CapaService.class);
        Capa capa = new Capa();
        capa.setDescription("Replace filter " + name);
        capa.setCapaState(CapaState.APPROVED);
        capa.setDateOfEnding(new Date());
        capa.setProcessInstance(task.getProcess());
        capa.setResponsibleUserForDev(devUser(admin()));
        capaService.addCapa(capa);
        CapaPlan plan = new CapaPlan();
        plan.setCapaProcessInstance(task.getProcess());
        plan.setCreationDate(new Date());
        plan.getCapaElements().add(capa);
        capaService.saveCapaPlan(plan);
        ProcessStarterSettings settings = new ProcessStarterSettings();
        settings.setStarterType(StarterType.CAPA_STARTER);
        settings.setProcessTemplateToStart(task.getProcess().getTemplate());
        return settings;
    }

    /**
     * The plans grid is told apart from other grids by its id.
     */
    private static Grid plansOf(CapaFieldedGrid register) {
        return PlainTestUI.findAll(register, Grid.class, null).stream()
                .filter(grid -> "abstractFieldedGridId".equals(grid.getId())).findFirst().get();
    }

    /** The CAPA starter lists the plans of its template; a plan clicked shows its actions. */
    @Test
    public void capaStarterListsThePlanAndShowsItsActions() {
        String name = "reg-" + System.nanoTime();
        ProcessStarterSettings settings = capaStarterWithPlan(name);
        try (PlainTestUI ui = uiOf(devUser(admin()))) {
            CapaFieldedGrid register = ui.show(new CapaFieldedGrid(applicationContext.getBean(CapaService.class), settings,
                    applicationContext, false));
            Grid plans = plansOf(register);
            // The template is new, so its only plan is the one just saved.
            assertEquals(1, plans.getContainerDataSource().size());
            Object row = plans.getContainerDataSource().getIdByIndex(0);
            assertEquals(settings.getProcessTemplateToStart().getId(),
                    ((CapaPlanWithField) row).getCapaPlan().getCapaProcessInstance().getTemplate().getId());
            PlainTestUI.clickItem(plans, row, false);
            // Clicking a plan shows its actions in the register's target place.
            CapaGrid actions = PlainTestUI.find(register.getTargetPlace(), CapaGrid.class, null);
            // The single action, compared by the string form of the item list.
            assertEquals("[Replace filter " + name + "]", actions.getItems().toString());
        }
    }

    /** In a CAPA selection task, the plan and the approved action clicked in the register reach the task. */
    @Test
    public void planAndActionSelectedInTheRegisterReachTheSelectingTask() {
        ProcessStarterSettings settings = capaStarterWithPlan("sel-" + System.nanoTime());
        List<Object> selected = new ArrayList<>();
        try (PlainTestUI ui = uiOf(devUser(admin()))) {
            // Both selection callbacks add to one list, so the plan comes first and the action
            // second, in click order.
            CapaFieldedGrid register = ui.show(new CapaFieldedGrid(applicationContext.getBean(CapaService.class), settings,
                    applicationContext, selected::add, selected::add, null));
            Grid plans = plansOf(register);
            PlainTestUI.clickItem(plans, plans.getContainerDataSource().getIdByIndex(0), false);
            CapaGrid actions = PlainTestUI.find(register.getTargetPlace(), CapaGrid.class, null);
            Grid actionGrid = PlainTestUI.find(actions, Grid.class, null);
            PlainTestUI.clickItem(actionGrid, actionGrid.getContainerDataSource().getIdByIndex(0), false);
        }
        // One entry per click: the plan, then the action.
        assertEquals(2, selected.size());
        assertTrue(selected.get(0) instanceof CapaPlan);
        assertEquals(CapaState.APPROVED, ((Capa) selected.get(1)).getCapaState());
    }
}
