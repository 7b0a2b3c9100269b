/*
 * Exercises the administrator's recipe editor, FormulaView, in an in-process UI that is opened as
 * the administrator before each test and closed after it. Private fields of the view and its
 * dialogs are reached by reflection through the field helper, and their buttons and inputs are
 * driven directly. Recipes made with newRecipe and addElement are checked by reloading the version
 * through the resource service. The last test also sets up a resource type, storage position and
 * lot, so the recipe can be calculated and taken in a task.
 */
package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.model.process.DivisionTask;
import ru.selreria.odgassist.model.resource.FormulaElement;
import ru.selreria.odgassist.model.resource.FormulaResultElement;
import ru.selreria.odgassist.model.resource.ResourceStoragePosition;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.resource.FormulaVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.InProcessUi;
import ru.selreria.odgassist.v3.ProcessTestSupport;
import ru.selreria.odgassist.v3.view.resource_view.ResourceInstallationEditor;

import static org.junit.Assert.assertEquals;

/**
 * Recipes (formulas) set up in the administrator's FormulaView.
 */
public class FormulaTest extends ApplicationTestBase {

    private UI ui;
    /**
     * Eight characters of a random UUID keep this instance's recipe, group and resource names
     * apart; JUnit creates a new instance for each test, so every test gets its own value.
     */
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void openUi() {
        ui = InProcessUi.open(ADMIN);
    }

    @After
    public void closeUi() {
        InProcessUi.close();
    }

    /**
     * Reads a private field by name, searching the object's class and then each superclass, since
     * the field may be declared on a parent. The first class that declares the name wins; if none
     * does, NoSuchFieldException is thrown. The unchecked cast means a wrong type only fails where
     * the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Adds one element through the view's dialog: the add button opens a window, taken as the UI's
     * first, and its FormulaElementView gets the pseudoname and the proportion as text. Only the
     * window is closed after that, and the tests then find the element stored in the version.
     */
    private void addElement(FormulaView view, String pseudoname, String proportion) throws Exception {
        ((Button) field(view, "addFormulaElement")).click();
        Window window = ui.getWindows().iterator().next();
        FormulaElementView elementView = InProcessUi.find(window, FormulaElementView.class);
        ((AbstractField<Object>) field(elementView, "pseudoname")).setValue(pseudoname);
        ((AbstractField<Object>) field(elementView, "proportion")).setValue(proportion);
        window.close();
    }

    /** The recipe editor with a new recipe and its version "v1", typed into its combo boxes. */
    private FormulaView newRecipe() throws Exception {
        FormulaView view = new FormulaView();
        // Called before the view is shown; the last test, which binds a task instead, does not
        // call it.
        view.unableToTakeMode();
        ui.setContent(view);
        ((ComboBox) field(view, "formula")).getNewItemHandler().addNewItem("Рецепт " + unique);
        ((ComboBox) field(view, "formulaVersion")).getNewItemHandler().addNewItem("v1");
        return view;
    }

    @Test
    public void recipeIsCreatedWithItsComponentsAndProportions() throws Exception {
        FormulaView view = newRecipe();
        ComboBox formulaVersion = field(view, "formulaVersion");
        addElement(view, "A", "0.6");
        addElement(view, "B", "0.4");

        // The version is reloaded by id through the service, so the assertions see stored
        // elements.
        FormulaVersion version = DefaultService.getResourceManagementService()
                .findFormulaVersionById(((FormulaVersion) formulaVersion.getValue()).getId());
        List<FormulaElement> elements = version.getFormulaElements();
        assertEquals("Рецепт " + unique, version.getFormula().getName());
        assertEquals(2, elements.size());
        // Elements come back in the order they were added: A with 0.6 first, then B with 0.4.
        assertEquals("A", elements.get(0).getPseudoname());
        assertEquals(0.6, elements.get(0).getProportion(), 1e-9);
        assertEquals(0.4, elements.get(1).getProportion(), 1e-9);
        assertEquals(2, ((com.vaadin.ui.Grid) field(view, "receiptElements")).getContainerDataSource().size());
    }

    /** An element removed from a recipe version stays removed. */
    @Test
    public void anElementRemovedFromAVersionIsGoneWhenTheVersionIsLoadedAgain() throws Exception {
        FormulaView view = newRecipe();
        ComboBox formulaVersion = field(view, "formulaVersion");
        addElement(view, "A", "1");
        com.vaadin.ui.Grid elements = field(view, "receiptElements");
        // Selects the only element row, so removeElement has a target.
        elements.select(elements.getContainerDataSource().getItemIds().iterator().next());
        ((Button) field(view, "removeElement")).click();

        FormulaVersion version = DefaultService.getResourceManagementService()
                .findFormulaVersionById(((FormulaVersion) formulaVersion.getValue()).getId());
        assertEquals(0, version.getFormulaElements().size());
    }

    /** A recipe made in the editor is offered with its version in a task, and the amounts weighed out by it are stored. */
    @Test
    public void recipeMadeInTheEditorIsCalculatedAndTakenInATask() throws Exception {
        FormulaView setup = newRecipe();
        ComboBox formulaVersion = field(setup, "formulaVersion");
        addElement(setup, "A", "1");
        FormulaElement element = DefaultService.getResourceManagementService()
                .findFormulaVersionById(((FormulaVersion) formulaVersion.getValue()).getId()).getFormulaElements().get(0);
        DivGroup group = new DivGroup("Рецепты " + unique, "", null);
        DefaultService.getDivisionGroupManagementService().save(group);
        ResourceType type = new ResourceType();
        type.setName("NaCl " + unique);
        type.setDivGroup(group);
        DefaultService.getResourceManagementService().save(type);
        // The element, resource type, storage position and lot below share the new group and type,
        // and they give the recipe a resource to weigh out from.
        element.getDivisionResourceProperties().add(type);
        DefaultService.getResourceManagementService().save(element);
        ResourceStoragePosition position = new ResourceStoragePosition();
        position.setPositionName("Склад " + unique);
        position.setDivGroup(group);
        DefaultService.getResourceManagementService().save(position);
        MasterUser admin = DefaultService.getMasterUserManagementService().getMasterUser(ADMIN);
        ResourceInstallationEditor lots = new ResourceInstallationEditor();
        lots.setMasterUser(admin);
        // Registers a lot of 1000 g of that type at the storage position, on behalf of the
        // administrator.
        lots.addResourceInstallation(new Date(), "g", 1000d, "maker", type.getName(), "S-" + unique, null, "", type, position,
                admin.getAccessedUser(), new ArrayList<>(), new ArrayList<>(), 1f, 0f, null, null, null, null);
        DivisionTask task = new DivisionTask();
        task.setDivision(ProcessTestSupport.newDivision("Навеска " + unique, 1));
        DefaultService.getResultManagementService().save(task);

        FormulaView view = new FormulaView();
        view.setDivisionTask(task);
        ui.setContent(view);
        ComboBox taskFormula = field(view, "formula");
        // The recipe is picked by its displayed name among all recipes offered in the task view.
        taskFormula.setValue(taskFormula.getItemIds().stream().filter(f -> ("Рецепт " + unique).equals(f.toString())).findFirst().get());
        ComboBox taskVersion = field(view, "formulaVersion");
        // Only the version v1 was created, so exactly one version is offered.
        assertEquals(1, taskVersion.size());
        taskVersion.setValue(taskVersion.getItemIds().iterator().next());
        ((AbstractField<Object>) field(view, "ammount")).setValue("100");
        ((Button) field(view, "calculate")).click();
        ((Button) field(view, "take")).click();

        // The first stored result for the task holds the taken amounts. With one element of
        // proportion 1, the full requested 100 is expected for it.
        List<FormulaResultElement> taken = DefaultService.getResourceManagementService().findAllFormulaResultByDivisionTask(task)
                .get(0).getFormulaResultElementList();
        assertEquals(1, taken.size());
        assertEquals(100.0, taken.get(0).getFormulaAmmount(), 1e-9);
    }
}
