/*
 * Each test opens a ResourceUi for a user and creates a newly named LIMS resource group.
 * createTask stores a storage position and a resource type in that group and adds two
 * installations of the type at the position. It then drives InventoryTaskEdit in a window: it
 * picks the group, the position and the employee, starts the count and confirms. The tests then
 * check how the task is listed for the employee, that closing the new-task window stores nothing,
 * and how "Утвердить все" approves elements. ui is closed and reopened to switch user, so it
 * always holds the UI currently open, and @After closes that one.
 */
package ru.selreria.odgassist.v3.components.inventory;

import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.Grid;
import com.vaadin.ui.Label;
import com.vaadin.ui.Tree;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.DivGroupTagsEnum;
import ru.selreria.odgassist.model.inventory.InventoryElement;
import ru.selreria.odgassist.model.inventory.InventoryTask;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.master_user.RoleType;
import ru.selreria.odgassist.model.resource.ResourceInstallation;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceSupertype;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ResourceManagementService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.VaadinTestSession;
import ru.selreria.odgassist.v3.components.inventory.InventoryElement.InventoryElementEdit;
import ru.selreria.odgassist.v3.components.inventory.InventoryTask.InventoryTaskBrowse;
import ru.selreria.odgassist.v3.components.inventory.InventoryTask.InventoryTaskEdit;
import ru.selreria.odgassist.v3.view.MyOpenProcessesAndTasksComponent;
import ru.selreria.odgassist.v3.view.enums.ProcessViewEnum;
import ru.selreria.odgassist.v3.view.resource_view.GroupPicker;
import ru.selreria.odgassist.v3.view.resource_view.ResourceUi;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationEditor;
import ru.selreria.odgassist.v3.view.resource_view.selectors.StoragePositionSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * An inventory task built in InventoryTaskEdit for one storage position and one
 * LIMS employee, then counted through its element browse.
 */
public class InventoryTest extends ApplicationTestBase {

    private ResourceUi ui;
    private MasterUser admin;
    private DivGroup group;
    private ResourceManagementService resources;

    @Before
    public void openUi() {
        resources = DefaultService.getResourceManagementService();
        admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ui = ResourceUi.open(admin);
        group = new DivGroup();
        group.setName("inv " + UUID.randomUUID());
        // The tag and the supertype ANY are what make this group a LIMS resource group for any
        // supertype.
        group.setTags(DivGroupTagsEnum.LIMS_RESOURCE_GROUP.name());
        group.setResourceSupertype(ResourceSupertype.ANY);
        DefaultService.getDivisionGroupManagementService().save(group);
    }

    @After
    public void closeUi() {
        ui.close();
    }

    /**
     * Returns the task reloaded from the inventory service, with its elements, rather than the
     * instance the editor filled in.
     */
    private InventoryTask createTask(String positionName, MasterUser employee) {
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setPositionName(positionName);
        position.setDivGroup(group);
        resources.save(position);
        ResourceType type = new ResourceType();
        type.setName("Ethanol " + positionName);
        type.setDivGroup(group);
        type.setResourceSupertype(ResourceSupertype.RAW_MATERIAL);
        type.setDimensions("ml");
        resources.save(type);
        ResourceInstallationEditor editor = new ResourceInstallationEditor();
        editor.setMasterUser(admin);
        // Two installations of the type at the position give the task two inventory elements, as
        // the first test checks.
        for (int i = 0; i < 2; i++) {
            // Each installation holds 1000 ml and gets a random serial, so repeated runs do not
            // clash.
            editor.addResourceInstallation(new Date(), "ml", 1000d, "maker", type.getName(), "S-" + UUID.randomUUID(),
                    null, "", type, position, admin.getAccessedUser(), new ArrayList<>(), new ArrayList<>(), 0f, 0f,
                    null, null, null, null);
        }

        InventoryTask task = new InventoryTask();
        InventoryTaskEdit edit = new InventoryTaskEdit(task);
        Window window = new Window("inventory", edit);
        // The editor is given its window before the window is added to the UI.
        edit.setWindow(window);
        ui.addWindow(window);
        // Clicks the picker button for this test's group; get throws NoSuchElementException if
        // that button is missing.
        ResourceUi.all(edit, GroupPicker.ButtonWrapper.class).stream()
                .filter(b -> b.getDivGroup().getId().equals(group.getId())).findFirst().get().click();
        StoragePositionSelector selector = ResourceUi.all(edit, StoragePositionSelector.class).get(0);
        selector.resourceStoragePositionGrid.select(position);
        Grid users = ResourceUi.all(edit, Grid.class).stream()
                .filter(g -> "Доступные пользователи".equals(g.getCaption())).findFirst().get();
        users.select(employee);
        ResourceUi.button(edit, "Начать инвентаризацию").click();
        // Starting opens a confirmation window as the newest window; "Да" there is what stores the
        // task.
        ResourceUi.button(ui.lastWindow(), "Да").click();
        // A non-null id shows the task was stored.
        assertNotNull(task.getId());
        return DefaultService.getInventoryService().findInventoryTaskById(task.getId());
    }

    private MasterUser employee() {
        // An eight-character random suffix keeps each user name unique; the role gives the user
        // the LIMS_EMPLOYEE type.
        String name = "inv" + UUID.randomUUID().toString().substring(0, 8);
        return VaadinTestSession.createUser(name, name,
                VaadinTestSession.createRole(name, RoleType.LIMS_EMPLOYEE));
    }

    @Test
    public void inventoryTaskIsCreatedForPositionAndAssignedUser() {
        MasterUser employee = employee();
        InventoryTask task = createTask("Fridge " + UUID.randomUUID(), employee);
        assertEquals(2, task.getInventoryElements().size());
        assertEquals(group.getId(), task.getDivGroup().getId());

        // the employee's my.open.processes lists the task under its readable caption
        ui.close();
        // The UI is reopened as the employee, so the task list is built for that user.
        ui = ResourceUi.open(employee);
        MyOpenProcessesAndTasksComponent myTasks = new MyOpenProcessesAndTasksComponent(new HashSet<>(),
                ProcessViewEnum.USER_PROCESSES, employee, DefaultService.getApplicationContext());
        ui.setContent(myTasks);
        Tree tree = ResourceUi.all(myTasks, Tree.class).get(0);
        assertTrue(tree.containsId(task));
        // The caption is "Инвентаризация", the group name and the id in brackets, e.g.
        // "Инвентаризация inv X (7)" for group "inv X" and id 7.
        assertEquals("Инвентаризация " + group.getName() + " (" + task.getId() + ")", tree.getItemCaption(task));
    }

    @Test
    public void newTaskWindowClosedWithoutStartingCreatesNothing() {
        // Counted before, so the check below doesn't depend on tasks left by other tests.
        int tasks = DefaultService.getInventoryService().findAllInventoryTasks().size();
        InventoryTaskBrowse browse = new InventoryTaskBrowse();
        ui.setContent(browse);
        ResourceUi.<Button>find(browse, "createTask").click();
        // Closes the new-task window without starting a count.
        ui.lastWindow().close();
        assertTrue(ui.getWindows().isEmpty());
        // An unchanged count means closing the window stored no task.
        assertEquals(tasks, DefaultService.getInventoryService().findAllInventoryTasks().size());
    }

    @Test
    public void countedElementIsApprovedAndUncountedIsAProblem() {
        MasterUser employee = employee();
        InventoryTask task = createTask("Fridge " + UUID.randomUUID(), employee);
        InventoryElement counted = task.getInventoryElements().get(0);
        ui.close();
        ui = ResourceUi.open(employee);
        InventoryElementEdit count = new InventoryElementEdit(counted, task);
        ui.setContent(count);
        // Marks only the first element as matching; the second element stays uncounted.
        ResourceUi.all(count, CheckBox.class).stream().filter(c -> "Соответствует".equals(c.getCaption()))
                .findFirst().get().setValue(true);
        ResourceUi.button(count, "Сохранить").click();
        // The save is stored only after "Да" in the confirmation window.
        ResourceUi.button(ui.lastWindow(), "Да").click();
        ui.close();

        ui = ResourceUi.open(admin);
        InventoryTaskEdit edit = new InventoryTaskEdit(DefaultService.getInventoryService().findInventoryTaskById(task.getId()));
        ui.setContent(edit);
        // Approving as admin: the counted element is approved, and the uncounted one is reported
        // in a "Проблемы" window.
        ResourceUi.button(edit, "Утвердить все").click();
        assertEquals("Проблемы", ui.lastWindow().getCaption());
        String problems = ResourceUi.all(ui.lastWindow(), Label.class).get(0).getValue();
        // The problem text starts with the resource type name, which createTask builds from
        // "Ethanol " and the position name.
        assertTrue(problems, problems.startsWith("Ethanol "));
        for (InventoryElement element : DefaultService.getInventoryService().findInventoryTaskById(task.getId())
                .getInventoryElements()) {
            // Only the counted element has an approver; every other element must have none.
            assertEquals(element.getId().equals(counted.getId()), element.getApprovedBy() != null);
        }
    }

    /** Equipment found by the employee (match saved, not yet approved) is approved by "Утвердить все". */
    @Test
    public void checkedEquipmentIsApprovedByApproveAll() {
        InventoryTask task = createTask("Room " + UUID.randomUUID(), employee());
        InventoryElement found = task.getInventoryElements().get(0);
        ResourceType type = found.getResourceInstallation().getResourceType();
        // The type is switched to EQUIPMENT and the match is saved directly through the service,
        // without the employee's UI.
        type.setResourceSupertype(ResourceSupertype.EQUIPMENT);
        resources.save(type);
        found.setMatch(true);
        DefaultService.getInventoryService().save(found);

        InventoryTaskEdit edit = new InventoryTaskEdit(DefaultService.getInventoryService().findInventoryTaskById(task.getId()));
        ui.setContent(edit);
        ResourceUi.button(edit, "Утвердить все").click();
        // The element that was marked as found now has an approver.
        assertNotNull(DefaultService.getInventoryService().findInventoryElementById(found.getId()).getApprovedBy());
    }
}
