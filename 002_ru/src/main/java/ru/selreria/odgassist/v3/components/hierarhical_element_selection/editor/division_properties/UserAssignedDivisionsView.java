/*
 * Builds an editor panel listing the divisions assigned to one division, on top of
 * ListOfDivisionsSetupView's grid, with two check boxes for the division's flags. Each check box
 * change writes its flag to the division and updates it through the division management service at
 * once. The add and remove callbacks create or detach DivisionUserAssignment links on the same
 * shared division object.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;

import java.io.Serializable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.service.DefaultService;

public class UserAssignedDivisionsView extends ListOfDivisionsSetupView {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(UserAssignedDivisionsView.class);
    protected final CheckBox showOnlySlaves = new CheckBox("Показывать только подчиненных");
    protected final CheckBox showOnlyAvailableBlocks = new CheckBox("Показывать только доступные к выполнению");

    public UserAssignedDivisionsView(Division division){
        this(division,"Элементы процесса для назначения пользователем");
    }
    /**
     * This package-private constructor lets code in this package pass its own heading label; the
     * public one supplies the default.
     */
    UserAssignedDivisionsView(Division division, String label){
        // Assignments are mapped to their divisions in the collection's own iteration order,
        // without sorting.
        super(division.getDivisionUserAssignments().stream().map(f->f.getAssignmentDivision()).collect(Collectors.toList()),label);
        // Initial values are set before the listeners are attached, so loading them triggers no
        // update.
        showOnlySlaves.setValue(division.getOnlySlaves());
        showOnlyAvailableBlocks.setValue(division.getOnlyActiveUsersAssignment());
        verticalLayout.addComponent(showOnlySlaves);
        showOnlySlaves.addValueChangeListener((Serializable & Property.ValueChangeListener) ev->{
            division.setOnlySlaves((Boolean)ev.getProperty().getValue());
            DefaultService.getDivisionManagementService().updateDivision(division);
        });
        verticalLayout.addComponent(showOnlyAvailableBlocks);
        showOnlyAvailableBlocks.setValue(division.getOnlyActiveUsersAssignment());
        showOnlyAvailableBlocks.addValueChangeListener((Serializable & Property.ValueChangeListener) ev->{
            division.setOnlyActiveUsersAssignment((Boolean)ev.getProperty().getValue());
            DefaultService.getDivisionManagementService().updateDivision(division);
        });
        this.setDivisionAdd((un, e)->{
            Division removeDivision =(Division)e;
            List<Division> existElements = division.getDivisionUserAssignments().stream().map(f->f.getAssignmentDivision()).collect(Collectors.toList());
            // Divisions that are already assigned are skipped, so repeated adds create no
            // duplicates; a new assignment is saved before it is linked to the division.
            if (!existElements.contains(removeDivision)) {
                DivisionUserAssignment divisionUserAssignment = new DivisionUserAssignment();
                divisionUserAssignment.setAssignmentDivision(removeDivision);
                DefaultService.getDivisionManagementService().save(divisionUserAssignment);
                division.getDivisionUserAssignments().add(divisionUserAssignment);
                DefaultService.getDivisionManagementService().updateDivision(division);
            }
        });
        this.setDivisionRemove((un, e)->{
            Division removeDivision =(Division)e;
            // Only the first matching assignment is removed; with no match, nothing is updated.
            DivisionUserAssignment divisionUserAssignment = division.getDivisionUserAssignments().stream().filter(f-> f.getAssignmentDivision().equals(removeDivision)).findFirst().orElse(null);
            if (divisionUserAssignment!=null) {
                division.getDivisionUserAssignments().remove(divisionUserAssignment);
                DefaultService.getDivisionManagementService().updateDivision(division);
            }
        });
    }
}
