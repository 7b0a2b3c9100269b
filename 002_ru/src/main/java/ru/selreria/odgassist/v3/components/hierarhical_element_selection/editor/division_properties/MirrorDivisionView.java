/*
 * Shows a single-division picker that records which division the given division repeats. The
 * picker is built on the first attach rather than in the constructor. Choosing a division writes
 * its id into the division at once, with no separate save step.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.ui.VerticalLayout;

import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;

public class MirrorDivisionView extends VerticalLayout {

    private final static ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private final static Logger logger = LoggerFactory.getLogger(MirrorDivisionView.class);

    private final Division division;
    private GroupedPointSelectorLine groupedPointSelectorLine;

    public MirrorDivisionView(Division division){
        this.division = division;
    }

    @Override
    public void attach() {
        super.attach();
        //селектор создаётся только при первом подключении
        if(groupedPointSelectorLine!=null){
            return;
        }
        groupedPointSelectorLine = new GroupedPointSelectorLine("Повторяет блок", GroupedPointSelectorLine.SelectorType.DIVISION);
        groupedPointSelectorLine.addDivisionPickListener(d -> division.setMirroredDivisionId(d.getId()));
        // With a stored id, the matching division is loaded through the service so the picker
        // opens on the current choice; with null it opens empty.
        if(division.getMirroredDivisionId()!=null) {
            Division divisionById = DefaultService.getDivisionManagementService().getDivisionById(division.getMirroredDivisionId());
            groupedPointSelectorLine.setDivision(divisionById);
        }
        addComponent(groupedPointSelectorLine);
    }

}
