package ru.selreria.odgassist.v3.view.administrator;

import com.vaadin.ui.AbstractField;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.selreria.odgassist.model.resource.FormulaElement;
import ru.selreria.odgassist.model.resource.FormulaVersion;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.ApplicationTestBase;
import ru.selreria.odgassist.v3.InProcessUi;

import static org.junit.Assert.assertEquals;

/**
 * J-SPEC-7: recipes (formulas) set up in the administrator's FormulaView.
 */
public class FormulaTest extends ApplicationTestBase {

    private UI ui;
    private final String unique = UUID.randomUUID().toString().substring(0, 8);

    @Before
    public void openUi() {
        ui = InProcessUi.open(ADMIN);
    }

    @After
    public void closeUi() {
        InProcessUi.close();
    }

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

    private void addElement(FormulaView view, String pseudoname, String proportion) throws Exception {
        ((Button) field(view, "addFormulaElement")).click();
        Window window = ui.getWindows().iterator().next();
        FormulaElementView elementView = InProcessUi.find(window, FormulaElementView.class);
        ((AbstractField<Object>) field(elementView, "pseudoname")).setValue(pseudoname);
        ((AbstractField<Object>) field(elementView, "proportion")).setValue(proportion);
        window.close();
    }

    @Test
    public void recipeIsCreatedWithItsComponentsAndProportions() throws Exception {
        FormulaView view = new FormulaView();
        view.unableToTakeMode();
        ui.setContent(view);
        ComboBox formula = field(view, "formula");
        formula.getNewItemHandler().addNewItem("Рецепт " + unique);
        ComboBox formulaVersion = field(view, "formulaVersion");
        formulaVersion.getNewItemHandler().addNewItem("v1");
        addElement(view, "A", "0.6");
        addElement(view, "B", "0.4");

        FormulaVersion version = DefaultService.getResourceManagementService()
                .findFormulaVersionById(((FormulaVersion) formulaVersion.getValue()).getId());
        List<FormulaElement> elements = version.getFormulaElements();
        assertEquals("Рецепт " + unique, version.getFormula().getName());
        assertEquals(2, elements.size());
        assertEquals("A", elements.get(0).getPseudoname());
        assertEquals(0.6, elements.get(0).getProportion(), 1e-9);
        assertEquals(0.4, elements.get(1).getProportion(), 1e-9);
        assertEquals(2, ((com.vaadin.ui.Grid) field(view, "receiptElements")).getContainerDataSource().size());
    }
}
