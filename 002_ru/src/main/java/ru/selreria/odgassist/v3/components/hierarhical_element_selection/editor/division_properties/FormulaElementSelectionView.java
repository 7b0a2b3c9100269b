/*
 * Offers a division picker, labelled for choosing recipe resources, and stores the picked
 * division's id as the edited division's mirrored division id. The picker is created on the first
 * attach only. Picks change the division in memory, and nothing here saves it.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.ui.VerticalLayout;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class FormulaElementSelectionView extends VerticalLayout {

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(FormulaElementSelectionView.class);
    private final Division division;
    private GroupedPointSelectorLine groupedPointSelectorLine;

    public FormulaElementSelectionView(Division division) {
        this.division=division;
    }

    @Override
    public void attach() {
        super.attach();
        // Returning early on later attaches keeps a second picker and listener from being added.
        if (groupedPointSelectorLine != null) {
            return;
        }
        groupedPointSelectorLine=new GroupedPointSelectorLine("Выбор ресурсов для рецепта", GroupedPointSelectorLine.SelectorType.DIVISION);
        groupedPointSelectorLine.addDivisionPickListener(picked -> {
            // The picker starts without a preset, and each pick overwrites the stored id.
            division.setMirroredDivisionId(picked.getId());
        });
        addComponent(groupedPointSelectorLine);
    }
}
