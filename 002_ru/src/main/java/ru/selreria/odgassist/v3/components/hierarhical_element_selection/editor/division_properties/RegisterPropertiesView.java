/*
 * Lets the user pick a register for a division and stores the register id in the division's
 * mirrored-division id field. The combo lists every register from the service and opens on the
 * register whose id matches that field. Changes are written both by a value listener and by save,
 * and save can target a different division.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.SaveInterfaceDivision;

public class RegisterPropertiesView extends VerticalLayout implements SaveInterfaceDivision {

    private final Division division;
    private final ComboBox comboBox;

    public RegisterPropertiesView(Division division) {
        Division divisionCopy = division;

        this.division = division;
        comboBox = new ComboBox("Реестр");
        addComponent(comboBox);

        comboBox.addItems(DefaultService.getRegisterService().findAll());
        comboBox.setWidth("100%");

        if(division.getMirroredDivisionId()!=null) {
            comboBox.setValue(DefaultService.getRegisterService().findById(division.getMirroredDivisionId()));
        }

        comboBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent ->{
            Register value = (Register) valueChangeEvent.getProperty().getValue();
            // Clearing the combo leaves the old id on the division until save runs, which writes
            // null for an empty choice.
            if(value!=null) {
                division.setMirroredDivisionId(value.getId());
            }
        });
    }

    @Override
    public void save(Division division) {
        Register register = (Register) comboBox.getValue();
        if(register!=null){
            division.setMirroredDivisionId(register.getId());
        } else {
            division.setMirroredDivisionId(null);
        }
    }
}
