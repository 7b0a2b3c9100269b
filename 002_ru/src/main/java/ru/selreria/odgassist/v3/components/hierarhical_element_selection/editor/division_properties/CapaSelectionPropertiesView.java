/*
 * Shows one process template picker for a division's surrogate CAPA properties. The constructor
 * looks up the properties record, or creates a new unsaved one tied to the division. The picker is
 * built on the first attach, and each pick sets the source template and saves the record. For a
 * new record, that save is the first time it is stored.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.ui.VerticalLayout;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.GroupedPointSelectorLine;
import ru.optimaldrive.odg.deviation.domain.SurrogateCapaProperties;

public class CapaSelectionPropertiesView  extends VerticalLayout {

    private SurrogateCapaProperties surrogate;
    private GroupedPointSelectorLine processTemplateSelector;

    public CapaSelectionPropertiesView(Division division){
        final Division divisionCopy=division;
        surrogate=DefaultService.getDivisionManagementService().findSurrogatePropertiesByDivision(division);
        // With no stored record, the new one stays unsaved until the first pick.
        if (surrogate==null){
            surrogate=new SurrogateCapaProperties();
            surrogate.setParentDivision(division);
        }
    }

    @Override
    public void attach() {
        super.attach();
        init();
    }

    public void init(){
        // Because of this guard, a later attach neither adds a second picker nor registers another
        // listener.
        if (processTemplateSelector==null) {
            processTemplateSelector = new GroupedPointSelectorLine(GroupedPointSelectorLine.SelectorType.PROCESS_TEMPLATE);
            // The picker is preset only when a source template is already stored.
            if (surrogate.getSourceProcessTemplate()!=null){
                processTemplateSelector.setProcessTemplate(surrogate.getSourceProcessTemplate());
            }
            addComponent(processTemplateSelector);
            processTemplateSelector.addProcessTemplatePickListener(processTemplate -> {
                surrogate.setSourceProcessTemplate(processTemplate);
                DefaultService.getDivisionManagementService().save(surrogate);
            });
        }
    }
}
