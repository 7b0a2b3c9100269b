/*
 * Runs the admin screen for registers: a grid of every register from RegisterService sits beside a
 * RegisterEditor, with buttons to add, delete and open an ExportImportWindow. Clicking a row
 * remembers that register and passes it to the editor, and Add passes the editor a new Register.
 * Delete removes the remembered register, reloads the grid and blocks the editor. The grid is
 * reloaded by swapping in a container built from a fresh findAll, which also happens when the JSON
 * window closes.
 */
package ru.od.deviation_control.services.odg_components;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.ItemClickEvent;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.register.Register;
import ru.selreria.odgassist.service.RegisterColumnsService;
import ru.selreria.odgassist.service.RegisterService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@UIScope
@SpringComponent
public class RegistersViewForAdmin extends HorizontalLayout implements View {
    public static final String NAME = "MUV";

    private VerticalLayout root = new VerticalLayout();
    private Grid registerGrid = new Grid("Список реестров");
    private Button addRegistr = new Button("Добавить");
    private Button delRegistr = new Button("Удалить");
    private Button exportImport = new Button("JSON");

    private final RegisterService registerService;
    //editor
    private final RegisterEditor registerEditor;

    /**
     * Register from the last row click, cleared by Add and Delete; Delete acts on this, not on the
     * grid's selection.
     */
    private Register register;

    @Autowired
    public RegistersViewForAdmin(RegisterService registerService, RegisterColumnsService registerColumnsService, RegisterEditor registerEditor) {
        this.registerService = registerService;
        this.registerEditor = registerEditor;
        // The editor goes to the right of the root column in this horizontal layout.
        addComponents(root, registerEditor);
        setSizeFull();
        root.setHeight("100%");
        registerEditor.setSizeFull();
        // The delete button is added later, so the column reads grid, Add, JSON, Delete.
        root.addComponents(registerGrid, addRegistr, exportImport);

        exportImport.addClickListener((Button.ClickListener & Serializable) (clickEvent -> {
            // With no row selected the window receives null.
            ExportImportWindow window = new ExportImportWindow((Register) this.registerGrid.getSelectedRow(), registerService, registerColumnsService);
            window.addCloseListener((Window.CloseListener & Serializable) (c -> updateRegisterGrid()));
            if (registerGrid.getSelectedRow() != null) {
                registerGrid.select(registerGrid.getSelectedRow());
            }
            this.getUI().addWindow(window);
        }));

        // BeanItemContainer uses each Register bean as its own item id, which lets the click
        // handler cast the item id straight to Register.
        BeanItemContainer<Register> container = new HibernateBeanItemContainer<>(Register.class, registerService.findAll());
        registerGrid.setContainerDataSource(container);

        // Bind add button
        addRegistr.addClickListener((Button.ClickListener & Serializable) clickEvent -> {
            addRegister();
        });
        // listener for grid row selected
        registerGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnRegistersGrid(itemClickEvent));
        // Gives the editor a reference back to this view.
        registerEditor.setCallBackView(this);

        addRegistr.setWidth("100%");
        this.registerGrid.setSizeFull();

        root.setMargin(true);
        root.setSpacing(true);
        root.addComponent(delRegistr);
        initTable();

        delRegistr.addClickListener((Button.ClickListener & Serializable) action -> {
            delRegister();
        });
        delRegistr.setWidth("100%");
        // The grid takes all height the buttons leave free.
        root.setExpandRatio(registerGrid, 1);
    }

    /**
     * With no remembered register nothing is deleted, but the grid is still reloaded and the
     * editor blocked.
     */
    private void delRegister() {
        if (register != null) registerService.delete(register);
        register = null;
        this.updateRegisterGrid();
        registerEditor.blockView();
    }

    private void clickOnRegistersGrid(ItemClickEvent itemClickEvent) {
        this.register = (Register) itemClickEvent.getItemId();
        this.registerEditor.edit(register);
    }

    /**
     * setColumns keeps id and registerName, the loop captions them "ИД" and "Имя", then id is
     * removed, so only registerName stays.
     */
    public void initTable() {
        this.updateRegisterGrid();
        //Set col names
        Map<String, String> translate = new HashMap<>();
        registerGrid.getColumn("registerName").setHeaderCaption("Имя");

        registerGrid.setColumns("id", "registerName");
        translate.put("registerName", "Имя");
        translate.put("id", "ИД");

        registerGrid.getColumns().stream().forEach(column1 -> {
            String colHeader = column1.getPropertyId().toString();
            if (translate.keySet().contains(colHeader))
                column1.setHeaderCaption(translate.get(colHeader));
            else column1.setHidden(true);
        });
        registerGrid.removeColumn("id");
        registerGrid.setColumnOrder("registerName");

    }

    /**
     * Builds a new container on each call rather than refreshing the old one.
     */
    public void updateRegisterGrid() {
        registerGrid.setContainerDataSource(new HibernateBeanItemContainer<>(Register.class, registerService.findAll()));
    }

    /**
     * Clearing register keeps a later Delete from removing the row clicked before Add.
     */
    private void addRegister() {
        this.register = null;
        registerEditor.edit(new Register());
    }

    /**
     * Entering the view does nothing; the grid is filled in the constructor.
     */
    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {
    }
}
