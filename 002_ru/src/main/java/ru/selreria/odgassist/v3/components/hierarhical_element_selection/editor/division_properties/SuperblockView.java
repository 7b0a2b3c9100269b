/*
 * Builds an editor panel for one division's list of assigned divisions, on top of
 * ListOfDivisionsSetupView's grid. The constructor gives the base view the assignments in their
 * natural sort order and then installs callbacks. The grid updater re-reads that sorted list, the
 * add callback saves and attaches a new DivisionUserAssignment, and the remove callback detaches
 * the matching one. The up and down buttons find the selected row's assignment, renumber positions
 * via moveAssignment, then redraw the grid. All callbacks share the one division object, so each
 * sees the others' changes.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.DivisionUserAssignment;
import ru.selreria.odgassist.service.DefaultService;

public class SuperblockView extends ListOfDivisionsSetupView {
    private static final ResourceBundle messages = ResourceBundle.getBundle("MessagesBundle");
    private static final Logger logger = LoggerFactory.getLogger(SuperblockView.class);

    public SuperblockView(Division division){
        // Assignments are sorted by natural order (sorted() needs them to be Comparable) and
        // mapped to their target divisions, so the grid starts in the same order that
        // moveAssignment numbers.
        super(division.getDivisionUserAssignments().stream().sorted().map(f->f.getAssignmentDivision()).collect(Collectors.toList()),"Выбор элементов для одновременного отображения");
        CheckBox showOnlySlaves = new CheckBox("Не информировать об этом блоке");
        verticalLayout.addComponent(showOnlySlaves);
        // The stored value is set before the listener is attached, so loading it does not fire the
        // listener.
        showOnlySlaves.setValue(division.getOnlySlaves());
        showOnlySlaves.addValueChangeListener((Serializable & Property.ValueChangeListener) ev->{
            division.setOnlySlaves((Boolean)ev.getProperty().getValue());
        });
        // Re-reads the division's assignments on each grid refresh, so a redraw after a move shows
        // the new order.
        this.setExternalGridUpdater(un->division.getDivisionUserAssignments().stream().sorted().map(f->f.getAssignmentDivision()).collect(Collectors.toList()));
        this.setDivisionAdd((un, e)->{
            Division removeDivision =(Division)e;
            List<Division> existElements = division.getDivisionUserAssignments().stream().map(f->f.getAssignmentDivision()).collect(Collectors.toList());
            // A division that is already assigned is skipped, so adding it twice creates no
            // duplicate assignment.
            if (!existElements.contains(removeDivision)) {
                DivisionUserAssignment divisionUserAssignment = new DivisionUserAssignment();
                divisionUserAssignment.setAssignmentDivision(removeDivision);
                // The new assignment is saved first, then added to the division, and the division
                // is updated to store the link.
                DefaultService.getDivisionManagementService().save(divisionUserAssignment);
                division.getDivisionUserAssignments().add(divisionUserAssignment);
                DefaultService.getDivisionManagementService().updateDivision(division);
            }
        });
        this.setDivisionRemove((un, e)->{
            Division removeDivision =(Division)e;
            // Only the first assignment pointing at the division is removed; if none matches,
            // nothing changes.
            DivisionUserAssignment divisionUserAssignment = division.getDivisionUserAssignments().stream().filter(f-> f.getAssignmentDivision().equals(removeDivision)).findFirst().orElse(null);
            if (divisionUserAssignment!=null) {
                division.getDivisionUserAssignments().remove(divisionUserAssignment);
                DefaultService.getDivisionManagementService().updateDivision(division);
            }
        });
        Button divisionUp = new Button("Подразделение вверх");
        divisionUp.addClickListener((Serializable & Button.ClickListener) e->{
            Division selectedRow = (Division)this.divisionGrid.getSelectedRow();
            if (selectedRow==null) {
                Notification.show("Выберите элемент");
                return;
            }
            DivisionUserAssignment assigment = division.getDivisionUserAssignments().stream().filter(f->f.getAssignmentDivision().equals(selectedRow)).findFirst().orElse(null);
            moveAssignment(division, assigment, -1);
            // Redraws after the positions are saved, so the grid picks up the new order through
            // the external updater.
            this.drawGrid();
        });
        Button divisionDown = new Button("Подразделение вниз");
        divisionDown.addClickListener((Serializable & Button.ClickListener) e->{
            Division selectedRow = (Division)this.divisionGrid.getSelectedRow();
            if (selectedRow==null) {
                Notification.show("Выберите элемент");
                return;
            }
            DivisionUserAssignment assigment = division.getDivisionUserAssignments().stream().filter(f->f.getAssignmentDivision().equals(selectedRow)).findFirst().orElse(null);
            moveAssignment(division, assigment, 1);
            this.drawGrid();
        });
        verticalLayout.addComponent(new HorizontalLayout(divisionUp, divisionDown));
    }

    /**
     * Swaps the assignment with its neighbour in the shown order (step -1 up, 1 down) and numbers
     * all assignments in that order, so equal positions cannot keep a row in place.
     */
    private void moveAssignment(Division division, DivisionUserAssignment assignment, int step) {
        List<DivisionUserAssignment> sorted = division.getDivisionUserAssignments().stream().sorted().collect(Collectors.toList());
        int index = sorted.indexOf(assignment);
        // A move past either end swaps nothing, for example the top row up (index 0, step -1 gives
        // -1), but the list is still renumbered. Example: [A,B,C] moving B up gives [B,A,C] with
        // positions 0,1,2.
        if (index + step >= 0 && index + step < sorted.size()) {
            Collections.swap(sorted, index, index + step);
        }
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).setPosition(i);
            DefaultService.getDivisionManagementService().save(sorted.get(i));
        }
    }
}
