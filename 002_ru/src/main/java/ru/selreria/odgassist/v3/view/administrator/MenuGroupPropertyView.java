/*
 * Lists all menu group properties in a grid with Add and Delete buttons and places the
 * MenuGroupPropertyEditor beside it. Clicking a row remembers the group and opens it in the
 * editor, Add opens the editor on a fresh unsaved group, and Delete removes the remembered group
 * and hides the editor. The editor holds a back reference set here and calls updateRegisterGrid
 * after saving, so the grid is reloaded from the view service after each change.
 */
package ru.selreria.odgassist.v3.view.administrator;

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

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import ru.selreria.odgassist.model.MenuGroupProperty;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.ViewService;
import ru.selreria.odgassist.v3.components.HibernateBeanItemContainer;

@UIScope
@SpringComponent
public class MenuGroupPropertyView extends HorizontalLayout implements View {
    //list of menu group properties with the editor form beside it
    private VerticalLayout root = new VerticalLayout();
    private Grid menuPropGrid = new Grid("Список групп меню");
    private Button addProp = new Button("Добавить");
    private Button delProp = new Button("Удалить");
    private final ViewService viewService;
    private final MenuGroupPropertyEditor menuGroupPropertyEditor;
    /**
     * Group last clicked in the grid, null until the first click; Delete acts on it.
     */
    private MenuGroupProperty menuGroupProperty;

    @Autowired
    public MenuGroupPropertyView(MenuGroupPropertyEditor menuGroupPropertyEditor) {
        this.viewService = DefaultService.getViewService();
        this.menuGroupPropertyEditor = menuGroupPropertyEditor;
        addComponents(root, menuGroupPropertyEditor);
        setSizeFull();
        root.setHeight("100%");
        menuGroupPropertyEditor.setSizeFull();
        root.addComponents(menuPropGrid, addProp);
        BeanItemContainer container = new HibernateBeanItemContainer<>(MenuGroupProperty.class, viewService.findAllMenuProperty());
        menuPropGrid.setContainerDataSource(container);
        addProp.addClickListener((Button.ClickListener & Serializable) clickEvent -> addRegister());
        menuPropGrid.addItemClickListener((ItemClickEvent.ItemClickListener & Serializable) itemClickEvent -> clickOnMenuPropGrid(itemClickEvent));
        // Gives the editor its path back to this grid, which its save step calls.
        menuGroupPropertyEditor.setCallBackView(this);
        addProp.setWidth("100%");
        menuPropGrid.setSizeFull();

        root.setMargin(true);
        root.setSpacing(true);
        root.addComponent(delProp);
        initTable();
        delProp.addClickListener((Button.ClickListener & Serializable) action -> delMenuProp());
        delProp.setWidth("100%");
        // Lets the grid take all the height the two buttons leave.
        root.setExpandRatio(menuPropGrid, 1.0f);
    }

    /**
     * Without a clicked group nothing is deleted, but the grid is still reloaded and the editor
     * hidden.
     */
    private void delMenuProp() {
        if (menuGroupProperty != null) {
            viewService.delete(menuGroupProperty);
        }
        updateRegisterGrid();
        menuGroupPropertyEditor.blockView();
    }

    private void clickOnMenuPropGrid(ItemClickEvent itemClickEvent) {
        this.menuGroupProperty = (MenuGroupProperty) itemClickEvent.getItemId();
        // The editor reloads a persisted group by its id, so the form shows the stored state
        // rather than the grid's copy.
        menuGroupPropertyEditor.edit((MenuGroupProperty) itemClickEvent.getItemId());
    }

    @Override
    public void enter(ViewChangeListener.ViewChangeEvent viewChangeEvent) {

    }

    /**
     * The grid is filled first so the name column exists for getColumn. id is kept while captions
     * are set, then removed, leaving only the name column visible.
     */
    public void initTable() {
        updateRegisterGrid();
        Map<String, String> translate = new HashMap<>();

        menuPropGrid.getColumn("name").setHeaderCaption("Имя");
        menuPropGrid.setColumns("id", "name");
        translate.put("name", "Имя");
        translate.put("id", "ИД");

        menuPropGrid.getColumns().stream().forEach(column -> {
            String colHeader = column.getPropertyId().toString();
            if (translate.keySet().contains(colHeader)) {
                column.setHeaderCaption(translate.get(colHeader));
            } else {
                column.setHidden(true);
            }
        });
        menuPropGrid.removeColumn("id");
    }

    /**
     * Queries all groups again and replaces the container on each call.
     */
    public void updateRegisterGrid() {
        menuPropGrid.setContainerDataSource(new HibernateBeanItemContainer<>(MenuGroupProperty.class, viewService.findAllMenuProperty()));
    }

    private void addRegister() {
        // A new group has no id, so edit uses it as passed instead of loading it from the service.
        menuGroupPropertyEditor.edit(new MenuGroupProperty());
    }

}
