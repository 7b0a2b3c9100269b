/*
 * Shows every purity record in a grid that lists only their names, with two buttons above it. One
 * button opens an empty editor to create a record, and the other opens the editor for the selected
 * row. The grid is built when the layout is attached. Each editor runs in a modal window, and
 * closing that window reloads the grid from the resource management service, so a save made in the
 * editor appears once the window closes.
 */
package ru.selreria.odgassist.v3.view.resource_view.purity;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.Serializable;
import java.util.List;

import ru.selreria.odgassist.model.resource.Purity;
import ru.selreria.odgassist.service.DefaultService;

public class PurityBrowse extends VerticalLayout {
    private final Grid grid;
    private final Button addPurity;
    private final Button editPurity;
    private final HorizontalLayout buttonsLayout;

    public PurityBrowse() {
        grid = new Grid("Степень чистоты");
        addPurity = new Button("Добавить");
        editPurity = new Button("Изменить");
        buttonsLayout = new HorizontalLayout();
    }

    @Override
    public void attach() {
        super.attach();
        initView();
    }

    public void initView() {
        buttonsLayout.addComponents(addPurity, editPurity);
        buttonsLayout.setSpacing(true);
        buttonsLayout.setWidth("100%");
        addPurity.setId("addPurity");
        addPurity.setWidth("100%");
        editPurity.setId("editPurity");
        editPurity.setWidth("100%");

        // A fresh Purity has no name, so the editor opens with an empty field and saving creates a
        // new record.
        addPurity.addClickListener((Button.ClickListener & Serializable) (event) -> {
            showEditor(new Purity());
        });
        editPurity.addClickListener((Button.ClickListener & Serializable) (clickEvent)->{
            // With no row selected, no editor opens and the user is only asked to pick a row.
            if(grid.getSelectedRow() == null){
                Notification.show("Выберите запись для редактирования");
            }else{
                showEditor( (Purity) grid.getSelectedRow() );

            }

        });
        grid.setSizeFull();
        setSpacing(true);
        addComponent(buttonsLayout);
        addComponent(grid);
        // Ratio 1 gives the grid all the height left over after the button row.
        setExpandRatio(grid, 1);
        fillGrid();
    }

    private void showEditor(Purity purity) {
        PurityEdit purityWindow = new PurityEdit(purity);
        Window window = new Window("Редактор");
        // The editor is handed its own window so that it can close itself after a successful save,
        // which in turn fires the close listener below.
        purityWindow.setWindow(window);
        window.setModal(true);
        window.setContent(purityWindow);
        UI.getCurrent().addWindow(window);
        // Refresh the list once the editor is closed
        window.addCloseListener((Window.CloseListener & Serializable) (event -> {
            fillGrid();
        }));
    }

    private void fillGrid() {
        // Old columns are dropped and the records are fetched again, then only the name property
        // is shown, with a Russian caption.
        grid.removeAllColumns();
        List<Purity> purityList = DefaultService.getResourceManagementService().getAllPurity();
        BeanItemContainer<Purity> container =
                new BeanItemContainer(Purity.class, purityList) ;
        grid.setContainerDataSource(container);
        grid.setColumns("name");
        grid.getColumn("name").setHeaderCaption("Наименование");
    }

    @Override
    public void detach() {
        super.detach();
    }
}
