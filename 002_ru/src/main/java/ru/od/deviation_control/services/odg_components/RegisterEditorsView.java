/*
 * Shows a list of every register in a grid, next to an editor area for the one chosen; the grids,
 * fields, buttons and editor layout are inherited from RegisterViewForOdg. Clicking a register
 * loads its stored copy when it has an id, binds the inherited fields to it by name and lists its
 * columns. Clicking a column copies its values into the column fields and marks it selected. The
 * buttons add, delete and save registers and save or delete the selected column, each refreshing
 * the affected grid.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.fieldgroup.BeanFieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.model.register.RegisterColumns;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.service.spring_implementation.repository.RegisterColumnsRepository;

@SpringComponent
@UIScope
public class RegisterEditorsView extends RegisterViewForOdg implements View {
    private final RegisterService registerService;
    private final RegisterColumnsRepository registerColumnsRepository;
    public final Logger logger = LoggerFactory.getLogger(this.getClass());
    private Register register;
    private RegisterColumns registerColumns;

    @Autowired
    public RegisterEditorsView(RegisterService registerService, RegisterColumnsRepository registerColumnsRepository) {
        this.registerService = registerService;
        this.registerColumnsRepository = registerColumnsRepository;
        // The editor stays hidden until a register is clicked or added.
        editroLayout.setVisible(false);
        setButtonParamets();
        setGridParametrs();
        this.forEach(e -> e.setWidth("100%"));
    }

    private void editRegister(Register c) {
        final boolean persisted = c.getId() != null;
        if (persisted) {
            this.register = registerService.findById(c.getId());
        } else {
            this.register = c;
        }
        // Unlike the panel editor, binding errors here are not caught and stop the click handler.
        BeanFieldGroup.bindFieldsUnbuffered(register, this);
        updateColumnGrid();
        clearColumnFields();

    }

    private void updateColumnGrid() {
        columnGrid.setContainerDataSource(new BeanItemContainer<RegisterColumns>(RegisterColumns.class, register.getRegisterColumns()));
        // Clearing the selection here means the next saveClmn after any save or delete creates a
        // new column.
        this.registerColumns = null;
    }

    private void clearColumnFields() {
        clmnKeyColumnName.clear();
        clmnSqlString.clear();
        clmnValueColumnName.clear();
        columnName.clear();
    }

    private void setGridParametrs() {
        registerGrid.getColumn("registerName").setHeaderCaption("\u0418\u043c\u044f");
        updateRegistrGrid();
        registerGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e -> {
            // The clicked row becomes the current register, which the delete and save buttons then
            // act on.
            this.register = (Register) e.getItemId();
            editRegister(register);
            editroLayout.setVisible(true);
        });
        columnGrid.getColumn("columnName").setHeaderCaption("\u0418\u043c\u044f \u043a\u043e\u043b\u043e\u043d\u043a\u0438");
        columnGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) e->{
            registerColumns = (RegisterColumns) e.getItemId();
            clmnKeyColumnName.setValue(registerColumns.getKeyColumnName());
            clmnSqlString.setValue(registerColumns.getSqlString());
            clmnValueColumnName.setValue(registerColumns.getValueColumnName());
            columnName.setValue(registerColumns.getColumnName());
        });
    }

    private void updateRegistrGrid() {
        registerGrid.setContainerDataSource(new BeanItemContainer<Register>(Register.class, registerService.findAll()));
    }


    private void setButtonParamets() {
        addRegistr.addClickListener((Button.ClickListener & Serializable) e -> {
            editroLayout.setVisible(true);
            editRegister(new Register());
        });
        delRegistr.addClickListener((Button.ClickListener & Serializable) e -> {
            // The register is cleared after a delete, so pressing delete again asks for a choice.
            if (register == null) {
                Notification.show("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0440\u0435\u0433\u0438\u0441\u0442\u0440 \u0438\u0437 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", Notification.Type.HUMANIZED_MESSAGE);
                return;
            }
            registerService.delete(register);
            // Clearing the field ensures a later save or column change does not reach the deleted
            // register.
            register = null;
            editroLayout.setVisible(false);
            updateRegistrGrid();
        });
        // Saves the column first, links it to the register if not yet linked, rebuilds the grid,
        // which drops the selection, and then stores the register.
        saveClmn.addClickListener((Button.ClickListener & Serializable) e -> {
            if (registerColumns == null) {
                registerColumns = new RegisterColumns();
            }
            fillParametrs();
            registerColumnsRepository.save(registerColumns);
            if (!this.register.getRegisterColumns().contains(registerColumns)) {
                this.register.getRegisterColumns().add(registerColumns);
            }
            updateColumnGrid();
            registerService.save(register);
        });
        // Unlinks the column and saves the register before deleting the column row, so no stored
        // link points at a deleted column.
        delColumn.addClickListener((Button.ClickListener & Serializable) e -> {
            if (registerColumns != null) {
                this.register.getRegisterColumns().remove(registerColumns);
                registerService.save(register);
                registerColumnsRepository.delete(registerColumns);
                updateColumnGrid();
            } else {
                Notification.show("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u043a\u043e\u043b\u043e\u043d\u043a\u0443 \u0438\u0437 \u0442\u0430\u0431\u043b\u0438\u0446\u044b", Notification.Type.HUMANIZED_MESSAGE);
            }
        });
        saveRegistr.addClickListener((Button.ClickListener & Serializable) e -> {
            registerService.save(register);
            updateRegistrGrid();
            editroLayout.setVisible(false);
        });
    }


    /**
     * All four values are copied as they are, empty ones included, overwriting whatever the column
     * held before.
     */
    private void fillParametrs() {
        registerColumns.setKeyColumnName(clmnKeyColumnName.getValue());
        registerColumns.setSqlString(clmnSqlString.getValue());
        registerColumns.setValueColumnName(clmnValueColumnName.getValue());
        registerColumns.setColumnName(columnName.getValue());
    }

    /**
     * Nothing runs on navigation; all setup happens in the constructor.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }
}
