/*
 * Offers a division picker, labelled for accounting of weighed portions in a recipe, and stores
 * the picked division's id as the edited division's mirrored division id. The picker is built on
 * the first attach only. Picks change the division in memory without saving it.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.ui.VerticalLayout;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class FormulaTakeView extends VerticalLayout {

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FormulaTakeView.class);
    private final Division division;
    private GroupedPointSelectorLine groupedPointSelectorLine;

    public FormulaTakeView(Division division) {
        this.division = division;
    }

    @Override
    public void attach() {
        super.attach();
        // Returning early on later attaches keeps a second picker and listener from being added.
        if (groupedPointSelectorLine != null) {
            return;
        }
        groupedPointSelectorLine = new GroupedPointSelectorLine("Учет навесок для рецепта", GroupedPointSelectorLine.SelectorType.DIVISION);
        groupedPointSelectorLine.addDivisionPickListener(picked -> {
            // This is the same field the resource selection view writes, so if both edit one
            // division, the last pick wins.
            division.setMirroredDivisionId(picked.getId());
        });
        addComponent(groupedPointSelectorLine);
    }
}
