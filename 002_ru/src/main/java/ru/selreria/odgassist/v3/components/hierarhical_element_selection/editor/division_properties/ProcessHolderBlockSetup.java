/*
 * Edits two process-control settings directly on the division: a checkbox for keeping previous
 * process owners and a two-column list of users who take control. Both widgets write back through
 * value listeners as soon as they change, so there is no save method.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor.division_properties;

import com.vaadin.data.Property;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.TwinColSelect;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.master_user.MasterUser;
import ru.selreria.odgassist.service.DefaultService;

/**
 * Настройка пользователей, которым передаётся управление процессом в блоке.
 */
public class ProcessHolderBlockSetup extends VerticalLayout {

    public ProcessHolderBlockSetup(Division division) {
        Division divisionCopy = division;

        CheckBox checkBox = new CheckBox("Сохранять предыдущих владельцев процесса");
        addComponent(checkBox);

        TwinColSelect twinColSelect = new TwinColSelect("Пользователи");
        addComponent(twinColSelect);

        // Initial values are set before the listeners are attached, so filling the form writes
        // nothing back to the division.
        twinColSelect.setValue(new HashSet<>(division.getMasterUsersToChangeProcessControl()));
        checkBox.setValue(division.getAppendControlUsers());

        /* --[ загружаем начальные пользовательские значения ] -- */
        twinColSelect.addItems(DefaultService.getMasterUserManagementService().getMasterUsers());

        checkBox.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Boolean newValue = (Boolean) valueChangeEvent.getProperty().getValue();
            division.setAppendControlUsers(newValue);
        });

        twinColSelect.addValueChangeListener((Property.ValueChangeListener & Serializable) valueChangeEvent -> {
            Collection<? extends MasterUser> newValues = (Collection<? extends MasterUser>) twinColSelect.getValue();
            // The division's own collection is cleared and refilled in place rather than replaced.
            // The new selection fully replaces the old one: choosing users A and B after A and C
            // leaves exactly A and B.
            division.getMasterUsersToChangeProcessControl().clear();
            division.getMasterUsersToChangeProcessControl().addAll(newValues);
        });
    }

}
